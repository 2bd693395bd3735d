package com.evtalix.connector;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView keeps only the last URL; this one keeps each URL a WebView is sent, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SENT = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        SENT.add(url);
        super.loadUrl(url);
    }
}
