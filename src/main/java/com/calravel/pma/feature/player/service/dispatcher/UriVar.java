package com.calravel.pma.feature.player.service.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds a backend method parameter (String or int) to the "{name}" segment of its UriPath. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface UriVar {
    /**
     * Every parameter needs one, or fromMethod rejects the method. It can also name a query
     * parameter.
     */
    String value();
}
