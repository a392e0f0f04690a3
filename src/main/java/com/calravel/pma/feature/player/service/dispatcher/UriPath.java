package com.calravel.pma.feature.player.service.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The URI path template (relative to the dispatcher's base URI) that routes to a backend method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UriPath {
    /**
     * Kept at runtime because ServiceMethod reads it by reflection.
     */
    String value();
}
