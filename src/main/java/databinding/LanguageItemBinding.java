/*
 * Data binding for one row of a language list. Each setter stores its value and marks the row
 * dirty. executeBindings then sets the radio button's label from the option's key, its checked
 * state from the option's selected flag, and its click handler. Values are read at bind time, and
 * setVariable rejects every id, so only the typed setters bind data.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galridex.reader.models.LanguageOptionModel;
import com.galridex.reader.utility.LanguageTextUtilsKt;

import adapters.LanguageClickListener;
import app.chat2.QuizViewModel;
import resources.IdRes;
import resources.LayoutRes;

/**
 * A row of the quiz language sheet (language_item): the language's label, checked while it is the
 * selected one; a tap picks it through the click listener.
 */
public class LanguageItemBinding extends ViewDataBinding {
    @NonNull public final RadioButton languageOption;
    @Nullable private LanguageOptionModel mItem;
    @Nullable private Integer mPosition;
    @Nullable private QuizViewModel mViewModel;
    @Nullable private LanguageClickListener mClickListener;
    /**
     * Starts true so a new row reports pending bindings until its first executeBindings pass.
     */
    private boolean dirty = true;

    public LanguageItemBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        languageOption = root.findViewById(IdRes.language_option);
    }

    @NonNull
    public static LanguageItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflation goes through DataBindingUtil, which supplies the binding object for this
        // layout.
        return DataBindingUtil.inflate(inflater, LayoutRes.language_item, root, attachToRoot);
    }

    @Nullable public LanguageOptionModel getItem() { return mItem; }
    /**
     * Every setter triggers invalidateAll, so a change is written to the views only on the next
     * scheduled pass.
     */
    public void setItem(@Nullable LanguageOptionModel item) { mItem = item; invalidateAll(); }
    @Nullable public Integer getPosition() { return mPosition; }
    public void setPosition(@Nullable Integer position) { mPosition = position; invalidateAll(); }
    @Nullable public QuizViewModel getViewModel() { return mViewModel; }
    public void setViewModel(@Nullable QuizViewModel viewModel) { mViewModel = viewModel; invalidateAll(); }
    @Nullable public LanguageClickListener getClickListener() { return mClickListener; }
    public void setClickListener(@Nullable LanguageClickListener clickListener) { mClickListener = clickListener; invalidateAll(); }

    @Override
    protected void executeBindings() {
        // Cleared before the null check, so a row with no item still reports no pending bindings
        // after this pass.
        dirty = false;
        LanguageOptionModel item = mItem;
        LanguageClickListener listener = mClickListener;
        // A null position binds as 0.
        int position = mPosition == null ? 0 : mPosition;
        // With no item the button keeps the label, checked state and handler from the previous
        // pass.
        if (item == null) return;
        LanguageTextUtilsKt.setLanguageLabel(languageOption, item.getKey());
        // The checked state is pushed from the option's selected flag on every pass, so a tap that
        // checks the button is overwritten by the next rebind unless that flag changes.
        languageOption.setChecked(item.getSelected());
        // A tap checks the button before this handler runs. The lambda captures item and position
        // as they were at bind time, and a null listener removes any earlier handler.
        languageOption.setOnClickListener(listener == null ? null : v -> listener.onClick(item, position));
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        // requestRebind only schedules executeBindings. It does not touch the views itself.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // No variable ids are recognized, so generic setVariable calls are ignored and report
        // false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, consistent with the 0 passed to the super constructor.
        return false;
    }
}
