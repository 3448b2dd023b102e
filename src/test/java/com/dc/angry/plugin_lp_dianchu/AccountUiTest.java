/*
 * Drives the account plugin under Robolectric. Logins are fed through DianchuCore.recordEvent, and
 * the tests then check the account table, how server codes map to messages, the dialogs and the
 * floating ball. The main looper is paused, so idle() and idleFor() run posted work, and waitFor()
 * repeats later() until work on other threads has posted back. ProcessManager, the FloatBallWindow
 * singleton and LoginController's loginState and showState are static, so closeUi resets them
 * after every test; otherwise one test's screens and flags would carry into the next.
 */
package com.dc.angry.plugin_lp_dianchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.controller.LoginController;
import com.dc.angry.plugin_lp_dianchu.db.AccountDao;
import com.dc.angry.plugin_lp_dianchu.db.AppDatabase;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.floating.AccountLoginDialog;
import com.dc.angry.plugin_lp_dianchu.floating.FloatBallWindow;
import com.dc.angry.plugin_lp_dianchu.floating.NoticeDialog;
import com.dc.angry.plugin_lp_dianchu.floating.QuickLoginAccountFragment;
import com.dc.angry.plugin_lp_dianchu.floating.QuickLoginDialog;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.ui.UserCenterActivity;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The account plugin's screens and rules. */
public class AccountUiTest extends SdkTestBase {
    /**
     * Host activity; the floating ball test reads its display width and the activities it starts.
     */
    private LuaActivity activity;

    @Before
    public void openGame() {
        // setup() creates, starts and resumes the activity, so plugin screens have a resumed host
        // to attach to.
        activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
    }

    @After
    public void closeUi() throws Exception {
        // Nulling the static "instance" field makes the next FloatBallWindow.getInstance() build a
        // new ball instead of returning the one the last test showed.
        ProcessManager.getInstance().exit();
        java.lang.reflect.Field ball = FloatBallWindow.class.getDeclaredField("instance");
        ball.setAccessible(true);
        ball.set(null, null);
        // serverCodesBecomeTheirMessages moves loginState from 1 to 2, so it must go back to 0
        // here.
        LoginController.loginState = 0;
        LoginController.showState = 0;
    }

    @Test
    public void savedAccountsComeNewestFirstAndDeletedOnesAreGone() {
        // The later() calls between logins give each login a distinct, later time, which the
        // newest-first order depends on; this first login has an empty name and the account
        // "device-1".
        DianchuCore.recordEvent("10000001", "t1", "r1", "", "-2", "device-1", "");
        later();
        DianchuCore.recordEvent("10000002", "t2", "r2", "bob", "132", "", "");
        later();
        DianchuCore.recordEvent("10000003", "t3", "r3", "carol", "152", "", "");
        AccountDao dao = AppDatabase.getInstance().getAccountDao();
        GameAccountBean second = dao.getAccountToUid("10000002");
        // The row is flagged deleted and written back, not removed, so getAccountToUid still finds
        // it while the sorted list skips it.
        second.setDelete(true);
        dao.updateAccount(second);

        // 10000002 was logged in between the other two, yet it is missing from the order because
        // of its delete flag.
        assertEquals(List.of("10000003", "10000001"), uids(dao.getAccountByTimeSort()));
        assertEquals("10000003", dao.getCurrentAccount().getUid());
        // A new login for 10000001 with an empty account field moves it to the front, and the test
        // expects the stored "device-1" account to survive rather than be replaced by the empty
        // string.
        DianchuCore.recordEvent("10000001", "t1b", "r1b", "", "-2", "", "");
        assertEquals(List.of("10000001", "10000003"), uids(dao.getAccountByTimeSort()));
        assertEquals("device-1", dao.getCurrentAccount().getAccount());

        // Logout clears only the current account; both saved rows remain, so the sorted list still
        // has 2 entries.
        DianchuCore.logout();
        assertNull(dao.getCurrentAccount());
        assertEquals(2, dao.getAccountByTimeSort().size());
    }

