/*
 * Holds the two views of a web-view screen layout, a progress bar and a web view, as public final
 * fields, and inflates that layout through the data-binding library. The three-argument inflate
 * fills in the library's default binding component and delegates to the four-argument one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.LayoutRes;

public abstract class CustomWebviewFragmentBinding extends ViewDataBinding {

    public final ProgressBar progressBar;
    public final WebView webView;

    protected CustomWebviewFragmentBinding(Object bindingComponent, View root, int localFieldCount
            , ProgressBar progressBar, WebView webView
    ) {
        super(bindingComponent, root, localFieldCount);
        this.progressBar = progressBar;
        this.webView = webView;
    }

    public static CustomWebviewFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflation uses the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static CustomWebviewFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // inflateInternal builds the binding for LayoutRes.custom_webview_fragment, and the cast
        // throws ClassCastException if that binding is not a CustomWebviewFragmentBinding.
        return (CustomWebviewFragmentBinding) ViewDataBinding.inflateInternal(inflater, LayoutRes.custom_webview_fragment
                , root, attachToRoot, bindingComponent);
    }

}
