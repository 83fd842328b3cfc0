/*
 * Gives the live-session search screen typed views through the data-binding library, which calls
 * the public constructor with the inflated root. The no-results panel's views are grouped in a
 * nested holder built from that same root. With no variables or observed fields, the binding pass
 * is empty, and the views change only through code that holds this object.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import resources.IdRes;

/**
 * The live-session search (fragment_webinar_search): the result list, a spinner and the no-results
 * panel (an included layout). Data binding with no variables: it only finds the views;
 * DataBinderMapperImpl maps its layout to this class.
 */
public class FragmentWebinarSearchBinding extends ViewDataBinding {

    /** The included no-results panel: its container, title and description. */
    public static final class NoResultsLayout {
        public final LinearLayout noResultsContainer;
        public final TextView titleText;
        public final TextView descriptionText;

        /**
         * Searches from the outer root, not from the included view, so if title_text or
         * description_text occurs more than once, the first match in the whole tree wins.
         */
        NoResultsLayout(View root) {
            noResultsContainer = root.findViewById(IdRes.no_results_container);
            titleText = root.findViewById(IdRes.title_text);
            descriptionText = root.findViewById(IdRes.description_text);
        }
    }

    @NonNull
    public final NoResultsLayout noResultsLayout;
    @NonNull
    public final RecyclerView sessionsRecyclerView;
    @NonNull
    public final ProgressBar progressBar;

    public FragmentWebinarSearchBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // No observed local fields, so onFieldChange is never reached.
        super(bindingComponent, root, 0);
        // Built first; every lookup, nested or not, returns null for an absent id.
        noResultsLayout = new NoResultsLayout(root);
        sessionsRecyclerView = root.findViewById(IdRes.sessions_recycler_view);
        progressBar = root.findViewById(IdRes.progress_bar);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // No expression exists that could go stale, so the binding is never pending.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // No variables are declared, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
