package com.beldevex.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a step ("action") offered in the catalogue: its name, description and the
 * categories it is listed under. Read at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionDescriptor {
    /**
     * Retention RUNTIME keeps this readable by reflection; with a shorter retention the catalogue
     * would find no annotation.
     */
    String name();

    String description();

    String[] category() default {};
}
