/*
 * Edits the active profile through the edit screen, saving an http form of the stub server's
 * address, then deletes the profile across a rotation. Saving stores the server's https URL and
 * opens the profile switcher, which the test dismisses before reopening the editor to delete.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {

    @Test
    public void savesTheNormalisedUrlAndDeletesAfterConfirming() throws Exception {
        TestApp.reset();
        StubServer server = StubServer.start(0);
        ProfileStore store = ProfileStore.getInstance();
        // The old URL is only shown in the form; it is never contacted.
        String id = store.addProfile("ann", "secret", "https://old.example");
        store.setActiveProfile(id);
        ActivityController<MobiAudit> screen = Robolectric.buildActivity(MobiAudit.class).setup();
        MobiAudit activity = screen.get();

        shadowOf(activity).clickMenuItem(R.id.button_edit_profile_opt);
        assertEquals("https://old.example", ((EditText) activity.findViewById(R.id.url_edittext)).getText().toString());
        ((EditText) activity.findViewById(R.id.url_edittext)).setText(server.getUrl().replace("https://", "http://"));
        shadowOf(activity).clickMenuItem(R.id.button_add_opt);
        assertEquals(server.getUrl(), store.getProfile(id).getUrl());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher")).dismiss();

        shadowOf(activity).clickMenuItem(R.id.button_edit_profile_opt);
        shadowOf(activity).clickMenuItem(R.id.button_delete_opt);
        // The screen turns while the confirmation is open; the user confirms on the restored one.
        activity = screen.recreate().get();
        // Running the looper lets the restored confirmation dialog come back.
        shadowOf(Looper.getMainLooper()).idle();
        Button confirm = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // The confirm button must still be usable on the recreated screen.
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, store.getProfileCount());
        // With the last profile deleted, no switcher is left open.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher"));
        server.stop();
    }
}
