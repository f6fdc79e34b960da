/*
 * Tests the shell activity and holds helpers that the other test classes share. startProcess
 * starts the manifest's content providers once per sandbox. launch resolves and sets up the
 * launcher activity as the home screen would. pageHeard parses the JSON argument of the page's
 * last hook call, and request builds a main-frame GET with a gesture. The tests cover the start
 * page, the secure window flag, serving local assets, history restored after recreation, link
 * routing, back handling and recovery from a renderer crash.
 */
package com.privitor.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The wallet shell's own jobs, through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A static field lasts as long as the sandbox's class loader, which matches how long the
     * providers' singletons live.
     */
    private static boolean processStarted;

    /**
     * Starts the manifest's content providers, higher initOrder first, as Android does at process start and Robolectric
     * does not. Once per sandbox: the libraries' singletons, like a process's, outlive each test.
     */
    static Context startProcess() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        if (processStarted) return app;
        processStarted = true;
        ProviderInfo[] ps = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Sorted by descending initOrder, so for example a provider with 100 starts before one
        // with 0.
        Arrays.sort(ps, (x, y) -> y.initOrder - x.initOrder);
        // Each provider class is loaded by its manifest name and attached under its authority.
        for (ProviderInfo p : ps) Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        return app;
    }

    /** Starts the app as the home screen does: the activity the manifest's MAIN/LAUNCHER intent resolves to. */
    static ActivityController<? extends MainActivity> launch() throws Exception {
        Context app = startProcess();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity in the app's package that matches MAIN/LAUNCHER; its class must
        // extend MainActivity for the cast to succeed.
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(i, 0).get(0);
        i.setClassName(app, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(MainActivity.class), i).setup();
    }

    /** The JSON that the page's window.hook was last called with. */
    static JSONObject pageHeard(WebView page, String hook) throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Expects the form window.hook&&window.hook(arg), where arg is a JSON string literal.
        assertTrue(js, js.startsWith("window." + hook + "&&window." + hook + "("));
        // The tokenizer first unquotes the literal into a String, and that text is then parsed as
        // the object, so window.__x&&window.__x("{\"id\":\"n1\"}") yields {"id":"n1"}.
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.length() - 1)).nextValue());
    }

    static WebResourceRequest request(String url) {
        // Fixed answers for every member: main frame, no redirect, with a gesture, GET, no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void start() throws Exception {
        ActivityController<? extends MainActivity> c = launch();
        MainActivity a = c.get();
        ShadowWebView w = shadowOf(a.web);
        System.out.println("Started " + a.getClass().getName() + ", loaded " + w.getLastLoadedUrl());
        assertEquals("https://appassets.androidplatform.net/privacy/wallet/index.html?app=android", w.getLastLoadedUrl());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The client serves the asset host itself, so the start page has to come back as HTML from
        // shouldInterceptRequest.
        WebResourceResponse page = w.getWebViewClient().shouldInterceptRequest(a.web, request(w.getLastLoadedUrl()));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("PRIVITOR Wallet"));

        // Recreated with WebView history in the saved state: the history is restored, the start page not loaded again.
        w.pushEntryToHistory(w.getLastLoadedUrl());
        // After recreation the last history entry is loaded and canGoBack holds, which shows the
        // history came from saved state rather than a fresh start page.
        w.pushEntryToHistory("https://appassets.androidplatform.net/privacy/wallet/send.html");
        MainActivity b = c.recreate().get();
        assertNotSame(a, b);
        assertEquals("https://appassets.androidplatform.net/privacy/wallet/send.html", shadowOf(b.web).getLastLoadedUrl());
        assertTrue(b.web.canGoBack());
    }

    @Test public void navigation() throws Exception {
        MainActivity a = launch().get();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // Pages under the wallet path stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://appassets.androidplatform.net/privacy/wallet/send.html")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Other paths on the asset host open the wallet's website with the query and fragment
        // kept, other https URLs open through ACTION_VIEW, and intent: URLs are consumed without
        // starting anything.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://appassets.androidplatform.net/terms?x=1#top")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://wallet-site.example/terms?x=1#top", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.org/a")));
        assertEquals("https://example.org/a", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("intent://x#Intent;end")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void back() throws Exception {
        MainActivity a = launch().get();
        ShadowWebView w = shadowOf(a.web);
        // The page closes something itself.
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through __adaqBack, and a callback answer of "1" means the page
        // handled it.
        assertTrue(w.getLastEvaluatedJavascript().contains("__adaqBack"));
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(a.isFinishing());
        assertEquals(0, w.getGoBackInvocations());
        // Nothing on the page: WebView history.
        w.setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        // An answer of "0" falls back to WebView history, and when there is no history the
        // activity finishes.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        // No history either: the activity finishes.
        w.setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(a.isFinishing());
    }

    @Test public void crashedRendererRecreates() throws Exception {
        ActivityController<? extends MainActivity> c = launch();
        MainActivity a = c.get();
        // After the crash the dead WebView is dropped, and the activity is recreated on the next
        // looper pass with a new one.
        assertTrue(shadowOf(a.web).getWebViewClient().onRenderProcessGone(a.web, null));
        assertNull(a.web);
        ShadowLooper.idleMainLooper();
        assertNotSame(a, c.get());
        assertNotNull(c.get().web);
    }
}
