/*
 * Marks a field for InjectUtil.inject, which reads the annotation by reflection, so it must be
 * retained at runtime.
 */
package com.dc.angry.abstraction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field InjectUtil.inject fills with the service of this type found in the group path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectSer {
    Class<?> value();

    /**
     * Passed to ServiceFinderProxy.findService as the group path; the empty string is the default.
     */
    String path() default "";
}
