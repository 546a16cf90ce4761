/*
 * Groups the single-method Callback that a dialog calls on confirmation.
 */
package com.evvirio.iot.nfctemp.dialog;

/**
 * Callbacks of the dialogs that confirm a choice.
 */
public interface CheckBoxChangeListener {
    interface Callback {
        void onConfirm();
    }
}
