/*
 * Drives the native map bridge the page sees under NativeMapBridgeAPI: showing and hiding the map,
 * markers with grouping and dragging, action buttons, overlay messages, camera control and
 * snapshots. Every call is answered into the WebView's last evaluated script, with events such as
 * NativeMap.MapClick sent the same way. display() has to run first in most tests, since the map
 * exists only after a successful display. The tests drive the map directly through bridge.map's
 * tap and longPress, and read the bridge's markers and markerById collections.
 */
package nativemap.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.TestApp;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMapBridgeTest {

    private MobiAudit activity;
    private WebView web;
    private NativeMapBridge bridge;

    @Before
    public void start() {
        TestApp.reset();
        ProfileStore store = ProfileStore.getInstance();
        store.setActiveProfile(store.addProfile("ann", "pw", "https://localhost:8443"));
        activity = Robolectric.setupActivity(MobiAudit.class);
        web = activity.getWebFragment().getWebView();
        bridge = (NativeMapBridge) shadowOf(web).getJavascriptInterface("NativeMapBridgeAPI");
    }

    private String page() {
        // A one-second idle, rather than a plain drain, lets animated shows and hides and camera
        // moves finish before the page's last script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void display() {
        // Installing a package with the play services package name is what makes the availability
        // check pass; without it, display fails.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
        // A top of 10 becomes the map's top margin, and 12 becomes the starting camera zoom.
        bridge.display(1, "{\"top\":10,\"initialZoomLevel\":12}");
        assertTrue(page().endsWith("1, null, null);"));
    }

    @Test
    public void displaysHidesAndDestroysTheMap() {
        // With no services package installed yet, display is answered with SERVICE_MISSING and the
        // map stays GONE.
        bridge.display(1, "{}");
        assertTrue(page().contains("\"ERROR_GOOGLE_PLAY_SERVICES_UNAVAILABLE\",\"message\":\"Google Play Services are not available! Status: SERVICE_MISSING\""));
        View map = view(R.id.native_map);
        assertEquals(View.GONE, map.getVisibility());
        display();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(10, ((FrameLayout.LayoutParams) map.getLayoutParams()).topMargin);
        assertEquals(12, bridge.map.getCameraPosition().zoom, 0);
        // The options text "undefined" is taken as no options.
        bridge.hide(2, "undefined");
        assertTrue(page().endsWith("2, null, null);"));
        assertEquals(View.GONE, map.getVisibility());
        bridge.display(3, "{\"shouldAnimate\":true}");
        assertTrue(page().endsWith("3, null, null);"));
        assertEquals(View.VISIBLE, map.getVisibility());
        bridge.hide(4, "{\"shouldAnimate\":true}");
        assertTrue(page().endsWith("4, null, null);"));
        assertEquals(View.GONE, map.getVisibility());
        bridge.destroy(5);
        assertTrue(page().endsWith("5, null, null);"));
        // After destroy, the map fragment is gone from its container.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.native_map_container));
    }

    @Test
    public void addsGroupsTapsAndRemovesMarkers() {
        display();
        // a and b are 0.001 degrees apart, so they are grouped, and one tap at a reports both; c
        // stands alone, and d is not groupable.
        bridge.addMarkers(2, "{\"markers\":[{\"id\":\"a\",\"latitude\":0,\"longitude\":0,\"image\":\"HomeMarker\"},"
                + "{\"id\":\"b\",\"latitude\":0.001,\"longitude\":0.001},{\"id\":\"c\",\"latitude\":1,\"longitude\":1},"
                + "{\"id\":\"d\",\"latitude\":-1,\"longitude\":-1,\"groupable\":false}]}");
        assertTrue(page().endsWith("2, null, null);"));
        bridge.map.tap(new LatLng(0, 0));
        assertTrue(page().contains("{\\\"clicked\\\":[\\\"a\\\",\\\"b\\\"]}"));
        bridge.map.tap(new LatLng(1, 1));
        assertTrue(page().contains("{\\\"clicked\\\":[\\\"c\\\"]}"));
        assertNotNull(bridge.markerById.get("d"));
        // f has no longitude, so call 3 is answered with an error code, and the marker list is
        // left at three entries.
        bridge.addMarkers(3, "{\"markers\":[{\"id\":\"e\",\"latitude\":5,\"longitude\":5},{\"id\":\"f\",\"latitude\":6}]}");
        assertTrue(page().contains("3, {\"code\":"));
        assertEquals(3, bridge.markers.size());
        bridge.removeMarkers(4, "[\"b\",\"d\"]");
        assertTrue(page().endsWith("4, null, null);"));
        assertNull(bridge.markerById.get("d"));
        bridge.map.tap(new LatLng(0, 0));
        assertTrue(page().contains("{\\\"clicked\\\":[\\\"a\\\"]}"));
        // The text "undefined" removes every marker, so a tap where c was is reported as a plain
        // map click.
        bridge.removeMarkers(5, "undefined");
        page();
        bridge.map.tap(new LatLng(1, 1));
        assertTrue(page().contains("NativeMap.MapClick"));
        assertEquals(0, bridge.markers.size());
    }

    @Test
    public void sendsDragClickAndCameraEvents() {
        display();
        // a and c are draggable, and b is not; c is also not groupable.
        bridge.addMarkers(2, "{\"markers\":[{\"id\":\"a\",\"latitude\":1,\"longitude\":1,\"draggable\":true},"
                + "{\"id\":\"b\",\"latitude\":3,\"longitude\":3},{\"id\":\"c\",\"latitude\":5,\"longitude\":5,\"groupable\":false,\"draggable\":true}]}");
        page();
        // A long press on c, ending at another point, is reported as a map long click at c's
        // position, not as a drag.
        bridge.map.longPress(new LatLng(5, 5), new LatLng(6, 6));
        assertTrue(page().contains("MapLongClick\", \"{\\\"latitude\\\":5.0"));
        bridge.map.longPress(new LatLng(3, 3), new LatLng(4, 4));
        assertTrue(page().contains("NativeMap.MapLongClick\", \"{\\\"latitude\\\":3.0,\\\"longitude\\\":3.0}\""));
        // A long press on a, moved to (3, 3.001), is a drag, and it reports a's new position.
        bridge.map.longPress(new LatLng(1, 1), new LatLng(3, 3.001));
        assertTrue(page().contains("NativeMap.MarkerDrag\", \"{\\\"id\\\":\\\"a\\\",\\\"latitude\\\":3.0,\\\"longitude\\\":3.001}\""));
        bridge.map.tap(new LatLng(2, 2));
        assertTrue(page().contains("NativeMap.MapClick\", \"{\\\"latitude\\\":2.0,\\\"longitude\\\":2.0}\""));
        bridge.center(3, "{\"latitude\":3,\"longitude\":3}");
        // Two single tasks, rather than a timed idle, are enough for the centre to move the camera
        // and post the move-finish event.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("(\"NativeMap.CameraMoveFinish\", null)"));
        // a now sits 0.001 degrees from b, so after the camera moves the two are grouped and a tap
        // at b reports both.
        bridge.map.tap(new LatLng(3, 3));
        assertTrue(page().contains("[\\\"a\\\",\\\"b\\\"]"));
    }

    @Test
    public void addsTapsAndRemovesActionButtons() {
        display();
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        // Buttons are added in the given order; only x has an image, and the empty imageURL
        // strings still make buttons.
        bridge.addActionButtons(2, "[{\"id\":\"x\",\"imageURL\":\"" + png + "\"},{\"id\":\"y\",\"imageURL\":\"\"},{\"id\":\"z\",\"imageURL\":\"\"}]");
        assertTrue(page().endsWith("2, null, null);"));
        ViewGroup buttons = (ViewGroup) view(R.id.native_map_buttons);
        assertEquals(3, buttons.getChildCount());
        assertNotNull(((ImageView) buttons.getChildAt(0)).getDrawable());
        buttons.getChildAt(1).performClick();
        assertTrue(page().contains("NativeMap.ActionButtonTap\", \"{\\\"id\\\":\\\"y\\\"}\""));
        bridge.removeActionButtons(3, "[\"x\",\"z\"]");
        page();
        // Each button's tag is its id, so after x and z are removed, y is the only child left.
        assertEquals("y", buttons.getChildAt(0).getTag());
        assertEquals(1, buttons.getChildCount());
        bridge.removeActionButtons(4, "undefined");
        page();
        assertEquals(0, buttons.getChildCount());
    }

    @Test
    public void showsEachTypeOfOverlayMessage() {
        display();
        TextView capsule = (TextView) view(R.id.message_capsule);
        TextView info = (TextView) view(R.id.message_info);
        String[] types = {"success", "warning", "error"};
        int[] backgrounds = {R.drawable.success_background, R.drawable.warning_background, R.drawable.error_background};
        // Each known type shows its text in the capsule, with the background drawable for that
        // type.
        for (int i = 0; i < 3; i++) {
            bridge.addOverlayMessage(2, "{\"message\":\"m" + i + "\",\"type\":\"" + types[i] + "\"}");
            page();
            assertEquals("m" + i, capsule.getText().toString());
            assertEquals(backgrounds[i], shadowOf(capsule.getBackground()).getCreatedFromResId());
            assertEquals(View.VISIBLE, capsule.getVisibility());
        }
        // A type that isn't known goes to the info view instead and hides the capsule.
        bridge.addOverlayMessage(3, "{\"message\":\"n\",\"type\":\"odd\"}");
        page();
        assertEquals("n", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, capsule.getVisibility());
        bridge.removeOverlayMessage(4);
        page();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void movesZoomsAndReportsTheCamera() {
        display();
        // A centre with no zoomLevel keeps the zoom of 12 set by display.
        bridge.center(2, "{\"latitude\":10,\"longitude\":20}");
        assertTrue(page().endsWith("2, null, null);"));
        assertEquals(12, bridge.map.getCameraPosition().zoom, 0);
        bridge.center(3, "{\"latitude\":1,\"longitude\":2,\"zoomLevel\":5}");
        page();
        // The zoom of 5 from call 3 is then held between a minimum of 6 and a maximum of 8, and a
        // request for 9 ends at 8.
        bridge.setMinimumZoomLevel(4, 6);
        bridge.setMaximumZoomLevel(5, 8);
        bridge.setZoomLevel(6, 9);
        page();
        bridge.getCamera(7);
        String js = page();
        // The value comes after the error slot's "null, ", and the last two characters, ");", are
        // dropped; the value is a JSON string that holds the camera JSON, so it is parsed twice.
        JsonObject camera = JsonParser.parseString(JsonParser.parseString(js.substring(js.indexOf("null, ") + 6, js.length() - 2)).getAsString()).getAsJsonObject();
        assertEquals(1, camera.getAsJsonObject("target").get("latitude").getAsDouble(), 0);
        assertEquals(2, camera.getAsJsonObject("target").get("longitude").getAsDouble(), 0);
        assertEquals(8, camera.get("zoom").getAsDouble(), 0);
        JsonObject region = camera.getAsJsonObject("visibleRegion");
        double span = region.getAsJsonObject("farRight").get("longitude").getAsDouble() - region.getAsJsonObject("farLeft").get("longitude").getAsDouble();
        // At zoom 8 the world is 256·2^8 = 65536 pixels wide, so a container W pixels wide spans
        // 360·W/65536 degrees of longitude.
        assertEquals(360.0 * view(R.id.native_map_container).getWidth() / (256 << 8), span, 1e-9);
        // The far edge lies north of the near edge, so the map is north up and not tilted upside
        // down.
        assertTrue(region.getAsJsonObject("farLeft").get("latitude").getAsDouble() > region.getAsJsonObject("nearLeft").get("latitude").getAsDouble());
    }

    @Test
    public void snapshotIsAPngDataUri() {
        display();
        bridge.takeSnapshot(2);
        String js = page();
        String uri = "data:image/png;base64,";
        // The base64 runs from just after the data-URI prefix to the last escaped quote that
        // closes the value string.
        byte[] png = Base64.decode(js.substring(js.indexOf(uri) + uri.length(), js.lastIndexOf("\\\"")), Base64.DEFAULT);
        // The snapshot's width in pixels matches the map container's width.
        assertEquals(view(R.id.native_map_container).getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }
}
