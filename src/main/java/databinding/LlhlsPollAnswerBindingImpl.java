/*
 * Concrete poll-answer binding that paints one answer row from an AnswerAttemptStat and the
 * WebinarPollViewModel's poll statistics. Setters and a LiveData observer set bits in mDirtyFlags
 * and request a rebind. executeBindings then takes and clears those bits, reads the option text,
 * the attempt percentage, the view model's stats LiveData and its selected answers, re-registers
 * that LiveData as observed field 0, and passes the results to PollBindingAdapters. The bits are
 * 0x1 for a stats LiveData change, 0x2 for a new attempt stat, 0x8 for a new view model and 0x10
 * for a full refresh.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.galridex.reader.models.AnswerAttemptStat;
import com.galridex.reader.models.PollAnswerStats;
import com.galridex.reader.utility.PollBindingAdapters;
import app.chat2.WebinarPollViewModel;

import java.util.List;

public class LlhlsPollAnswerBindingImpl extends LlhlsPollAnswerBinding {


    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout mboundView0;


    private long mDirtyFlags = -1L;

    static {
        // No extra ID lookup is done: mapBindings fills all four slots from the layout's own bound
        // views.
        sViewsWithIds = null;
    }

    public LlhlsPollAnswerBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private LlhlsPollAnswerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: slot 0 holds the view model's stats LiveData, registered in
        // executeBindings.
        super(bindingComponent, root, 1
                , (TextView) bindings[2]
                , (TextView) bindings[3]
                , (LinearProgressIndicator) bindings[1]
        );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.percentText.setTag(null);
        this.optionText.setTag(null);
        this.progressIndicator.setTag(null);
        setRootTag(root);
        initialize();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeData((LiveData) object, fieldId);
        }
        return false;
    }

    private boolean onChangeData(LiveData WebinarPollViewModel,
                                 int fieldId) {
        // LiveData changes are reported with field id 0, so any new stats value marks bit 0x1 and
        // the base class then rebinds.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setAttemptStat(com.galridex.reader.models.AnswerAttemptStat AttemptStat) {
        this.mAttemptStat = AttemptStat;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setPosition(Integer Position) {
        // Stores the position without setting a flag or requesting a rebind, so changing it alone
        // redraws nothing.
        this.mPosition = Position;
    }

    @Override
    public void setViewModel(app.chat2.WebinarPollViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        initialize();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Rejects every variable id, so callers must use the typed setters.
        return false;
    }

    /**
     * Replaces all flags with 0x10, which lies in both masks of executeBindings, so every view is
     * rebound; bits set earlier are dropped but covered by that full pass.
     */
    public void initialize() {
        synchronized (this) {
            // Force to update all observable fields
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing under the lock means a setter that runs during this pass leaves its
        // bit for the next pass instead of losing it.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.galridex.reader.models.AnswerAttemptStat attemptStat = mAttemptStat;
        app.chat2.WebinarPollViewModel viewModel = mViewModel;

        int androidxDatabindingViewDataBindingSafeUnboxWebinarPollStatsAttemptPercentage = 0;
        java.lang.String option = null;
        LiveData WebinarPollStats = null;
        List<String> androidxDatabindingViewDataBindingSafeUnboxPollAnswerStatsCorrectAnswers = null;
        List ivLectureSelection = null;

        // 0x1b is 0x1 | 0x2 | 0x8 | 0x10, so any change at all runs this block. A null attemptStat
        // or viewModel leaves the percentage at 0 and the option, stats and selections null.
        if ((dirtyFlags & 0x1bL) != 0) {

            // read attemptStat.getAttemptPercentage()
            if (attemptStat == null) {

            } else {

                androidxDatabindingViewDataBindingSafeUnboxWebinarPollStatsAttemptPercentage = attemptStat.getAttemptPercentage();
                option = attemptStat.getOption();
            }
            // read viewModel.pollAnswerStats
            if (viewModel == null) {

            } else {

                WebinarPollStats = viewModel.getPollAnswerStats();
                ivLectureSelection = viewModel.getSelectedAnswers();
            }
            // Swaps the LiveData observed in slot 0 for the current view model's; passing null
            // drops the observation.
            updateLiveDataRegistration(0, WebinarPollStats);
            // read viewModel.pollAnswerStats.getValue()
            PollAnswerStats pollStatsByQuestionId__ = null;
            if (WebinarPollStats == null) {

            } else {

                // getValue can still be null before a value is posted, which leaves the
                // correct-answer list null for the adapters.
                pollStatsByQuestionId__ = (PollAnswerStats) WebinarPollStats.getValue();
            }

            // read viewModel.pollAnswerStats.getValue().getCorrectAnswers()
            if (pollStatsByQuestionId__ == null) {

            } else {

                androidxDatabindingViewDataBindingSafeUnboxPollAnswerStatsCorrectAnswers = pollStatsByQuestionId__.getCorrectAnswers();
            }
        }
        if ((dirtyFlags & 0x1bL) != 0) {
            PollBindingAdapters.setPollOptionBackground(this.mboundView0, androidxDatabindingViewDataBindingSafeUnboxPollAnswerStatsCorrectAnswers, ivLectureSelection, option);
            PollBindingAdapters.setPollOptionTextColor(this.percentText, androidxDatabindingViewDataBindingSafeUnboxPollAnswerStatsCorrectAnswers, ivLectureSelection, option);
            PollBindingAdapters.setPollOptionTextAndColor(this.optionText, androidxDatabindingViewDataBindingSafeUnboxPollAnswerStatsCorrectAnswers, ivLectureSelection, androidxDatabindingViewDataBindingSafeUnboxWebinarPollStatsAttemptPercentage, option);
            PollBindingAdapters.setPollIndicatorColors(this.progressIndicator, androidxDatabindingViewDataBindingSafeUnboxPollAnswerStatsCorrectAnswers, ivLectureSelection, option);
        }
        // 0x12 means a new attempt stat or a full refresh. setAttemptStat gives 0x2 and runs both
        // blocks, while a stats update alone gives 0x1, and 0x1 & 0x12 is 0, so the text and
        // progress, which depend only on the attempt stat, are left as they were.
        if ((dirtyFlags & 0x12L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.percentText, option);
            PollBindingAdapters.setPollProgress(this.progressIndicator, androidxDatabindingViewDataBindingSafeUnboxWebinarPollStatsAttemptPercentage);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit, including the initial -1L, is waiting for a pass.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
