/*
 * Annotation carrying an int id for a type, kept at runtime for reflection.
 */
package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface TypeId {
	public int value();
}
