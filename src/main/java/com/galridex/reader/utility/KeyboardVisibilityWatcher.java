/*
 * Detects whether the soft keyboard is open by comparing the root view's height with the visible
 * window frame on each global layout pass, and reports only changes to a listener. A static
 * registry maps each listener to its watcher. Registering first unregisters that listener's old
 * watcher, so one listener never gets duplicate callbacks. Unregistering removes both the layout
 * listener and the registry entry.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

/**
 * Watches the soft keyboard's open / closed state for an activity's content view.
 */
public class KeyboardVisibilityWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * Raw map from listener to watcher; each entry keeps both objects alive until
     * unregisterListener is called.
     */
    private static HashMap listenerRegistry = new HashMap();

    private View mRootView;

    private KeyboardVisibilityListener mListener;
    /**
     * Null until the first layout pass, so the first pass always reports the current state.
     */
    private Boolean mWasKeyboardVisible = null;

    private float mScreenDensity = 1;

    private KeyboardVisibilityWatcher(Activity activity, KeyboardVisibilityListener listener) {
        mListener = listener;

        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        // The activity's content must already be set, since the first child of
        // android.R.id.content is the view observed.
        mRootView = contentView.getChildAt(0);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mScreenDensity = activity.getResources().getDisplayMetrics().density;
    }

    public static void registerListener(
            Activity activity,
            KeyboardVisibilityListener listener) {
        unregisterListener(listener);

        KeyboardVisibilityWatcher keyboardVisibilityListener = new KeyboardVisibilityWatcher(activity, listener);
        listenerRegistry.put(listener, keyboardVisibilityListener);
    }

    public static void unregisterListener(KeyboardVisibilityListener listener) {
        if (listenerRegistry.containsKey(listener)) {
            ((KeyboardVisibilityWatcher)listenerRegistry.get(listener)).detachListener();
            listenerRegistry.remove(listener);
        }
    }

    private void detachListener() {
        mListener = null;
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);

        View rootView = mRootView.getRootView();
        // A root height of 2400px and a visible frame of 1500px give 900px; at density 3 that is
        // 300dp, above the limit, so the keyboard counts as open.
        int heightDifference = rootView.getHeight() - (r.bottom - r.top);
        float density = mScreenDensity;

        // The keyboard counts as visible once it covers more than 200dp
        boolean isKeyboardVisible = (heightDifference / density > 200.0f);
        if (mListener != null &&
                ((mWasKeyboardVisible == null) ||
                        (isKeyboardVisible != mWasKeyboardVisible.booleanValue())
                )) {
            mWasKeyboardVisible = isKeyboardVisible;
            mListener.onKeyboardVisibilityChanged(isKeyboardVisible);
        }
    }
}
