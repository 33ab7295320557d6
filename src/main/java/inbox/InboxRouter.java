/*
 * Matches the new login against the stored profiles by exact, case-sensitive username and url. On
 * a match it clears the stored cookies, saves the new password, makes that profile active and asks
 * the activity to open it.
 */
package inbox;

import androidx.fragment.app.Fragment;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.dao.Inbox;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileStore;

/**
 * Decides where a freshly fetched inbox leads before a new profile is made from it.
 */
public class InboxRouter {

    /**
     * A second login to a stored account (same username and url) takes over: the stored profile
     * gets the new password, a new session, becomes active and is opened, and no duplicate is
     * made. Returns true when it took over.
     */
    public static boolean handleInbox(Fragment fragment, Profile profile, Inbox inbox) {
        ProfileStore store = ProfileStore.getInstance();
        for (Profile stored : store.getProfiles()) {
            if (stored.getUsername().equals(profile.getUsername()) && stored.getUrl().equals(profile.getUrl())) {
                // Cleared on the stored object before setPassword, whose save then writes the
                // profile without cookies.
                stored.setCookieStore(null);
                store.setPassword(stored.getId(), profile.getPassword());
                store.setActiveProfile(stored.getId());
                ((MobiAudit) fragment.requireActivity()).openActiveProfile();
                return true;
            }
        }
        return false;
    }
}
