/*
 * Binds a payment-options layout to a ProgressViewModel: six views get click listeners, and two
 * radio buttons take their checked state from the view model's loading LiveData. Each
 * ClickListener carries a source number and calls back into onClick, which reads mViewModel at
 * click time and calls markFailed, setLoading or markCompleted. The dirty bits are 0x1 for a
 * LiveData change, 0x2 for a new view model and 0x4 for invalidateAll. executeBindings attaches
 * the listeners only on 0x4 and sets the radio buttons on any of the three bits.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import listeners.ClickListener;
import resources.IdRes;
import app.chat2.ProgressViewModel;

public class PaymentOptionsBindingImpl extends PaymentOptionsBinding implements listeners.ClickListener.ClickCallback {

    /**
     * Maps 15 view IDs to slots 7 to 21. Slots 0 to 6 hold the root content layout and the six
     * clickable views, which mapBindings finds from the layout itself.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with every bit set, so a rebind before invalidateAll runs would still refresh
     * everything.
     */
    private long mDirtyFlags = -1L;
    /**
     * One listener per clickable view; the number in each name is the source id that onClick
     * switches on.
     */
    private final View.OnClickListener mCallback5;
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback6;
    private final View.OnClickListener mCallback4;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback1;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(IdRes.cl_default_payment, 7);
        sViewsWithIds.put(IdRes.tv_default_pay, 8);
        sViewsWithIds.put(IdRes.tv_save, 9);
        sViewsWithIds.put(IdRes.tv_msg1, 10);
        sViewsWithIds.put(IdRes.tv_msg2, 11);
        sViewsWithIds.put(IdRes.view1, 12);
        sViewsWithIds.put(IdRes.tv_final, 13);
        sViewsWithIds.put(IdRes.cl_billing_payment, 14);
        sViewsWithIds.put(IdRes.tv_billing_pay, 15);
        sViewsWithIds.put(IdRes.tv_billing_msg1, 16);
        sViewsWithIds.put(IdRes.tv_billing_msg2, 17);
        sViewsWithIds.put(IdRes.view2, 18);
        sViewsWithIds.put(IdRes.tv_final_billing_payment, 19);
        sViewsWithIds.put(IdRes.bottomView, 20);
        sViewsWithIds.put(IdRes.tv_save_percentage, 21);
    }

    public PaymentOptionsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 22 slots: 7 bound views plus 15 views with IDs.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 22, null, sViewsWithIds));
    }

    private PaymentOptionsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: slot 0 holds the loading LiveData registered in executeBindings.
        super(bindingComponent, root, 1
                , (View) bindings[20]
                , (MaterialButton) bindings[6]
                , (ConstraintLayout) bindings[14]
                , (ConstraintLayout) bindings[7]
                , (ConstraintLayout) bindings[0]
                , (MaterialCardView) bindings[4]
                , (MaterialCardView) bindings[2]
                , (ImageView) bindings[1]
                , (AppCompatRadioButton) bindings[5]
                , (AppCompatRadioButton) bindings[3]
                , (TextView) bindings[16]
                , (TextView) bindings[17]
                , (TextView) bindings[15]
                , (TextView) bindings[8]
                , (TextView) bindings[13]
                , (TextView) bindings[19]
                , (TextView) bindings[10]
                , (TextView) bindings[11]
                , (TextView) bindings[9]
                , (TextView) bindings[21]
                , (View) bindings[12]
                , (View) bindings[18]
        );
        this.proceedButton.setTag(null);
        this.contentLayout.setTag(null);
        this.billingPaymentCard.setTag(null);
        this.defaultPaymentCard.setTag(null);
        this.closeImage.setTag(null);
        this.googlePlayRadio.setTag(null);
        this.directPayRadio.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new ClickListener(this, 5);
        mCallback3 = new ClickListener(this, 3);
        mCallback6 = new ClickListener(this, 6);
        mCallback4 = new ClickListener(this, 4);
        mCallback2 = new ClickListener(this, 2);
        mCallback1 = new ClickListener(this, 1);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeData((LiveData) object, fieldId);
        }
        return false;
    }

    private boolean onChangeData(LiveData ProgressViewModel,
                                 int fieldId) {
        // LiveData changes arrive with field id 0, so a new loading value marks bit 0x1 and
        // triggers a rebind.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(app.chat2.ProgressViewModel ViewModel) {
        // Bit 0x2 re-reads loading from the new view model. The listeners stay attached because
        // they look up mViewModel only when clicked.
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        // Replaces any pending bits with 0x4. Since 0x4 is inside the 0x7 mask, the full pass
        // still updates the radio buttons as well as attaching the listeners.
        synchronized (this) {
            // Force to update all observable fields
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public final void onClick(int sourceId, View callbackArg) {
        // Source ids map to views as attached in executeBindings: 1 is the close image
        // (markFailed); 2 the default card and 3 the direct-pay radio (setLoading(false)); 4 the
        // billing card and 5 googlePlayRadio (setLoading(true)); 6 the proceed button
        // (markCompleted).
        switch (sourceId) {
            case 1: {
                ProgressViewModel viewModel = mViewModel;
                // With no view model set, the click does nothing.
                if (viewModel != null) {
                    viewModel.markFailed();
                }
                break;
            }
            case 2: {
                ProgressViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.setLoading(false);
                }
                break;
            }
            case 3: {
                ProgressViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.setLoading(false);
                }
                break;
            }
            case 4: {
                ProgressViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.setLoading(true);
                }
                break;
            }
            case 5: {
                ProgressViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.setLoading(true);
                }
                break;
            }
            case 6: {
                ProgressViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.markCompleted();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so bits set by a concurrent setter or LiveData change
        // wait for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProgressViewModel viewModel = mViewModel;


        LiveData loading = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelLoading = false;
        boolean time = false;

        if ((dirtyFlags & 0x7L) != 0) {


            // read viewModel != null
            boolean ViewModelJavaLangObjectNull = (viewModel) != (null);
            // read viewModel != null ? viewModel.loading : null
            loading = (ViewModelJavaLangObjectNull) ? (viewModel.isLoadingVisible()) : (null);

            // Observes the current view model's loading LiveData as field 0; a null view model
            // leaves loading null and drops the observation.
            this.updateLiveDataRegistration(0, loading);


            // safeUnbox maps a null LiveData or a null value to false. For example, with no view
            // model loading is false, so googlePlayRadio is unchecked and directPayRadio is
            // checked.
            androidxDatabindingViewDataBindingSafeUnboxViewModelLoading = ViewDataBinding.safeUnbox(loading != null ? (Boolean) loading.getValue() : null);
            if ((dirtyFlags & 0x7L) != 0) {
                if (androidxDatabindingViewDataBindingSafeUnboxViewModelLoading) {
                    dirtyFlags |= 0x50L;
                } else {
                    dirtyFlags |= 0x28L;
                }
            }


            time = !androidxDatabindingViewDataBindingSafeUnboxViewModelLoading;
        }
        // Only the invalidateAll bit attaches listeners, so this runs on the constructor's pass
        // and after any later invalidateAll, not on view model or LiveData changes.
        if ((dirtyFlags & 0x4L) != 0) {
            this.proceedButton.setOnClickListener(mCallback6);
            this.billingPaymentCard.setOnClickListener(mCallback4);
            this.defaultPaymentCard.setOnClickListener(mCallback2);
            this.closeImage.setOnClickListener(mCallback1);
            this.googlePlayRadio.setOnClickListener(mCallback5);
            this.directPayRadio.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // exactly one of the two radio buttons follows the view model's flag (what data
            // binding's CompoundButtonBindingAdapter.setChecked does; that adapter library is not
            // on the class path)
            this.googlePlayRadio.setChecked(androidxDatabindingViewDataBindingSafeUnboxViewModelLoading);
            this.directPayRadio.setChecked(time);
        }

    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit, including the starting -1L, is waiting for a pass.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
