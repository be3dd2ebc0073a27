package com.beldevex.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a step as one of its parameters: an input ({@link #in()}), an output
 * ({@link #out()}) or both. {@link #defaultValueAsString()} is display text only; the field's
 * initialiser holds the real default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterDescriptor {
    /**
     * Read by reflection at run time; defaults apply to each element the field's annotation leaves
     * out.
     */
    String name() default "";

    String description() default "";

    boolean in() default true;

    boolean out() default true;

    boolean nullable() default true;

    int order() default 0;

    String defaultValueAsString() default "";

    boolean hidden() default false;
}
