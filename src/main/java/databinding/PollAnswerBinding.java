/*
 * Abstract binding for a poll-answer list item backed by a LiveClassViewModel2. Public final
 * fields hold the percent text, the option text and a linear progress indicator, and protected
 * fields hold the AnswerAttemptStat, view model and position variables. Getters read those fields,
 * while the abstract setters are implemented by PollAnswerBindingImpl, which marks the change and
 * requests a rebind. inflate without a component uses the library's default one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.galridex.reader.models.AnswerAttemptStat;
import resources.LayoutRes;
import app.chat2.LiveClassViewModel2;

public abstract class PollAnswerBinding extends ViewDataBinding {

    public final TextView percentText;
    public final TextView optionText;
    public final LinearProgressIndicator progressIndicator;
    protected com.galridex.reader.models.AnswerAttemptStat mAttemptStat;
    protected app.chat2.LiveClassViewModel2 mViewModel;
    /**
     * PollAnswerBindingImpl stores this without scheduling a rebind, and no binding pass reads it.
     */
    protected Integer mPosition;

    protected PollAnswerBinding(Object bindingComponent, View root, int localFieldCount
            , TextView percentText, TextView optionText, LinearProgressIndicator progressIndicator
    ) {
        super(bindingComponent, root, localFieldCount);
        this.percentText = percentText;
        this.optionText = optionText;
        this.progressIndicator = progressIndicator;
    }

    public abstract void setAttemptStat(com.galridex.reader.models.AnswerAttemptStat AttemptStat);

    public abstract void setPosition(Integer Position);

    public abstract void setViewModel(LiveClassViewModel2 ViewModel);

    public com.galridex.reader.models.AnswerAttemptStat getAttemptStat() {
        return mAttemptStat;
    }

    public Integer getPosition() {
        return mPosition;
    }

    public LiveClassViewModel2 getViewModel() {
        return mViewModel;
    }

    public static PollAnswerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PollAnswerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast throws ClassCastException unless the binding built for
        // LayoutRes.recycler_item_poll_answer is a PollAnswerBinding.
        return (PollAnswerBinding) ViewDataBinding.inflateInternal(inflater, LayoutRes.recycler_item_poll_answer
                , root, attachToRoot, bindingComponent);
    }

}
