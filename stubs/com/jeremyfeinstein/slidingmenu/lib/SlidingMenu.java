// Stand-in for the SlidingMenu library, which no registry here serves: a full-size overlay on
// the activity's decor view holding the menu panel at the left; toggle() shows or hides it at
// once (no sliding, no swipe gestures), and a tap beside the open panel closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private View menu;
    private int behindOffset;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setMode(int mode) {
        // Only LEFT is supported.
    }

    public void setTouchModeAbove(int touchMode) {
        // No swipe gestures, so the touch mode has no effect.
    }

    public void setShadowWidthRes(int resId) {
        // No shadow is drawn.
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        applyMenuWidth();
    }

    public void setFadeDegree(float degree) {
        // The activity beside the open panel is dimmed by this fraction.
        setBackgroundColor(Color.argb(Math.round(degree * 255 * 0.5f), 0, 0, 0));
    }

    public void setSlidingEnabled(boolean enabled) {
        // No swipe gestures; the menu only moves through toggle().
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        menu.setVisibility(isMenuShowing() ? VISIBLE : GONE);
        addView(menu, new FrameLayout.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START));
    }

    public void toggle(boolean animate) {
        boolean open = !isMenuShowing();
        setVisibility(open ? VISIBLE : GONE);
        if (menu != null) {
            menu.setVisibility(open ? VISIBLE : GONE);
        }
        if (open && openListener != null) {
            openListener.onOpen();
        } else if (!open && closeListener != null) {
            closeListener.onClose();
        }
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the panel leaves unhandled end here; a tap beside the panel closes the menu,
        // and none reaches the activity beneath while the menu is open.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isMenuShowing()
                && (menu == null || event.getX() >= menu.getRight())) {
            toggle(false);
        }
        return true;
    }

    private int menuWidth() {
        return Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
    }

    private void applyMenuWidth() {
        if (menu != null) {
            menu.getLayoutParams().width = menuWidth();
            menu.requestLayout();
        }
    }
}
