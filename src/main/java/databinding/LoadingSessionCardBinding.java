/*
 * Wraps one placeholder card. bind casts the card's root to LinearLayout, and the constructor
 * looks up its image view under loading_card_image through HomeBinding.find.
 * MyLiveSessionsLoadingBinding builds four of these, one per card it finds.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;

/**
 * View binding of one placeholder card of a loading block (loading_session_card); d is its image
 * area, whose height the fragment sets from the screen width.
 */
public final class LoadingSessionCardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final View d;

    private LoadingSessionCardBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.d = HomeBinding.find(rootView, IdRes.loading_card_image);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoadingSessionCardBinding bind(@NonNull View rootView) {
        // MyLiveSessionsLoadingBinding calls this once per card, so each included card's root must
        // be a LinearLayout.
        return new LoadingSessionCardBinding((LinearLayout) rootView);
    }
}
