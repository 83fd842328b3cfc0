/*
 * Finds the back button, a progress bar and the web view by id in the constructor and binds
 * nothing else, so the data-binding overrides are empty or return false. inflate returns the
 * binding created through DataBindingUtil.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A web resource. */
public class ActivityResourceWebViewBinding extends ViewDataBinding {
    public final android.widget.Button backButton;
    public final android.widget.ProgressBar progressBar;
    public final android.webkit.WebView webView;

    public ActivityResourceWebViewBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        backButton = root.findViewById(IdRes.back_button);
        progressBar = root.findViewById(IdRes.progress_bar);
        // The WebView is left unconfigured here, so the page to load and settings such as
        // JavaScript, which is off by default, are up to the caller.
        webView = root.findViewById(IdRes.web_view);
    }

    public static ActivityResourceWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.activity_resource_web_view, parent, attachToParent);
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
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
