/*
 * Stand-in for the platform's annotation that names a service's DSL provider class.
 */
package com.alvitra.sef.service.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UserDefinedServiceDSLProviderAnnotation
{
    Class<? extends UserDefinedServiceDSLProvider> clazz();
}
