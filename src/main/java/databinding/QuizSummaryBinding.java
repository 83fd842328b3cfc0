/*
 * Gives the quiz summary screen the single ComposeView that hosts its Compose content. The
 * constructor registers the root with ViewDataBinding and finds that view. The binding hooks are
 * empty, so everything shown comes from what the caller sets on composeView.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;

/**
 * The section-wise quiz summary (fragment_quiz_summary): one Compose view. Data binding with no
 * variables or expressions; DataBinderMapperImpl maps its layout to this class.
 */
public class QuizSummaryBinding extends ViewDataBinding {
    @NonNull public final ComposeView composeView;

    public QuizSummaryBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // If compose_view is missing from the layout, this field is null, and its first use throws
        // a NullPointerException.
        composeView = root.findViewById(IdRes.compose_view);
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
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