    @Test
    public void serverCodesBecomeTheirMessages() {
        // With isLogin true, each known code maps to a string resource id; 904003 maps to -4, and
        // an unmapped code such as 12345 maps to 0.
        assertEquals(R.string.sdk_password_error, resultOf(307, true).getResId());
        assertEquals(R.string.sdk_code_error, resultOf(404, true).getResId());
        assertEquals(R.string.sdk_account_is_disable, resultOf(386, true).getResId());
        assertEquals(-4, resultOf(904003, true).getResId());
        assertEquals(0, resultOf(12345, true).getResId());
        // With loginState 1, code 389 maps to -3 and also advances loginState to 2, so the mapping
        // depends on this static.
        LoginController.loginState = 1;
        assertEquals(-3, resultOf(389, true).getResId());
        assertEquals(2, LoginController.loginState);

        // The dialog is never shown; accessError on its own produces the toasts checked below.
        NoticeDialog screen = new NoticeDialog();
        screen.accessError(new ErrorResponse(resultOf(307, true)));
        assertEquals("Wrong password.", toast());
        screen.accessError(new ErrorResponse(998002, "cancel", 0));
        assertEquals("Login cancelled.", toast());
        // The errorCode text joins the code and pluginCode: 348 with pluginCode 7 gives the prefix
        // "902002-348-", while 500 with pluginCode 3 gives "500-3-". Only the prefix is checked,
        // because more text follows.
        ErrorResponse tokenError = new ErrorResponse(348, "third", 0);
        tokenError.pluginCode = 7;
        screen.accessError(tokenError);
        assertTrue(toast(), toast().startsWith("(errorCode:902002-348-"));
        ErrorResponse serverError = new ErrorResponse(500, "boom", 0);
        serverError.pluginCode = 3;
        screen.accessError(serverError);
        assertTrue(toast(), toast().startsWith("(errorCode:500-3-"));
    }

    @Test
    public void refusedTokenOutsideLoginDeletesTheAccountAndLogsOut() {
        List<Integer> results = new ArrayList<>();
        // Collects every result code the SDK reports to the game, so the test can count them.
        DianchuSdk.getInstance().setGameCallback(results::add);
        DianchuCore.recordEvent("10000009", "t9", "r9", "", "-2", "device-9", "");
        IUserService users = ServiceFinderProxy.findService(IUserService.class);
        assertEquals("10000009", users.getGameUserInfo().getUid());

        // Code 343 outside a login flags the current account deleted, empties the saved list, logs
        // the user out and reports 1 to the game once.
        resultOf(343, false);
        // The logout work is posted to the main looper, so it must run before the checks.
        idle();
        assertTrue(AppDatabase.getInstance().getAccountDao().getAccountToUid("10000009").isDelete());
        assertTrue(AppDatabase.getInstance().getAccountDao().getAccountByTimeSort().isEmpty());
        assertFalse(users.isGameUserLogin());
        assertNull(DianchuSdk.getInstance().getGameAccount());
        assertEquals(List.of(1), results);

        DianchuCore.recordEvent("10000010", "t10", "r10", "", "-2", "device-10", "");
        // The same code during a login leaves the account undeleted, as the check below shows.
        resultOf(343, true);
        idle();
        assertFalse(AppDatabase.getInstance().getAccountDao().getAccountToUid("10000010").isDelete());
    }

