/*
 * Retained at runtime, so the handler name can be read from the method by reflection. Only
 * useString must be given; extra is optional.
 */
package com.dc.angry.api.aop.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a handler class (by its name) for calls of the marked method; the dispatcher's proxy
 * passes calls through.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Aop {
    String useString();

    String extra() default "";
}
