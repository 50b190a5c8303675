package com.ixleren.webview;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Android-seitige Native-Erweiterungen zur Capacitor WebView.
 *
 *  1) Pull-to-Refresh: einfügen eines SwipeRefreshLayout zwischen WebView und
 *     dessen Eltern-Container. Beim Ziehen nach unten lädt sich die WebView neu.
 *     Das Drehsymbol bleibt sichtbar, bis die Seite geladen ist.
 *
 *  2) JavaScript-Brücke für Stempel-Hinweise: Das Web übergibt einen Text,
 *     das Gerät zeigt ihn als kurze Meldung an.
 */
@CapacitorPlugin(name = "CorvoWebview")
public class CorvoWebviewPlugin extends Plugin {

    private static final long TAKT_MS = 200;
    private static final int MAX_TAKTE = 150; // ~30 Sekunden

    @Override
    public void load() {
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;
        // Posted so the WebView already sits in its parent when the wrapping runs.
        webView.post(() -> wischEinbauen(webView));
    }

    private void wischEinbauen(final WebView webView) {
        if (!(webView.getParent() instanceof ViewGroup)) return;
        final ViewGroup eltern = (ViewGroup) webView.getParent();
        // Already wrapped, so a repeated run does not nest a second refresh layout.
        if (eltern instanceof SwipeRefreshLayout) return;
        // Slot and layout params are taken before removal so the wrapper takes the WebView's exact
        // place.
        final int platz = eltern.indexOfChild(webView);
        final ViewGroup.LayoutParams lageParam = webView.getLayoutParams();

        final SwipeRefreshLayout wisch = new SwipeRefreshLayout(getContext());
        eltern.removeView(webView);
        wisch.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        eltern.addView(wisch, platz, lageParam);

        wisch.setOnRefreshListener(() -> {
            webView.reload();
            wisch.postDelayed(new Runnable() {
                private int takte = 0;
                @Override public void run() {
                    // Polls load progress every TAKT_MS; the spinner stops at 100 percent or after
                    // MAX_TAKTE polls, so at most 150 × 200 ms = 30 s, even if the page never
                    // finishes loading.
                    if (webView.getProgress() < 100 && ++takte < MAX_TAKTE) {
                        wisch.postDelayed(this, TAKT_MS);
                    } else {
                        wisch.setRefreshing(false);
                    }
                }
            }, TAKT_MS);
        });
    }

    @PluginMethod
    public void stempelHinweis(PluginCall call) {
        // A missing or empty text shows nothing, but the call is still resolved.
        final String text = call.getString("text", "");
        if (!text.isEmpty()) {
            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        }
        call.resolve();
    }
}
