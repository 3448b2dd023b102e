package com.ansca.corona;

import android.app.Activity;

/**
 * Stand-in for Corona's (Solar2D) host activity, which runs the Lua game: a plain Activity here.
 */
public class CoronaActivity extends Activity {
}
