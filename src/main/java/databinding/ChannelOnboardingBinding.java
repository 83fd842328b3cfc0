/*
 * Exposes the welcome text and a RecyclerView of the channel onboarding layout, resolved once by
 * id in the constructor. Instances come from inflate through DataBindingUtil. No variables are
 * bound, so every binding pass does nothing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** An empty channel's welcome: its title and what the channel is for. */
public class ChannelOnboardingBinding extends ViewDataBinding {
    public final android.widget.TextView welcomeText;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    public ChannelOnboardingBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        welcomeText = root.findViewById(IdRes.welcome_text);
        recyclerView = root.findViewById(IdRes.recycler_view);
    }

    public static ChannelOnboardingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Returns whatever DataBindingUtil builds for fragment_channels_onboarding, cast to this
        // class by inference, and lets DataBindingUtil handle the attach flag.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_channels_onboarding, parent, attachToParent);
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
        // Every variable id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
