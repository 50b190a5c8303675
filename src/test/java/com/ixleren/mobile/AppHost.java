package com.ixleren.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixleren.stubs.StubTag;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run under Robolectric: the installed WebView, the NFC state, starting the
 * app from the manifest's launcher, and the web page that posts calls to the bridge and takes its
 * answers.
 */
public final class AppHost {

    /** Every script the bridge ran in the page, in order: its answers to the page's calls. */
    public static final List<String> ANTWORTEN = new ArrayList<>();

    @Implements(WebView.class)
    public static class SeitenWebView extends ShadowWebView {
        /** The page's load progress, as the WebView reports it, and how often it was asked. */
        public static int fortschritt;
        public static int abfragen;

        @Implementation
        protected int getProgress() {
            abfragen++;
            return fortschritt;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String skript, ValueCallback<String> rueckruf) {
            ANTWORTEN.add(skript);
            super.evaluateJavascript(skript, rueckruf);
        }
    }

    public final ActivityController<? extends MainActivity> controller;
    public final MainActivity activity;
    private int naechsteId = 1;

    private AppHost(ActivityController<? extends MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app as Android does; nfc is "kein" (no hardware), "aus" or "an". */
    public static AppHost starte(String nfc) throws Exception {
        ANTWORTEN.clear();
        SeitenWebView.fortschritt = 100;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Application app = RuntimeEnvironment.getApplication();
        boolean vorhanden = !"kein".equals(nfc);
        ShadowNfcAdapter.setNfcHardwareExists(vorhanden);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, vorhanden);

        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> klasse =
                Class.forName(start.getComponent().getClassName()).asSubclass(MainActivity.class);
        AppHost host = new AppHost(Robolectric.buildActivity(klasse, start).setup());
        if (vorhanden) host.nfc().setEnabled("an".equals(nfc));
        warte();
        return host;
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    public ShadowNfcAdapter nfc() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    /**
     * Posts a call as Capacitor's JavaScript does, to the bridge's androidBridge interface, and
     * gives its callback id.
     */
    public String rufe(String plugin, String methode, JSONObject optionen) throws Exception {
        String id = String.valueOf(naechsteId++);
        JSONObject nachricht = new JSONObject();
        nachricht.put("callbackId", id);
        nachricht.put("pluginId", plugin);
        nachricht.put("methodName", methode);
        nachricht.put("options", optionen != null ? optionen : new JSONObject());
        Object bruecke = shadowOf(webView()).getJavascriptInterface("androidBridge");
        bruecke.getClass().getMethod("postMessage", String.class).invoke(bruecke, nachricht.toString());
        warte();
        return id;
    }

    /** Holds a tag to the reader, as Android's NFC service hands it to the reader callback. */
    public void halte(StubTag tag) {
        nfc().dispatchTagDiscovered(tag.tag());
        warte();
    }

    /** The answer the page got for the call, as the bridge sent it; null while there is none. */
    public static JSONObject antwort(String callbackId) throws Exception {
        JSONObject gefunden = null;
        for (String skript : ANTWORTEN) {
            int auf = skript.indexOf('{');
            if (auf < 0) continue;
            JSONObject antwort = new JSONObject(skript.substring(auf, skript.lastIndexOf('}') + 1));
            if (callbackId.equals(antwort.optString("callbackId"))) gefunden = antwort;
        }
        return gefunden;
    }

    /** The data of a call's answer. */
    public static JSONObject daten(String callbackId) throws Exception {
        JSONObject antwort = antwort(callbackId);
        return antwort == null ? null : antwort.optJSONObject("data");
    }

    /** Runs what the main thread and Capacitor's plugin thread have queued, until both are idle. */
    public static void warte() {
        for (int runde = 0; runde < 3; runde++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }
}
