/*
 * Data binding for one row of a section list. Each setter stores its value and marks the row
 * dirty. The data binding runtime then calls executeBindings, which writes the section's name, its
 * selected state and the two click handlers. Values are read at bind time, so a change shows only
 * after that pass. setVariable rejects all ids, so the typed setters are the only way in.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galridex.reader.utility.SectionQuota;

import adapters.ItemActionListener;
import app.chat2.QuizViewModel;
import resources.IdRes;
import resources.LayoutRes;

/**
 * A row of the quiz player's section list (item_list_item): the section's name, selected while it
 * is the current one; a tap on the row selects the section, a tap on "info" shows its summary.
 */
public class ItemListItemBinding extends ViewDataBinding {
    @NonNull public final LinearLayout sectionItem;
    @NonNull public final TextView sectionName;
    @NonNull public final TextView sectionInfo;
    @Nullable private SectionQuota mItem;
    @Nullable private Integer mPosition;
    @Nullable private QuizViewModel mViewModel;
    @Nullable private ItemActionListener mClickListener;
    /**
     * True until executeBindings runs. It starts true so a fresh row reports pending bindings
     * before its first pass.
     */
    private boolean dirty = true;

    public ItemListItemBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        sectionItem = root.findViewById(IdRes.section_item);
        sectionName = root.findViewById(IdRes.section_name);
        sectionInfo = root.findViewById(IdRes.section_info);
    }

    @NonNull
    public static ItemListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Goes through DataBindingUtil, which picks the binding object for the layout. The return
        // type is inferred from this method's signature.
        return DataBindingUtil.inflate(inflater, LayoutRes.item_list_item, root, attachToRoot);
    }

    @Nullable public SectionQuota getItem() { return mItem; }
    /**
     * Each setter calls invalidateAll, so setting item, position and listener in a row schedules
     * one rebind rather than binding three times.
     */
    public void setItem(@Nullable SectionQuota item) { mItem = item; invalidateAll(); }
    @Nullable public Integer getPosition() { return mPosition; }
    public void setPosition(@Nullable Integer position) { mPosition = position; invalidateAll(); }
    @Nullable public QuizViewModel getViewModel() { return mViewModel; }
    public void setViewModel(@Nullable QuizViewModel viewModel) { mViewModel = viewModel; invalidateAll(); }
    @Nullable public ItemActionListener getClickListener() { return mClickListener; }
    public void setClickListener(@Nullable ItemActionListener clickListener) { mClickListener = clickListener; invalidateAll(); }

    @Override
    protected void executeBindings() {
        // The dirty flag is cleared first, so hasPendingBindings turns false even when the early
        // return below skips all view updates.
        dirty = false;
        SectionQuota item = mItem;
        ItemActionListener listener = mClickListener;
        // A null position is bound as 0.
        int position = mPosition == null ? 0 : mPosition;
        // With no item the views keep whatever an earlier pass wrote, including old text and click
        // handlers.
        if (item == null) return;
        sectionName.setText(item.getSectionName());
        sectionItem.setSelected(item.isCurrent());
        // The lambdas capture item and position as they are now. A later setPosition reaches them
        // only after the next rebind. A null listener clears both handlers instead of leaving
        // stale ones.
        sectionItem.setOnClickListener(listener == null ? null : v -> listener.onSectionSelected(item, position, false));
        sectionInfo.setOnClickListener(listener == null ? null : v -> listener.onSectionInfoClick(item, position));
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        // requestRebind asks the runtime to schedule executeBindings. The views are not written
        // inside this call.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // No variable ids are handled, so generic setVariable calls are ignored and report false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, matching the 0 passed to the super constructor, so
        // changes inside the item do not trigger a rebind.
        return false;
    }
}
