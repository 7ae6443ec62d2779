/*
 * Marker for classes, interfaces and fields, kept at run time; on a class, @Inherited makes
 * subclasses carry it too.
 */
package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface MNotNull {
}
