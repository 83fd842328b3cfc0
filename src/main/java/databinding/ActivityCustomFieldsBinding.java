/*
 * Binds the profile fields layout strictly. bind looks up each required child in turn, and the
 * first one missing stops the lookup and throws with that view's resource name, so a layout that
 * lacks a view fails at binding rather than later. The found views are passed to the private
 * constructor and kept as final fields. The progress overlay is an included layout, kept as a
 * ProgressLayoutBinding. Both inflate overloads end in bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import resources.IdRes;
import resources.LayoutRes;

/**
 * Binding of the profile fields screen: a title, a container the fields are added to at run time,
 * submit and skip, with the progress overlay over it.
 */
public final class ActivityCustomFieldsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final LinearLayoutCompat fieldsContainer;

  @NonNull
  public final AppCompatImageButton ibBack;

  @NonNull
  public final ProgressLayoutBinding progress;

  @NonNull
  public final AppCompatTextView referralCode;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatTextView txtSkip;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is null.
   */
  private ActivityCustomFieldsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnSubmit,
      @NonNull LinearLayoutCompat fieldsContainer,
      @NonNull AppCompatImageButton ibBack,
      @NonNull ProgressLayoutBinding progress,
      @NonNull AppCompatTextView referralCode,
      @NonNull AppCompatTextView title,
      @NonNull AppCompatTextView txtSkip) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.fieldsContainer = fieldsContainer;
    this.ibBack = ibBack;
    this.progress = progress;
    this.referralCode = referralCode;
    this.title = title;
    this.txtSkip = txtSkip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the new root instead of the parent, while parent
    // still supplies its layout params. A true attachToParent needs a non-null parent, because
    // addView is then called on it.
    View root = inflater.inflate(LayoutRes.activity_custom_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomFieldsBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break it still names the view that was
    // missing.
    int id;
    // A missing view breaks out of this labelled block, and reaching the return at its end means
    // all seven were found. Example: if the layout has no fields_container, the lookup stops right
    // after btnSubmit with id set to IdRes.fields_container, and the later views are never looked
    // for.
    missingId: {
      id = IdRes.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = IdRes.fields_container;
      LinearLayoutCompat fieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fieldsContainer == null) {
        break missingId;
      }

      id = IdRes.ib_back;
      AppCompatImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = IdRes.progress;
      View progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
      // The included overlay is found as a plain View and then wrapped, so progress holds its
      // binding rather than the view.
      ProgressLayoutBinding binding_progress = ProgressLayoutBinding.bind(progress);

      id = IdRes.referral_code;
      AppCompatTextView referralCode = ViewBindings.findChildViewById(rootView, id);
      if (referralCode == null) {
        break missingId;
      }

      id = IdRes.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = IdRes.txt_skip;
      AppCompatTextView txtSkip = ViewBindings.findChildViewById(rootView, id);
      if (txtSkip == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout and throws ClassCastException
      // otherwise.
      return new ActivityCustomFieldsBinding((FrameLayout) rootView, btnSubmit, fieldsContainer, ibBack, binding_progress, referralCode, title, txtSkip);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the layout's view and not a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
