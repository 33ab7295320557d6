package com.shopmetrics.maj.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.shopmetrics.mobiaudit.MobiAudit;
import com.shopmetrics.mobiaudit.R;
import com.shopmetrics.mobiaudit.dao.Profile;
import com.shopmetrics.mobiaudit.model.ProfileStore;
import com.shopmetrics.mobiaudit.model.SyncService;

import app.bridge.inbox.InboxBridge;
import app.bridge.sync.SyncBridge;
import app.profiles.ProfilesBridge;
import bridge.BridgeBase;
import bridge.BridgeContext;
import geo.bridge.GeoLocationBridge;
import nativemap.bridge.NativeMapBridge;
import storage.StorageBridgeV1;
import storage.StorageBridgeV2;

/**
 * Hosts the page in a WebView, with the native map's views over it, and registers every bridge
 * on the WebView under its own name.
 */
public class WebFragment extends Fragment {

    private WebView webView;
    private InboxBridge inboxBridge;
    private String shownProfileId;

    public WebView getWebView() {
        return webView;
    }

    /** The id of the profile whose page is shown; null before one is opened. */
    public String getShownProfileId() {
        return shownProfileId;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web, container, false);
        webView = root.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The server's login request is answered with the active profile's credentials.
                Profile profile = ProfileStore.getInstance().getActiveProfile();
                if (profile != null) {
                    handler.proceed(profile.getUsername(), profile.getPassword());
                } else {
                    handler.cancel();
                }
            }
        });

        MobiAudit activity = (MobiAudit) requireActivity();
        BridgeContext context = new BridgeContext(webView);
        inboxBridge = new InboxBridge(context, activity);
        SyncService.getInstance().addListener(inboxBridge);
        BridgeBase[] bridges = {
                new StorageBridgeV1(context),
                new StorageBridgeV2(context),
                new GeoLocationBridge(context, activity),
                new SyncBridge(context, activity),
                inboxBridge,
                new NativeMapBridge(context, this),
                new ProfilesBridge(context, ProfileStore.getInstance(), this, activity),
        };
        for (BridgeBase bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getName());
        }
        openActiveProfile();
        return root;
    }

    /**
     * Loads the active profile's page. A profile opened anew gets the cookies it kept from its
     * last session, none once they were dropped; the profile shown before keeps its own.
     */
    public void openActiveProfile() {
        Profile profile = ProfileStore.getInstance().getActiveProfile();
        if (profile == null) {
            return;
        }
        Profile shown = ProfileStore.getInstance().getProfile(shownProfileId);
        if (shown != profile) {
            keepCookies();
        }
        if (shown != profile || profile.getCookieStore() == null) {
            CookieManager cookies = CookieManager.getInstance();
            cookies.removeAllCookies(null);
            if (profile.getCookieStore() != null) {
                for (String cookie : profile.getCookieStore().split("; ")) {
                    cookies.setCookie(profile.getUrl(), cookie);
                }
            }
        }
        shownProfileId = profile.getId();
        webView.loadUrl(profile.getUrl());
    }

    /** The profile shown keeps the cookies of its session. */
    private void keepCookies() {
        Profile shown = ProfileStore.getInstance().getProfile(shownProfileId);
        if (shown != null) {
            shown.setCookieStore(CookieManager.getInstance().getCookie(shown.getUrl()));
            ProfileStore.getInstance().save();
        }
    }

    @Override
    public void onPause() {
        keepCookies();
        super.onPause();
    }

    /** The page's inbox bridge goes with its WebView, so a new page's bridge hears alone. */
    @Override
    public void onDestroyView() {
        SyncService.getInstance().removeListener(inboxBridge);
        super.onDestroyView();
    }
}
