/*
 * Collects the views of one attachment entry: a media frame with image, selection and video marks;
 * an audio row with a play button and seek bar; a document row with icon, name and size; and
 * upload progress, remove and add controls. The constructor looks them all up once from the given
 * root. The two static methods either inflate the layout first or wrap a view that already exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import resources.IdRes;
import resources.LayoutRes;

/** An attachment: a recent-media tile of the attachment sheet, or a composer upload row. */
public final class ItemAttachmentBinding implements ViewBinding {
    public final android.widget.FrameLayout layoutMedia;
    public final androidx.appcompat.widget.AppCompatImageView ivImage;
    public final android.widget.ImageView ivSelect;
    public final android.widget.ImageView ivPlayVideo;
    public final android.widget.TextView txtVideoDuration;
    public final android.widget.LinearLayout layoutAudio;
    public final androidx.appcompat.widget.AppCompatImageButton ibPlayPause;
    public final androidx.appcompat.widget.AppCompatSeekBar audioSeekbar;
    public final androidx.appcompat.widget.AppCompatTextView txtAudioDuration;
    public final android.widget.LinearLayout layoutDocument;
    public final android.widget.ImageView ivFileIcon;
    public final android.widget.TextView txtFileName;
    public final android.widget.TextView txtFileSize;
    public final android.widget.ProgressBar progressUpload;
    public final android.widget.ImageView ibRemove;
    public final android.widget.ImageView btnAddAttachment;
    private final View root;

    /**
     * Every lookup is a plain findViewById, so any id the given view lacks leaves its field null;
     * a caller cannot assume that all sixteen views exist in a given entry.
     */
    private ItemAttachmentBinding(View root) {
        this.root = root;
        layoutMedia = root.findViewById(IdRes.layout_media);
        ivImage = root.findViewById(IdRes.iv_image);
        ivSelect = root.findViewById(IdRes.iv_select);
        ivPlayVideo = root.findViewById(IdRes.iv_play_video);
        txtVideoDuration = root.findViewById(IdRes.txt_video_duration);
        layoutAudio = root.findViewById(IdRes.layout_audio);
        ibPlayPause = root.findViewById(IdRes.ib_play_pause);
        audioSeekbar = root.findViewById(IdRes.audio_seekbar);
        txtAudioDuration = root.findViewById(IdRes.txt_audio_duration);
        layoutDocument = root.findViewById(IdRes.layout_document);
        ivFileIcon = root.findViewById(IdRes.iv_file_icon);
        txtFileName = root.findViewById(IdRes.txt_file_name);
        txtFileSize = root.findViewById(IdRes.txt_file_size);
        progressUpload = root.findViewById(IdRes.progress_upload);
        ibRemove = root.findViewById(IdRes.ib_remove);
        btnAddAttachment = root.findViewById(IdRes.btn_add_attachment);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ItemAttachmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.item_attachment, parent, attachToParent);
        // inflate returns parent when attaching, so the new view is fetched as parent's last
        // child; otherwise the inflated view is used directly.
        return new ItemAttachmentBinding(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static ItemAttachmentBinding bind(View root) {
        // Wraps a view that is already inflated, without inflating anything.
        return new ItemAttachmentBinding(root);
    }
}
