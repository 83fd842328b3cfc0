/*
 * Gives typed access to every view of the channel chat screen, each found once by ID from the root
 * that data binding inflated. The views group into the top bar with its pinned count, the message
 * and reply lists, the loading and empty states, the unread and scroll controls, the suggestion
 * and link preview, the attachments, and the composer with its recording and disabled states. The
 * loading placeholder is wrapped in its own binding. With no variables or observed fields, the
 * binding runs no code of its own after construction.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A channel's chat: messages, a reply thread, and the composer. */
public class FragmentMessageBinding extends ViewDataBinding {
    /**
     * This binding never changes visibility, so callers choose which of the alternative states
     * shows.
     */
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.LinearLayout layoutTopBar;
    public final android.widget.LinearLayout layoutPinned;
    public final android.widget.TextView txtPinnedCount;
    public final androidx.recyclerview.widget.RecyclerView rvMessages;
    public final androidx.core.widget.NestedScrollView scrollReplies;
    public final android.widget.FrameLayout frameParentMessage;
    public final android.widget.TextView txtViewOlderReplies;
    public final androidx.recyclerview.widget.RecyclerView rvReplies;
    /**
     * This is a nested binding rather than a view, so the placeholder's own views are reached
     * through it.
     */
    public final databinding.ItemLoadingBinding layoutShimmer;
    public final android.widget.LinearLayout layoutEmptyChannel;
    public final android.widget.ProgressBar progressMessages;
    public final android.widget.LinearLayout layoutUnreadPill;
    public final android.widget.TextView txtUnreadCount;
    public final android.widget.ImageView ivCloseUnread;
    public final android.widget.ImageView btnScrollDown;
    /**
     * Typed as a FrameLayout and found under frame_mentions, so it holds a container rather than a
     * list.
     */
    public final android.widget.FrameLayout recyclerViewMentionSearch;
    public final android.widget.LinearLayout layoutSuggestion;
    public final android.widget.TextView txtSuggestion;
    public final android.widget.ImageView btnMoreSuggestions;
    public final com.google.android.material.card.MaterialCardView cardLinkPreview;
    public final androidx.appcompat.widget.AppCompatImageView ivLinkImage;
    public final androidx.appcompat.widget.AppCompatImageView ivLinkIcon;
    public final android.widget.TextView txtLinkSite;
    public final android.widget.TextView txtLinkTitle;
    public final android.widget.TextView txtLinkDescription;
    public final androidx.recyclerview.widget.RecyclerView rvAttachments;
    public final android.widget.LinearLayout layoutInput;
    public final com.google.android.material.card.MaterialCardView cardInput;
    public final android.widget.LinearLayout layoutTextInput;
    public final androidx.appcompat.widget.AppCompatEditText edtChat;
    public final android.widget.LinearLayout layoutRecording;
    public final android.widget.TextView recordingTimer;
    public final android.widget.ImageView btnStopRecording;
    public final android.widget.ImageView btnAttach;
    public final android.widget.ImageView btnRecord;
    public final android.widget.ImageView btnSend;
    public final android.widget.LinearLayout layoutInputDisabled;
    public final android.widget.TextView txtInputDisabled;

    public FragmentMessageBinding(Object bindingComponent, View root) {
        // Zero local fields means the base observes nothing, so onFieldChange and executeBindings
        // stay empty.
        super(bindingComponent, root, 0);
        // findViewById searches the whole tree below root, so views nested in cards and input rows
        // are found directly.
        rootLayout = root.findViewById(IdRes.root_layout);
        layoutTopBar = root.findViewById(IdRes.layout_top_bar);
        layoutPinned = root.findViewById(IdRes.layout_pinned);
        txtPinnedCount = root.findViewById(IdRes.txt_pinned_count);
        rvMessages = root.findViewById(IdRes.rv_messages);
        scrollReplies = root.findViewById(IdRes.scroll_replies);
        frameParentMessage = root.findViewById(IdRes.frame_parent_message);
        txtViewOlderReplies = root.findViewById(IdRes.txt_view_older_replies);
        rvReplies = root.findViewById(IdRes.rv_replies);
        // The included layout's root is found by layout_shimmer and passed to
        // ItemLoadingBinding.bind, which returns the nested binding for it.
        layoutShimmer = databinding.ItemLoadingBinding.bind(root.findViewById(IdRes.layout_shimmer));
        layoutEmptyChannel = root.findViewById(IdRes.layout_empty_channel);
        progressMessages = root.findViewById(IdRes.progress_messages);
        layoutUnreadPill = root.findViewById(IdRes.layout_unread_pill);
        txtUnreadCount = root.findViewById(IdRes.txt_unread_count);
        ivCloseUnread = root.findViewById(IdRes.iv_close_unread);
        btnScrollDown = root.findViewById(IdRes.btn_scroll_down);
        recyclerViewMentionSearch = root.findViewById(IdRes.frame_mentions);
        layoutSuggestion = root.findViewById(IdRes.layout_suggestion);
        txtSuggestion = root.findViewById(IdRes.txt_suggestion);
        btnMoreSuggestions = root.findViewById(IdRes.btn_more_suggestions);
        cardLinkPreview = root.findViewById(IdRes.card_link_preview);
        ivLinkImage = root.findViewById(IdRes.iv_link_image);
        ivLinkIcon = root.findViewById(IdRes.iv_link_icon);
        txtLinkSite = root.findViewById(IdRes.txt_link_site);
        txtLinkTitle = root.findViewById(IdRes.txt_link_title);
        txtLinkDescription = root.findViewById(IdRes.txt_link_description);
        rvAttachments = root.findViewById(IdRes.rv_attachments);
        layoutInput = root.findViewById(IdRes.layout_input);
        cardInput = root.findViewById(IdRes.card_input);
        layoutTextInput = root.findViewById(IdRes.layout_text_input);
        // The text field, the recording row with its timer and the disabled notice are all looked
        // up here, whichever of them the screen shows.
        edtChat = root.findViewById(IdRes.edt_chat);
        layoutRecording = root.findViewById(IdRes.layout_recording);
        recordingTimer = root.findViewById(IdRes.recording_timer);
        btnStopRecording = root.findViewById(IdRes.btn_stop_recording);
        btnAttach = root.findViewById(IdRes.btn_attach);
        btnRecord = root.findViewById(IdRes.btn_record);
        btnSend = root.findViewById(IdRes.btn_send);
        layoutInputDisabled = root.findViewById(IdRes.layout_input_disabled);
        txtInputDisabled = root.findViewById(IdRes.txt_input_disabled);
    }

    public static FragmentMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // DataBindingUtil inflates fragment_message and returns its binding; with attachToParent
        // true, the view is added to parent and the binding still wraps the layout's own root.
        return DataBindingUtil.inflate(inflater, LayoutRes.fragment_message, parent, attachToParent);
    }

    /**
     * Empty because the layout has no expressions to evaluate.
     */
    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Rejects every variable ID by returning false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
