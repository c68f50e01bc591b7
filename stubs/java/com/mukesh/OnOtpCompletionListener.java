/*
 * Stand-in for OtpView's completion listener (com.mukesh). No registry serves the library.
 */
package com.mukesh;

public interface OnOtpCompletionListener {

    /** Called with the code once its last digit is typed. */
    void onOtpCompleted(String otp);
}
