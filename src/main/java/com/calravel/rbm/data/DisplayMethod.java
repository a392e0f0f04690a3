package com.calravel.rbm.data;

/** How a segment opens (the configuration and push messages name it). */
public enum DisplayMethod {
    /**
     * Matched by constant name against the text of the configuration and push messages, so
     * renaming a constant breaks parsing.
     */
    IN_APP_DESCRIPTION,
    IN_APP_LINK,
    IN_BROWSER_LINK,
    IN_NEWS_RIVER_LINK
}
