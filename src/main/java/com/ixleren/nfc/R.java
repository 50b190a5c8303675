package com.ixleren.nfc;

/**
 * Leere Ressourcenklasse des Plugins.
 */
public final class R {

    private R() {}
}
