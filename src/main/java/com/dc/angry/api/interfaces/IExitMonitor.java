/*
 * A one-question callback; the back-key handling reads its answer from careAboutExit.
 */
package com.dc.angry.api.interfaces;

/**
 * Asked on the back key whether the game takes care of the exit itself.
 */
public interface IExitMonitor {
    boolean careAboutExit();
}
