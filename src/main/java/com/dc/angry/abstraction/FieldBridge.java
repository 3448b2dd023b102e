package com.dc.angry.abstraction;

/**
 * Values that a channel plug-in sets for the core services to read.
 */
public class FieldBridge {
    /** The sub-channel id a channel build adds to the app key ("" for none). */
    public static String mSubChannelId = "";
}
