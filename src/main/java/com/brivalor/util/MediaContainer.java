package com.brivalor.util;

/**
 * Media container.
 */
public enum MediaContainer
{
    /**
     * Container kinds only; media mime strings are kept in MimeType.
     */
    FLV, // Flash video
    SHOUTCAST;
}
