/*
 * Checks the CorvoWebview plugin's two effects: stempelHinweis shows its text as a toast, and load
 * wraps the WebView in a swipe-to-refresh layout only once.
 */
package com.ixleren.webview;

import static com.ixleren.mobile.AppHost.antwort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.Plugin;
import com.ixleren.mobile.AppHost;
import com.ixleren.mobile.MainActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CorvoWebviewPluginTest {

    @Test
    public void stempelHinweisZeigtDenText() throws Exception {
        AppHost app = AppHost.starte("kein");
        String id = app.rufe("CorvoWebview", "stempelHinweis", new JSONObject().put("text", "Stempel gesetzt"));
        assertTrue(antwort(id).getBoolean("success"));
        assertEquals("Stempel gesetzt", ShadowToast.getTextOfLatestToast());

        // Empty or missing text still succeeds but shows no toast, so the count stays at 1.
        assertTrue(antwort(app.rufe("CorvoWebview", "stempelHinweis", new JSONObject().put("text", ""))).getBoolean("success"));
        assertTrue(antwort(app.rufe("CorvoWebview", "stempelHinweis", null)).getBoolean("success"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void loadWickeltNurEinmal() throws Exception {
        AppHost app = AppHost.starte("kein");
        WebView webView = app.webView();
        ((ViewGroup) webView.getParent()).removeView(webView);
        // Puts the WebView between two other views and gives it its own parameters, so wrapping
        // must keep both its position and its layout parameters.
        FrameLayout eltern = new FrameLayout(app.activity);
        eltern.addView(new View(app.activity));
        FrameLayout.LayoutParams lage = new FrameLayout.LayoutParams(10, 20);
        eltern.addView(webView, lage);
        eltern.addView(new View(app.activity));
        app.activity.setContentView(eltern);

        Plugin plugin = app.activity.getBridge().getPlugin("CorvoWebview").getInstance();
        plugin.load();
        AppHost.warte();
        // The wrapper takes the WebView's slot at index 1 and reuses the very same parameters
        // object.
        SwipeRefreshLayout wisch = (SwipeRefreshLayout) eltern.getChildAt(1);
        assertSame(wisch, webView.getParent());
        assertSame(lage, wisch.getLayoutParams());
        // The wrapped WebView must refresh exactly as the one set up at start does.
        MainActivityTest.pruefeWischen(webView, wisch);

        // A second load leaves the already wrapped WebView under the same layout.
        plugin.load();
        AppHost.warte();
        assertSame(wisch, webView.getParent());
    }
}
