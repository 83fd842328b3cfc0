/*
 * Declares the live-class screen's views and a view model slot, and leaves setViewModel abstract
 * so the implementation decides what setting it does. The views arrive in the constructor already
 * found, and getViewModel reads the slot that the implementation fills.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.databinding.ViewDataBinding;

import app.chat2.LiveClassViewModel2;

/**
 * Binding of activity_dyte_live_class: the waiting room of a live class, with the class's status,
 * countdown and message, and the notes download section.
 */
public abstract class ActivityDyteLiveClassBinding extends ViewDataBinding {

    public final ComposeView downloadNotesComposeView;
    public final LinearLayout liveClassInfoLayout;
    public final TextView messageText;
    public final TextView statusText;
    public final TextView timerText;
    /**
     * Stays null until setViewModel is called, and getViewModel returns it exactly as stored.
     */
    protected LiveClassViewModel2 mViewModel;

    /**
     * localFieldCount goes straight to the base class, which tracks that many observed fields.
     */
    protected ActivityDyteLiveClassBinding(Object bindingComponent, View root, int localFieldCount,
            ComposeView downloadNotesComposeView, LinearLayout liveClassInfoLayout, TextView messageText,
            TextView statusText, TextView timerText) {
        super(bindingComponent, root, localFieldCount);
        this.downloadNotesComposeView = downloadNotesComposeView;
        this.liveClassInfoLayout = liveClassInfoLayout;
        this.messageText = messageText;
        this.statusText = statusText;
        this.timerText = timerText;
    }

    public abstract void setViewModel(LiveClassViewModel2 viewModel);

    public LiveClassViewModel2 getViewModel() {
        return mViewModel;
    }
}
