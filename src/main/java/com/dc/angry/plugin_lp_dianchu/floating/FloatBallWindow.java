/*
 * Shows a draggable floating ball as one shared PopupWindow over the game activity's decor view,
 * and a tap on it opens the user center. getInstance builds the window lazily. show re-measures
 * the screen, rebuilds the instance if the width changed, picks the left or right edge (shifted
 * past a display cutout in landscape) and posts the real showing to the main handler. onTouch
 * moves the window while dragging; on release it posts animateMove and then snapToEdge, which
 * slides the ball half off-screen and fades it. All three paths share the animating flag, and
 * touches are ignored while it is set.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.controller.LoginController;
import com.dc.angry.plugin_lp_dianchu.ui.UserCenterActivity;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.UIUtils;
import com.dc.angry.utils.log.Agl;

import java.util.concurrent.atomic.AtomicBoolean;

public class FloatBallWindow extends PopupWindow {
    private static FloatBallWindow instance;
    /**
     * Distance in pixels below which a press still counts as a tap: half of getWidth(18), e.g. 13
     * px when the short screen side is 1080 px.
     */
    private final int clickSlop;
    private float curX = 0;
    private float downX;
    private float downY;
    private float x, y;
    /**
     * targetY is the ball's current top Y and startY is the Y an animation starts from; both go
     * straight to update as window coordinates.
     */
    private float startY,targetY;
    /**
     * startX, endX and deltaX are the start, target and span of animateMove's horizontal slide;
     * endX is also where snapToEdge's slide begins.
     */
    private int startX;
    private int endX;
    /**
     * animateMove moves Y only while endY is positive; otherwise targetY stays where it is.
     */
    private float endY;
    private int deltaX;
    private float deltaY;

    private final int size;
    private final int iconSize;
    private ValueAnimator animator;
    /**
     * Set while a move or snap animation runs and during the first placement; onTouch swallows
     * every event while it is true.
     */
    private final AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Width in px of the detected display cutout, reset to 0 when the ball's edge does not overlap
     * it; it is added to keep the ball clear of the notch.
     */
    private int cutoutOffset = 0;
    private AnimatorSet snapAnimator;

    private final View rootView;
    private final ImageView pointView;
    private int screenWidth;
    private int screenHeight;
    private int minSize;
    private int maxSize;

    private Rect leftCutout;
    private Rect rightCutout;
    private Rect cutout;
    private boolean clickable;

    private final int statusBarHeight;
    private boolean forceRefresh;


    /**
     * The screen is measured first because every getWidth call below scales from minSize. E.g.
     * with a 1080 px short side the window is round(129×1080/750)=186 px square, the icon 124 px,
     * and targetY starts at 26×20=520 px.
     */
    public FloatBallWindow(Activity activity) {
        updateScreenSize();
        clickSlop = getWidth(18) / 2;
        targetY = getWidth(18)*20;
        size = getWidth(129);
        iconSize = getWidth(86);
        this.statusBarHeight = UIUtils.getUIUtils().getSystemBarHeight(activity);

        rootView = View.inflate(DianchuSdk.getInstance().getActivity(), R.layout.view_float_ball, null);

        pointView = rootView.findViewById(R.id.float_ball_point);
        pointView.setVisibility(View.GONE);
        ImageView icon = rootView.findViewById(R.id.float_ball_icon);

        applyLayout(pointView, 16, 8);
        applyLayout(icon, 86, 0);

        setContentView(rootView);
        setWidth(size);
        setHeight(size);
        setFocusable(false);
        setClippingEnabled(false);
        setBackgroundDrawable(new ColorDrawable(0));

        setOutsideTouchable(false);
        // Taps arrive through performClick from onTouch's ACTION_UP branch, because the
        // interceptor returns true for every event.
        getContentView().setOnClickListener(FloatBallWindow::onCenterClick);
        setTouchInterceptor(this::onTouch);
    }

    /**
     * Lazily creates the single instance from the SDK's current activity; synchronized so
     * concurrent first calls build only one. After release or a rebuild clears instance, the next
     * call creates a fresh window.
     */
    public synchronized static FloatBallWindow getInstance() {
        if (null == instance) {
            instance = new FloatBallWindow(DianchuSdk.getInstance().getActivity());
            instance.setAnimationStyle(R.style.popwin_anim_style);
        }
        return instance;
    }

    /**
     * Works on the static instance, so it is meant to be called on getInstance()'s result; a
     * showing window is dismissed first so showAtLocation can run again.
     */
    public void show() {
		try {
			if (instance.isShowing()) {
				instance.dismiss();
			}
		} catch (Exception e) {
			Agl.e("dianchuSDK>>>: "+e.getMessage());
		}
        //横竖屏切换,重新计算屏幕宽高
        if (checkOrientationChanged()) {
            return;
        }
        updateCutout(DianchuSdk.getInstance().getActivity());
        Rect edgeCutout;
        // The side is chosen by which half curX lies in; curX and endX are set to that edge's
        // resting points, and the matching cutout is kept for the landscape check.
        if (curX > screenWidth / 2f) {
            curX = screenWidth - size;
            endX = screenWidth - size + getWidth(43) / 2;
            edgeCutout = rightCutout;
        } else {
            curX = -size / 2f;
            endX = -size / 2 + getWidth(86) / 2;
            edgeCutout = leftCutout;
        }
        // In landscape, if the cutout on that edge vertically overlaps the ball (targetY to
        // targetY+iconSize), endX moves inward: past the cutout's right edge on the left side, or
        // by its width on the right. This side test uses the last touch X. Without overlap the
        // offset is dropped.
        if (DianchuSdk.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE &&
                null != edgeCutout && targetY + iconSize >= edgeCutout.top && targetY<=edgeCutout.bottom) {
            if (this.x < (screenWidth / 2f)) {
                endX = (-size / 2 + getWidth(86) / 2 + edgeCutout.right);
            } else {
                endX = (screenWidth - size + getWidth(43) / 2 - (edgeCutout.right - edgeCutout.left));
            }
        } else cutoutOffset = 0;
        // On the right, curX becomes screenWidth - size/2 - cutoutOffset, leaving half the ball
        // past the edge; e.g. 1920 px wide, size 186, no cutout gives 1827. On the left the offset
        // is simply added to -size/2.
        curX = curX > screenWidth / 2f ? screenWidth - size / 2f - cutoutOffset : curX + cutoutOffset;
        startY = targetY;

		// showState 2 places the ball straight at curX with no snap animation, after refreshing
		// screenHeight from the display metrics.
		if(LoginController.showState==2){
			screenHeight = DianchuSdk.getInstance().getActivity().getResources().getDisplayMetrics().heightPixels;
			final float pos = curX;
			DianchuSdk.getInstance().getMainHandler().post(() -> showAtX(pos));
		}else
			DianchuSdk.getInstance().getMainHandler().post(this::showBall);
    }

    /**
     * Slides the ball linearly from startX to endX in 300 ms, moving the window each frame through
     * updatePosition; when it ends, startY is synced to the final targetY.
     */
    Runnable animateMove = new Runnable() {
        @Override
        public void run() {
            deltaX = endX - startX;
            deltaY = endY - startY;
            animator = ValueAnimator.ofFloat(0, 1).setDuration(300);
            animator.setInterpolator(new LinearInterpolator());
            final Runnable self = this;
            animator.addUpdateListener(animation -> updatePosition(animation));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating.set(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating.set(false);
                    startY = targetY;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating.set(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }

        private void updatePosition(ValueAnimator animator) {
            curX = startX + (float) animator.getAnimatedValue() * deltaX;
            if (endY > 0)
                targetY = startY + (float) animator.getAnimatedValue() * deltaY;
            FloatBallWindow.this.update((int) curX, (int) targetY);
        }
    };

    /**
     * If the game activity was destroyed, this window is dropped and a new one is built and shown
     * for the new activity. Otherwise animating stays true until snapToEdge, posted 500 ms later,
     * finishes, so touches during the first placement are ignored.
     */
    private void showBall() {
		if(DianchuSdk.gameActivityDestroyed){
			instance = null;
			FloatBallWindow.getInstance().show();
			return;
		}else{
			animating.set(true);
			instance.showAtLocation(DianchuSdk.getInstance().getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY,
					curX > screenWidth / 2f ? endX : (int) (-size / 2 + (cutoutOffset) + getWidth(86) / 2), (int) targetY);
			//边缘吸附
			DianchuSdk.getInstance().getMainHandler().postDelayed(snapToEdge, 500);
		}
    }

	/**
	 * Rebuilds on a destroyed activity in the same way as showBall, but places the ball at pos
	 * without scheduling snapToEdge.
	 */
	private void showAtX(final float pos){
		if(DianchuSdk.gameActivityDestroyed){
			instance = null;
			FloatBallWindow.getInstance().show();
			return;
		}
		instance.showAtLocation(DianchuSdk.getInstance().getActivity().getWindow().getDecorView(),
				Gravity.NO_GRAVITY, (int)pos, (int)targetY);
	}

    /**
     * Returns true after rebuilding when the width changed or forceRefresh is set; an old width of
     * 0 means the first measurement. The fresh instance measured its width in its constructor and
     * starts with forceRefresh false, so its own check returns false and the recursion stops.
     */
    private boolean checkOrientationChanged() {
        int oldSW = this.screenWidth;
        updateScreenSize();
        if ((0 == oldSW || oldSW == screenWidth) && !forceRefresh) {
            return false;
        }
        instance = null;
        FloatBallWindow.getInstance().show();
        return true;
    }

    private void updateScreenSize() {
        Point point = DeviceUtil.getScreenWidthAndHeightFormActivity(DianchuSdk.getInstance().getActivity());
        screenWidth = point.x;
        screenHeight = point.y;
        // minSize and maxSize feed getWidth and getHeight, so the same scale holds in portrait and
        // landscape.
        minSize = Math.min(this.screenWidth, this.screenHeight);
        maxSize = Math.max(this.screenWidth, this.screenHeight);
    }

    /**
     * Runs only on API 28+. A bounding rect spanning x = iconSize/3 becomes the left cutout, and
     * one spanning screenWidth - iconSize/3 the right; the last match wins and clears the other
     * side. cutoutOffset becomes the stored cutout's width.
     */
    private void updateCutout(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (null != displayCutout) {
                for (Rect rect : displayCutout.getBoundingRects()) {
                    if (rect.right >= iconSize / 3 && rect.left < iconSize / 3) {
                        leftCutout = rect;
                        cutout = rect;
                        rightCutout = null;
                    } else if (rect.left < screenWidth - iconSize / 3 && rect.right >= screenWidth - iconSize / 3) {
                        rightCutout = rect;
                        cutout = rect;
                        leftCutout = null;
                    }
                }
            }
            if (null != cutout)
                cutoutOffset = Math.abs(cutout.left - cutout.right);
        }
    }

    /**
     * Logs the user-center behavior event and, if new data is flagged ready, resets UIUtils for
     * the activity once, then opens UserCenterActivity.
     */
    private static void onCenterClick(View view) {
        BehaviorTools.currentEvent = "user_center";
        BehaviorTools.startWithId("", "behavior_0002");
        if (DianchuSdk.getInstance().isDataReady()) {
            DianchuSdk.getInstance().setDataReady(false);
            UIUtils.getUIUtils().resetUiUtils(DianchuSdk.getInstance().getActivity());
        }
        UserCenterActivity.start(DianchuSdk.getInstance().getActivity());
    }

    /**
     * 悬浮球拖动监听
     */
    private boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are stored even while animating, so the cutout checks in show and
        // ACTION_UP see the latest touch X.
        x = event.getRawX();
        y = event.getRawY();
        if (animating.get())
            return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                clickable = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any drag cancels a running snap, or else a pending one, so the ball stays under
                // the finger.
                if (null != snapAnimator && snapAnimator.isRunning()) {
                    snapAnimator.cancel();
                } else {
                    v.removeCallbacks(snapToEdge);
                }
                // Within clickSlop of the press on both axes the gesture is still a tap; once
                // exceeded, clickable stays false for the rest of the gesture.
                if (Math.abs(x - downX) < clickSlop && Math.abs(y - downY) < clickSlop && clickable) {
                    clickable = true;
                } else {
                    clickable = false;
                    float xMove = event.getRawX() - downX;
                    float yMove = event.getRawY() - downY;
                    // Position is curX and targetY plus the total drag since ACTION_DOWN; both
                    // stay fixed during the drag, and startX records the latest X as animateMove's
                    // start.
                    update((int) (curX + xMove), (int) (targetY + yMove));
                    if (FloatBallWindow.this.rootView.getAlpha() != 1.0f) {
                        FloatBallWindow.this.rootView.setAlpha(1.0f);
                    }
                    startX = (int) (curX + xMove);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The tap test looks only at the signed X distance and the clickable flag.
                if (x - downX < clickSlop && clickable) {
                    this.getContentView().performClick();
                    break;
                }
                updateCutout(DianchuSdk.getInstance().getActivity());
                // The final Y is the old targetY plus the total vertical drag, clamped: at or
                // above the top it becomes statusBarHeight, and past screenHeight - size it stops
                // there.
                startY = targetY + event.getRawY() - downY;
                if (startY <= 0) {
                    startY = statusBarHeight;
                } else if (startY >= (screenHeight - size)) {
                    startY = screenHeight - size;
                }
                Rect edgeCutout;
                // The edge is chosen by release X: rest point -size/2 + getWidth(86)/2 on the
                // left, screenWidth - size + getWidth(43)/2 on the right, shifted past an
                // overlapping landscape cutout as in show.
                if (x < screenWidth / 2f) {
                    endX = (-size / 2 + getWidth(86) / 2);
                    edgeCutout = leftCutout;
                } else {
                    endX = (screenWidth - size + getWidth(43) / 2);
                    edgeCutout = rightCutout;
                }
                if (DianchuSdk.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE &&
                        null != edgeCutout && startY + iconSize >= edgeCutout.top && startY<=edgeCutout.bottom) {
                    if (this.x < (screenWidth / 2f)) {
                        endX = (-size / 2 + getWidth(86) / 2 + edgeCutout.right);
                    } else {
                        endX = (screenWidth - size + getWidth(43) / 2 - (edgeCutout.right - edgeCutout.left));
                    }
                } else {
                    cutoutOffset = 0;
                    endY = 0;
                }
                // animating is set before posting so touches are swallowed until the move starts.
                // Old callbacks are removed so only one move and one snap are queued; the snap
                // runs 1300 ms later, after the 300 ms move.
                animating.set(true);
                targetY = startY;
                v.removeCallbacks(animateMove);
                v.removeCallbacks(snapToEdge);
                v.post(animateMove);
                v.postDelayed(snapToEdge, 1300);
                break;
        }
        return true;
    }

    /**
     * Slides X from the field endX to a local target that hides half the ball (pulled in by
     * cutoutOffset) and fades alpha from 1 to 0.5, both over 300 ms, keeping Y at startY. E.g. on
     * the left with size 186 and no cutout the target is -93.
     */
    Runnable snapToEdge = new Runnable() {
        @Override
        public void run() {
            int endX;
            if (curX > screenWidth / 2f) {
                // curX is set here, but updateX overwrites it on every animation frame.
                curX = DianchuSdk.getInstance().getActivity().getResources().getDisplayMetrics().widthPixels - size;
                endX = (int) (screenWidth - size / 2f - cutoutOffset);
            } else {
                endX = (int) (-size / 2f + cutoutOffset);
            }
            snapAnimator = new AnimatorSet();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(FloatBallWindow.this.endX, endX).setDuration(300);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(animation -> updateX(animation));
            ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1, 0.5f).setDuration(300);
            alphaAnimator.setInterpolator(new LinearInterpolator());
            alphaAnimator.addUpdateListener(animation -> fadeTo(animation));
            snapAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating.set(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating.set(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating.set(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            snapAnimator.playTogether(valueAnimator, alphaAnimator);
            snapAnimator.start();
        }

        private void updateX(ValueAnimator animator) {
            FloatBallWindow.this.update((int) animator.getAnimatedValue(), (int) startY);
            curX = (int) animator.getAnimatedValue();
        }

        private void fadeTo(ValueAnimator animator) {
            FloatBallWindow.this.rootView.setAlpha((float) animator.getAnimatedValue());
        }
    };


    /**
     * Ignored once the game activity is destroyed; the window is always kept at size×size.
     */
    @Override
    public void update(int x, int y) {
		if(DianchuSdk.gameActivityDestroyed)
			return;
        update(x, y, size, size);
    }

    @Override
    public void update(int x, int y, int width, int height) {
        super.update(x, y, width, height);
    }

    /**
     * Dismisses the window, stops both animators, resets LoginController's interval and showState,
     * and clears the singleton so getInstance builds a new window.
     */
    public void release() {
        dismiss();
        if (snapAnimator != null)
            snapAnimator.cancel();
        if (animator != null)
            animator.cancel();
        LoginController.interval = 5;
		LoginController.showState = 0;
        instance = null;
    }

    public void setPointVisible(boolean show) {
        if (null != pointView) {
            pointView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scales a design width against 750 units of the shorter side, e.g. 86 on a 1080 px side gives
     * 124 px; UIUtils is used until minSize is measured.
     */
    private int getWidth(int w) {
        return minSize == 0 ? UIUtils.getUIUtils().getWidth(w) : Math.round((float) w * minSize / 750f);
    }

    /**
     * Scales a design height against 1334 units of the longer side in the same way.
     */
    public int getHeight(int h) {
        return maxSize == 0 ? UIUtils.getUIUtils().getHeight(h) : Math.round((float) h * maxSize / 1334f);
    }

    /**
     * MATCH_PARENT and WRAP_CONTENT are passed through as the width only; any other w makes the
     * view a getWidth(w) square. The top margin is scaled with getHeight.
     */
    private void applyLayout(View view, int w, int marginTop) {
        ConstraintLayout.LayoutParams lps = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if (null != lps) {
            if (w == ViewGroup.LayoutParams.MATCH_PARENT || w == ViewGroup.LayoutParams.WRAP_CONTENT) {
                lps.width = w;
            } else {
                lps.width = lps.height = getWidth(w);
            }
            lps.topMargin = getHeight(marginTop);
            view.setLayoutParams(lps);
        }
    }

    /**
     * Makes show rebuild the window even when the screen width is unchanged.
     */
    public void forceShow() {
        this.forceRefresh = true;
        show();
    }
}
