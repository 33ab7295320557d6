package com.shopmetrics.mobiaudit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.shopmetrics.mobiaudit.model.ProfileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheActiveProfilesPageWithEveryBridgeRegistered() {
        TestApp.reset();
        ProfileStore store = ProfileStore.getInstance();
        store.setActiveProfile(store.addProfile("ann", "pw", "https://localhost:8443"));
        MobiAudit activity = Robolectric.setupActivity(MobiAudit.class);
        WebView webView = activity.getWebFragment().getWebView();
        assertNotNull(shadowOf(webView).getJavascriptInterface("StorageBridgeAPI"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("StorageBridgeAPI2"));
        org.junit.Assert.assertEquals("https://localhost:8443", shadowOf(webView).getLastLoadedUrl());
    }
}
