/*
 * Keeps the title, message, button text and an optional exception in plain fields that
 * onCreateDialog reads, so the setters must run before the dialog is shown. The single button has
 * no listener and only closes the dialog.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with a title and one button that closes it; an exception's message, when given, is
 * shown under the message.
 */
public class MessageDialog extends DialogFragment {

    private String title;
    private String message;
    private String buttonText;
    private Exception exception;

    public static MessageDialog newInstance() {
        return new MessageDialog();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Given message "Sync failed" and ErrorType.CONNECTION_FAILED, this gives "Sync failed", a
        // blank line, then "The server could not be reached."
        String text = exception == null ? message : message + "\n\n" + exception.getMessage();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(buttonText, null)
                .create();
    }
}
