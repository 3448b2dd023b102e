/*
 * Lets a social service receive forwarded activity results: the activity, request code, result
 * code and data, as Android delivers them.
 */
package com.dc.angry.api.interfaces;

import android.app.Activity;
import android.content.Intent;

/**
 * A social service that needs the activity results of its platform's screens.
 */
public interface ISocialLifecycle {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
