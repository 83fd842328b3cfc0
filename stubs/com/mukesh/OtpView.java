// Stands in for the OTP entry view of mukeshsolanki's android-otpview-pinview (not on Maven Central).
package com.mukesh;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A digit field of {@link #getItemCount()} places: it takes no more digits than that and tells its
 * {@link OnOtpCompletionListener} once all places are filled.
 */
public class OtpView extends AppCompatEditText {

    private int itemCount = 4;
    private int itemWidth;
    private int itemSpacing;
    private OnOtpCompletionListener listener;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        // Layout attributes such as itemCount, itemWidth and itemSpacing are not read here, unlike
        // the library's view, so they take effect only through the setters.
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && itemCount > 0 && s.length() == itemCount) {
                    listener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public int getItemCount() {
        return itemCount;
    }

    /** The number of digits; longer text is cut to it. */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(Math.max(itemCount, 0))});
        Editable text = getText();
        if (text != null && text.length() > itemCount) {
            setText(text.subSequence(0, Math.max(itemCount, 0)));
        }
        updateWidth();
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /** The width of one digit place, in pixels. */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        updateWidth();
    }

    public int getItemSpacing() {
        return itemSpacing;
    }

    /** The gap between two digit places, in pixels. */
    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
        updateWidth();
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    private void updateWidth() {
        if (itemWidth > 0 && itemCount > 0) {
            setMinWidth(itemCount * itemWidth + (itemCount - 1) * itemSpacing);
        }
    }
}
