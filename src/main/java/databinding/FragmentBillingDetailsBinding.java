/*
 * Holds every view of the billing form, each found by ID in the constructor from the root that
 * data binding inflated. inflate goes through DataBindingUtil, which creates this binding for the
 * layout, and callers then use the public fields directly. No variables or observed fields exist,
 * so the binding overrides leave nothing to run or track.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The checkout billing form: fixed state and GST parts around the container of built fields.
 * Data binding with no variables or expressions: it only finds the views once;
 * DataBinderMapperImpl maps its layout to this class.
 */
public class FragmentBillingDetailsBinding extends ViewDataBinding {
    @NonNull
    public final ImageView backButton;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final LinearLayoutCompat llMain;

    @NonNull
    public final LinearLayout stateLayout;

    @NonNull
    public final AutoCompleteTextView stateDropdown;

    @NonNull
    public final TextView stateError;

    @NonNull
    public final LinearLayout shippingLayout;

    @NonNull
    public final LinearLayout gstLayout;

    @NonNull
    public final CheckBox gstCheckbox;

    @NonNull
    public final TextView gstMessage;

    @NonNull
    public final LinearLayout gstDetailsLayout;

    @NonNull
    public final MaterialCardView gstinCard;

    @NonNull
    public final EditText gstinEdit;

    @NonNull
    public final MaterialCardView companyNameCard;

    @NonNull
    public final EditText companyNameEdit;

    @NonNull
    public final MaterialCardView companyAddressCard;

    @NonNull
    public final EditText companyAddressEdit;

    @NonNull
    public final MaterialButton continueButton;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Passes 0 local fields to ViewDataBinding because nothing is observed. Each lookup searches
     * the whole subtree, so nested views such as the edit fields inside their cards are found the
     * same way as top-level ones.
     */
    public FragmentBillingDetailsBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        backButton = root.findViewById(IdRes.back_button);
        scrollView = root.findViewById(IdRes.scroll_view);
        llMain = root.findViewById(IdRes.ll_main);
        stateLayout = root.findViewById(IdRes.state_layout);
        stateDropdown = root.findViewById(IdRes.state_dropdown);
        stateError = root.findViewById(IdRes.state_error);
        shippingLayout = root.findViewById(IdRes.shipping_layout);
        gstLayout = root.findViewById(IdRes.gst_layout);
        gstCheckbox = root.findViewById(IdRes.gst_checkbox);
        gstMessage = root.findViewById(IdRes.gst_message);
        gstDetailsLayout = root.findViewById(IdRes.gst_details_layout);
        gstinCard = root.findViewById(IdRes.gstin_card);
        gstinEdit = root.findViewById(IdRes.gstin_edit);
        companyNameCard = root.findViewById(IdRes.company_name_card);
        companyNameEdit = root.findViewById(IdRes.company_name_edit);
        companyAddressCard = root.findViewById(IdRes.company_address_card);
        companyAddressEdit = root.findViewById(IdRes.company_address_edit);
        continueButton = root.findViewById(IdRes.continue_button);
        progressBar = root.findViewById(IdRes.progress_bar);
    }

    @NonNull
    public static FragmentBillingDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true the inflated layout is added to root, and the returned binding
        // still wraps the layout's own root view rather than the parent.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_billing_details, root, attachToRoot);
    }

    /**
     * Empty because the layout has no expressions, so a rebind changes no view.
     */
    @Override
    protected void executeBindings() {
    }

    /**
     * Only schedules a rebind; with executeBindings empty, this has no effect on the views.
     */
    @Override
    public void invalidateAll() {
        requestRebind();
    }

    /**
     * Always false, because there is never any binding work waiting.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /**
     * Returns false for any ID, telling the caller this binding has no such variable, so setting a
     * value does nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    /**
     * No field is observed, so no change ever triggers a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
