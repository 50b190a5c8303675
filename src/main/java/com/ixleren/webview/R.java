package com.ixleren.webview;

public final class R {
    private R() {}
}
