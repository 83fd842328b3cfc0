/*
 * Gives the checkout payment screen typed handles on its views through the data-binding library.
 * DataBindingUtil.inflate builds the view tree, and the library then calls the public constructor,
 * which looks every view up once with findViewById. The binding declares no variables and no
 * observed fields, so its binding pass has nothing to do. setVariable refuses every variable, and
 * the views change only through code that holds this object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The checkout payment step: price rows, promo code, credits and the pay button.
 * Data binding with no variables or expressions: it only finds the views once;
 * DataBinderMapperImpl maps its layout to this class.
 */
public class FragmentPaymentDetailsBinding extends ViewDataBinding {
    @NonNull
    public final MaterialButton editDetailsButton;

    @NonNull
    public final LinearLayout promoCodeLayout;

    @NonNull
    public final TextView promoCodeText;

    @NonNull
    public final TextView promoDiscountText;

    @NonNull
    public final MaterialButton applyPromoButton;

    @NonNull
    public final MaterialButton removePromoButton;

    @NonNull
    public final LinearLayout subTotalLayout;

    @NonNull
    public final TextView priceLabelText;

    @NonNull
    public final TextView subTotalText;

    @NonNull
    public final LinearLayout discountLayout;

    @NonNull
    public final TextView discountLabelText;

    @NonNull
    public final TextView discountValueText;

    @NonNull
    public final LinearLayout pgChargesLayout;

    @NonNull
    public final TextView pgChargesText;

    @NonNull
    public final LinearLayout creditsLayout;

    @NonNull
    public final CheckBox creditsCheckbox;

    @NonNull
    public final TextView creditsValueText;

    @NonNull
    public final TextView creditRemarkText;

    @NonNull
    public final TextView totalText;

    @NonNull
    public final MaterialButton payButton;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Unlike HomeBinding.find, findViewById does not throw: an id the inflated layout lacks leaves
     * its field null. Each search starts at root, and root itself also counts as a match.
     */
    public FragmentPaymentDetailsBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // The last argument is the count of observed local fields; with 0, onFieldChange is never
        // reached.
        super(bindingComponent, root, 0);
        editDetailsButton = root.findViewById(IdRes.edit_details_button);
        promoCodeLayout = root.findViewById(IdRes.promo_code_layout);
        promoCodeText = root.findViewById(IdRes.promo_code_text);
        promoDiscountText = root.findViewById(IdRes.promo_discount_text);
        applyPromoButton = root.findViewById(IdRes.apply_promo_button);
        removePromoButton = root.findViewById(IdRes.remove_promo_button);
        subTotalLayout = root.findViewById(IdRes.sub_total_layout);
        priceLabelText = root.findViewById(IdRes.price_label_text);
        subTotalText = root.findViewById(IdRes.sub_total_text);
        discountLayout = root.findViewById(IdRes.discount_layout);
        discountLabelText = root.findViewById(IdRes.discount_label_text);
        discountValueText = root.findViewById(IdRes.discount_value_text);
        pgChargesLayout = root.findViewById(IdRes.pg_charges_layout);
        pgChargesText = root.findViewById(IdRes.pg_charges_text);
        creditsLayout = root.findViewById(IdRes.credits_layout);
        creditsCheckbox = root.findViewById(IdRes.credits_checkbox);
        creditsValueText = root.findViewById(IdRes.credits_value_text);
        creditRemarkText = root.findViewById(IdRes.credit_remark_text);
        totalText = root.findViewById(IdRes.total_text);
        payButton = root.findViewById(IdRes.pay_button);
        progressBar = root.findViewById(IdRes.progress_bar);
    }

    @NonNull
    public static FragmentPaymentDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, DataBindingUtil binds the views newly added to root and still
        // returns this layout's binding, not one for root.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_payment_details, root, attachToRoot);
    }

    /**
     * Empty because no layout expression exists, so a pass that reaches it changes nothing.
     */
    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules a rebind, but because hasPendingBindings stays false, that pass finds nothing
        // pending.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, so a pending pass never runs executeBindings for this binding.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Returning false tells the caller that the variable id is not one this layout declares;
        // every id gets that answer.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
