/*
 * Holds typed references to the views of the live-sessions screen, looked up once from the
 * inflated root. inflate turns the layout into a view tree and hands it to bind, which casts the
 * root to FrameLayout and runs the constructor. The constructor resolves each field through
 * HomeBinding.find, so a missing id fails at once instead of leaving a null field. The nested
 * loading block gets a binding of its own, built from the included view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/**
 * View binding of the user's live sessions (fragment_my_live_sessions): the happening-now strip
 * and the paged upcoming/past list. The fields carry the short names the fragment reads.
 */
public final class FragmentMyLiveSessionsBinding implements ViewBinding {
    /**
     * Same object that getRoot returns; it is private, so callers reach it only through getRoot.
     */
    @NonNull
    private final FrameLayout rootView;
    /** The empty state of the upcoming/past list. */
    @NonNull
    public final LinearLayout b;
    /** The loader shown while a further page loads. */
    @NonNull
    public final ProgressBar c;
    /** The empty state of the happening-now strip. */
    @NonNull
    public final LinearLayout d;
    /** The happening-now strip. */
    @NonNull
    public final RecyclerView e;
    /** The upcoming/past list. */
    @NonNull
    public final RecyclerView f;
    /** The "past" chip and its text. */
    @NonNull
    public final LinearLayout g;
    @NonNull
    public final TextView h;
    /** The scroll view around the lists. */
    @NonNull
    public final NestedScrollView j;
    /** The loading cards shown while a page of the list loads. */
    @NonNull
    public final MyLiveSessionsLoadingBinding k;
    /**
     * The pull-to-refresh container found under my_sessions_refresh.
     */
    @NonNull
    public final SwipeRefreshLayout l;
    /** The happening-now label. */
    @NonNull
    public final TextView m;
    /** The text of the happening-now empty state. */
    @NonNull
    public final TextView n;
    /** The "upcoming" chip and its text. */
    @NonNull
    public final LinearLayout o;
    @NonNull
    public final TextView p;
    /** The text of the list's empty state. */
    @NonNull
    public final TextView q;

    /**
     * Lookups run in field order and stop at the first missing id with a NullPointerException. A
     * view of the wrong class fails with ClassCastException at its assignment, because find's
     * generic result is cast where it is stored.
     */
    private FragmentMyLiveSessionsBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        this.b = HomeBinding.find(rootView, IdRes.sessions_empty);
        this.c = HomeBinding.find(rootView, IdRes.sessions_page_loader);
        this.d = HomeBinding.find(rootView, IdRes.happening_now_empty);
        this.e = HomeBinding.find(rootView, IdRes.happening_now_list);
        this.f = HomeBinding.find(rootView, IdRes.sessions_list);
        this.g = HomeBinding.find(rootView, IdRes.past_chip);
        this.h = HomeBinding.find(rootView, IdRes.past_chip_text);
        this.j = HomeBinding.find(rootView, IdRes.my_sessions_scroll);
        // The included view is found first and then passed to MyLiveSessionsLoadingBinding.bind,
        // so the loading cards' own views are resolved relative to that included view.
        this.k = MyLiveSessionsLoadingBinding.bind(HomeBinding.find(rootView, IdRes.my_sessions_loading));
        this.l = HomeBinding.find(rootView, IdRes.my_sessions_refresh);
        this.m = HomeBinding.find(rootView, IdRes.happening_now_label);
        this.n = HomeBinding.find(rootView, IdRes.happening_now_empty_text);
        this.o = HomeBinding.find(rootView, IdRes.upcoming_chip);
        this.p = HomeBinding.find(rootView, IdRes.upcoming_chip_text);
        this.q = HomeBinding.find(rootView, IdRes.sessions_empty_text);
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMyLiveSessionsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes from the XML are not turned into layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMyLiveSessionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets parent supply layout params for the
        // root. Attaching is done separately below, so the view handed to bind is always the
        // layout's own root and never parent.
        View root = inflater.inflate(LayoutRes.fragment_my_live_sessions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMyLiveSessionsBinding bind(@NonNull View rootView) {
        // The cast expects the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException.
        return new FragmentMyLiveSessionsBinding((FrameLayout) rootView);
    }
}
