/*
 * The message is a plain field that is read only when the dialog is built, so setMessage must run
 * before the dialog is shown.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message shown while the app waits for something to finish; it has no button.
 */
public class LoadingDialog extends DialogFragment {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity()).setMessage(message).create();
    }
}
