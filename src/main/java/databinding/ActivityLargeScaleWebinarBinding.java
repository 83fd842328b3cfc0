/*
 * Looks up the webinar screen's views by id in the private constructor and keeps them as final
 * fields. The only entry is inflate, which inflates with no parent and casts the root to
 * FrameLayout. Two fields are marked nullable, so code that uses the private chat button or the
 * leaderboard container must test them first, while the rest are used directly. Besides the views
 * named in the class description, the poll compose view and its dismiss view are found here too.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the large-scale webinar (activity_large_scale_webinar): the player's slot, the side
 * bar (clLeftBar) with its chat, private-chat and leave buttons and their unread counts, and the
 * leaderboard overlay.
 */
public final class ActivityLargeScaleWebinarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;
  @NonNull
  public final FrameLayout lsWebinarPlayer;
  @NonNull
  public final FrameLayout clLeftBar;
  @NonNull
  public final View llhlsChatButton;
  @NonNull
  public final TextView chatUnreadCount;
  /**
   * Marked nullable, so callers must check it before setting a listener or visibility.
   */
  @Nullable
  public final ImageView llhlsPrivateChatButton;
  @NonNull
  public final TextView privateUnreadCount;
  @NonNull
  public final View ivLlhlsLeave;
  @NonNull
  public final View llhlsOutsideOverlay;
  @Nullable
  public final FrameLayout llhlsLeaderboardComposeContainer;
  @NonNull
  public final ComposeView llhlsPollComposeView;
  @NonNull
  public final View llhlsPollDismiss;

  private ActivityLargeScaleWebinarBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    lsWebinarPlayer = rootView.findViewById(IdRes.ls_webinar_player);
    clLeftBar = rootView.findViewById(IdRes.clLeftBar);
    // Typed as a plain View, so only View methods such as click listeners and visibility can be
    // used on it without a cast.
    llhlsChatButton = rootView.findViewById(IdRes.llhls_chat_button);
    chatUnreadCount = rootView.findViewById(IdRes.chat_unread_count);
    llhlsPrivateChatButton = rootView.findViewById(IdRes.llhls_private_chat_button);
    privateUnreadCount = rootView.findViewById(IdRes.private_unread_count);
    ivLlhlsLeave = rootView.findViewById(IdRes.iv_llhls_leave);
    llhlsOutsideOverlay = rootView.findViewById(IdRes.llhls_outside_overlay);
    llhlsLeaderboardComposeContainer = rootView.findViewById(IdRes.llhls_leaderboard_compose_container);
    llhlsPollComposeView = rootView.findViewById(IdRes.llhls_poll_compose_view);
    llhlsPollDismiss = rootView.findViewById(IdRes.llhls_poll_dismiss);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLargeScaleWebinarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout attributes are not applied, and the cast throws
    // ClassCastException if the root is not a FrameLayout.
    return new ActivityLargeScaleWebinarBinding((FrameLayout) inflater.inflate(LayoutRes.activity_large_scale_webinar, null, false));
  }
}
