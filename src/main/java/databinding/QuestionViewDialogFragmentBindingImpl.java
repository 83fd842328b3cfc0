/*
 * Supplies the QuestionViewDialogFragmentBinding superclass with its view fields, found once in
 * the constructor. Because the layout tracks nothing, setting the view model only stores it, and a
 * rebind pass reaches an empty executeBindings.
 */
package databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.chat2.QuizViewModel;
import resources.IdRes;

/** The question paper dialog's layout binds no expression to the view model; it only finds the views. */
public class QuestionViewDialogFragmentBindingImpl extends QuestionViewDialogFragmentBinding {

    public QuestionViewDialogFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The 0 is the number of observable fields this binding tracks, which is why onFieldChange
        // never has work. The view arguments must follow the superclass constructor's parameter
        // order; reordering either side would put views into the wrong fields.
        super(bindingComponent, root, 0,
                root.findViewById(IdRes.title_text), root.findViewById(IdRes.content_layout),
                root.findViewById(IdRes.footer_layout), root.findViewById(IdRes.button_layout),
                root.findViewById(IdRes.guideline), root.findViewById(IdRes.web_view),
                root.findViewById(IdRes.subtitle_text), root.findViewById(IdRes.description_text),
                root.findViewById(IdRes.divider_top), root.findViewById(IdRes.divider_bottom),
                root.findViewById(IdRes.barrier));
    }

    @Override
    public void setViewModel(@Nullable QuizViewModel viewModel) {
        // The value is only stored for code that reads the field. No view is refreshed and no
        // rebind is requested.
        this.viewModel = viewModel;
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

    /**
     * Every variable id is rejected, so a generic setVariable call reports the variable as unknown
     * to this layout.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
