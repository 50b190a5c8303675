package com.ixleren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebResourceRequest anfrage(String url, boolean hauptseite) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return hauptseite; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startLaedtDieAppMitBeidenPlugins() throws Exception {
        AppHost app = AppHost.starte("kein");
        assertNotNull(app.activity.getBridge().getPlugin("CorvoNfc"));
        assertNotNull(app.activity.getBridge().getPlugin("CorvoWebview"));
        assertEquals("https://localhost", shadowOf(app.webView()).getLastLoadedUrl());
        // Capacitor's local server still serves the app through the installed client.
        WebResourceResponse seite =
                shadowOf(app.webView()).getWebViewClient()
                        .shouldInterceptRequest(app.webView(), anfrage("https://localhost/", true));
        assertNotNull(seite);
        assertTrue(new String(seite.getData().readAllBytes()).contains("<html"));
    }
}
