/*
 * Supplies the live-class binding's views by looking each id up on the root and passing them to
 * the base constructor. The view model setter and the data-binding hooks get trivial bodies.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.chat2.LiveClassViewModel2;
import resources.IdRes;

/** The layout binds no expression to the view model; it is only kept for the screen's code. */
public class ActivityDyteLiveClassBindingImpl extends ActivityDyteLiveClassBinding {

    public ActivityDyteLiveClassBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The 0 observed fields mean nothing the views show is tracked for changes.
        super(bindingComponent, root, 0,
                root.findViewById(IdRes.downloadNotesComposeView), root.findViewById(IdRes.liveClassInfoLayout),
                root.findViewById(IdRes.messageText), root.findViewById(IdRes.statusText),
                root.findViewById(IdRes.timerText));
    }

    @Override
    public void setViewModel(LiveClassViewModel2 viewModel) {
        // Only stores the model and triggers no rebind. Because setVariable returns false, setting
        // the model by variable id does not reach this field; only this method does.
        mViewModel = viewModel;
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
