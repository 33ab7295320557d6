/*
 * Checks the profile switcher dialog: rows list the active profile first with a marker, a tap
 * switches profiles and loads the new page, and delete asks for confirmation with a data-loss
 * warning when that profile has submitted surveys. Deleting the active profile closes the page and
 * leaves the switcher open and not cancelable; deleting the last profile opens the add-profile
 * screen.
 */
package app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.profile.AddProfileFragment;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.dao.Survey;
import com.shopmetrics.mobiaudit.model.ProfileDatabase;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import localization.StringCatalog;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileSwitcherDialogTest {

    private MobiAudit activity;

    private RecyclerView showList() {
        activity.showProfileSwitcher();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((ProfileSwitcherDialog) activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher"))
                .getDialog().findViewById(R.id.detailsContainer);
        // The list is measured and laid out by hand at 1000 by 1000 so that its rows exist as
        // children that getChildAt can return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Presses a row's delete button and returns the confirmation text without confirming.
     */
    private static String deleteMessage(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.profileListItemDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsTheActiveProfileFirstSwitchesAndWarnsBeforeDeleting() {
        TestApp.reset();
        ProfileStore store = ProfileStore.getInstance();
        String ann = store.addProfile("ann", "secret", "https://a.example");
        String bob = store.addProfile("bob", "secret", "https://b.example");
        // bob is active, so bob should be listed first even though ann was added earlier.
        store.setActiveProfile(bob);
        activity = Robolectric.setupActivity(MobiAudit.class);

        RecyclerView list = showList();
        assertEquals("bob", text(list, 0, R.id.profileListItemUsername));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.profileListItemActive).getVisibility());
        assertEquals("ann", text(list, 1, R.id.profileListItemUsername));
        // ann is now active and listed first, so row 1 is bob's row.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ann, store.getActiveProfile().getId());
        assertEquals("https://a.example", shadowOf(activity.getWebFragment().getWebView()).getLastLoadedUrl());

        StringCatalog catalog = StringCatalog.getInstance();
        // bob now has a submitted survey, which changes the delete confirmation into a data-loss
        // warning.
        ProfileDatabase.getInstance().setSubmittedSurveys(bob, Collections.singletonList(new Survey()));
        list = showList();
        // Row 1 is bob, so the warning appears; row 0 is ann and gets the normal text with
        // %profile% filled in.
        assertEquals(catalog.getString("warning_logout_lose_data"), deleteMessage(list, 1));
        assertEquals(catalog.getString("alert_delete_profile").replace("%profile%", "ann"), deleteMessage(list, 0));
        // Confirms the latest dialog, the one for ann.
        confirm();
        // The active profile deleted: no page stays, the switcher stays until another is picked.
        assertEquals(null, store.getProfile(ann));
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(activity.getWebFragment());
        ProfileSwitcherDialog switcher = (ProfileSwitcherDialog) activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher");
        assertFalse(switcher.isCancelable());
        // The list is laid out again so that row 0 is bob's row after the adapter shrank.
        list.layout(0, 0, 1000, 1000);
        deleteMessage(list, 0);
        confirm();
        // Deleting the only remaining profile leaves the add-profile screen in the container and
        // closes the switcher.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddProfileFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("profileSwitcher"));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
