/*
 * Adapts View.OnClickListener to a callback that also receives an int source id fixed at
 * construction, so one handler can serve many views and branch on the id.
 */
package listeners;

import android.view.View;

/**
 * A view click listener that reports the click to a binding with the source id it was created
 * with, as data binding's generated callback class does; one binding handles all its clicks in
 * one ClickCallback.onClick.
 */
public final class ClickListener implements View.OnClickListener {
    private final ClickCallback mListener;
    private final int mSourceId;

    public ClickListener(ClickCallback listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View callbackArg) {
        // The clicked view is passed through unchanged.
        mListener.onClick(mSourceId, callbackArg);
    }

    public interface ClickCallback {
        void onClick(int sourceId, View callbackArg);
    }
}
