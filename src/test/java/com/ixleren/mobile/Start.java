/*
 * Starts the app the same way AppHost does for tests, then replays calls and a tag given as system
 * properties. It prints the loaded URL, the WebView's parent and every script the bridge ran.
 */
package com.ixleren.mobile;

import static org.robolectric.Shadows.shadowOf;

import com.ixleren.stubs.StubTag;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, under Robolectric, and prints what the page sees. Run only when
 * named: mvn -q test -Dtest=Start -Dnfc=kein|aus|an -Drufe='Plugin.methode {json} …' -Dtag=art:wert
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost app = AppHost.starte(System.getProperty("nfc", "kein"));
        System.out.println("geladen: " + shadowOf(app.webView()).getLastLoadedUrl());
        System.out.println("WebView in: " + app.webView().getParent().getClass().getName());

        // Parses rufe as a run of Plugin.methode names, each optionally followed by a JSON object.
        // nextClean returns 0 at the end, and back() puts the peeked character back so that nextTo
        // and nextValue see it.
        JSONTokener rufe = new JSONTokener(System.getProperty("rufe", ""));
        while (rufe.nextClean() != 0) {
            rufe.back();
            String[] ruf = rufe.nextTo(" {").split("\\.", 2);
            JSONObject optionen = null;
            char naechstes = rufe.nextClean();
            if (naechstes != 0) rufe.back();
            if (naechstes == '{') optionen = (JSONObject) rufe.nextValue();
            app.rufe(ruf[0], ruf[1], optionen);
        }

        String tag = System.getProperty("tag");
        if (tag != null && !tag.isEmpty()) {
            // Splits at the first colon only, so a value such as a URL keeps its own colons;
            // without a colon the value is null.
            String[] teile = tag.split(":", 2);
            app.halte(StubTag.art(teile[0], teile.length > 1 ? teile[1] : null));
        }

        for (String antwort : AppHost.ANTWORTEN) System.out.println("Antwort: " + antwort);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
