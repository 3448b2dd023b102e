/*
 * CLASS retention keeps the annotation in the class file but out of reach of runtime reflection.
 * value lists the service types and extra gives the name, "" by default.
 */
package com.dc.angry.base.apt.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service class; its Provider$... class registers it under these types.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ServiceProvider {
    Class<?>[] value();

    String extra() default "";
}
