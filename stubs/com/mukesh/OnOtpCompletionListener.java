// Stands in for the completion listener of mukeshsolanki's android-otpview-pinview (not on Maven Central).
package com.mukesh;

/** Told the code once every digit place of an {@link OtpView} is filled. */
public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
