/*
 * Holds typed references to the membership plans sheet, either by inflating membership_plans or by
 * wrapping a root inflated elsewhere. Both inflate overloads end in bind, which looks up every
 * view with findViewById and passes them positionally to the private constructor. The three plan
 * cards repeat the same set of views under monthly, quarterly and yearly prefixes: a card, a
 * title, a price, a discount, a discounted price, a per-month line, a billing line and a
 * recommended tag. A change to one card's views usually has to be repeated for the other two.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.material.card.MaterialCardView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * The membership plans sheet: header, cover, benefits and one card per plan period.
 */
public final class MembershipPlansBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout peekLayout;

    @NonNull
    public final ImageView closeButton;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView membershipTitle;

    @NonNull
    public final ImageView coverImage;

    /**
     * benefitsList is a ListView, so its rows come from a ListAdapter set by the caller; nothing
     * here sets one.
     */
    @NonNull
    public final ListView benefitsList;

    @NonNull
    public final ProgressBar loadingView;

    @NonNull
    public final LinearLayout contentView;

    @NonNull
    public final MaterialCardView monthlyCard;

    @NonNull
    public final TextView monthlyTitle;

    @NonNull
    public final TextView monthlyPrice;

    @NonNull
    public final TextView monthlyDiscount;

    @NonNull
    public final TextView monthlyDiscountedPrice;

    @NonNull
    public final TextView monthlyPerMonth;

    @NonNull
    public final TextView monthlyBilling;

    @NonNull
    public final TextView monthlyRecommended;

    @NonNull
    public final MaterialCardView quarterlyCard;

    @NonNull
    public final TextView quarterlyTitle;

    @NonNull
    public final TextView quarterlyPrice;

    @NonNull
    public final TextView quarterlyDiscount;

    @NonNull
    public final TextView quarterlyDiscountedPrice;

    @NonNull
    public final TextView quarterlyPerMonth;

    @NonNull
    public final TextView quarterlyBilling;

    @NonNull
    public final TextView quarterlyRecommended;

    @NonNull
    public final MaterialCardView yearlyCard;

    @NonNull
    public final TextView yearlyTitle;

    @NonNull
    public final TextView yearlyPrice;

    @NonNull
    public final TextView yearlyDiscount;

    @NonNull
    public final TextView yearlyDiscountedPrice;

    @NonNull
    public final TextView yearlyPerMonth;

    @NonNull
    public final TextView yearlyBilling;

    @NonNull
    public final TextView yearlyRecommended;

    /**
     * The constructor takes all 33 views in a fixed order and only stores them. With 23 TextView
     * parameters, swapping two arguments in bind still compiles, so bind must pass the views in
     * exactly this order.
     */
    private MembershipPlansBinding(@NonNull LinearLayout rootView, LinearLayout peekLayout, ImageView closeButton, TextView titleText, TextView membershipTitle, ImageView coverImage, ListView benefitsList, ProgressBar loadingView, LinearLayout contentView, MaterialCardView monthlyCard, TextView monthlyTitle, TextView monthlyPrice, TextView monthlyDiscount, TextView monthlyDiscountedPrice, TextView monthlyPerMonth, TextView monthlyBilling, TextView monthlyRecommended, MaterialCardView quarterlyCard, TextView quarterlyTitle, TextView quarterlyPrice, TextView quarterlyDiscount, TextView quarterlyDiscountedPrice, TextView quarterlyPerMonth, TextView quarterlyBilling, TextView quarterlyRecommended, MaterialCardView yearlyCard, TextView yearlyTitle, TextView yearlyPrice, TextView yearlyDiscount, TextView yearlyDiscountedPrice, TextView yearlyPerMonth, TextView yearlyBilling, TextView yearlyRecommended) {
        this.rootView = rootView;
        this.peekLayout = peekLayout;
        this.closeButton = closeButton;
        this.titleText = titleText;
        this.membershipTitle = membershipTitle;
        this.coverImage = coverImage;
        this.benefitsList = benefitsList;
        this.loadingView = loadingView;
        this.contentView = contentView;
        this.monthlyCard = monthlyCard;
        this.monthlyTitle = monthlyTitle;
        this.monthlyPrice = monthlyPrice;
        this.monthlyDiscount = monthlyDiscount;
        this.monthlyDiscountedPrice = monthlyDiscountedPrice;
        this.monthlyPerMonth = monthlyPerMonth;
        this.monthlyBilling = monthlyBilling;
        this.monthlyRecommended = monthlyRecommended;
        this.quarterlyCard = quarterlyCard;
        this.quarterlyTitle = quarterlyTitle;
        this.quarterlyPrice = quarterlyPrice;
        this.quarterlyDiscount = quarterlyDiscount;
        this.quarterlyDiscountedPrice = quarterlyDiscountedPrice;
        this.quarterlyPerMonth = quarterlyPerMonth;
        this.quarterlyBilling = quarterlyBilling;
        this.quarterlyRecommended = quarterlyRecommended;
        this.yearlyCard = yearlyCard;
        this.yearlyTitle = yearlyTitle;
        this.yearlyPrice = yearlyPrice;
        this.yearlyDiscount = yearlyDiscount;
        this.yearlyDiscountedPrice = yearlyDiscountedPrice;
        this.yearlyPerMonth = yearlyPerMonth;
        this.yearlyBilling = yearlyBilling;
        this.yearlyRecommended = yearlyRecommended;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The one-argument form inflates with no parent, so the root gets no layout params from a
     * parent and is not attached.
     */
    @NonNull
    public static MembershipPlansBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MembershipPlansBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false returns the sheet's own LinearLayout root while a non-null parent
        // still supplies its layout params. attachToParent true then needs a non-null parent for
        // the addView below.
        View root = inflater.inflate(LayoutRes.membership_plans, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MembershipPlansBinding bind(@NonNull View rootView) {
        // Each findViewById result is typed by the constructor parameter in the same position, so
        // a view whose class in the layout differs fails here with ClassCastException.
        // IdRes.title_text and IdRes.cover_image are also used by the landing page binding;
        // lookups only search this root's tree, so the shared ids do not clash.
        return new MembershipPlansBinding((LinearLayout) rootView,
                rootView.findViewById(IdRes.peek_layout),
                rootView.findViewById(IdRes.close_button),
                rootView.findViewById(IdRes.title_text),
                rootView.findViewById(IdRes.membership_title),
                rootView.findViewById(IdRes.cover_image),
                rootView.findViewById(IdRes.benefits_list),
                rootView.findViewById(IdRes.loading_view),
                rootView.findViewById(IdRes.content_view),
                rootView.findViewById(IdRes.monthly_card),
                rootView.findViewById(IdRes.monthly_title),
                rootView.findViewById(IdRes.monthly_price),
                rootView.findViewById(IdRes.monthly_discount),
                rootView.findViewById(IdRes.monthly_discounted_price),
                rootView.findViewById(IdRes.monthly_per_month),
                rootView.findViewById(IdRes.monthly_billing),
                rootView.findViewById(IdRes.monthly_recommended),
                rootView.findViewById(IdRes.quarterly_card),
                rootView.findViewById(IdRes.quarterly_title),
                rootView.findViewById(IdRes.quarterly_price),
                rootView.findViewById(IdRes.quarterly_discount),
                rootView.findViewById(IdRes.quarterly_discounted_price),
                rootView.findViewById(IdRes.quarterly_per_month),
                rootView.findViewById(IdRes.quarterly_billing),
                rootView.findViewById(IdRes.quarterly_recommended),
                rootView.findViewById(IdRes.yearly_card),
                rootView.findViewById(IdRes.yearly_title),
                rootView.findViewById(IdRes.yearly_price),
                rootView.findViewById(IdRes.yearly_discount),
                rootView.findViewById(IdRes.yearly_discounted_price),
                rootView.findViewById(IdRes.yearly_per_month),
                rootView.findViewById(IdRes.yearly_billing),
                rootView.findViewById(IdRes.yearly_recommended));
    }
}
