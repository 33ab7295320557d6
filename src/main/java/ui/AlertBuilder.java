/*
 * The setters write the texts into the fragment's argument bundle, so they must run after
 * newInstance and survive a rebuilt fragment; the static listener and tag are not kept there.
 * onCreateDialog reads the bundle each time it builds the dialog. The positive button looks up the
 * shared listener only when clicked.
 */
package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with a title, a message and two buttons, kept in the arguments so that an alert
 * restored after the screen turned shows them again. The tag and the listener are shared by all
 * alerts: the listener set last hears the positive button; the negative button only closes.
 */
public class AlertBuilder extends DialogFragment {

    private static String dialogTag;
    private static DialogInterface.OnClickListener listener;

    public static AlertBuilder newInstance() {
        AlertBuilder alert = new AlertBuilder();
        // Each setter writes straight into getArguments, so this bundle must exist before any of
        // them runs.
        alert.setArguments(new Bundle());
        return alert;
    }

    public static void setDialogTag(String tag) {
        dialogTag = tag;
    }

    public static String getDialogTag() {
        return dialogTag;
    }

    public static void setListener(DialogInterface.OnClickListener onClickListener) {
        // Replaces the listener for every alert, including one already on screen.
        listener = onClickListener;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setPositiveText(String positiveText) {
        getArguments().putString("positiveText", positiveText);
    }

    public void setNegativeText(String negativeText) {
        getArguments().putString("negativeText", negativeText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("positiveText"), (dialog, which) -> listener.onClick(dialog, which))
                .setNegativeButton(getArguments().getString("negativeText"), null)
                .create();
    }
}
