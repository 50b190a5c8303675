/*
 * Exposes NFC tag reading and URL writing to the web app as a Capacitor plugin built on the
 * adapter's reader mode. status reports whether NFC exists and is on; lesen and schreiben store a
 * single pending call, with write URL and overwrite key, under the object lock and enable reader
 * mode, and a newer call cancels the earlier one with abgebrochen. onTagDiscovered copies that
 * job, runs the tag I/O in bearbeite outside the lock and hands the result to antworte, which
 * resolves the pending call once, clears it and disables reader mode. Outcomes arrive as an
 * ergebnis code, not a rejection, except for a missing url.
 */
package com.ixleren.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Liest und beschreibt NFC-Tags im Reader-Modus.
 */
@CapacitorPlugin(name = "CorvoNfc")
public class CorvoNfcPlugin extends Plugin implements NfcAdapter.ReaderCallback {

    /** NFC-A, -B, -F und -V. */
    private static final int LESER =
            NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V;

    /**
     * The call waiting for a tag; null means no job is pending. It, schreibUrl and
     * ueberschreibenWenn are written only inside synchronized methods or blocks.
     */
    private PluginCall offen;
    /**
     * Null for a read job; bearbeite uses this to choose reading over writing.
     */
    private String schreibUrl;
    /**
     * Key, in schluessel's format, of content that a tag may already hold and still be
     * overwritten; null lets only empty tags be written.
     */
    private String ueberschreibenWenn;

