/*
 * Drives the location bridge the page sees under GeoLocationBridgeApi, using Robolectric shadows
 * for permissions and location providers, and reads each answer from the last JavaScript the
 * WebView evaluated. Each bridge call takes a call id, and its answer ends with that id, an error
 * object or null, and a value. setUp builds the activity with an active profile so the WebView and
 * its bridges exist. A call that needs the user's input stays unanswered until the matching
 * activity result is fed back.
 */
package geo.bridge;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationBridgeTest {

    private static final String[] PERMS = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    private MobiAudit activity;
    private WebView webView;
    private GeoLocationBridge bridge;

    @Before
    public void setUp() {
        TestApp.reset();
        ProfileStore store = ProfileStore.getInstance();
        store.setActiveProfile(store.addProfile("ann", "pw", "https://localhost:8443"));
        activity = Robolectric.setupActivity(MobiAudit.class);
        webView = activity.getWebFragment().getWebView();
        // The bridge is the same object the WebView registered, so calls made on it answer into
        // that WebView.
        bridge = (GeoLocationBridge) shadowOf(webView).getJavascriptInterface("GeoLocationBridgeApi");
    }

    private String answer() {
        // Answers are posted to the main looper, so the looper is drained before the last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The system's permission screen answers, as Android delivers it. */
    private void userAnswers(int... results) {
        // The results are PackageManager codes, 0 for granted and -1 for denied, given in the same
        // order as PERMS (coarse, then fine).
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Robolectric shows the permission request as a started activity, and returning its result
        // delivers the answer to the activity's permission callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    @Test
    public void permissionIsGrantedAskedForOrRefused() {
        String denied = "{\"code\":\"ERROR_PERMISSION_DENIED\"";
        // When a rationale should be shown for fine location, the request is denied straight away,
        // without asking the user.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        bridge.requestGeoLocationPermissions(1);
        assertTrue(answer().contains("\"GeoLocationBridgeApi\", 1, " + denied));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        bridge.requestGeoLocationPermissions(2);
        // With no rationale, the bridge asks the system, and the asserted request code is the one
        // it uses.
        assertEquals(126, shadowOf(activity).getLastRequestedPermission().requestCode);
        System.gc();
        // Coarse is granted but fine is denied, so call 2 is answered with the denied error.
        userAnswers(0, -1);
        assertTrue(answer().contains(", 2, " + denied));

        bridge.requestGeoLocationPermissions(3);
        // While the request for call 3 is still open, nothing new is sent to the page, so the last
        // answer is still call 2's.
        assertTrue(answer().contains(", 2, " + denied));
        userAnswers(0, 0);
        // Both granted, so call 3 is answered with no error and the string "true".
        assertTrue(answer().endsWith(", 3, null, \"true\");"));

        // Once both are granted up front, call 4 is answered at once, and no request is started.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        bridge.requestGeoLocationPermissions(4);
        assertTrue(answer().endsWith(", 4, null, \"true\");"));
    }

    @Test
    public void locationSettingsAreOnOrOpenedForTheUser() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // One enabled provider (network) is enough for call 1 to be answered with no error and no
        // value.
        bridge.requestLocationServices(1);
        assertTrue(answer().endsWith(", 1, null, null);"));

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, each call opens the system location settings; call 2 returns OK
        // and succeeds, and call 3 is cancelled and gets ERROR_USER_CANCEL.
        for (int id = 2; id <= 3; id++) {
            bridge.requestLocationServices(id);
            // The settings activity is started from a posted task, so the looper has to be drained
            // before it can be found.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
            assertEquals(4532, started.requestCode);
            shadowOf(activity).receiveResult(started.intent, id == 2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            assertTrue(answer().contains(id == 2 ? ", 2, null, null);" : ", 3, {\"code\":\"ERROR_USER_CANCEL\""));
        }

        // A device with no provider: the settings can't be changed, and the page hears why.
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
        bridge.requestLocationServices(4);
        assertTrue(answer().contains(", 4, {\"code\":\"ERROR_UNKNOWN\",\"message\":\"Location settings cannot be changed"));
    }
}
