/*
 * Stand-in for the WebView provider (the system's Chromium), which Robolectric's WebView lacks:
 * Robolectric shadows of androidx.webkit's WebViewFeature and WebViewCompat. The provider reports
 * DOCUMENT_START_SCRIPT and WEB_MESSAGE_LISTENER, and records per WebView the document-start
 * scripts and the message listeners that the app adds. A frame of the page is played by Frame: it
 * posts a message to a listener as a frame of that origin would, and records what the app sends
 * back through its reply proxy.
 */
package com.privitor.wallet.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebViewProvider {
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new WeakHashMap<>();

    private WebViewProvider() {}

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature) || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView v, String script, Set<String> origins) {
            List<String> l = scripts.computeIfAbsent(v, k -> new ArrayList<>());
            l.add(script);
            return () -> l.remove(script);
        }

        @Implementation
        protected static void addWebMessageListener(WebView v, String name, Set<String> origins,
                                                    WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(v, k -> new HashMap<>()).put(name, listener);
        }
    }

    /** The scripts that run at the start of each document in this view. */
    public static List<String> scripts(WebView v) { return scripts.getOrDefault(v, new ArrayList<>()); }

    /** A frame of the page in a view: it posts to the page's listener objects and hears the replies. */
    public static class Frame extends JavaScriptReplyProxy {
        public final List<String> received = new ArrayList<>();
        private final WebView view;
        private final String origin;
        private final boolean main;

        public Frame(WebView view, String origin, boolean main) { this.view = view; this.origin = origin; this.main = main; }

        /** The page's script calls window[name].postMessage(data). */
        public void post(String name, String data) {
            Map<String, WebViewCompat.WebMessageListener> l = listeners.get(view);
            if (l == null || !l.containsKey(name)) throw new IllegalStateException("the page has no " + name);
            l.get(name).onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), main, this);
        }

        @Override public void postMessage(String message) { received.add(message); }
        @Override public void postMessage(byte[] message) { received.add(new String(message)); }
    }
}
