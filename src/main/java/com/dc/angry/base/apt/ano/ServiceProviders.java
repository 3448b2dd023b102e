/*
 * Lets one class carry several ServiceProvider entries, each with its own types and extra;
 * retained the same way.
 */
package com.dc.angry.base.apt.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ServiceProviders {
    ServiceProvider[] value();
}
