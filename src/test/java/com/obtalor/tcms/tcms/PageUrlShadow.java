/*
 * Makes getUrl() return the last non-script URL loaded. Every loadUrl call, scripts included,
 * still passes to Robolectric's WebView shadow.
 */
package com.obtalor.tcms.tcms;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The host's WebView as a device has it: getUrl() is the page's URL, which a javascript: call into
 * the page leaves as it is (Robolectric's own shadow reports the last loadUrl, scripts included).
 * Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class PageUrlShadow extends ShadowWebView {
    /**
     * Null until a non-script URL is loaded, so getUrl() returns null before any page.
     */
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (!url.startsWith("javascript:")) page = url;
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }
}
