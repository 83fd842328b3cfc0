/*
 * Concrete binding for the web-view layout. The constructor finds the root ConstraintLayout, web
 * view and progress bar, hands the last two to the parent, and schedules a first pass. The layout
 * has no variables or observed data, so the dirty flags are the only state: initialize sets them
 * and requests a rebind, executeBindings just clears them, and hasPendingBindings reports whether
 * any are set.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;

public class CustomWebviewFragmentBindingImpl extends CustomWebviewFragmentBinding {


    /**
     * Maps view IDs to slots of the bindings array, with webView at 1 and progressBar at 2; slot 0
     * is the root.
     */
    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout mboundView0;
    /**
     * -1L sets every bit, so hasPendingBindings is true until the first binding pass clears it.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(IdRes.webView, 1);
        sViewsWithIds.put(IdRes.progressBar, 2);
    }

    public CustomWebviewFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 3 slots: the root, the web view and the progress bar.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private CustomWebviewFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields because nothing is observed, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0
                , (ProgressBar) bindings[2]
                , (WebView) bindings[1]
        );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        initialize();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        initialize();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }


    public void initialize() {
        synchronized (this) {
            // Force to update all observable fields
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