    private NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(getContext());
    }

    // ------------------------------------------------------------------------
    // Plugin-Methoden

    @PluginMethod
    public void status(PluginCall call) {
        NfcAdapter quelle = adapter();
        JSObject auskunft = new JSObject();
        // kannSchreiben needs an adapter that is switched on; grund is set only when it is false,
        // e.g. kein_nfc on a device without an adapter.
        auskunft.put("kannSchreiben", quelle != null && quelle.isEnabled());
        if (quelle == null) auskunft.put("grund", "kein_nfc");
        else if (!quelle.isEnabled()) auskunft.put("grund", "nfc_aus");
        call.resolve(auskunft);
    }

    @PluginMethod
    public void lesen(PluginCall call) {
        starte(call, null, null);
    }

    @PluginMethod
    public void schreiben(PluginCall call) {
        String ziel = call.getString("url");
        // A missing or empty url rejects the call, the one path here that rejects instead of
        // resolving with an ergebnis code.
        if (ziel == null || ziel.isEmpty()) {
            call.reject("url fehlt");
            return;
        }
        // Belegte Tags werden nur überschrieben, wenn ihr Inhalt zu ueberschreibenWenn passt
        starte(call, ziel, call.getString("ueberschreibenWenn"));
    }

    @PluginMethod
    public void abbrechen(PluginCall call) {
        // The pending job, if any, resolves with abgebrochen; the abbrechen call itself resolves
        // empty, also when nothing was pending.
        antworte(ergebnis("abgebrochen"));
        call.resolve();
    }

    // ------------------------------------------------------------------------
    // Reader-Modus

    private synchronized void starte(PluginCall call, String ziel, String wenn) {
        NfcAdapter quelle = adapter();
        // Without a usable adapter the new call resolves with fehler and a job already pending is
        // left as it is.
        if (quelle == null || !quelle.isEnabled()) {
            call.resolve(ergebnis("fehler"));
            return;
        }
        // Ein neuer Auftrag ersetzt den laufenden.
        antworte(ergebnis("abgebrochen"));

        offen = call;
        schreibUrl = ziel;
        ueberschreibenWenn = wenn;

        Activity activity = getActivity();
        // Reader mode is switched on on the UI thread with this plugin as callback; tags then
        // arrive in onTagDiscovered.
        activity.runOnUiThread(() -> quelle.enableReaderMode(activity, this, LESER, null));
    }

    private synchronized void antworte(JSObject ergebnis) {
        // offen is cleared before resolving, so each call is resolved only once even when a tag
        // result, a pause and a cancel come close together.
        if (offen == null) return;
        PluginCall call = offen;
        offen = null;

        Activity activity = getActivity();
        NfcAdapter quelle = adapter();
        if (activity != null && quelle != null) {
            activity.runOnUiThread(() -> quelle.disableReaderMode(activity));
        }
        call.resolve(ergebnis);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Leaving the foreground ends the pending job with abgebrochen and switches reader mode
        // off.
        antworte(ergebnis("abgebrochen"));
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        PluginCall auftrag;
        String ziel;
        String wenn;
        // The job is copied under the lock, and the slow tag I/O runs outside it. This keeps
        // abbrechen and starte from waiting on the tag. The result goes only to the call it was
        // copied from.
        synchronized (this) {
            if (offen == null) return;
            auftrag = offen;
            ziel = schreibUrl;
            wenn = ueberschreibenWenn;
        }

        try {
            antworte(auftrag, bearbeite(tag, ziel, wenn));
        } catch (Exception fehler) {
            // Any exception from the tag I/O, for example a tag taken away mid-write, becomes a
            // fehler result for the same job.
            antworte(auftrag, ergebnis("fehler"));
        }
    }

    /** A call that replaced auftrag meanwhile keeps waiting for its own tag. */
    private synchronized void antworte(PluginCall auftrag, JSObject ergebnis) {
        // Reference comparison: if starte or abbrechen has since replaced or cleared offen, this
        // result is dropped.
        if (offen == auftrag) antworte(ergebnis);
    }

    private JSObject bearbeite(Tag tag, String ziel, String wenn) throws Exception {
        Ndef ndef = Ndef.get(tag);

        // Noch nicht NDEF-formatierter Tag: wird beim Schreiben formatiert.
        if (ndef == null) {
            NdefFormatable blank = NdefFormatable.get(tag);
            if (blank == null) return ergebnis("nicht_ndef"); // weder NDEF noch formatierbar

            if (ziel == null) {
                // Nur Lesen: leerer, formatierbarer Tag.
                JSObject ok = ergebnis("ok");
                ok.put("inhalt", leer());
                ok.put("beschreibbar", true);
                return ok;
            }

            // format() schreibt die Nachricht gleich mit.
            NdefMessage nachricht = nachrichtFuer(ziel);
            // format writes the message in the same step; close sits in finally so the connection
            // is released even when formatting throws.
            blank.connect();
            try {
                blank.format(nachricht);
            } finally {
                blank.close();
            }
            JSObject ok = ergebnis("ok");
            // A new Ndef handle is read through lies, which returns null on error, so gelesen is
            // left out when the read-back fails.
            String erzeugt = urlVon(lies(Ndef.get(tag)));
            if (erzeugt != null) ok.put("gelesen", erzeugt); // frisch vom Chip
            return ok;
        }

        ndef.connect();
        try {
            // An empty NDEF tag can give a null message, which beschreibe reports as leer.
            NdefMessage bisher = ndef.getNdefMessage();
            JSObject inhalt = beschreibe(bisher);

            // Nur Lesen
            if (ziel == null) {
                JSObject ok = ergebnis("ok");
                ok.put("inhalt", inhalt);
                ok.put("beschreibbar", ndef.isWritable());
                return ok;
            }

            // Tag trägt bereits die gewünschte URL.
            if ("url".equals(inhalt.getString("art")) && ziel.equals(inhalt.getString("url"))) {
                JSObject schon = ergebnis("schon_richtig");
                schon.put("inhalt", inhalt);
                schon.put("gelesen", ziel);
                return schon;
            }

            if (!ndef.isWritable()) {
                JSObject gesperrt = ergebnis("gesperrt");
                gesperrt.put("inhalt", inhalt);
                return gesperrt;
            }

            // Vorhandener Inhalt wird nur überschrieben, wenn sein Schlüssel
            // ueberschreibenWenn entspricht.
            String belegt = schluessel(inhalt);
            // Example: a tag holding the text abc has the key text:abc and is overwritten only
            // when ueberschreibenWenn is exactly text:abc; an empty tag has the empty key and is
            // always written.
            if (!belegt.isEmpty() && !belegt.equals(wenn)) {
                JSObject antwort = ergebnis("belegt");
                antwort.put("inhalt", inhalt);
                return antwort;
            }

            NdefMessage nachricht = nachrichtFuer(ziel);
            // The encoded size is checked against the tag's capacity first, so an oversized URL
            // gives zu_klein without touching the tag.
            if (nachricht.getByteArrayLength() > ndef.getMaxSize()) return ergebnis("zu_klein");

            ndef.writeNdefMessage(nachricht);
            JSObject ok = ergebnis("ok");
            // Geschriebene URL vom Tag zurücklesen.
            String erzeugt = urlVon(ndef.getNdefMessage());
            if (erzeugt != null) ok.put("gelesen", erzeugt);
            return ok;
        } finally {
            // Errors from close are swallowed so they cannot replace a result or exception already
            // produced in the try block.
            try {
                ndef.close();
            } catch (Exception ignoriert) {
            }
        }
    }

    // ------------------------------------------------------------------------
    // NDEF-Hilfen

    private static NdefMessage lies(Ndef ndef) {
        // Opens and closes its own connection and turns any failure into null.
        if (ndef == null) return null;
        try {
            ndef.connect();
            return ndef.getNdefMessage();
        } catch (Exception ignoriert) {
            return null;
        } finally {
            try {
                ndef.close();
            } catch (Exception ignoriert) {
            }
        }
    }

    private static NdefMessage nachrichtFuer(String ziel) {
        // Ein einzelner URI-Datensatz.
        return new NdefMessage(new NdefRecord[] {NdefRecord.createUri(ziel)});
    }

    private static JSObject ergebnis(String art) {
        JSObject o = new JSObject();
        o.put("ergebnis", art);
        return o;
    }

    private static JSObject leer() {
        JSObject o = new JSObject();
        o.put("art", "leer");
        return o;
    }

    private static String urlVon(NdefMessage nachricht) {
        JSObject inhalt = beschreibe(nachricht);
        return "url".equals(inhalt.getString("art")) ? inhalt.getString("url") : null;
    }

    /** Beschreibt den ersten Datensatz einer NDEF-Nachricht nach seiner Art. */
    static JSObject beschreibe(NdefMessage nachricht) {
        // Only the first record counts; a null message, no records or a TNF_EMPTY first record all
        // give art leer.
        if (nachricht == null || nachricht.getRecords().length == 0) return leer();

        NdefRecord vorn = nachricht.getRecords()[0];

        if (vorn.getTnf() == NdefRecord.TNF_EMPTY) return leer();

        JSObject o = new JSObject();

        // toUri converts several record kinds, not just well-known URI records, so any record it
        // converts is reported as a url.
        Uri uri = vorn.toUri();
        if (uri != null) {
            o.put("art", "url");
            o.put("url", uri.toString());
            return o;
        }

        // NFC-Forum-Textdatensatz (RTD_TEXT): Statusbyte, Sprachcode, Text
        if (vorn.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(vorn.getType(), NdefRecord.RTD_TEXT)) {
            byte[] nutzlast = vorn.getPayload();
            if (nutzlast.length > 0) {
                // Status byte: bit 7 selects UTF-16 over UTF-8 and the low six bits give the
                // language code length; e.g. status 0x02 with a 10-byte payload gives text from
                // offset 3 with length 7.
                int kopf = nutzlast[0] & 0xFF;
                int sprachlange = kopf & 0x3F;
                boolean utf16 = (kopf & 0x80) != 0;
                // A language length that runs past the payload falls through to anderes instead of
                // throwing.
                if (1 + sprachlange <= nutzlast.length) {
                    o.put("art", "text");
                    o.put(
                            "text",
                            new String(
                                    nutzlast,
                                    1 + sprachlange,
                                    nutzlast.length - 1 - sprachlange,
                                    utf16
                                            ? StandardCharsets.UTF_16
                                            : StandardCharsets.UTF_8));
                    return o;
                }
            }
        }

        o.put("art", "anderes");
        // The type bytes are shown as UTF-8 text, so such tags still get a non-empty overwrite
        // key.
        o.put("typ", new String(vorn.getType(), StandardCharsets.UTF_8));
        return o;
    }

    /** Vergleichsschlüssel eines beschriebenen Inhalts; leer für leere Tags. */
    static String schluessel(JSObject inhalt) {
        // Prefixing by art keeps a URL and a text with the same characters from matching; leer and
        // any unknown art give the empty key.
        String art = inhalt.getString("art");
        if ("url".equals(art)) return "url:" + inhalt.getString("url");
        if ("text".equals(art)) return "text:" + inhalt.getString("text");
        if ("anderes".equals(art)) return "typ:" + inhalt.getString("typ");
        return ""; // "leer"
    }
}
