/*
 * Gives the audio dialog's play/pause button, seek bar and current-time text as fields, found once
 * by id from the root. It is created through DataBindingUtil in inflate and binds nothing itself,
 * so every displayed value is set by callers on these views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** The audio player dialog. */
public class DialogPlayAudioBinding extends ViewDataBinding {
    public final android.widget.ImageView playPauseButton;
    public final android.widget.SeekBar seekBar;
    public final android.widget.TextView currentTimeText;

    public DialogPlayAudioBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        playPauseButton = root.findViewById(IdRes.play_pause_button);
        seekBar = root.findViewById(IdRes.seek_bar);
        currentTimeText = root.findViewById(IdRes.current_time_text);
    }

    public static DialogPlayAudioBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Returns the DataBindingUtil result for dialog_play_audio, cast to this class by
        // inference.
        return DataBindingUtil.inflate(inflater, LayoutRes.dialog_play_audio, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Only schedules the empty executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Rejects every variable id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
