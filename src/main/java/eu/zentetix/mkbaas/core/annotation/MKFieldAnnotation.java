package eu.zentetix.mkbaas.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an MKObject field to a backend field name; ignoreSaving leaves the field out of the saved
 * collection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MKFieldAnnotation {
    String fieldName() default "";

    String value() default "";

    boolean ignoreSaving() default false;
}
