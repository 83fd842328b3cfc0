/*
 * Builds typed references to the views of the live-session landing page, either by inflating
 * live_sessions_landing or by wrapping a root inflated elsewhere. Both inflate overloads end in
 * bind, which casts the root to LinearLayout and hands it to the private constructor. The
 * constructor then looks up each view by its IdRes id through HomeBinding.find. The nested loading
 * block gets its own LiveSessionsLoadingBinding, so callers reach it through loadingLayout rather
 * than by id. Nothing here shows, hides or fills a view; callers do that through the public
 * fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import me.relex.circleindicator.CircleIndicator;
import resources.IdRes;
import resources.LayoutRes;

/**
 * View binding of the live-session landing page.
 */
public final class LiveSessionsLandingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView aboutWebinarLabel;
    @NonNull
    public final ImageView backButton;
    @NonNull
    public final LinearLayout bottomLayout;
    @NonNull
    public final MaterialCardView coverCard;
    @NonNull
    public final AppCompatImageView coverImage;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final TextView discountText;
    @NonNull
    public final Chip genericChip;
    @NonNull
    public final CircleIndicator hostsIndicator;
    @NonNull
    public final TextView hostsLabel;
    @NonNull
    public final ViewPager hostsSlider;
    @NonNull
    public final TextView hurryUpLabel;
    /**
     * Holds a binding rather than a view because the loading block has its own binding class. Its
     * root is reached through loadingLayout.getRoot().
     */
    @NonNull
    public final LiveSessionsLoadingBinding loadingLayout;
    @NonNull
    public final TextView mrpText;
    @NonNull
    public final TextView outcomeLabel;
    @NonNull
    public final RecyclerView outcomeList;
    @NonNull
    public final LinearLayout priceLayout;
    @NonNull
    public final TextView priceText;
    @NonNull
    public final MaterialButton registerBtn;
    @NonNull
    public final MaterialButton registerBtn2;
    @NonNull
    public final TextView registeredLabel;
    @NonNull
    public final LinearLayout sessionInfoLayout;
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;
    @NonNull
    public final CircleIndicator testimonialIndicator;
    @NonNull
    public final ViewPager testimonialSlider;
    @NonNull
    public final TextView testimonialsLabel;
    @NonNull
    public final TextView timeText;
    @NonNull
    public final TextView titleText;
    /**
     * tooltipAnchor is typed as a plain View, so only View methods are available on it without a
     * cast.
     */
    @NonNull
    public final View tooltipAnchor;
    /**
     * txtDescription is typed WebView, so its content is set through WebView methods such as
     * loadData rather than setText.
     */
    @NonNull
    public final WebView txtDescription;

    /**
     * Every lookup runs once, here, so the fields stay fixed for the life of the binding. Renaming
     * or removing an id in the layout means changing the matching IdRes name in this constructor.
     */
    private LiveSessionsLandingBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.aboutWebinarLabel = HomeBinding.find(rootView, IdRes.about_webinar_label);
        this.backButton = HomeBinding.find(rootView, IdRes.back_button);
        this.bottomLayout = HomeBinding.find(rootView, IdRes.bottom_layout);
        this.coverCard = HomeBinding.find(rootView, IdRes.cover_card);
        this.coverImage = HomeBinding.find(rootView, IdRes.cover_image);
        this.dateText = HomeBinding.find(rootView, IdRes.date_text);
        this.discountText = HomeBinding.find(rootView, IdRes.discount_text);
        this.genericChip = HomeBinding.find(rootView, IdRes.generic_chip);
        this.hostsIndicator = HomeBinding.find(rootView, IdRes.hosts_indicator);
        this.hostsLabel = HomeBinding.find(rootView, IdRes.hosts_label);
        this.hostsSlider = HomeBinding.find(rootView, IdRes.hosts_slider);
        this.hurryUpLabel = HomeBinding.find(rootView, IdRes.hurry_up_label);
        // The view found under loading_layout goes to LiveSessionsLoadingBinding.bind, which casts
        // it to FrameLayout. The included block's root must therefore be a FrameLayout.
        this.loadingLayout = LiveSessionsLoadingBinding.bind(HomeBinding.find(rootView, IdRes.loading_layout));
        this.mrpText = HomeBinding.find(rootView, IdRes.mrp_text);
        this.outcomeLabel = HomeBinding.find(rootView, IdRes.outcome_label);
        this.outcomeList = HomeBinding.find(rootView, IdRes.outcome_list);
        this.priceLayout = HomeBinding.find(rootView, IdRes.price_layout);
        this.priceText = HomeBinding.find(rootView, IdRes.price_text);
        this.registerBtn = HomeBinding.find(rootView, IdRes.register_btn);
        this.registerBtn2 = HomeBinding.find(rootView, IdRes.register_btn2);
        this.registeredLabel = HomeBinding.find(rootView, IdRes.registered_label);
        this.sessionInfoLayout = HomeBinding.find(rootView, IdRes.session_info_layout);
        this.swipeRefresh = HomeBinding.find(rootView, IdRes.swipe_refresh);
        this.testimonialIndicator = HomeBinding.find(rootView, IdRes.testimonial_indicator);
        this.testimonialSlider = HomeBinding.find(rootView, IdRes.testimonial_slider);
        this.testimonialsLabel = HomeBinding.find(rootView, IdRes.testimonials_label);
        this.timeText = HomeBinding.find(rootView, IdRes.time_text);
        this.titleText = HomeBinding.find(rootView, IdRes.title_text);
        this.tooltipAnchor = HomeBinding.find(rootView, IdRes.tooltip_anchor);
        this.txtDescription = HomeBinding.find(rootView, IdRes.txt_description);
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
    public static LiveSessionsLandingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LiveSessionsLandingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false returns the layout's own root while a non-null parent still supplies
        // its layout params. Attaching is done by hand below, so attachToParent true needs a
        // non-null parent.
        View root = inflater.inflate(LayoutRes.live_sessions_landing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LiveSessionsLandingBinding bind(@NonNull View rootView) {
        // bind does no id checks of its own. A root that is not a LinearLayout fails here with
        // ClassCastException before any lookup runs.
        return new LiveSessionsLandingBinding((LinearLayout) rootView);
    }
}
