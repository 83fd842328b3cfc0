/*
 * Wraps the loading block included in the landing page. It looks up no child views and exposes
 * only its FrameLayout root, which callers reach through getRoot().
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of the loading block included in the live-session landing page.
 */
public final class LiveSessionsLoadingBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private LiveSessionsLoadingBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LiveSessionsLoadingBinding bind(@NonNull View rootView) {
        // The cast requires the included block's root to be a FrameLayout.
        // LiveSessionsLandingBinding passes the view it finds under loading_layout here.
        return new LiveSessionsLoadingBinding((FrameLayout) rootView);
    }
}
