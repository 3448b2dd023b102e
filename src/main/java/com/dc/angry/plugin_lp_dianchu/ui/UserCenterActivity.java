/*
 * Shows the current game account and offers logout and close buttons. The display name falls back
 * from user name to account to uid, and the guest hint shows only for type "-2". Logout logs out
 * through DianchuCore, notifies result 1 and closes the screen. Every way of leaving, including
 * the system back key, ends in onDestroy, which flushes the SDK's logs.
 */
package com.dc.angry.plugin_lp_dianchu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.dc.angry.plugin_lp_dianchu.DianchuCore;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;

/**
 * The user center the floating ball opens: the logged-in account and its logout.
 */
public class UserCenterActivity extends Activity {
    public static final String EXTRA_PAGE = "page";

    public static void start(Activity activity) {
        // Starts the screen with page 0.
        start(activity, 0);
    }

    public static void start(Activity activity, int page) {
        activity.startActivity(new Intent(activity, UserCenterActivity.class).putExtra(EXTRA_PAGE, page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        GameAccountBean account = DianchuSdk.getInstance().getGameAccount();
        TextView accountText = findViewById(R.id.user_center_account);
        TextView guestHint = findViewById(R.id.user_center_guest_hint);
        if (account != null) {
            // Empty counts as absent: with user name "" and account "u1", "u1" is shown; with both
            // empty, the uid is shown. With no account, the layout's own text stays.
            accountText.setText(!TextUtils.isEmpty(account.getUser_name()) ? account.getUser_name()
                    : !TextUtils.isEmpty(account.getAccount()) ? account.getAccount() : account.getUid());
        }
        // With no account at all, the hint stays hidden.
        guestHint.setVisibility(account != null && "-2".equals(account.getType()) ? TextView.VISIBLE : TextView.GONE);
        findViewById(R.id.user_center_logout).setOnClickListener(v -> {
            // The logout happens before the game is notified, and only then does the screen close.
            DianchuCore.logout();
            DianchuSdk.getInstance().notifyResult(1);
            finish();
        });
        findViewById(R.id.user_center_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DianchuSdk.getInstance().flushLogs();
    }
}
