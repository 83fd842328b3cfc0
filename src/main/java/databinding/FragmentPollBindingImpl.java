/*
 * Completes the poll binding. The constructor finds every view and tags the root, setViewModel
 * records the model and marks the binding dirty, and the next binding pass wires the submit button
 * to that model. The dirty flag starts true, so the first pass runs even before any model is set,
 * and it leaves the button with no click listener.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.chat2.LiveClassViewModel2;
import resources.IdRes;

/** fragment_poll's expression: the submit button closes the poll (viewModel.closePoll()). */
public class FragmentPollBindingImpl extends FragmentPollBinding {

    public FragmentPollBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, root.findViewById(IdRes.layout_poll_question), root.findViewById(IdRes.tv_poll_number),
                root.findViewById(IdRes.tv_poll_type), root.findViewById(IdRes.tv_timer), root.findViewById(IdRes.rv_poll_options),
                root.findViewById(IdRes.btn_submit), root.findViewById(IdRes.layout_poll_status), root.findViewById(IdRes.img_poll_status),
                root.findViewById(IdRes.tv_status_title), root.findViewById(IdRes.tv_status_message),
                root.findViewById(IdRes.layout_answer_stats), root.findViewById(IdRes.rv_answer_stats));
        // Tags root with this binding, so DataBindingUtil.getBinding on the root view returns this
        // instance.
        setRootTag(root);
    }

    /**
     * Its initializer runs right after super() returns, so the flag is true once construction ends
     * and the first pass runs.
     */
    private boolean dirty = true;

    @Override
    public void setViewModel(LiveClassViewModel2 viewModel) {
        mViewModel = viewModel;
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // Copied to a local so the listener keeps the model seen in this pass; a later
        // setViewModel takes effect only after the next pass replaces the listener.
        LiveClassViewModel2 viewModel = mViewModel;
        // A null model clears the listener, so taps do nothing until a model is set.
        btnSubmit.setOnClickListener(viewModel == null ? null : v -> viewModel.closePoll());
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Always false, so the model can be set only through setViewModel and not by variable id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
