/*
 * The private constructor keeps instance the only AngryVoid, so values can be compared by
 * identity.
 */
package com.dc.angry.base.arch;

/**
 * The value of a task that has no result to give.
 */
public final class AngryVoid {
    public static final AngryVoid instance = new AngryVoid();

    private AngryVoid() {
    }
}
