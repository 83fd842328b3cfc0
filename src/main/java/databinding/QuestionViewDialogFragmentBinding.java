/*
 * Declares the data-binding class for the question dialog layout: typed fields for its views plus
 * a protected QuizViewModel slot, with setViewModel left to subclasses. Both inflate methods end
 * in ViewDataBinding.inflateInternal with the question_view_dialog_fragment layout, and the
 * three-argument form supplies DataBindingUtil's default component.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.chat2.QuizViewModel;

import resources.LayoutRes;

/**
 * Abstract, so no code here constructs it. inflate casts whatever inflateInternal returns to this
 * type.
 */
public abstract class QuestionViewDialogFragmentBinding extends ViewDataBinding {
   /**
    * Starts as null by Java default, and no code in this class assigns it.
    */
   protected QuizViewModel viewModel;

   @NonNull
   public final TextView titleText;

   @NonNull
   public final ConstraintLayout contentLayout;

   @NonNull
   public final ConstraintLayout footerLayout;

   @NonNull
   public final ConstraintLayout buttonLayout;

   @NonNull
   public final Guideline guideline;

   @NonNull
   public final WebView webView;

   @NonNull
   public final TextView subtitleText;

   @NonNull
   public final TextView descriptionText;

   @NonNull
   public final View dividerTop;

   @NonNull
   public final View dividerBottom;

   @NonNull
   public final Barrier barrier;

   /**
    * Hands the binding component, root and local field count to ViewDataBinding, then stores the
    * views. No lookups happen here, so the caller supplies every view.
    */
   protected QuestionViewDialogFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView titleText, ConstraintLayout contentLayout,
      ConstraintLayout footerLayout, ConstraintLayout buttonLayout, Guideline guideline,
      WebView webView, TextView subtitleText, TextView descriptionText, View dividerTop,
      View dividerBottom, Barrier barrier) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.contentLayout = contentLayout;
    this.footerLayout = footerLayout;
    this.buttonLayout = buttonLayout;
    this.guideline = guideline;
    this.webView = webView;
    this.subtitleText = subtitleText;
    this.descriptionText = descriptionText;
    this.dividerTop = dividerTop;
    this.dividerBottom = dividerBottom;
    this.barrier = barrier;
  }

  public abstract void setViewModel(@Nullable QuizViewModel viewModel);

  @NonNull
  public static QuestionViewDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Delegates using DataBindingUtil.getDefaultComponent(), which is null when no default
    // component has been set.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static QuestionViewDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // Unlike ActivityLoginBinding.inflate, this leaves attaching to inflateInternal through
    // attachToParent. The cast assumes the layout yields a binding of this type.
    return (QuestionViewDialogFragmentBinding)ViewDataBinding.inflateInternal(inflater, LayoutRes.question_view_dialog_fragment, parent, attachToParent, component);
  }
}
