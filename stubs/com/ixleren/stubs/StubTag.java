package com.ixleren.stubs;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

/**
 * Stand-in for an NFC tag, a device that can't be had here. It is a real android.nfc.Tag whose tag
 * service (INfcTag, as Android's NFC service would give it) is kept in memory: the NDEF message,
 * whether the tag is writable, its maximum size, and whether it is NDEF or only formatable. Android's
 * own Ndef and NdefFormatable classes then read and write it.
 */
public final class StubTag {

    public NdefMessage inhalt;
    private boolean ndef;
    private boolean beschreibbar;
    private final int maxGroesse;
    /** false: the tag left the field, so reads give nothing and writes fail. */
    private boolean anwesend = true;
    private final int technik;
    /** Runs while the tag is being read, as the user may act in the app meanwhile. */
    public Callable<?> waehrendLesen;

    private StubTag(int technik, NdefMessage inhalt, boolean beschreibbar, int maxGroesse) {
        this.technik = technik;
        this.ndef = technik == TagTechnology.NDEF;
        this.inhalt = inhalt;
        this.beschreibbar = beschreibbar;
        this.maxGroesse = maxGroesse;
    }

    /**
     * A tag of the given kind: leer, url, text, anderes (a MIME type), gesperrt (read-only, holding
     * the URL wert), klein (empty, too small for a URL), blank (formatable), fremd (neither NDEF nor
     * formatable), weg (NDEF, but gone from the field).
     */
    public static StubTag art(String art, String wert) {
        switch (art) {
            case "leer":
                return ndef(null, true);
            case "url":
                return ndef(new NdefMessage(NdefRecord.createUri(wert)), true);
            case "text":
                return ndef(new NdefMessage(NdefRecord.createTextRecord("de", wert)), true);
            case "anderes":
                return ndef(new NdefMessage(NdefRecord.createMime(wert, new byte[] {1})), true);
            case "gesperrt":
                return ndef(new NdefMessage(NdefRecord.createUri(wert)), false);
            case "klein":
                return new StubTag(TagTechnology.NDEF, null, true, 8);
            case "blank":
                return new StubTag(TagTechnology.NDEF_FORMATABLE, null, false, 512);
            case "fremd":
                return new StubTag(TagTechnology.NFC_A, null, false, 0);
            case "weg":
                StubTag weg = ndef(null, true);
                weg.anwesend = false;
                return weg;
            default:
                throw new IllegalArgumentException("unbekannte Tag-Art: " + art);
        }
    }

    private static StubTag ndef(NdefMessage inhalt, boolean beschreibbar) {
        return new StubTag(TagTechnology.NDEF, inhalt, beschreibbar, 512);
    }

    /** The android.nfc.Tag that Android's NFC service would hand to a reader callback. */
    public Tag tag() {
        Bundle extras = new Bundle();
        if (technik == TagTechnology.NDEF) {
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, inhalt);
            extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxGroesse);
            extras.putInt(
                    Ndef.EXTRA_NDEF_CARDSTATE,
                    beschreibbar ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        }
        INfcTag dienst =
                (INfcTag)
                        Proxy.newProxyInstance(
                                INfcTag.class.getClassLoader(),
                                new Class<?>[] {INfcTag.class},
                                (proxy, methode, args) -> rufe(methode.getName(), args));
        Tag tag =
                new Tag(new byte[] {1, 2, 3, 4}, new int[] {technik}, new Bundle[] {extras}, 1, 0,
                        dienst);
        // Robolectric's BasicTagTechnology.connect() never tells the tag; the real Ndef checks it.
        tag.setConnectedTechnology(technik);
        return tag;
    }

    private Object rufe(String methode, Object[] args) throws Exception {
        switch (methode) {
            case "isTagUpToDate":
                return true;
            case "isPresent":
                return anwesend;
            case "isNdef":
                return ndef;
            case "ndefIsWritable":
                return beschreibbar;
            case "ndefRead":
                if (waehrendLesen != null) waehrendLesen.call();
                return anwesend ? inhalt : null;
            case "ndefWrite":
                NdefMessage neu = (NdefMessage) args[1];
                if (!anwesend || !ndef || !beschreibbar || neu.getByteArrayLength() > maxGroesse) {
                    return ErrorCodes.ERROR_IO;
                }
                inhalt = neu;
                return ErrorCodes.SUCCESS;
            case "formatNdef":
                if (!anwesend || technik != TagTechnology.NDEF_FORMATABLE) return ErrorCodes.ERROR_IO;
                ndef = true;
                beschreibbar = true;
                return ErrorCodes.SUCCESS;
            case "asBinder":
                return null;
            default:
                throw new UnsupportedOperationException(methode);
        }
    }
}
