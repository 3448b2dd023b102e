package com.dc.angry.facade;

/**
 * The object LuaActivity binds for the game.
 */
public class PresetObject implements INativePreset {
}
