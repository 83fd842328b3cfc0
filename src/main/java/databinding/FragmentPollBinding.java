/*
 * Declares the typed views of the poll screen and the viewModel variable, and leaves the binding
 * logic to the subclass FragmentPollBindingImpl. The subclass finds each view and passes it up
 * through this constructor, so the view fields are fixed once built. mViewModel changes whenever
 * setViewModel is called, and it decides what the next binding pass attaches to the submit button.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.LiveClassViewModel2;

/**
 * Binding of fragment_poll (PollFragment): the question with its options and submit button, the
 * outcome panel and the answer stats. Its variable viewModel runs the submit button.
 */
public abstract class FragmentPollBinding extends ViewDataBinding {

    public final LinearLayout layoutPollQuestion;
    public final TextView tvPollNumber;
    public final TextView tvPollType;
    public final TextView tvTimer;
    public final RecyclerView rvPollOptions;
    public final Button btnSubmit;
    public final LinearLayout layoutPollStatus;
    public final ImageView imgPollStatus;
    public final TextView tvStatusTitle;
    public final TextView tvStatusMessage;
    public final LinearLayout layoutAnswerStats;
    public final RecyclerView rvAnswerStats;
    /**
     * Null until setViewModel runs; the subclass writes it and reads it in its binding pass.
     */
    protected LiveClassViewModel2 mViewModel;

    protected FragmentPollBinding(Object bindingComponent, View root, int localFieldCount,
            LinearLayout layoutPollQuestion, TextView tvPollNumber, TextView tvPollType, TextView tvTimer,
            RecyclerView rvPollOptions, Button btnSubmit, LinearLayout layoutPollStatus, ImageView imgPollStatus,
            TextView tvStatusTitle, TextView tvStatusMessage, LinearLayout layoutAnswerStats, RecyclerView rvAnswerStats) {
        // localFieldCount goes straight to ViewDataBinding, which sizes its observed-field
        // tracking by it.
        super(bindingComponent, root, localFieldCount);
        this.layoutPollQuestion = layoutPollQuestion;
        this.tvPollNumber = tvPollNumber;
        this.tvPollType = tvPollType;
        this.tvTimer = tvTimer;
        this.rvPollOptions = rvPollOptions;
        this.btnSubmit = btnSubmit;
        this.layoutPollStatus = layoutPollStatus;
        this.imgPollStatus = imgPollStatus;
        this.tvStatusTitle = tvStatusTitle;
        this.tvStatusMessage = tvStatusMessage;
        this.layoutAnswerStats = layoutAnswerStats;
        this.rvAnswerStats = rvAnswerStats;
    }

    /**
     * Implemented by the subclass, which stores the value and schedules a rebind.
     */
    public abstract void setViewModel(LiveClassViewModel2 viewModel);

    public LiveClassViewModel2 getViewModel() {
        // Returns the last value set, or null if none was set.
        return mViewModel;
    }
}
