/*
 * Abstract binding for a poll-answer list item. Public final fields hold the percent text, the
 * option text and a linear progress indicator, and protected fields hold the item's three
 * variables: an AnswerAttemptStat, a WebinarPollViewModel and a position. Getters read those
 * fields directly, while the abstract setters are implemented by LlhlsPollAnswerBindingImpl, which
 * records what changed and requests a rebind. The static inflate methods use the library's default
 * component when none is given.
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
import app.chat2.WebinarPollViewModel;

public abstract class LlhlsPollAnswerBinding extends ViewDataBinding {

    public final TextView percentText;
    public final TextView optionText;
    public final LinearProgressIndicator progressIndicator;
    protected com.galridex.reader.models.AnswerAttemptStat mAttemptStat;
    protected app.chat2.WebinarPollViewModel mViewModel;
    /**
     * LlhlsPollAnswerBindingImpl only stores this value, and no binding pass reads it.
     */
    protected Integer mPosition;

    protected LlhlsPollAnswerBinding(Object bindingComponent, View root, int localFieldCount
            , TextView percentText, TextView optionText, LinearProgressIndicator progressIndicator
    ) {
        super(bindingComponent, root, localFieldCount);
        this.percentText = percentText;
        this.optionText = optionText;
        this.progressIndicator = progressIndicator;
    }

    public com.galridex.reader.models.AnswerAttemptStat getAttemptStat() {
        return mAttemptStat;
    }

    public Integer getPosition() {
        return mPosition;
    }

    public WebinarPollViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setAttemptStat(com.galridex.reader.models.AnswerAttemptStat AttemptStat);

    public abstract void setPosition(Integer Position);

    public abstract void setViewModel(WebinarPollViewModel ViewModel);

    public static LlhlsPollAnswerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static LlhlsPollAnswerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast throws ClassCastException unless the binding built for
        // LayoutRes.recycler_item_llhls_poll_answer is an LlhlsPollAnswerBinding.
        return (LlhlsPollAnswerBinding) ViewDataBinding.inflateInternal(inflater, LayoutRes.recycler_item_llhls_poll_answer
                , root, attachToRoot, bindingComponent);
    }

}
