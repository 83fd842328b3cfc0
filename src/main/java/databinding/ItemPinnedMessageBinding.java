/*
 * Holds every view of a pinned message card: the author's avatar, initials, name, badge and time,
 * the message text, a hidden-message block, a media grid and asset list, and a link preview.
 * inflate builds the card and bind wraps an existing one. The constructor finds all eighteen views
 * by id once, and the caller shows or hides the blocks through these fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A pinned message card. */
public final class ItemPinnedMessageBinding implements ViewBinding {
    /**
     * Outer container of the card, distinct from root, which is the view the binding was built on.
     */
    public final android.widget.LinearLayout layoutPinnedMessage;
    public final androidx.appcompat.widget.AppCompatImageView imgAvatar;
    public final androidx.appcompat.widget.AppCompatTextView txtAvatarInitials;
    public final android.widget.TextView txtMemberName;
    public final android.widget.TextView adminBadge;
    public final android.widget.TextView txtTime;
    public final androidx.appcompat.widget.AppCompatTextView txtMessage;
    public final android.widget.LinearLayout layoutHidden;
    public final android.widget.TextView txtHiddenMessage;
    public final android.widget.LinearLayout layoutMediaGrid;
    /**
     * The two lists are plain RecyclerViews. The caller must give each its own layout manager and
     * adapter before they show anything.
     */
    public final androidx.recyclerview.widget.RecyclerView rvMediaGrid;
    public final androidx.recyclerview.widget.RecyclerView rvAssets;
    public final android.widget.LinearLayout layoutLinkPreview;
    public final androidx.appcompat.widget.AppCompatImageView imgLinkAvatar;
    public final androidx.appcompat.widget.AppCompatImageView imgLinkThumbnail;
    public final android.widget.TextView txtLinkTitle;
    public final android.widget.TextView txtLinkDescription;
    public final android.widget.TextView txtLinkSubtitle;
    private final View root;

    /**
     * All lookups search under root. An id absent from the layout yields no view in the matching
     * field, and the constructor does not check for that.
     */
    private ItemPinnedMessageBinding(View root) {
        this.root = root;
        layoutPinnedMessage = root.findViewById(IdRes.layout_pinned_message);
        imgAvatar = root.findViewById(IdRes.img_avatar);
        txtAvatarInitials = root.findViewById(IdRes.txt_avatar_initials);
        txtMemberName = root.findViewById(IdRes.txt_member_name);
        adminBadge = root.findViewById(IdRes.admin_badge);
        txtTime = root.findViewById(IdRes.txt_time);
        txtMessage = root.findViewById(IdRes.txt_message);
        layoutHidden = root.findViewById(IdRes.layout_hidden);
        txtHiddenMessage = root.findViewById(IdRes.txt_hidden_message);
        layoutMediaGrid = root.findViewById(IdRes.layout_media_grid);
        rvMediaGrid = root.findViewById(IdRes.rv_media_grid);
        rvAssets = root.findViewById(IdRes.rv_assets);
        layoutLinkPreview = root.findViewById(IdRes.layout_link_preview);
        imgLinkAvatar = root.findViewById(IdRes.img_link_avatar);
        imgLinkThumbnail = root.findViewById(IdRes.img_link_thumbnail);
        txtLinkTitle = root.findViewById(IdRes.txt_link_title);
        txtLinkDescription = root.findViewById(IdRes.txt_link_description);
        txtLinkSubtitle = root.findViewById(IdRes.txt_link_subtitle);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemPinnedMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attached, LayoutInflater returns the parent, so the card is read back as the
        // parent's last child (index getChildCount() - 1). The parent must be non-null.
        View root = inflater.inflate(LayoutRes.item_pinned_message, parent, attachToParent);
        return new ItemPinnedMessageBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    /**
     * Wraps an already inflated card, for example a recycled row, without inflating again.
     */
    public static ItemPinnedMessageBinding bind(View root) {
        return new ItemPinnedMessageBinding(root);
    }
}
