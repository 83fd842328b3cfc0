/*
 * Holds the views of one channel row, namely its container, name, unread count and new-message
 * dot, taken from a freshly inflated view or from an existing one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A channel row of the community list. */
public final class ItemExpandableBinding implements ViewBinding {
    public final android.widget.LinearLayout channelContainer;
    public final android.widget.TextView tvChannelName;
    public final android.widget.TextView tvUnreadCount;
    public final android.view.View viewNewMessageDot;
    private final View root;

    /**
     * Plain findViewById lookups: an id the view lacks leaves its field null rather than failing.
     */
    private ItemExpandableBinding(View root) {
        this.root = root;
        channelContainer = root.findViewById(IdRes.channel_container);
        tvChannelName = root.findViewById(IdRes.tv_channel_name);
        tvUnreadCount = root.findViewById(IdRes.tv_unread_count);
        viewNewMessageDot = root.findViewById(IdRes.view_new_message_dot);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemExpandableBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.item_expandable, parent, attachToParent);
        // When attaching, inflate hands back parent, so the row is parent's last child: added to a
        // parent that had 2 children, it is child 2.
        return new ItemExpandableBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemExpandableBinding bind(View root) {
        return new ItemExpandableBinding(root);
    }
}
