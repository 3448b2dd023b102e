/*
 * Has a single constant, so a switch over this type has only one case to handle.
 */
package com.dc.angry.base.global;

/**
 * When a service instance is made: JUST, at load.
 */
public enum InitialType {
    JUST
}
