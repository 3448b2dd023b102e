package com.dc.angry.api.bean.log;

/**
 * A user interaction worth logging.
 */
public class InteractionLogInfo {
}
