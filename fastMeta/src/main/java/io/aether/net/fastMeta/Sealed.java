package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**Lists the concrete types allowed for the annotated type, with optional ids**/
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Sealed {
	// Retained at runtime for reflection; ids defaults to empty.
	public Class<?>[] value();
	public int[] ids() default {};
}
