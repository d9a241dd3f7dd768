package com.weldavik.android.communicator;

/**
 * Interface for attempting to redeem a passcode.
 */
public interface PasscodeManager {

    /**
     * Callback for when the passcode has been submitted.
     */
    public interface OnPasscodeSubmit {
        /**
         * Receives the passcode exactly as it was submitted.
         */
        public void onPasscodeSubmit(String passcode);
    }

    /**
     * Callback for when the passcode could not be submitted successfully.
     */
    public interface OnPasscodeError {
        /**
         * Not called while a re-authentication retry is pending; the retried submission reports
         * instead. Either callback may be null.
         */
        public void onPasscodeError(String passcode);
    }

    /**
     * Submit a passcode.
     *
     * @param passcode The passcode
     */
    public void submitPasscode(String passcode, OnPasscodeSubmit onPasscodeSubmit,
            OnPasscodeError onPasscodeError);
}
