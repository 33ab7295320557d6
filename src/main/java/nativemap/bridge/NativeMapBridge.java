package nativemap.bridge;

import I.i0_2;

import L0.i_2;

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

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

import v1.l_2;
import v1.o_2;
import v1.q_2;
import v1.r_2;

public class NativeMapBridge extends BridgeBase {

    i_2 mapFragment;
    L0.c_2 map;
    /**
     * This list holds only groupable items. Items that must not be grouped are kept in markerById
     * instead.
     */
    List<MarkerItem> markers = new ArrayList<>();
    /**
     * This map is keyed by marker id and holds only the markers that were not grouped. The add
     * path and the remove-all path lock on it.
     */
    final HashMap<String, N0.c_2> markerById = new HashMap<>();
    private E1.c_2<MarkerItem> clusterManager;
    final WebFragment fragment;

    /**
     * Sets up the map once it is ready: clustering, click and drag events, map click events and
     * the optional starting zoom. The cluster manager is created first because the listeners
     * registered after it use it.
     */
    final void initMap(final L0.c_2 map, final Double zoomLevel) {
        this.map = map;
        androidx.fragment.app.d_2 activity = fragment.l();
        this.clusterManager = new E1.c_2<MarkerItem>(activity, map);
        map.t(this.clusterManager);
        this.clusterManager.o(new MarkerIconRegistry(activity, map, this.clusterManager));
        this.clusterManager.m(new E1.c_2.c_3<MarkerItem>() {
            @Override
            public boolean a(final E1.a_2<MarkerItem> cluster) {
                // A cluster tap reports the ids of every item in the cluster in one MarkerClick
                // event. Returning true marks the tap as handled.
                sendMarkerClick((MarkerItem[]) cluster.b().toArray(new MarkerItem[0]));
                return true;
            }
        });
        this.clusterManager.n(new E1.c_2.e_2<MarkerItem>() {
            @Override
            public boolean a(final MarkerItem markerItem) {
                sendMarkerClick(new MarkerItem[]{markerItem});
                return true;
            }
        });
        map.p(new L0.c_2.c_3() {
            @Override
            public void v() {
                // The cluster manager is updated before the page is told that the camera move has
                // finished.
                clusterManager.v();
                sendEvent("NativeMap.CameraMoveFinish", null);
            }
        });
        this.clusterManager.i().k(new L0.c_2.h_2() {
            @Override
            public void a(final N0.c_2 marker) {
                marker.a();
            }

            @Override
            public void c(final N0.c_2 marker) {
                marker.a();
            }

            @Override
            public void g(final N0.c_2 marker) {
                // The event payload has the form {"id":"...","latitude":...,"longitude":...}.
                MarkerItem markerItem = (MarkerItem) ((G1.b_2) NativeMapBridge.this.clusterManager.k()).B(marker);
                o_2 info = new o_2();
                info.i("id", new r_2(markerItem.getId()));
                info.i("latitude", new r_2(Double.valueOf(marker.b().a)));
                info.i("longitude", new r_2(Double.valueOf(marker.b().b)));
                NativeMapBridge.this.sendEvent("NativeMap.MarkerDrag", info.toString());

                // Store new position on the item in the cluster manager
                markerItem.setPosition(marker.b());
                // The dragged position is stored on the item so that later clustering uses it
                // instead of the original one.
                clusterManager.p(markerItem);
            }
        });
        // The my-location layer is turned on only when fine location permission is granted.
        // Otherwise it stays off.
        if (x.i_2.a(fragment.getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            if (map != null) {
                //noinspection MissingPermission
                map.n(true);
                map.g().a(false);
            }
        }
        map.r(new L0.c_2.e_2() {
            @Override
            public void t(LatLng latLng) {
                o_2 position = latLngToJson(latLng);
                sendEvent("NativeMap.MapClick", position.toString());
            }
        });
        map.s(new L0.c_2.f_2() {
            @Override
            public void r(LatLng latLng) {
                o_2 position = latLngToJson(latLng);
                sendEvent("NativeMap.MapLongClick", position.toString());
            }
        });
        // A negative zoom counts as not given and leaves the camera where it is. display passes
        // -1.0 when initialZoomLevel is present but not a number.
        if (zoomLevel != null && zoomLevel >= 0) {
            map.h(L0.b_2.d(zoomLevel.floatValue()));
        }
    }

    @JavascriptInterface
    public void addActionButtons(final int callback_id, final String params) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                l_2 obj = q_2.d(params);
                v1.i_2 arr = obj.a();
                final ArrayList<View> views = new ArrayList<View>();
                for (l_2 el : arr) {
                    o_2 el_obj = el.b();
                    String bitmap = el_obj.q("imageURL").d();
                    InputStream input = null;
                    // Anything that is not absolute, not a data URI and not empty is treated as
                    // relative. For example, "icons/a.png" becomes <profileUrl>/icons/a.png.
                    if (!bitmap.startsWith("http://") && !bitmap.startsWith("https://") && !bitmap.startsWith("data:image/") && !bitmap.isEmpty()) {
                        // Relative image paths are prefixed with the server URL of the current profile
                        String path_to_datafiles = ProfileStore.getInstance().getActiveProfile().getUrl();
                        bitmap = path_to_datafiles + "/" + bitmap;
                    }
                    if (bitmap.startsWith("data:image/")) {
                        // Only the part after the first comma is kept. For example,
                        // "data:image/png;base64,AAAA" becomes "AAAA".
                        bitmap = bitmap.substring(bitmap.indexOf(",") + 1);
                        // URLDecoder turns every '+' into a space, which would corrupt base64
                        // data. Decoding is therefore skipped as soon as one '+' is present.
                        if (!bitmap.contains("+")) {
                            try {
                                // Convert % encoded parts, but never touch data that already holds a '+', which is common in base64
                                bitmap = URLDecoder.decode(bitmap, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        byte[] decodedString = Base64.decode(bitmap, Base64.DEFAULT);
                        input = new ByteArrayInputStream(decodedString);
                    } else if (!bitmap.isEmpty()) {
                        try {
                            // The image is fetched on the calling thread, not the main thread. An
                            // IOException leaves the button without an image.
                            input = (InputStream) new URL(bitmap).getContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String identifier = el_obj.q("id").d();

                    // Initialize the button instance
                    FloatingActionButton button = new FloatingActionButton(NativeMapBridge.this.fragment.getContext());
                    button.setTag(identifier);
                    i0_2.c0(button, ColorStateList.valueOf(Color.WHITE));
                    if (input != null) {
                        button.setImageDrawable(Drawable.createFromStream(input, "src name"));
                    }
                    // Margins are given in dp. At density 2.0, 16 dp becomes 32 px on the left,
                    // right and bottom.
                    float scale = NativeMapBridge.this.fragment.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins((int) ((float) 16 * scale), 0, (int) ((float) 16 * scale), (int) ((float) 16 * scale));
                    button.setLayoutParams(layoutParams);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag holds the id from the payload, so the tap event reports that
                            // id.
                            sendActionButtonTap((String) view.getTag());
                        }
                    });
                    views.add(button);
                }
                // The buttons are built on the calling thread but attached only on the main
                // thread.
                NativeMapBridge.this.runOnMainThread(() -> addButtons(views));
                return null;
            }

            private void addButtons(ArrayList views) {
                try {
                    // Failures while attaching, such as a missing fragment view, are only printed.
                    // execute has already returned null by this point.
                    ViewGroup root = (LinearLayout) fragment.getView().findViewById(R.id.native_map_buttons);
                    for (View view : (ArrayList<View>) views) {
                        root.addView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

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
                    // The expected payload is {"markers":[{...}, ...]}. A missing required field
                    // throws and is reported as an error. Nothing from this call reaches the map
                    // in that case, because markers are only added after the whole array has been
                    // parsed.
                    o_2 obj = q_2.d(payload).b();
                    v1.i_2 markers = obj.o("markers");
                    List<MarkerItem> items_to_group = new ArrayList<>();
                    List<MarkerItem> items_to_ignore_grouping = new ArrayList<>();
                    for (l_2 jsonElement : markers) {
                        o_2 marker = jsonElement.b();
                    /*
                        required:   latitude: number, longitude: number, id: string
                        optional:   draggable boolean (default false), groupable boolean (default true), image: file/url
                     */
                        double latitude = marker.q("latitude").j();
                        double longitude = marker.q("longitude").j();
                        String id = marker.q("id").d();
                        Boolean draggable = false;
                        Boolean groupable = true;
                        String image = null;
                        if (marker.r("draggable")) {
                            draggable = marker.q("draggable").i();
                        }
                        if (marker.r("groupable")) {
                            groupable = marker.q("groupable").i();
                        }
                        if (marker.r("image")) {
                            image = marker.q("image").d();
                        }
                        MarkerItem offsetItem = new MarkerItem(new LatLng(latitude, longitude), id, image, draggable, groupable);
                        // Groupable items go to the cluster manager and to the markers list. All
                        // other items are drawn directly on the map and tracked in markerById, so
                        // removeMarkers can find them again by id.
                        if (offsetItem.isGroupable()) {
                            items_to_group.add(offsetItem);
                        } else {
                            items_to_ignore_grouping.add(offsetItem);
                        }
                    }

                    // Add the clustered markers and invoke clustering on the clusterManager
                    clusterManager.d(items_to_group);
                    NativeMapBridge.this.markers.addAll(items_to_group);
                    clusterManager.e();

                    for (MarkerItem item : items_to_ignore_grouping) {
                        // Add the items that shouldn't be clustered as separate markers.
                        N0.d_2 markerOptions = new N0.d_2()
                                .r(item.getPosition());
                        // When no icon resource is found, the marker options keep no icon of their
                        // own.
                        Integer icon = MarkerIconRegistry.getIconResId(item.getImage());
                        if(icon != null){
                            markerOptions.n(N0.b_2.b(icon));
                        }
                        N0.c_2 googleMarker = map.a(markerOptions);
                        googleMarker.j(item);
                        synchronized (markerById) {
                            // A second marker with the same id replaces the earlier entry.
                            markerById.put(item.getId(), googleMarker);
                        }
                    }
                    // The result is sent only after every marker has been added.
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    @JavascriptInterface
    public void addOverlayMessage(final int callback_id, final String params) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> showMessage(params));
                return null;
            }

            // A type other than the four allowed values falls back to "info". An info message uses
            // its own text view. The other types use the capsule with a coloured background. Only
            // one of the two views is visible at a time.
            private void showMessage(String params) {
                o_2 obj = q_2.d(params).b();
                String message = obj.q("message").d();
                String status = "info";
                if (obj.r("type")) {
                    status = obj.q("type").d();
                }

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
                        capsule.setBackgroundResource(R.drawable.error_background);
                    }
                    capsule.setText(message);
                    info.setVisibility(View.GONE);
                    capsule.setVisibility(View.VISIBLE);
                }
            }
        });
    }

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
                    o_2 obj = q_2.d(payload).b();
                    double latitude = obj.q("latitude").j();
                    double longitude = obj.q("longitude").j();
                    // A zoom of 0 or more is sent along with the target. When the zoom is absent
                    // or negative, only the target is used.
                    Double zoom = null;
                    if (obj.r("zoomLevel")) {
                        zoom = obj.q("zoomLevel").j();
                    }
                    L0.a_2 update = null;
                    if (zoom != null && zoom >= 0) {
                        update = L0.b_2.c(new LatLng(latitude, longitude), zoom.floatValue());
                    } else {
                        update = L0.b_2.b(new LatLng(latitude, longitude));
                    }
                    map.b(update);
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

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
                    // Setting mapFragment to null makes the next display create a new fragment and
                    // run initMap again.
                    fragment.getFragmentManager().i().m(mapFragment).g();
                    mapFragment = null;
                    TextView info = (TextView) fragment.getView().findViewById(R.id.message_capsule);
                    info.setVisibility(View.GONE);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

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
                    int available = r0.i_2.p().h(fragment.getContext());
                    // Any nonzero code from the availability check is returned as an error before
                    // the layout is touched.
                    if (available != 0) {
                        sendResult(callback_id, new PlayServicesUnavailableError(available), null);
                        return;
                    }

                    // Get the frameLayout container.
                    // Then (re)position the container based on the margins.
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(params);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // Offsets are in dp and default to 0. For example, top 56 at density 3.0
                    // becomes a 168 px top margin.
                    int top = obj.optInt("top", 0);
                    int left = obj.optInt("left", 0);
                    int bottom = obj.optInt("bottom", 0);
                    int right = obj.optInt("right", 0);
                    // An absent key gives null. A present but non-numeric value gives -1.0, which
                    // initMap ignores as well.
                    Double zoomLevel = obj.has("initialZoomLevel") ? Double.valueOf(obj.optDouble("initialZoomLevel", -1.0)) : null;
                    boolean animate = obj.optBoolean("shouldAnimate", false);
                    float scale = fragment.getResources().getDisplayMetrics().density;
                    final View mapView = getMapView();
                    mapView.setAlpha(1.0f);
                    FrameLayout.LayoutParams mapContainerLayoutParams = (FrameLayout.LayoutParams) mapView.getLayoutParams();
                    mapContainerLayoutParams.setMargins((int) ((float) left * scale), (int) ((float) top * scale), (int) ((float) right * scale), (int) ((float) bottom * scale));
                    mapView.setLayoutParams(mapContainerLayoutParams);
                    // With animation the view fades from transparent to opaque over 400 ms.
                    // Without it the view appears at once.
                    if (animate) {
                        mapView.setAlpha(0f);
                        mapView.setVisibility(View.VISIBLE);
                        // Clearing the listener matters because getMapView().animate() hands back
                        // the same animator that hide may have used. Its fade-out listener would
                        // otherwise still fire at the end of this fade-in, set the view to GONE
                        // and send a second result for the hide call.
                        NativeMapBridge.this.getMapView().animate().alpha(1).setDuration(400).setListener(null);
                    } else {
                        mapView.setAlpha(1f);
                        mapView.setVisibility(View.VISIBLE);
                    }
                    // The fragment is created only once. When it already exists, this call only
                    // updates the layout, and callback_id gets a result only from the ready
                    // callback of a newly created fragment.
                    if (mapFragment == null) {
                        mapFragment = new i_2();
                        fragment.getFragmentManager().i().n(R.id.native_map_container, mapFragment).g();
                        mapFragment.n(new L0.f_2() {
                            @Override
                            public void h(final L0.c_2 googleMap) {
                                // initMap runs before the result is sent, so the page can add
                                // markers as soon as display resolves.
                                initMap(googleMap, zoomLevel);
                                sendResult(callback_id, null, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

    @JavascriptInterface
    public void getCamera(final int callback_id) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CameraPosition position = NativeMapBridge.this.map.d();
                            N0.f_2 bounds = NativeMapBridge.this.map.f().a();
                            o_2 obj = new o_2();
                            obj.i("target", NativeMapBridge.this.latLngToJson(position.a));
                            obj.i("zoom", new r_2(Float.valueOf(position.b)));
                            obj.i("bearing", new r_2(Float.valueOf(position.e)));
                            obj.i("tilt", new r_2(Float.valueOf(position.d)));
                            o_2 bounds_builder = new o_2();
                            obj.i("visibleRegion", bounds_builder);
                            bounds_builder.i("farLeft", NativeMapBridge.this.latLngToJson(bounds.d));
                            bounds_builder.i("farRight", NativeMapBridge.this.latLngToJson(bounds.e));
                            bounds_builder.i("nearLeft", NativeMapBridge.this.latLngToJson(bounds.a));
                            bounds_builder.i("nearRight", NativeMapBridge.this.latLngToJson(bounds.b));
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

    @JavascriptInterface
    public void hide(final int callback_id, final String options) {
        executeDeferred(callback_id, new ApiCall() {
            @Override
            public String call() {
                try {
                    boolean animate = false;
                    // The page passes the literal string "undefined" when it gives no options, and
                    // then no animation is used. A parse error is reported right away from the
                    // calling thread.
                    if (!"undefined".equals(options)) {
                        o_2 obj = q_2.d(options).b();
                        if (obj.r("shouldAnimate")) {
                            animate = obj.q("shouldAnimate").i();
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
                // fade-out ends. Without animation this method sends no result.
                if (animate) {
                    NativeMapBridge.this.getMapView().animate().alpha(0.0f)
                            .setDuration(400)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    NativeMapBridge.this.getMapView().setVisibility(View.GONE);
                                    sendResult(callback_id, null, null);
                                }
                            });
                } else {
                    NativeMapBridge.this.getMapView().setVisibility(View.GONE);
                }
            }
        });
    }

    o_2 latLngToJson(final LatLng latLng) {
        o_2 obj = new o_2();
        obj.i("latitude", new r_2(Double.valueOf(latLng.a)));
        obj.i("longitude", new r_2(Double.valueOf(latLng.b)));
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
     * The view is looked up on every call, so this method needs the fragment's view to exist.
     */
    public RelativeLayout getMapView() {
        return (RelativeLayout) fragment.getView().findViewById(R.id.native_map);
    }

    public NativeMapBridge(final BridgeContext bridge_context, final WebFragment fragment) {
        super(bridge_context);
        this.fragment = fragment;
    }

    public void sendActionButtonTap(final String id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                o_2 obj = new o_2();
                obj.i("id", new r_2(id));
                NativeMapBridge.this.sendEvent("NativeMap.ActionButtonTap", obj.toString());
            }
        });
    }

    /**
     * The payload has the form {"clicked":["id1","id2"]}. A single marker gives a one-element
     * array.
     */
    public void sendMarkerClick(final MarkerItem[] items) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                o_2 obj = new o_2();
                v1.i_2 arr = new v1.i_2();
                for (MarkerItem item : items) {
                    arr.i(item.getId());
                }
                obj.i("clicked", arr);
                NativeMapBridge.this.sendEvent("NativeMap.MarkerClick", obj.toString());
            }
        });
    }

    @JavascriptInterface
    public void removeActionButtons(final int callback_id, final String params) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                int to_remove = 0;
                v1.i_2 obj = null;
                // A null, "undefined" or empty params removes all buttons. An empty JSON array
                // also removes all buttons, because to_remove stays 0.
                if (params != null && !params.equals("undefined") && !params.equals("")) {
                    to_remove = q_2.d(params).a().size();
                    obj = q_2.d(params).a();
                }
                final int to_remove_final = to_remove;
                final v1.i_2 obj_final = obj;
                NativeMapBridge.this.runOnMainThread(() -> removeButtons(to_remove_final, obj_final));
                return null;
            }

            private void removeButtons(int to_remove_final, v1.i_2 obj_final) {
                ViewGroup root = (LinearLayout) fragment.getView().findViewById(R.id.native_map_buttons);
                if (to_remove_final > 0) {
                    // Find all the children
                    List<View> to_remove_views = new ArrayList<View>();
                    int childCount = root.getChildCount();
                    // Matching children are collected first and removed afterwards. Removing
                    // inside this index loop would shift the later children down and skip some of
                    // them.
                    for (int i = 0; i < childCount; i++) {
                        View view = root.getChildAt(i);
                        // A button is matched when its tag, the id set in addActionButtons,
                        // appears as a string in the array.
                        if (obj_final.k(new r_2(((String) view.getTag())))) {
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
                    v1.i_2 ids = null;
                    // A null payload, "undefined" or an empty string removes every marker of both
                    // kinds. So does an empty array, because to_remove stays 0.
                    if (payload != null && !payload.equals("undefined") && !payload.equals("")) {
                        to_remove = q_2.d(payload).a().size();
                        ids = q_2.d(payload).a();
                    }
                    if (to_remove > 0) {
                        // Remove all markers found in the array
                        Set<String> idSet = new HashSet<>();
                        for (l_2 el : ids) {
                            idSet.add(el.d());
                        }

                        // gather markers to remove
                        List<MarkerItem> toRemove = new ArrayList<>();
                        for (MarkerItem marker : markers) {
                            if (idSet.contains(marker.getId())) {
                                toRemove.add(marker);
                            }
                        }

                        // remove them from clustering and list
                        clusterManager.l(toRemove);
                        markers.removeAll(toRemove);

                        // remove the un-clustered markers from map
                        for (l_2 el : ids) {
                            String id = el.d();
                            N0.c_2 marker = markerById.get(id);
                            if (marker != null) {
                                marker.f();
                                markerById.remove(id);
                            }
                        }
                    } else {
                        // Remove all markers from the clusterManager
                        clusterManager.l(markers);
                        // Remove all markers from our store
                        markers.clear();
                        synchronized (markerById) {
                            // Remove all unClustered markers from the map
                            for (N0.c_2 marker : markerById.values()) {
                                marker.f();
                            }
                            markerById.clear();
                        }
                    }

                    // invoke clustering after removal
                    clusterManager.e();

                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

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

    @JavascriptInterface
    public void setMaximumZoomLevel(final int callback_id, final float zoom) {
        execute(callback_id, new ApiCall() {
            @Override
            public String call() {
                NativeMapBridge.this.runOnMainThread(() -> setMaxZoom(zoom));
                return null;
            }

            private void setMaxZoom(float zoom) {
                map.l(zoom);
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

            private void setMinZoom(float zoom) {
                map.m(zoom);
            }
        });
    }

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
                    // Only the zoom is changed; the camera target stays as it is.
                    map.b(L0.b_2.d(zoom));
                    sendResult(callback_id, null, null);
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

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
                    map.v(new L0.c_2.i_2() {
                        @Override
                        public void h(Bitmap bitmap) {
                            View v = fragment.getView();
                            View rootView = (LinearLayout) v.findViewById(R.id.native_map_container);
                            // The overlay is sized to the fragment's view and drawn at 0,0 over
                            // the map image, so the views on top of the map appear in the
                            // snapshot.
                            Bitmap overlay = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                            rootView.draw(new Canvas(overlay));
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawBitmap(overlay, 0, 0, null);
                            // Convert result to Base64 and return:
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int jpegQuality = 80; // 0 - bad quality and 100 reasonably good quality.
                                // PNG is lossless, so Android ignores the quality argument for
                                // this format and the output does not depend on jpegQuality.
                                bitmap.compress(Bitmap.CompressFormat.PNG, jpegQuality, baos);
                                String outputStr = "data:image/png;base64,";
                                // Base64.DEFAULT breaks its output into lines every 76 characters.
                                // The line breaks are stripped so the data URI stays one unbroken
                                // string.
                                outputStr += Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replace(" ", "").replace("\n", "");
                                l_2 obj = new r_2(outputStr);
                                sendResult(callback_id, null, obj.toString());
                            } catch (Exception e) {
                                sendResult(callback_id, e, null);
                            }
                        }
                    });
                } catch (Exception e) {
                    sendResult(callback_id, e, null);
                }
            }
        });
    }

}
