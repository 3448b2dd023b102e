/*
 * Keeps the plugin's screens in one stack shared by the whole process through a single eagerly
 * built instance. showDialog hides the top screen and pushes the new one, back dismisses the top
 * and shows the one below or ends the SDK flow, and exit dismisses every screen without ending it.
 * All three run on the main thread: inline when already there, otherwise posted to the SDK's main
 * handler, so calls from other threads take effect later but in order.
 */
package com.dc.angry.plugin_lp_dianchu.manager;

import android.content.Intent;
import android.os.Looper;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseDialog;
import com.dc.angry.plugin_lp_dianchu.comm.LifecycleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The stack of the plugin's screens: a new screen hides the one below, back shows it again, exit
 * closes them all. Leaving the last screen leaves the flow. Activity results go to the screens
 * that want them.
 */
public class ProcessManager {
    private static final ProcessManager instance = new ProcessManager();
    private final Stack<BaseDialog> dialogs = new Stack<>();

    private ProcessManager() {
        // Registered once, when the singleton is built, so every activity result the SDK forwards
        // reaches the screens on the stack.
        DianchuSdk.addLifecycleListener(new LifecycleAdapter() {
            @Override
            public void onActivityForResult(int requestCode, int resultCode, Intent data) {
                // The loop runs over a copy, so a screen that shows, goes back or removes screens
                // while handling the result cannot break the iteration.
                for (BaseDialog dialog : new ArrayList<>(dialogs)) {
                    if (dialog.handlesActivityResult()) {
                        dialog.onActivityForResult(requestCode, resultCode, data);
                    }
                }
            }
        });
    }

    public static ProcessManager getInstance() {
        return instance;
    }

    public void showDialog(BaseDialog dialog) {
        onMain(() -> {
            if (!dialogs.isEmpty()) {
                // The screen is hidden, not dismissed, so back can show it again.
                dialogs.peek().hide();
            }
            dialogs.push(dialog);
            dialog.show();
        });
    }

    public void removeDialog(BaseDialog dialog) {
        // Unlike the other changes, this runs at once on the calling thread, shows no screen below
        // and never ends the flow; removing a screen that is not on the stack does nothing.
        dialogs.remove(dialog);
    }

    public void back() {
        onMain(() -> {
            if (dialogs.isEmpty()) {
                return;
            }
            // Back on an empty stack is ignored; otherwise, when the last screen is popped the SDK
            // exits rather than leaving nothing on screen.
            dialogs.pop().dismiss();
            if (dialogs.isEmpty()) {
                DianchuSdk.getInstance().exit();
            } else {
                dialogs.peek().show();
            }
        });
    }

    public void exit() {
        onMain(() -> {
            // The stack is copied and cleared before any dismiss, so anything a dismiss triggers
            // meets an empty stack and cannot disturb the loop.
            List<BaseDialog> all = new ArrayList<>(dialogs);
            dialogs.clear();
            for (BaseDialog dialog : all) {
                dialog.dismiss();
            }
        });
    }

    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            DianchuSdk.getInstance().getMainHandler().post(action);
        }
    }
}
