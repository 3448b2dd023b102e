package com.dc.angry.facade;

/**
 * What the game is given through CoronaCrossAdapter.
 */
public interface INativePreset {
}
