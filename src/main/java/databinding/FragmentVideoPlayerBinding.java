/*
 * Wraps the video player layout. inflate builds the tree under a LinearLayout root, and the
 * constructor looks up the player frame, the player view, the watermark and zoom labels, and the
 * two Compose hosts. There is no bind method, so inflate is the only way to get this object, and
 * the Compose views receive their content from whoever holds it.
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
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import com.galridex.reader.customviews.GraphyStyledPlayerView;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the video player (fragment_video_player): the player in its frame with the watermark
 * and zoom labels over it, and the Compose controls below.
 */
public final class FragmentVideoPlayerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;
  @NonNull
  public final FrameLayout playerContainer;
  @NonNull
  public final GraphyStyledPlayerView playerView;
  @NonNull
  public final TextView watermarkText;
  @NonNull
  public final TextView zoomPercentText;
  @NonNull
  public final ComposeView composeControls;
  @NonNull
  public final ComposeView staticWatermark;

  private FragmentVideoPlayerBinding(@NonNull LinearLayout rootView) {
    // rootLayout is also what getRoot returns; there is no separate root field.
    this.rootLayout = rootView;
    // These use findViewById rather than HomeBinding.find, so a missing id yields null instead of
    // an exception.
    playerContainer = rootView.findViewById(IdRes.player_container);
    playerView = rootView.findViewById(IdRes.player_view);
    watermarkText = rootView.findViewById(IdRes.watermark_text);
    zoomPercentText = rootView.findViewById(IdRes.zoom_percent_text);
    composeControls = rootView.findViewById(IdRes.compose_controls);
    staticWatermark = rootView.findViewById(IdRes.static_watermark);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent but not attached, so the root gets parent's layout params; addView
    // below does the attaching.
    View root = inflater.inflate(LayoutRes.fragment_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
    return new FragmentVideoPlayerBinding((LinearLayout) root);
  }
}
