/*
 * Drags a floating view with the finger and snaps it to the nearer side edge when the finger
 * lifts. Small moves within touchSlop count as a click. On release, animateToEdge bounces the view
 * to x = 0 or to screenWidth minus its width. When autoHide is set, the runnable is posted 500 ms
 * after the snap and slides the view part of the way off screen. The view is disabled while either
 * animation runs, and onTouch ignores every event while the view is disabled. touchState is shared
 * between onTouch and the hide animation, and it stops that animation from moving the view once a
 * new touch begins.
 */
package com.dc.angry.plugin_lp_dianchu.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;

import com.dc.angry.utils.common.UIUtils;

public class EdgeDragListener implements View.OnTouchListener {

    private View view;
    private float offsetX;
    private float offsetY = 0;
    // 1: 按下, 2: 移动, 3: 抬起或取消
    private int touchState;
    private float downX;
    private float downY = 0;
    /**
     * Screen size comes once from the display metrics in the constructor, so a later rotation or
     * resize is not picked up.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set on each release to 0 or to screenWidth minus the view width. The hide runnable reads it
     * to decide which side to slide toward.
     */
    private int edgeX;
    private int touchSlop;
    private boolean isClick;
    private boolean autoHide;
    /**
     * Holds only the hide animation, so animateToEdge can cancel a hide that is still running. The
     * snap animator in animateToEdge is a separate local variable.
     */
    private ValueAnimator edgeAnimator;

    // 贴边后半隐藏到屏幕外
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int currentX;
            int targetX;
            // Left edge: the view animates from 0 to minus the scaled width of 43. Right edge: it
            // animates from screenWidth minus its width to that value plus the same amount. For
            // example, with a width of 1080 and a 150-pixel view, it moves from 930 outward by
            // getWidth(43).
            if (edgeX == 0) {
                targetX = 0;
                currentX = -UIUtils.getUIUtils().getWidth(43);
            } else {
                targetX = screenWidth - view.getMeasuredWidth();
                currentX = screenWidth - view.getMeasuredWidth() + UIUtils.getUIUtils().getWidth(43);
            }

            edgeAnimator = ValueAnimator.ofFloat(targetX, currentX).setDuration(200);
            edgeAnimator.setInterpolator(new LinearInterpolator());
            edgeAnimator.addUpdateListener(animator -> updatePosition(animator));
            edgeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    setViewEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    setViewEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    setViewEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            edgeAnimator.start();

        }

        private void updatePosition(ValueAnimator animator) {
            // Frames are applied only while the gesture is in the released state, so a touch that
            // arrives during the slide sets touchState to 1 or 2 and stops the view from being
            // moved further.
            if (touchState == 3) {
                view.setX((float) animator.getAnimatedValue());
                view.bringToFront();
            }
        }

    };


    public EdgeDragListener(View view, int touchSlop, boolean autoHide) {
        this.view = view;
        this.touchSlop = touchSlop;
        this.autoHide = autoHide;

        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 禁用就不执行
        if (!view.isEnabled()) {
            // Returning true still consumes the event, so a disabled view cannot be dragged and
            // does not pass touches through.
            return true;
        }
        float curX = event.getRawX();
        float curY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                // A hide still queued from the last snap must not start mid-drag; the release
                // queues it again.
                view.removeCallbacks(runnable);
                isClick = true;
                downX = curX;
                downY = curY;
                // The offset between the view's position and the raw finger position keeps the
                // grab point under the finger while moving.
                offsetX = view.getX() - event.getRawX();
                offsetY = view.getY() - event.getRawY();

                break;
            case MotionEvent.ACTION_MOVE:
                touchState = 2;
                // 禁用就不执行
                if (!view.isEnabled()) {
                    return true;
                }

                // While the finger stays within touchSlop on both axes and no drag has begun, the
                // move is swallowed and the gesture can still count as a click. Once it leaves
                // that box, isClick stays false for the rest of the gesture.
                if (Math.abs(curX - downX) < touchSlop && Math.abs(curY - downY) < touchSlop && isClick) {
                    isClick = true;
                    return true;
                }
                isClick = false;
                // 防止移出屏幕可视区
                view.setX(event.getRawX() + offsetX);
                // Only y is clamped, to 0 through screenHeight minus the view height, for example
                // 0 to 1770 on a 1920-pixel screen with a 150-pixel view. x can go past the sides
                // until the release snap.
                if (event.getRawY() + offsetY < 0) {
                    view.setY(0);
                } else if (event.getRawY() + offsetY + v.getMeasuredHeight() >= screenHeight) {
                    view.setY(screenHeight - v.getMeasuredHeight());
                } else {
                    view.setY(event.getRawY() + offsetY);
                }
                view.bringToFront();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchState = 3;
                if (curX - downX < touchSlop && isClick) {

                    view.performClick();

                }
                // The side is chosen by where the finger lifts, not by where the view is. With a
                // width of 1080, rawX 540 picks the right edge.
                if (event.getRawX() >= screenWidth / 2f) {
                    edgeX = screenWidth - v.getMeasuredWidth();
                } else {
                    edgeX = 0;
                }
                animateToEdge();
                view.bringToFront();
                break;
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }

        return true;
    }

    // 贴边动画
    private void animateToEdge() {
        ValueAnimator edgeAnimator = ValueAnimator.ofFloat(view.getX(),
                edgeX).setDuration(Math.abs((long) (view.getX() - edgeX)));
        edgeAnimator.setInterpolator(new BounceInterpolator());
        edgeAnimator.addUpdateListener(animator -> updateViewPosition(animator));
        edgeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setViewEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!autoHide) {
                    setViewEnabled(true);
                    return;
                }
                // Before queuing the hide, any pending hide is removed and a running hide
                // animation is cancelled, so only one hide is ever scheduled and the view is
                // enabled again first.
                view.removeCallbacks(runnable);
                if (EdgeDragListener.this.edgeAnimator != null) {
                    if (EdgeDragListener.this.edgeAnimator.isRunning()) {
                        EdgeDragListener.this.edgeAnimator.cancel();
                    }
                }
                setViewEnabled(true);
                view.postDelayed(runnable, 500);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setViewEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        edgeAnimator.start();
    }

    private void updateViewPosition(ValueAnimator animator) {
        view.setX((float) animator.getAnimatedValue());
        view.bringToFront();
    }


    /**
     * The view is never null after construction, but the check keeps this public method from
     * failing if it is called with no view.
     */
    public void setViewEnabled(boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
