/*
 * Wraps the loading block of four placeholder cards. The constructor finds each card's root by the
 * ids loading_card_1 to loading_card_4 through HomeBinding.find and wraps it in a
 * LoadingSessionCardBinding. It stores them in b, c, d and e in that order, so the first card's
 * image view is reached as b.d.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;

/**
 * View binding of the loading block of the user's live sessions (my_live_sessions_loading): four
 * placeholder cards, under the short names the fragment reads.
 */
public final class MyLiveSessionsLoadingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LoadingSessionCardBinding b;
    @NonNull
    public final LoadingSessionCardBinding c;
    @NonNull
    public final LoadingSessionCardBinding d;
    @NonNull
    public final LoadingSessionCardBinding e;

    /**
     * All four card bindings are built as soon as bind runs, and each goes through
     * LoadingSessionCardBinding.bind, which casts its card root to LinearLayout.
     */
    private MyLiveSessionsLoadingBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.b = LoadingSessionCardBinding.bind(HomeBinding.find(rootView, IdRes.loading_card_1));
        this.c = LoadingSessionCardBinding.bind(HomeBinding.find(rootView, IdRes.loading_card_2));
        this.d = LoadingSessionCardBinding.bind(HomeBinding.find(rootView, IdRes.loading_card_3));
        this.e = LoadingSessionCardBinding.bind(HomeBinding.find(rootView, IdRes.loading_card_4));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MyLiveSessionsLoadingBinding bind(@NonNull View rootView) {
        // The block's own root must be a LinearLayout, or the cast throws ClassCastException
        // before any card is looked up.
        return new MyLiveSessionsLoadingBinding((LinearLayout) rootView);
    }
}