    @Test
    public void eachScreenShowsTheViewsItBinds() {
        // One saved account, so the quick login screen has an entry to show.
        DianchuCore.recordEvent("10000021", "t", "r", "", "-2", "device-21", "");
        ProcessManager.getInstance().showDialog(new QuickLoginAccountFragment());
        // account_info is filled in from work on another thread, so the test polls until it has
        // text; text() returns "" until then.
        waitFor(() -> !text(ShadowDialog.getLatestDialog(), R.id.account_info).isEmpty());
        Dialog accounts = ShadowDialog.getLatestDialog();
        assertReadable(accounts, R.id.frag_quickly_login_tv, R.id.frag_cehck_more_login_tv, R.id.account_info,
                R.id.account_time, R.id.account_comm_label, R.id.account_left_icon, R.id.account_arrow);
        // The test expects uid 10000021 to be shown as this label.
        assertEquals("DC000021", text(accounts, R.id.account_info));

        // Opens the list of saved accounts; its first item is checked next.
        accounts.findViewById(R.id.frag_quickly_login_account).performClick();
        idle();
        RecyclerView list = accounts.findViewById(R.id.frag_cehck_account_rv);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertReadable(list.getChildAt(0), R.id.item_account_name, R.id.item_account_delete, R.id.item_account_icon);

        // Deleting the only saved account should switch to the QuickLoginDialog chooser, which
        // shows two options, and leave the saved list empty.
        list.getChildAt(0).findViewById(R.id.item_account_delete).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof QuickLoginDialog);
        assertReadable(chooser, R.id.dialog_domestic_quickly_login_tv, R.id.comm_title);
        RecyclerView grid = chooser.findViewById(R.id.dialog_domestic_quickly_rv);
        assertEquals(2, grid.getChildCount());
        assertReadable(grid.getChildAt(0), R.id.item_social_icon, R.id.item_social_name);
        assertTrue(AppDatabase.getInstance().getAccountDao().getAccountByTimeSort().isEmpty());
        ProcessManager.getInstance().showDialog(new AccountLoginDialog(5));
        idle();
        assertReadable(ShadowDialog.getLatestDialog(), R.id.account_login_submit, R.id.comm_back);
        ProcessManager.getInstance().showDialog(new NoticeDialog());
        idle();
        assertReadable(ShadowDialog.getLatestDialog(), R.id.notice_content_tv, R.id.notice_confirm_tv);

        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        assertReadable(center.getWindow().getDecorView(), R.id.user_center_account, R.id.user_center_guest_hint,
                R.id.user_center_logout, R.id.user_center_close);
    }

    @Test
    public void floatingBallDragsToAnEdgeAndOpensTheUserCenter() {
        DianchuCore.recordEvent("10000031", "t", "r", "", "-2", "device-31", "");
        // The ball is shown for the logged-in account; idleFor(1000) lets the posted show work
        // finish.
        FloatBallWindow ball = FloatBallWindow.getInstance();
        ball.show();
        idleFor(1000);
        assertTrue(ball.isShowing());
        View root = ball.getContentView().getRootView();
        assertReadable(root, R.id.float_ball_icon, R.id.float_ball_text);

        // Drags from x 10 to x 400. The test expects the drop to leave the ball in the right half,
        // and the 2500 ms idle lets the move and the fade to alpha 0.5 finish.
        touch(root, MotionEvent.ACTION_DOWN, 10, 600);
        touch(root, MotionEvent.ACTION_MOVE, 400, 700);
        touch(root, MotionEvent.ACTION_UP, 400, 700);
        idleFor(2500);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int x = ((WindowManager.LayoutParams) root.getLayoutParams()).x;
        assertTrue("x " + x, x > screenWidth / 2);
        assertEquals(0.5f, ball.getContentView().getAlpha(), 0.01f);

        // A down and an up at the same point with no move count as a tap, and the tap starts
        // UserCenterActivity from the host activity.
        touch(root, MotionEvent.ACTION_DOWN, 400, 700);
        touch(root, MotionEvent.ACTION_UP, 400, 700);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Lets the clocks move on, so the next login is later. */
    private static void later() {
        // Advances both the looper clock and the wall clock by 10 ms, so a login time read from
        // either clock moves on.
        idleFor(10);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private static ResultBean resultOf(int code, boolean isLogin) {
        // The message and "{}" body are fillers; setCode(code, isLogin) is the call under test,
        // and it can change LoginController.loginState and the stored accounts.
        ResultBean result = new ResultBean("msg", "{}");
        result.setCode(code, isLogin);
        return result;
    }

    private static List<String> uids(List<GameAccountBean> accounts) {
        List<String> uids = new ArrayList<>();
        for (GameAccountBean account : accounts) {
            uids.add(account.getUid());
        }
        return uids;
    }

    static String toast() {
        idle();
        // String.valueOf turns a missing toast into "null" rather than a null, so startsWith fails
        // as an assertion instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static String text(Dialog dialog, int id) {
        // A missing dialog or view yields "", which lets waitFor poll before the screen exists.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static void assertReadable(Dialog dialog, int... ids) {
        assertReadable(dialog.getWindow().getDecorView(), ids);
    }

    /** Each view is there and shown; a text has words of a real size, an image has a picture. */
    static void assertReadable(View root, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            // The view's resource entry name is used as the failure message, so a failure names
            // the view.
            String name = root.getResources().getResourceEntryName(id);
            assertNotNull(name, view);
            assertEquals(name, View.VISIBLE, view.getVisibility());
            if (view instanceof TextView) {
                assertFalse(name, ((TextView) view).getText().toString().trim().isEmpty());
                // getTextSize() is in pixels; anything below 8 fails.
                assertTrue(name, ((TextView) view).getTextSize() >= 8);
            } else if (view instanceof ImageView) {
                assertNotNull(name, ((ImageView) view).getDrawable());
            }
        }
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; every gesture step goes
        // through dispatchTouchEvent on the root.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool after dispatch; idle() then runs whatever the
        // touch posted.
        event.recycle();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) {
        // The 10 second limit is wall time, and each loop also advances the looper 10 ms through
        // later().
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            later();
        }
    }
}
