/*
 * Abstract data binding base for the payment options sheet. It stores the views that a subclass
 * finds and passes in, holds the view model slot, and leaves all binding logic to that subclass.
 * inflate goes through DataBindingUtil, which creates the concrete class for payment_options.
 * Callers then hand it a ProgressViewModel through setViewModel, whose body lives in the subclass.
 * Nothing here reads a view or the model.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.chat2.ProgressViewModel;
import resources.LayoutRes;

/**
 * Base binding of the payment options sheet (layout payment_options): the direct payment and
 * Google Play options, the saving line and the proceed button. PaymentOptionsBindingImpl passes
 * the views in this parameter order.
 */
public abstract class PaymentOptionsBinding extends ViewDataBinding {
    @NonNull
    public final View bottomView;
    @NonNull
    public final MaterialButton proceedButton;
    @NonNull
    public final ConstraintLayout googlePlayOptionLayout;
    @NonNull
    public final ConstraintLayout directPayOptionLayout;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final MaterialCardView billingPaymentCard;
    @NonNull
    public final MaterialCardView defaultPaymentCard;
    @NonNull
    public final ImageView closeImage;
    @NonNull
    public final AppCompatRadioButton googlePlayRadio;
    @NonNull
    public final AppCompatRadioButton directPayRadio;
    @NonNull
    public final TextView earnPlayPointsText;
    @NonNull
    public final TextView googlePlaySupportedMethodText;
    @NonNull
    public final TextView googlePlayTitleText;
    @NonNull
    public final TextView directPayTitleText;
    @NonNull
    public final TextView directPayAmountText;
    @NonNull
    public final TextView googlePlayAmountText;
    @NonNull
    public final TextView promoCodeText;
    @NonNull
    public final TextView directPaySupportedMethodText;
    @NonNull
    public final TextView saveAmountText;
    @NonNull
    public final TextView savingText;
    @NonNull
    public final View view1;
    @NonNull
    public final View view2;

    /**
     * This class never assigns mViewModel. It stays null until a subclass stores into it, which is
     * what setViewModel is declared for.
     */
    @Nullable
    protected ProgressViewModel mViewModel;

    /**
     * localFieldCount comes from the subclass and tells the base class how many observable fields
     * it tracks. The views follow in a fixed positional order; with ten TextView and three
     * ConstraintLayout parameters, swapping two of the same type in the subclass would still
     * compile.
     */
    protected PaymentOptionsBinding(Object bindingComponent, View root, int localFieldCount,
            View bottomView, MaterialButton proceedButton, ConstraintLayout googlePlayOptionLayout,
            ConstraintLayout directPayOptionLayout, ConstraintLayout contentLayout,
            MaterialCardView billingPaymentCard, MaterialCardView defaultPaymentCard, ImageView closeImage,
            AppCompatRadioButton googlePlayRadio, AppCompatRadioButton directPayRadio,
            TextView earnPlayPointsText, TextView googlePlaySupportedMethodText, TextView googlePlayTitleText,
            TextView directPayTitleText, TextView directPayAmountText, TextView googlePlayAmountText,
            TextView promoCodeText, TextView directPaySupportedMethodText, TextView saveAmountText,
            TextView savingText, View view1, View view2) {
        // The base constructor runs first, as Java requires, and receives the root and the field
        // count before any view reference is stored.
        super(bindingComponent, root, localFieldCount);
        this.bottomView = bottomView;
        this.proceedButton = proceedButton;
        this.googlePlayOptionLayout = googlePlayOptionLayout;
        this.directPayOptionLayout = directPayOptionLayout;
        this.contentLayout = contentLayout;
        this.billingPaymentCard = billingPaymentCard;
        this.defaultPaymentCard = defaultPaymentCard;
        this.closeImage = closeImage;
        this.googlePlayRadio = googlePlayRadio;
        this.directPayRadio = directPayRadio;
        this.earnPlayPointsText = earnPlayPointsText;
        this.googlePlaySupportedMethodText = googlePlaySupportedMethodText;
        this.googlePlayTitleText = googlePlayTitleText;
        this.directPayTitleText = directPayTitleText;
        this.directPayAmountText = directPayAmountText;
        this.googlePlayAmountText = googlePlayAmountText;
        this.promoCodeText = promoCodeText;
        this.directPaySupportedMethodText = directPaySupportedMethodText;
        this.saveAmountText = saveAmountText;
        this.savingText = savingText;
        this.view1 = view1;
        this.view2 = view2;
    }

    /**
     * Declared without a body, so the subclass decides how the model is stored and which bindings
     * it refreshes.
     */
    public abstract void setViewModel(@Nullable ProgressViewModel viewModel);

    /** The sheet's only variable is its view model, set through setViewModel. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // A false result tells the data binding library, and any caller that sets a variable by
        // id, that the id was not handled.
        return false;
    }

    @NonNull
    public static PaymentOptionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // DataBindingUtil.inflate creates the concrete binding registered for payment_options.
        // attachToRoot is passed straight through, so here the library attaches the view itself
        // rather than calling addView by hand.
        return DataBindingUtil.inflate(inflater, LayoutRes.payment_options, root, attachToRoot);
    }
}
