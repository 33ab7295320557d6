package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with a title, a message and two buttons. The tag and the listener are shared by all
 * alerts: the listener set last hears the positive button; the negative button only closes.
 */
public class AlertBuilder extends DialogFragment {

    private static String dialogTag;
    private static DialogInterface.OnClickListener listener;

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;

    public static AlertBuilder newInstance() {
        return new AlertBuilder();
    }

    public static void setDialogTag(String tag) {
        dialogTag = tag;
    }

    public static String getDialogTag() {
        return dialogTag;
    }

    public static void setListener(DialogInterface.OnClickListener onClickListener) {
        listener = onClickListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> listener.onClick(dialog, which))
                .setNegativeButton(negativeText, null)
                .create();
    }
}
