/*
 * Gives a session list typed access to every view of one session card: the cover area, status
 * chip, title, date and time, the price block with discount and original price, the registration
 * label, and the join and secondary buttons. inflate inflates the card detached, adds it to the
 * parent on request, and passes the root to bind. bind casts the root to LinearLayout and calls
 * the private constructor. The constructor resolves each child through HomeBinding.find rather
 * than findViewById, so how a missing id is handled is decided in that helper.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import resources.IdRes;
import resources.LayoutRes;

/**
 * View binding of a live-session card (session_item): cover, status chip, title, date, price,
 * join and secondary actions.
 */
public final class SessionItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final AppCompatImageView coverImage;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final LinearLayout detailsContainer;
    @NonNull
    public final LinearLayout detailsFooter;
    @NonNull
    public final TextView discountText;
    @NonNull
    public final Chip genericChip;
    @NonNull
    public final FrameLayout imageContainer;
    @NonNull
    public final MaterialButton joinButton;
    @NonNull
    public final TextView joinDiscussionText;
    @NonNull
    public final MaterialButton notesButton;
    @NonNull
    public final TextView originalPriceText;
    @NonNull
    public final LinearLayout priceLayout;
    @NonNull
    public final TextView priceText;
    @NonNull
    public final TextView registeredLabel;
    @NonNull
    public final LinearLayout secondaryActionsLayout;
    @NonNull
    public final MaterialCardView sessionCard;
    @NonNull
    public final TextView timeText;
    @NonNull
    public final TextView titleText;

    private SessionItemBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // Every field goes through the same helper, searching from the card's root. The declared
        // type of the field decides what class the found view must have.
        this.coverImage = HomeBinding.find(rootView, IdRes.cover_image);
        this.dateText = HomeBinding.find(rootView, IdRes.date_text);
        this.detailsContainer = HomeBinding.find(rootView, IdRes.details_container);
        this.detailsFooter = HomeBinding.find(rootView, IdRes.details_footer);
        this.discountText = HomeBinding.find(rootView, IdRes.discount_text);
        this.genericChip = HomeBinding.find(rootView, IdRes.generic_chip);
        this.imageContainer = HomeBinding.find(rootView, IdRes.image_container);
        this.joinButton = HomeBinding.find(rootView, IdRes.join_button);
        this.joinDiscussionText = HomeBinding.find(rootView, IdRes.join_discussion_text);
        this.notesButton = HomeBinding.find(rootView, IdRes.notes_button);
        this.originalPriceText = HomeBinding.find(rootView, IdRes.original_price_text);
        this.priceLayout = HomeBinding.find(rootView, IdRes.price_layout);
        this.priceText = HomeBinding.find(rootView, IdRes.price_text);
        this.registeredLabel = HomeBinding.find(rootView, IdRes.registered_label);
        this.secondaryActionsLayout = HomeBinding.find(rootView, IdRes.secondary_actions_layout);
        this.sessionCard = HomeBinding.find(rootView, IdRes.session_card);
        this.timeText = HomeBinding.find(rootView, IdRes.time_text);
        // title_text is also an id in other layouts. The search is scoped to this card's root, so
        // it finds this card's own title.
        this.titleText = HomeBinding.find(rootView, IdRes.title_text);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SessionItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The card is inflated against the parent so the parent's layout params apply, but it is
        // not attached here. Adding happens below only when asked, and that path needs a non-null
        // parent.
        View root = inflater.inflate(LayoutRes.session_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SessionItemBinding bind(@NonNull View rootView) {
        // This is the only cast on the root. A view that isn't a LinearLayout fails with a
        // ClassCastException before any child is looked up.
        return new SessionItemBinding((LinearLayout) rootView);
    }
}
