/*
 * Drives the CorvoNfc plugin end to end: each test starts the app in a chosen NFC state, posts
 * calls through AppHost.rufe, holds StubTags to the reader with halte, and reads the answers the
 * bridge sent to the page. A read or write call stays unanswered until one of four things ends it:
 * a tag, a cancel, a newer call or a pause. The tests check reader mode around each of these. The
 * last test also calls CorvoNfcPlugin.beschreibe directly on hand-built text records.
 */
package com.ixleren.nfc;

import static com.ixleren.mobile.AppHost.antwort;
import static com.ixleren.mobile.AppHost.daten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.ixleren.mobile.AppHost;
import com.ixleren.stubs.StubTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CorvoNfcPluginTest {

    private static final String URL = "https://ixleren.com/s/7";

    private static JSONObject schreibe(String url, String wenn) throws Exception {
        // putOpt leaves ueberschreibenWenn out when wenn is null, so those calls exercise the
        // plugin's default.
        return new JSONObject().put("url", url).putOpt("ueberschreibenWenn", wenn);
    }

    /** Writes URL with the given ueberschreibenWenn to the tag and gives the answer's data. */
    private static JSONObject schreibeAuf(AppHost app, StubTag tag, String wenn) throws Exception {
        String id = app.rufe("CorvoNfc", "schreiben", schreibe(URL, wenn));
        app.halte(tag);
        return daten(id);
    }

    @Test
    public void statusNenntDenGrund() throws Exception {
        assertEquals("kein_nfc", daten(AppHost.starte("kein").rufe("CorvoNfc", "status", null)).getString("grund"));

        AppHost aus = AppHost.starte("aus");
        JSONObject status = daten(aus.rufe("CorvoNfc", "status", null));
        assertFalse(status.getBoolean("kannSchreiben"));
        assertEquals("nfc_aus", status.getString("grund"));
        // With NFC off, lesen is answered with fehler at once instead of waiting for a tag.
        assertEquals("fehler", daten(aus.rufe("CorvoNfc", "lesen", null)).getString("ergebnis"));

        status = daten(AppHost.starte("an").rufe("CorvoNfc", "status", null));
        assertTrue(status.getBoolean("kannSchreiben"));
        assertFalse(status.has("grund"));
    }

    @Test
    public void lesenGibtDieUrlUndBeendetDenReaderModus() throws Exception {
        AppHost app = AppHost.starte("an");
        String id = app.rufe("CorvoNfc", "lesen", null);
        assertTrue(app.nfc().isInReaderMode());
        // The call enters reader mode but stays unanswered until a tag is held.
        assertNull(antwort(id));

        app.halte(StubTag.art("url", URL));
        JSONObject ergebnis = daten(id);
        assertEquals("ok", ergebnis.getString("ergebnis"));
        assertEquals("url", ergebnis.getJSONObject("inhalt").getString("art"));
        assertEquals(URL, ergebnis.getJSONObject("inhalt").getString("url"));
        assertTrue(ergebnis.getBoolean("beschreibbar"));
        assertFalse(app.nfc().isInReaderMode());
    }

    @Test
    public void schreibenSchreibtDieUrl() throws Exception {
        AppHost app = AppHost.starte("an");
        StubTag tag = StubTag.art("leer", null);
        JSONObject ergebnis = schreibeAuf(app, tag, null);
        assertEquals("ok", ergebnis.getString("ergebnis"));
        assertEquals(URL, ergebnis.getString("gelesen"));
        // The StubTag keeps what was written, so the stored record's URI can be checked.
        assertEquals(URL, tag.inhalt.getRecords()[0].toUri().toString());

        // A call without url is rejected at once with success false, without waiting for a tag.
        JSONObject ohneUrl = antwort(app.rufe("CorvoNfc", "schreiben", new JSONObject()));
        assertFalse(ohneUrl.getBoolean("success"));
        assertEquals("url fehlt", ohneUrl.getJSONObject("error").getString("message"));
    }

    @Test
    public void abbrechenBeantwortetDenOffenenAuftrag() throws Exception {
        AppHost app = AppHost.starte("an");
        String lesen = app.rufe("CorvoNfc", "lesen", null);
        String abbrechen = app.rufe("CorvoNfc", "abbrechen", null);
        assertEquals("abgebrochen", daten(lesen).getString("ergebnis"));
        assertTrue(antwort(abbrechen).getBoolean("success"));
        assertFalse(app.nfc().isInReaderMode());

        // A second lesen while one is open cancels the first, and the second stays open itself.
        String alt = app.rufe("CorvoNfc", "lesen", null);
        String neu = app.rufe("CorvoNfc", "lesen", null);
        assertEquals("abgebrochen", daten(alt).getString("ergebnis"));
        assertNull(antwort(neu));

        // Pausing the activity cancels the open job.
        app.controller.pause();
        AppHost.warte();
        assertEquals("abgebrochen", daten(neu).getString("ergebnis"));

        // A call that arrives while a tag is read replaces that job and waits for its own tag.
        app.controller.resume();
        String erst = app.rufe("CorvoNfc", "lesen", null);
        String[] dann = new String[1];
        StubTag tag = StubTag.art("url", URL);
        // waehrendLesen runs inside ndefRead, so this schreiben call reaches the plugin while the
        // lesen job is still reading the tag.
        tag.waehrendLesen = () -> dann[0] = app.rufe("CorvoNfc", "schreiben", schreibe(URL, null));
        app.halte(tag);
        assertEquals("abgebrochen", daten(erst).getString("ergebnis"));
        assertNull(antwort(dann[0]));
        assertTrue(app.nfc().isInReaderMode());
        // Only this next tag, an empty one, answers the write, which reports the URL as gelesen.
        app.halte(StubTag.art("leer", null));
        assertEquals(URL, daten(dann[0]).getString("gelesen"));
    }

    @Test
    public void schreibenFolgtDenRegeln() throws Exception {
        AppHost app = AppHost.starte("an");
        // A tag that already holds the URL is answered schon_richtig; a read-only tag is answered
        // gesperrt.
        JSONObject schon = schreibeAuf(app, StubTag.art("url", URL), null);
        assertEquals("schon_richtig", schon.getString("ergebnis"));
        assertEquals(URL, schon.getString("gelesen"));
        assertEquals("gesperrt", schreibeAuf(app, StubTag.art("gesperrt", "https://a.de"), null).getString("ergebnis"));

        // Content is overwritten only when its key equals ueberschreibenWenn.
        assertEquals("belegt", schreibeAuf(app, StubTag.art("text", "Hallo"), null).getString("ergebnis"));
        // The key joins the record's kind and value. url:Hallo misses a text record holding Hallo
        // while text:Hallo matches, and a MIME record's key is typ plus its MIME type.
        assertEquals("belegt", schreibeAuf(app, StubTag.art("text", "Hallo"), "url:Hallo").getString("ergebnis"));
        assertEquals("ok", schreibeAuf(app, StubTag.art("text", "Hallo"), "text:Hallo").getString("ergebnis"));
        assertEquals("ok", schreibeAuf(app, StubTag.art("anderes", "a/b"), "typ:a/b").getString("ergebnis"));

        // klein allows 8 bytes, fewer than the URL message needs.
        assertEquals("zu_klein", schreibeAuf(app, StubTag.art("klein", null), null).getString("ergebnis"));
        StubTag blank = StubTag.art("blank", null);
        // A formatable tag is formatted and then holds the URL.
        assertEquals("ok", schreibeAuf(app, blank, null).getString("ergebnis"));
        assertEquals(URL, blank.inhalt.getRecords()[0].toUri().toString());
        // A tag that is neither NDEF nor formatable gives nicht_ndef; one that has left the field
        // gives fehler.
        assertEquals("nicht_ndef", schreibeAuf(app, StubTag.art("fremd", null), null).getString("ergebnis"));
        assertEquals("fehler", schreibeAuf(app, StubTag.art("weg", null), null).getString("ergebnis"));
    }

    @Test
    public void lesenBeschreibtDenInhalt() throws Exception {
        AppHost app = AppHost.starte("an");
        String id = app.rufe("CorvoNfc", "lesen", null);
        app.halte(StubTag.art("blank", null));
        // A formatable tag reads as empty and writable.
        assertEquals("leer", daten(id).getJSONObject("inhalt").getString("art"));
        assertTrue(daten(id).getBoolean("beschreibbar"));

        assertEquals("leer", CorvoNfcPlugin.beschreibe(null).getString("art"));
        // In the text status byte, bit 7 picks UTF-16 over UTF-8 and the low six bits give the
        // length of the language code. Both 0x02 and 0x82 say two bytes, for de.
        assertEquals("Grüße", CorvoNfcPlugin.beschreibe(text(0x02, "de", "Grüße", StandardCharsets.UTF_8)).getString("text"));
        assertEquals("Grüße", CorvoNfcPlugin.beschreibe(text(0x82, "de", "Grüße", StandardCharsets.UTF_16)).getString("text"));
        // 0x09 claims a 9-byte language code in a 3-byte payload, so the record can't be parsed as
        // text and is reported as anderes with its type T.
        JSONObject zuLang = CorvoNfcPlugin.beschreibe(text(0x09, "de", "", StandardCharsets.UTF_8));
        assertEquals("anderes", zuLang.getString("art"));
        assertEquals("T", zuLang.getString("typ"));
    }

    /**
     * Builds a well-known text record by hand from the given status byte, the ASCII language code
     * and the text in the given charset, so a test can set a status byte that disagrees with the
     * content.
     */
    private static NdefMessage text(int kopf, String sprache, String text, Charset zeichen) {
        byte[] s = sprache.getBytes(StandardCharsets.US_ASCII);
        byte[] t = text.getBytes(zeichen);
        byte[] nutzlast = new byte[1 + s.length + t.length];
        nutzlast[0] = (byte) kopf;
        System.arraycopy(s, 0, nutzlast, 1, s.length);
        System.arraycopy(t, 0, nutzlast, 1 + s.length, t.length);
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], nutzlast));
    }
}
