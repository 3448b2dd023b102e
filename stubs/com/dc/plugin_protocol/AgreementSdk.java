// Stand-in for the maker's agreement library (com.dc.plugin_protocol): plain agreement and document dialogs
// built in code, which call the IPrivacyListener the caller passes.
package com.dc.plugin_protocol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dc.plugin_protocol.action.IPrivacyListener;

import java.lang.ref.WeakReference;

/**
 * Views carry tags for tests: "agree", "reject", "user_agreement", "privacy_policy", "content", "close".
 */
public class AgreementSdk {

    private static AgreementSdk sInstance;

    private final int logoRes;
    private final boolean chineseMainland;
    private final boolean hideRejectBtn;
    private volatile String language;

    private AgreementSdk(String language, int logoRes, boolean chineseMainland, boolean hideRejectBtn) {
        this.language = language;
        this.logoRes = logoRes;
        this.chineseMainland = chineseMainland;
        this.hideRejectBtn = hideRejectBtn;
    }

    public static synchronized void init(Context context, String language, int logoRes,
                                         boolean isChineseMainland, boolean hideRejectBtn) {
        sInstance = new AgreementSdk(language, logoRes, isChineseMainland, hideRejectBtn);
    }

    /** The instance init made; before init, one without logo that shows the reject button. */
    public static synchronized AgreementSdk getInstance() {
        if (sInstance == null) {
            sInstance = new AgreementSdk("", 0, false, false);
        }
        return sInstance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** The first-start dialog (or, with isUpdate, the changed-terms one): agree or reject, two links. */
    public void showHomePage(WeakReference<Activity> activityRef, boolean isUpdate, IPrivacyListener listener) {
        boolean zh = isChinese();
        String title = zh ? (isUpdate ? "用户协议和隐私政策已更新" : "用户协议和隐私政策")
                : (isUpdate ? "Updated User Agreement and Privacy Policy" : "User Agreement and Privacy Policy");
        String text = zh ? "请阅读并同意《用户协议》和《隐私政策》后开始游戏。"
                : "Please read and accept the User Agreement and the Privacy Policy to play.";
        showChoice(activityRef, title, text, true, !hideRejectBtn, listener);
    }

    /** Consent to share device data with ad partners: agree or reject, a privacy policy link. */
    public void showOpenBidding(WeakReference<Activity> activityRef, IPrivacyListener listener) {
        boolean zh = isChinese();
        String title = zh ? "个性化广告" : "Personalised ads";
        String text = zh ? "我们会与广告合作伙伴共享设备信息，用于展示个性化广告。详见《隐私政策》。"
                : "We share device information with ad partners to show personalised ads. See the Privacy Policy.";
        showChoice(activityRef, title, text, false, true, listener);
    }

    public void showUserAgreement(WeakReference<Activity> activityRef, String content) {
        showDocument(activityRef, isChinese() ? "用户协议" : "User Agreement", content, true);
    }

    public void showPrivacyPolicy(WeakReference<Activity> activityRef, String content) {
        showDocument(activityRef, isChinese() ? "隐私政策" : "Privacy Policy", content, true);
    }

    public void showUserAgreementNoTranslucent(WeakReference<Activity> activityRef, String content) {
        showDocument(activityRef, isChinese() ? "用户协议" : "User Agreement", content, false);
    }

    public void showPrivacyPolicyNoTranslucent(WeakReference<Activity> activityRef, String content) {
        showDocument(activityRef, isChinese() ? "隐私政策" : "Privacy Policy", content, false);
    }

    private boolean isChinese() {
        String lang = language;
        return TextUtils.isEmpty(lang) ? chineseMainland : lang.toLowerCase().startsWith("zh");
    }

    private void showChoice(WeakReference<Activity> activityRef, String title, String text,
                            boolean userAgreementLink, boolean rejectButton, IPrivacyListener listener) {
        boolean zh = isChinese();
        onUiThread(activityRef, activity -> {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            LinearLayout root = column(activity);
            if (logoRes != 0) {
                ImageView logo = new ImageView(activity);
                try {
                    logo.setImageResource(logoRes);
                    root.addView(logo, new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64)));
                } catch (RuntimeException e) {
                    Log.w("AgreementSdk", "no logo: " + e.getMessage());
                }
            }
            root.addView(label(activity, title, 18));
            root.addView(label(activity, text, 14));

            LinearLayout links = row(activity);
            if (userAgreementLink) {
                links.addView(link(activity, zh ? "《用户协议》" : "User Agreement", "user_agreement",
                        v -> listener.showUserAgreement()));
            }
            links.addView(link(activity, zh ? "《隐私政策》" : "Privacy Policy", "privacy_policy",
                    v -> listener.showPrivacyPolicy()));
            root.addView(links);

            LinearLayout buttons = row(activity);
            if (rejectButton) {
                buttons.addView(button(activity, zh ? "不同意" : "Reject", "reject", v -> {
                    dialog.dismiss();
                    listener.refuse();
                }));
            }
            buttons.addView(button(activity, zh ? "同意" : "Agree", "agree", v -> {
                dialog.dismiss();
                listener.agree();
            }));
            root.addView(buttons);

            dialog.setContentView(root);
            dialog.show();
        });
    }

    /** content: a URL (shown in a WebView) or text / HTML; translucent: a dimmed dialog, else full screen. */
    private void showDocument(WeakReference<Activity> activityRef, String title, String content, boolean translucent) {
        boolean zh = isChinese();
        onUiThread(activityRef, activity -> {
            Dialog dialog = translucent ? new Dialog(activity)
                    : new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = column(activity);
            root.addView(label(activity, title, 18));
            String body = content == null ? "" : content.trim();
            View document;
            if (body.startsWith("http://") || body.startsWith("https://")) {
                WebView web = new WebView(activity);
                web.loadUrl(body);
                document = web;
            } else {
                ScrollView scroll = new ScrollView(activity);
                TextView text = label(activity, "", 14);
                text.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                scroll.addView(text);
                document = scroll;
            }
            document.setTag("content");
            root.addView(document, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            root.addView(button(activity, zh ? "关闭" : "Close", "close", v -> dialog.dismiss()));
            dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    translucent ? dp(activity, 420) : ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.show();
        });
    }

    private interface ActivityAction {
        void run(Activity activity);
    }

    private static void onUiThread(WeakReference<Activity> activityRef, ActivityAction action) {
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.w("AgreementSdk", "no activity to show the dialog on");
            return;
        }
        activity.runOnUiThread(() -> action.run(activity));
    }

    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(context, 16);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    private static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    private static TextView label(Context context, String text, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        int pad = dp(context, 6);
        view.setPadding(0, pad, 0, pad);
        return view;
    }

    private static TextView link(Context context, String text, String tag, View.OnClickListener onClick) {
        TextView view = label(context, text, 14);
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view.setTag(tag);
        view.setOnClickListener(onClick);
        int pad = dp(context, 8);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private static Button button(Context context, String text, String tag, View.OnClickListener onClick) {
        Button view = new Button(context);
        view.setText(text);
        view.setTag(tag);
        view.setOnClickListener(onClick);
        return view;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
