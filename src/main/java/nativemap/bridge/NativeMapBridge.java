/*
 * Puts a native Google Maps view under a WebFragment and drives it from page JavaScript. Every
 * @JavascriptInterface method wraps its work in an ApiCall passed to execute or executeDeferred,
 * and hands view and map changes to runOnMainThread. Methods run through executeDeferred answer
 * the page themselves through sendResult, with either an error or a JSON payload. display has to
 * finish before any other call touches map or clusterManager, because both stay null until its
 * ready callback runs initMap, which also wires the listeners that report clicks, drags and camera
 * stops through sendEvent. Groupable markers live in the ClusterManager and the markers list, and
 * non-groupable ones live as plain map markers in markerById.
 */
package nativemap.bridge;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import bridge.ApiCall;
import bridge.BridgeBase;
import bridge.BridgeContext;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.shopmetrics.maj.view.WebFragment;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.model.ProfileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMapBridge extends BridgeBase {

    /**
     * Created by display and removed and set back to null by destroy; while it is null, the next
     * display builds and attaches a new map fragment.
     */
    SupportMapFragment mapFragment;
    /**
     * Assigned only in initMap, from the map-ready callback; it stays null until then.
     */
    GoogleMap map;
    /**
     * Holds the same groupable items that were handed to clusterManager, so removeMarkers can find
     * them by id or pass them all back to removeItems.
     */
    List<MarkerItem> markers = new ArrayList<>();
    /**
     * Non-groupable markers added straight to the map, keyed by their string id; at most one
     * marker is kept per id.
     */
    final HashMap<String, Marker> markerById = new HashMap<>();
    /**
     * Built in initMap for the current map; it owns clustering, rendering and the click routing
     * for every groupable item.
     */
    private ClusterManager<MarkerItem> clusterManager;
    /**
     * Host fragment that supplies the view tree, context, resources and fragment manager used by
     * every call.
     */
    final WebFragment fragment;

    /**
     * Runs once each time a new map fragment becomes ready. It stores the map and builds a
     * ClusterManager on the activity, then installs the marker, cluster, drag, camera, click and
     * long-click listeners. It turns on the location layer only when fine location is already
     * granted, and applies the initial zoom. zoomLevel may be null (no initialZoomLevel given) or
     * -1.0 (given but not a number); in both cases the camera is left alone. A value such as 12.0
     * zooms to 12f.
     */
    final void initMap(final GoogleMap map, final Double zoomLevel) {
        this.map = map;
        FragmentActivity activity = fragment.requireActivity();
        this.clusterManager = new ClusterManager<MarkerItem>(activity, map);
        // The map's marker clicks go to the ClusterManager, so the cluster and item listeners
        // below receive them. Those listeners return true, which tells the map the click is
        // handled and stops its default camera move and info window.
        map.setOnMarkerClickListener(this.clusterManager);
        this.clusterManager.setRenderer(new MarkerIconRegistry(activity, map, this.clusterManager));
        this.clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MarkerItem>() {
            @Override
            public boolean onClusterClick(final Cluster<MarkerItem> cluster) {
                // A cluster tap reports the ids of all items in it. For a cluster of items "a",
                // "b" and "c", sendMarkerClick sends {"clicked":["a","b","c"]}.
                sendMarkerClick(cluster.getItems().toArray(new MarkerItem[0]));
                return true;
            }
        });
        this.clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MarkerItem>() {
            @Override
            public boolean onClusterItemClick(final MarkerItem markerItem) {
                // A single item tap uses the same event, with a one-element array such as
                // {"clicked":["a"]}.
                sendMarkerClick(new MarkerItem[]{markerItem});
                return true;
            }
        });
        // The ClusterManager re-clusters when it hears about camera changes, so its onCameraIdle
        // must still be called now that this listener replaces it on the map. The page is then
        // told that the move ended, with no payload.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                clusterManager.onCameraIdle();
                sendEvent("NativeMap.CameraMoveFinish", null);
            }
        });
        // Registered on the cluster manager's marker collection, so it covers the markers that the
        // cluster renderer draws for items.
        this.clusterManager.getMarkerCollection().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(final Marker marker) {
                // The info window is hidden at the start of the drag and on every move, so it
                // never trails behind the marker.
                marker.hideInfoWindow();
            }

            @Override
            public void onMarkerDrag(final Marker marker) {
                marker.hideInfoWindow();
            }

            @Override
            public void onMarkerDragEnd(final Marker marker) {
                // Maps the dragged marker back to its MarkerItem through the renderer. The cast
                // only holds because the renderer set above is a DefaultClusterRenderer. The event
                // payload looks like {"id":"m1","latitude":48.1,"longitude":11.5}.
                MarkerItem markerItem = ((DefaultClusterRenderer<MarkerItem>) clusterManager.getRenderer()).getClusterItem(marker);
                JsonObject info = new JsonObject();
                info.add("id", new JsonPrimitive(markerItem.getId()));
                info.add("latitude", new JsonPrimitive(marker.getPosition().latitude));
                info.add("longitude", new JsonPrimitive(marker.getPosition().longitude));
                sendEvent("NativeMap.MarkerDrag", info.toString());

                // Store new position on the item in the cluster manager
                markerItem.setPosition(marker.getPosition());
                // updateItem tells the cluster manager about the moved item, so the next
                // clustering pass uses the dropped position and not the old one.
                clusterManager.updateItem(markerItem);
            }
        });
        // No permission is requested here. Without a granted fine location permission the blue dot
        // is simply not shown, and the built-in location button stays hidden even when it is
        // granted.
        if (ContextCompat.checkSelfPermission(fragment.getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            if (map != null) {
                //noinspection MissingPermission
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The payload is {"latitude":..,"longitude":..} built by latLngToJson.
                JsonObject position = latLngToJson(latLng);
                sendEvent("NativeMap.MapClick", position.toString());
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Same payload shape as a normal tap, but sent under the long-click event name.
                JsonObject position = latLngToJson(latLng);
                sendEvent("NativeMap.MapLongClick", position.toString());
            }
        });
        // A negative value counts as no zoom, so -1.0 coming from display leaves the default
        // camera.
        if (zoomLevel != null && zoomLevel >= 0) {
            map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel.floatValue()));
        }
    }

    /**
     * params is a JSON array of objects, each with a required "imageURL" and "id". One
     * FloatingActionButton is built per object inside call(). This includes decoding data URIs or
     * fetching http(s) images with a blocking URL.getContent. The finished views are then attached
     * on the main thread. No sendResult is issued here.
     */
    @JavascriptInterface
    public void addActionButtons(final int callback_id, final String params) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                JsonElement obj = JsonParser.parseString(params);
                JsonArray arr = obj.getAsJsonArray();
                final ArrayList<View> views = new ArrayList<View>();
                for (JsonElement el : arr) {
                    JsonObject el_obj = el.getAsJsonObject();
                    // A missing "imageURL" makes get return null, and the following getAsString
                    // throws out of call().
                    String bitmap = el_obj.get("imageURL").getAsString();
                    InputStream input = null;
                    // Only non-empty values without a scheme count as relative. For example,
                    // "img/pin.png" becomes "<profile url>/img/pin.png", using the active
                    // profile's URL.
                    if (!bitmap.startsWith("http://") && !bitmap.startsWith("https://") && !bitmap.startsWith("data:image/") && !bitmap.isEmpty()) {
                        // Relative image paths are prefixed with the server URL of the current profile
                        String path_to_datafiles = ProfileStore.getInstance().getActiveProfile().getUrl();
                        bitmap = path_to_datafiles + "/" + bitmap;
                    }
                    // For a data URI only the text after the first comma is kept. For example,
                    // "data:image/png;base64,XYZ" leaves "XYZ" to be base64-decoded.
                    if (bitmap.startsWith("data:image/")) {
                        bitmap = bitmap.substring(bitmap.indexOf(",") + 1);
                        // URLDecoder.decode turns every '+' into a space, which would corrupt
                        // base64 text. So decoding is skipped as soon as one '+' appears, and a
                        // decoding failure only logs and keeps the undecoded string.
                        if (!bitmap.contains("+")) {
                            try {
                                // Convert % encoded parts, but never touch data that already holds a '+', which is common in base64
                                bitmap = URLDecoder.decode(bitmap, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Base64.decode throws IllegalArgumentException on malformed input, and
                        // nothing here catches it.
                        byte[] decodedString = Base64.decode(bitmap, Base64.DEFAULT);
                        input = new ByteArrayInputStream(decodedString);
                    } else if (!bitmap.isEmpty()) {
                        try {
                            // On an IOException the stack trace is logged and input stays null, so
                            // the button still appears, just without an icon.
                            input = (InputStream) new URL(bitmap).getContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The id becomes the view tag. The click handler reads it back, and
                    // removeActionButtons matches against it.
                    String identifier = el_obj.get("id").getAsString();

                    // Initialize the button instance
                    FloatingActionButton button = new FloatingActionButton(NativeMapBridge.this.fragment.getContext());
                    button.setTag(identifier);
                    ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.WHITE));
                    if (input != null) {
                        // The stream is closed right after the drawable is decoded from it; the
                        // second argument is only a source label.
                        button.setImageDrawable(Drawable.createFromStream(input, "src name"));
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Margins are given in dp and converted with the display density. At density
                    // 2.0 that is 32 px left, right and bottom, and 0 on top.
                    float scale = NativeMapBridge.this.fragment.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins((int) (16 * scale), 0, (int) (16 * scale), (int) (16 * scale));
                    button.setLayoutParams(layoutParams);
                    // The tag is read at click time, so the event carries the id that the button
                    // was created with.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendActionButtonTap((String) view.getTag());
                        }
                    });
                    views.add(button);
                }
                // The views are attached on the main thread in one batch, after every entry has
                // been processed; an exception in any entry means none are added.
                NativeMapBridge.this.runOnMainThread(() -> addButtons(views));
                return null;
            }

            // Appends to the native_map_buttons LinearLayout in array order, after any buttons
            // that are already there; an id that is already present gets a second button.
            // Failures, such as a missing fragment view, are only logged.
            private void addButtons(ArrayList<View> views) {
                try {
                    ViewGroup root = (LinearLayout) fragment.getView().findViewById(R.id.native_map_buttons);
                    for (View view : views) {
                        root.addView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * params looks like {"markers":[{...}]}. Parsing and map changes both happen on the main
     * thread, and the page gets one sendResult when everything is added or when the first error
     * occurs.
     */
    @JavascriptInterface
    public void addMarkers(final int callback_id, final String params) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> addMarkers(params, callback_id));
                return null;
            }

            private void addMarkers(String payload, int callback_id) {
                try {
                    JsonObject obj = JsonParser.parseString(payload).getAsJsonObject();
                    JsonArray markers = obj.getAsJsonArray("markers");
                    List<MarkerItem> items_to_group = new ArrayList<>();
                    List<MarkerItem> items_to_ignore_grouping = new ArrayList<>();
                    for (JsonElement jsonElement : markers) {
                        JsonObject marker = jsonElement.getAsJsonObject();
                    /*
                        required:   latitude: number, longitude: number, id: string
                        optional:   draggable boolean (default false), groupable boolean (default true), image: file/url
                     */
                        double latitude = marker.get("latitude").getAsDouble();
                        double longitude = marker.get("longitude").getAsDouble();
                        String id = marker.get("id").getAsString();
                        // Defaults apply when the key is absent: not draggable, groupable, and no
                        // image.
                        Boolean draggable = false;
                        Boolean groupable = true;
                        String image = null;
                        if (marker.has("draggable")) {
                            draggable = marker.get("draggable").getAsBoolean();
                        }
                        if (marker.has("groupable")) {
                            groupable = marker.get("groupable").getAsBoolean();
                        }
                        if (marker.has("image")) {
                            image = marker.get("image").getAsString();
                        }
                        // All entries are parsed before anything is added to the map. A malformed
                        // entry therefore aborts the call before any marker appears.
                        MarkerItem item = new MarkerItem(new LatLng(latitude, longitude), id, image, draggable, groupable);
                        // groupable decides the path: true goes to the cluster manager, false
                        // becomes a plain map marker below.
                        if (item.isGroupable()) {
                            items_to_group.add(item);
                        } else {
                            items_to_ignore_grouping.add(item);
                        }
                    }

                    // Add the clustered markers and invoke clustering on the clusterManager
                    clusterManager.addItems(items_to_group);
                    // markers mirrors what clusterManager holds, so removeMarkers can look items
                    // up by id later.
                    NativeMapBridge.this.markers.addAll(items_to_group);
                    // cluster() renders the new items. Without it they would wait for the next
                    // camera idle.
                    clusterManager.cluster();

                    for (MarkerItem item : items_to_ignore_grouping) {
                        // Add the items that shouldn't be clustered as separate markers.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(item.getPosition());
                        // getIconResId returns null when there is no matching resource for the
                        // image value, and the marker then keeps the default pin.
                        Integer icon = MarkerIconRegistry.getIconResId(item.getImage());
                        if(icon != null){
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));
                        }
                        Marker googleMarker = map.addMarker(markerOptions);
                        // The tag keeps the MarkerItem attached to the map marker.
                        googleMarker.setTag(item);
                        // markerById is changed under its own lock here and in the remove-all
                        // branch of removeMarkers.
                        synchronized (markerById) {
                            // A second marker with the same id replaces the earlier one, on the map too.
                            Marker replaced = markerById.put(item.getId(), googleMarker);
                            if (replaced != null) {
                                replaced.remove();
                            }
                        }
                    }
                    // Success carries no payload.
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    // If a plain marker fails after clustering, the clustered items and any
                    // earlier plain markers stay on the map, while the page receives the error.
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    /**
     * params is {"message":...,"type":...}. "info" text goes to the message_info view, and the
     * other types go to the coloured message_capsule. Whichever one is shown, the other is hidden.
     * No sendResult is issued, and parse errors happen on the main thread.
     */
    @JavascriptInterface
    public void addOverlayMessage(final int callback_id, final String params) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> showMessage(params));
                return null;
            }

            private void showMessage(String params) {
                JsonObject obj = JsonParser.parseString(params).getAsJsonObject();
                String message = obj.get("message").getAsString();
                String status = "info";
                if (obj.has("type")) {
                    status = obj.get("type").getAsString();
                }

                // Types outside this set fall back to plain info. For example, "debug" or a
                // missing "type" is shown as info text.
                HashSet<String> allowed_statusses = new HashSet<String>();
                allowed_statusses.add("info");
                allowed_statusses.add("success");
                allowed_statusses.add("warning");
                allowed_statusses.add("error");
                if (!allowed_statusses.contains(status)) {
                    status = "info";
                }
                TextView capsule = (TextView) fragment.getView().findViewById(R.id.message_capsule);
                TextView info = (TextView) fragment.getView().findViewById(R.id.message_info);
                if ("info".equals(status)) {
                    info.setText(message);
                    capsule.setVisibility(View.GONE);
                    info.setVisibility(View.VISIBLE);
                } else {
                    if ("success".equals(status)) {
                        capsule.setBackgroundResource(R.drawable.success_background);
                    } else if ("warning".equals(status)) {
                        capsule.setBackgroundResource(R.drawable.warning_background);
                    } else {
                        // After the fallback above, only "error" can reach this branch.
                        capsule.setBackgroundResource(R.drawable.error_background);
                    }
                    capsule.setText(message);
                    info.setVisibility(View.GONE);
                    capsule.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * params holds a required "latitude" and "longitude" and an optional "zoomLevel". The result
     * is sent as soon as the camera animation starts, not when it ends; the end is reported
     * separately by the CameraMoveFinish event.
     */
    @JavascriptInterface
    public void center(final int callback_id, final String params) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> centerMap(params, callback_id));
                return null;
            }

            private void centerMap(String payload, int callback_id) {
                try {
                    JsonObject obj = JsonParser.parseString(payload).getAsJsonObject();
                    double latitude = obj.get("latitude").getAsDouble();
                    double longitude = obj.get("longitude").getAsDouble();
                    Double zoom = null;
                    if (obj.has("zoomLevel")) {
                        zoom = obj.get("zoomLevel").getAsDouble();
                    }
                    CameraUpdate update = null;
                    // A zoom of 0 or more moves and zooms in one step. A missing or negative
                    // zoomLevel, such as -1, keeps the current zoom.
                    if (zoom != null && zoom >= 0) {
                        update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom.floatValue());
                    } else {
                        update = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                    }
                    map.animateCamera(update);
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    /**
     * Works in this order: clears the markers list, hides the map view, removes the map fragment,
     * resets mapFragment, and hides the message capsule. A later display then builds a fresh map.
     */
    @JavascriptInterface
    public void destroy(final int callback_id) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> destroyMap(callback_id));
                return null;
            }

            private void destroyMap(int callback_id) {
                try {
                    markers.clear();
                    getMapView().setVisibility(View.GONE);
                    // commit() schedules the removal, so the fragment goes away on a later
                    // main-thread pass.
                    fragment.getFragmentManager().beginTransaction().remove(mapFragment).commit();
                    // Clearing the field makes the next display take the create branch and run
                    // initMap again.
                    mapFragment = null;
                    TextView info = (TextView) fragment.getView().findViewById(R.id.message_capsule);
                    info.setVisibility(View.GONE);
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    /**
     * params may set "top", "left", "bottom" and "right" margins in dp, plus "initialZoomLevel"
     * and "shouldAnimate". The map view is positioned and shown, and then the map fragment is
     * either created, which answers from its ready callback, or reused, which answers at once.
     */
    @JavascriptInterface
    public void display(final int callback_id, final String params) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> showMap(callback_id, params));
                return null;
            }

            private void showMap(int callback_id, final String params) {
                try {
                    int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(fragment.getContext());
                    // 0 is ConnectionResult.SUCCESS. Any other status code is passed to
                    // PlayServicesUnavailableError and sent as the error, and the view is left
                    // untouched.
                    if (available != 0) {
                        sendResult(callback_id, new PlayServicesUnavailableError(available), null);
                        return;
                    }

                    // Get the frameLayout container.
                    // Then (re)position the container based on the margins.
                    JSONObject obj = null;
                    try {
                        // Malformed JSON is rethrown unchecked. The outer catch turns it into an
                        // error result.
                        obj = new JSONObject(params);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // Missing margins count as 0. At density 3.0, a "top" of 56 becomes a 168 px
                    // top margin.
                    int top = obj.optInt("top", 0);
                    int left = obj.optInt("left", 0);
                    int bottom = obj.optInt("bottom", 0);
                    int right = obj.optInt("right", 0);
                    // An absent key yields null. A present value that is not a number yields -1.0
                    // through optDouble. initMap ignores both.
                    Double zoomLevel = obj.has("initialZoomLevel") ? Double.valueOf(obj.optDouble("initialZoomLevel", -1.0)) : null;
                    boolean animate = obj.optBoolean("shouldAnimate", false);
                    float scale = fragment.getResources().getDisplayMetrics().density;
                    final View mapView = getMapView();
                    // A hide with animation leaves alpha at 0, so alpha is set back before the
                    // view is shown again.
                    mapView.setAlpha(1.0f);
                    FrameLayout.LayoutParams mapContainerLayoutParams = (FrameLayout.LayoutParams) mapView.getLayoutParams();
                    mapContainerLayoutParams.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
                    mapView.setLayoutParams(mapContainerLayoutParams);
                    // With animation the view starts transparent and fades in over 400 ms.
                    // setListener(null) drops any listener left on the view's animator by an
                    // earlier hide, which would otherwise set the view GONE and resend that hide's
                    // result when this fade ends.
                    if (animate) {
                        mapView.setAlpha(0f);
                        mapView.setVisibility(View.VISIBLE);
                        NativeMapBridge.this.getMapView().animate().alpha(1).setDuration(400).setListener(null);
                    } else {
                        mapView.setAlpha(1f);
                        mapView.setVisibility(View.VISIBLE);
                    }
                    // The fragment is created only once. When it already exists, this call only
                    // updates the layout and answers at once; a newly created fragment answers
                    // from its ready callback.
                    if (mapFragment == null) {
                        mapFragment = new SupportMapFragment();
                        // The map fragment goes into native_map_container, and getMapAsync calls
                        // onMapReady on the main thread once the map is ready.
                        fragment.getFragmentManager().beginTransaction().replace(R.id.native_map_container, mapFragment).commit();
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(final GoogleMap googleMap) {
                                initMap(googleMap, zoomLevel);
                                sendResult(callback_id, null, null);
                            }
                        });
                    } else {
                        // initialZoomLevel is not applied on this path, since initMap runs only
                        // for a new fragment.
                        sendResult(callback_id, null, null);
                    }
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    /**
     * Reads the current camera and the four corners of the visible region on the main thread. The
     * answer is
     * {"target":{...},"zoom":..,"bearing":..,"tilt":..,"visibleRegion":{"farLeft":{...},"farRight":{...},"nearLeft":{...},"nearRight":{...}}},
     * with each corner as a latitude/longitude object.
     */
    @JavascriptInterface
    public void getCamera(final int callback_id) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CameraPosition position = map.getCameraPosition();
                            VisibleRegion bounds = map.getProjection().getVisibleRegion();
                            JsonObject obj = new JsonObject();
                            obj.add("target", latLngToJson(position.target));
                            obj.add("zoom", new JsonPrimitive(position.zoom));
                            obj.add("bearing", new JsonPrimitive(position.bearing));
                            obj.add("tilt", new JsonPrimitive(position.tilt));
                            JsonObject bounds_builder = new JsonObject();
                            // The nested object is attached before it is filled. Gson keeps the
                            // reference, so the corners added next still appear in the output.
                            obj.add("visibleRegion", bounds_builder);
                            bounds_builder.add("farLeft", latLngToJson(bounds.farLeft));
                            bounds_builder.add("farRight", latLngToJson(bounds.farRight));
                            bounds_builder.add("nearLeft", latLngToJson(bounds.nearLeft));
                            bounds_builder.add("nearRight", latLngToJson(bounds.nearRight));
                            String payload = obj.toString();
                            sendResult(callback_id, null, payload);
                        } catch (Exception e) {
                            sendResult(callback_id, e, null);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * options is either the literal string "undefined", when the page passes nothing, or JSON with
     * an optional "shouldAnimate". It is parsed inside call(), and a parse error is answered
     * there, so hideMap never runs.
     */
    @JavascriptInterface
    public void hide(final int callback_id, final String options) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                try {
                    boolean animate = false;
                    // "undefined" skips parsing and hides without animation.
                    if (!"undefined".equals(options)) {
                        JsonObject obj = JsonParser.parseString(options).getAsJsonObject();
                        if (obj.has("shouldAnimate")) {
                            animate = obj.get("shouldAnimate").getAsBoolean();
                        }
                    }
                    final boolean should_animate = animate;
                    NativeMapBridge.this.runOnMainThread(() -> hideMap(should_animate, callback_id));
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
                return null;
            }

            private void hideMap(boolean animate, int callback_id) {
                // With animation, the view is set to GONE and the result is sent only when the
                // fade-out ends. Without animation it is sent at once.
                if (animate) {
                    NativeMapBridge.this.getMapView().animate().alpha(0.0f)
                            .setDuration(400)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // Alpha stays at 0 after the fade; display resets it before
                                    // showing the map again.
                                    NativeMapBridge.this.getMapView().setVisibility(View.GONE);
                                    sendResult(callback_id, null, null);
                                }
                            });
                } else {
                    NativeMapBridge.this.getMapView().setVisibility(View.GONE);
                    sendResult(callback_id, null, null);
                }
            }
        });
    }

    /**
     * Builds {"latitude":..,"longitude":..}, the shape used by the click events and by every point
     * in getCamera.
     */
    JsonObject latLngToJson(final LatLng latLng) {
        JsonObject obj = new JsonObject();
        obj.add("latitude", new JsonPrimitive(latLng.latitude));
        obj.add("longitude", new JsonPrimitive(latLng.longitude));
        return obj;
    }

    @Override
    public String getName() {
        return "NativeMapBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public int getVersionCode() {
        return 10000;
    }

    /**
     * Looks up the native_map RelativeLayout on every call, so the fragment's view must already
     * exist; getView() returning null makes this throw.
     */
    public RelativeLayout getMapView() {
        return (RelativeLayout) fragment.getView().findViewById(R.id.native_map);
    }

    /**
     * Only stores the host fragment. The map itself is created later, by display.
     */
    public NativeMapBridge(final BridgeContext bridge_context, final WebFragment fragment) {
        super(bridge_context);
        this.fragment = fragment;
    }

    /**
     * Used by the button click handler. The event is posted on the main thread with a payload such
     * as {"id":"zoomIn"}.
     */
    public void sendActionButtonTap(final String id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JsonObject obj = new JsonObject();
                obj.add("id", new JsonPrimitive(id));
                NativeMapBridge.this.sendEvent("NativeMap.ActionButtonTap", obj.toString());
            }
        });
    }

    /**
     * Builds {"clicked":[ids...]} from the given items in array order and sends it on the main
     * thread.
     */
    public void sendMarkerClick(final MarkerItem[] items) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JsonObject obj = new JsonObject();
                JsonArray arr = new JsonArray();
                for (MarkerItem item : items) {
                    arr.add(item.getId());
                }
                obj.add("clicked", arr);
                NativeMapBridge.this.sendEvent("NativeMap.MarkerClick", obj.toString());
            }
        });
    }

    /**
     * params is a JSON array of button ids. null, "undefined", an empty string, or an empty array
     * such as "[]" (size 0) all remove every button. Parsing happens in call(), and the removal
     * runs on the main thread; no sendResult is issued.
     */
    @JavascriptInterface
    public void removeActionButtons(final int callback_id, final String params) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                int to_remove = 0;
                JsonArray obj = null;
                if (params != null && !params.equals("undefined") && !params.equals("")) {
                    to_remove = JsonParser.parseString(params).getAsJsonArray().size();
                    obj = JsonParser.parseString(params).getAsJsonArray();
                }
                final int to_remove_final = to_remove;
                final JsonArray obj_final = obj;
                NativeMapBridge.this.runOnMainThread(() -> removeButtons(to_remove_final, obj_final));
                return null;
            }

            private void removeButtons(int to_remove_final, JsonArray obj_final) {
                ViewGroup root = (LinearLayout) fragment.getView().findViewById(R.id.native_map_buttons);
                if (to_remove_final > 0) {
                    // Find all the children
                    List<View> to_remove_views = new ArrayList<View>();
                    // Matching children are collected first and removed afterwards. Removing
                    // inside the index loop would shift later children down and skip some of them.
                    int childCount = root.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View view = root.getChildAt(i);
                        // A button is removed when its string tag equals one of the array's
                        // elements. For example, ["zoomIn"] removes only the button tagged
                        // "zoomIn".
                        if (obj_final.contains(new JsonPrimitive(((String) view.getTag())))) {
                            to_remove_views.add(view);
                        }
                    }
                    for (View view : to_remove_views) {
                        root.removeView(view);
                    }
                } else {
                    root.removeAllViews();
                }
            }
        });
    }

    /**
     * payload is a JSON array of marker ids, or empty, "undefined" or null. With ids, matching
     * clustered items and plain markers are removed; otherwise every marker of both kinds is
     * removed. The result is sent after re-clustering.
     */
    @JavascriptInterface
    public void removeMarkers(final int callback_id, final String params) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> deleteMarkers(params, callback_id));
                return null;
            }

            private void deleteMarkers(String payload, int callback_id) {
                try {
                    int to_remove = 0;
                    JsonArray ids = null;
                    if (payload != null && !payload.equals("undefined") && !payload.equals("")) {
                        to_remove = JsonParser.parseString(payload).getAsJsonArray().size();
                        ids = JsonParser.parseString(payload).getAsJsonArray();
                    }
                    if (to_remove > 0) {
                        // Remove all markers found in the array
                        Set<String> idSet = new HashSet<>();
                        // A set gives constant-time id checks while scanning the markers list;
                        // repeated ids collapse into one entry.
                        for (JsonElement el : ids) {
                            idSet.add(el.getAsString());
                        }

                        // gather markers to remove
                        List<MarkerItem> toRemove = new ArrayList<>();
                        for (MarkerItem marker : markers) {
                            if (idSet.contains(marker.getId())) {
                                toRemove.add(marker);
                            }
                        }

                        // remove them from clustering and list
                        clusterManager.removeItems(toRemove);
                        markers.removeAll(toRemove);

                        // remove the un-clustered markers from map
                        for (JsonElement el : ids) {
                            String id = el.getAsString();
                            Marker marker = markerById.get(id);
                            if (marker != null) {
                                marker.remove();
                                markerById.remove(id);
                            }
                        }
                    } else {
                        // Remove all markers from the clusterManager
                        clusterManager.removeItems(markers);
                        // Remove all markers from our store
                        markers.clear();
                        synchronized (markerById) {
                            // Remove all unClustered markers from the map
                            for (Marker marker : markerById.values()) {
                                marker.remove();
                            }
                            markerById.clear();
                        }
                    }

                    // invoke clustering after removal
                    clusterManager.cluster();

                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    /**
     * Hides both message views. Their text and capsule background stay in place until the next
     * addOverlayMessage.
     */
    @JavascriptInterface
    public void removeOverlayMessage(final int callback_id) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> hideMessage());
                return null;
            }

            private void hideMessage() {
                TextView capsule = (TextView) fragment.getView().findViewById(R.id.message_capsule);
                TextView info = (TextView) fragment.getView().findViewById(R.id.message_info);
                capsule.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The zoom arrives as a float straight from the page and is applied on the main thread. No
     * sendResult is issued, and map must already exist.
     */
    @JavascriptInterface
    public void setMaximumZoomLevel(final int callback_id, final float zoom) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> setMaxZoom(zoom));
                return null;
            }

            private void setMaxZoom(float zoom) {
                // From here on the camera will not zoom in past this level.
                map.setMaxZoomPreference(zoom);
            }
        });
    }

    @JavascriptInterface
    public void setMinimumZoomLevel(final int callback_id, final float zoom) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> setMinZoom(zoom));
                return null;
            }

            // From here on the camera will not zoom out past this level.
            private void setMinZoom(float zoom) {
                map.setMinZoomPreference(zoom);
            }
        });
    }

    /**
     * Animates to the given zoom and answers as soon as the animation has been started.
     */
    @JavascriptInterface
    public void setZoomLevel(final int callback_id, final float zoom) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> setZoom(zoom, callback_id));
                return null;
            }

            private void setZoom(float zoom, int callback_id) {
                try {
                    // A call made before display has created the map throws here, and the catch
                    // below sends that error.
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    /**
     * map.snapshot delivers the rendered map as a bitmap. The native_map_container view tree is
     * drawn onto an overlay the size of the fragment view and laid over it at 0,0. The result is
     * encoded as a PNG data URI and sent as a JSON string.
     */
    @JavascriptInterface
    public void takeSnapshot(final int callback_id) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> captureSnapshot(callback_id));
                return null;
            }

            private void captureSnapshot(int callback_id) {
                try {
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            View v = fragment.getView();
                            View rootView = (LinearLayout) v.findViewById(R.id.native_map_container);
                            // The overlay is sized from the fragment view's measured size and
                            // starts fully transparent, so only the drawn views cover the map
                            // image.
                            Bitmap overlay = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                            rootView.draw(new Canvas(overlay));
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawBitmap(overlay, 0, 0, null);
                            // Convert result to Base64 and return:
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int jpegQuality = 80; // 0 - bad quality and 100 reasonably good quality.
                                bitmap.compress(Bitmap.CompressFormat.PNG, jpegQuality, baos);
                                String outputStr = "data:image/png;base64,";
                                // Base64.DEFAULT breaks its output into lines, so newlines and
                                // spaces are stripped to get one unbroken string after the
                                // "data:image/png;base64," prefix.
                                outputStr += Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replace(" ", "").replace("\n", "");
                                JsonElement obj = new JsonPrimitive(outputStr);
                                // JsonPrimitive.toString wraps the data URI in quotes, so the
                                // payload is a JSON string literal.
                                sendResult(callback_id, null, obj.toString());
                            } catch (Exception e) {
                                sendResult(callback_id, e, null);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors raised before the snapshot callback, such as a null map, are answered
                    // here. Errors inside the callback are answered in its own catch.
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

}
