/*
 * Tests the dapp sheet that the wallet page opens over itself through the Host bridge. The sheet
 * is the second child of the wallet WebView's parent: a bar holding back, host label and close
 * above a second WebView that carries the provider script. Dapp frames post requests through
 * PrivitorDapp, and the activity forwards each one to the page's window.__dappRequest under its
 * own n-numbered id. The page's dappReply goes back to the frame under the dapp's original id.
 * Further tests cover hiding the sheet during approvals, back handling, failed loads, and renderer
 * crashes, which fail pending requests with 4900.
 */
package com.privitor.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privitor.wallet.stubs.WebViewProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The dapp sheet, through PrivitorHost as the wallet page calls it. */
@RunWith(RobolectricTestRunner.class)
public class DappTest {
    /**
     * Most tests use this URL, and its host is what the bar shows.
     */
    static final String URL = "https://app.dex.example/swap";
    ActivityController<? extends MainActivity> c;
    MainActivity a;
    MainActivity.Host host;
    ShadowWebView page;

    @Before public void start() throws Exception {
        c = MainActivityTest.launch();
        a = c.get();
        page = shadowOf(a.web);
        host = (MainActivity.Host) page.getJavascriptInterface("PrivitorHost");
    }

    FrameLayout root() { return (FrameLayout) a.web.getParent(); }
    /**
     * These helpers locate views by child index: the sheet at 1 after the wallet WebView, and
     * inside it the bar at 0 and the dapp WebView at 1; any change to the layout order breaks
     * them.
     */
    LinearLayout sheet() { return (LinearLayout) root().getChildAt(1); }
    WebView dapp() { return (WebView) sheet().getChildAt(1); }
    TextView hostLabel() { return (TextView) ((LinearLayout) sheet().getChildAt(0)).getChildAt(1); }

    /** The request the wallet page's window.__dappRequest received last. */
    JSONObject pageRequest() throws Exception { return MainActivityTest.pageHeard(a.web, "__dappRequest"); }

    @Test public void openCloseAndBar() {
        // A plain http URL and an https URL with no host are both refused, so no sheet is added
        // and the root keeps only the wallet WebView.
        host.openDapp("http://app.dex.example/");
        host.openDapp("https:nohost");
        assertEquals(1, root().getChildCount());

        host.openDapp(URL);
        assertEquals(View.VISIBLE, sheet().getVisibility());
        LinearLayout bar = (LinearLayout) sheet().getChildAt(0);
        assertEquals("‹", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("✕", ((TextView) bar.getChildAt(2)).getText().toString());
        assertEquals("app.dex.example", hostLabel().getText().toString());
        // A regular dapp host is labelled in the accent color; the wallet's own site, opened
        // below, gets the light text color instead.
        assertEquals(0xFFF5C542, hostLabel().getCurrentTextColor());
        assertEquals(URL, shadowOf(dapp()).getLastLoadedUrl());
        // WebViewProvider.scripts lists the scripts added to the dapp WebView, which must include
        // MainActivity's provider script.
        assertTrue(WebViewProvider.scripts(dapp()).contains(MainActivity.providerJs()));
        dapp().loadUrl("https://app.dex.example/pool");
        // Opening the URL again while the sheet exists keeps the page it has navigated to rather
        // than reloading.
        host.openDapp(URL);
        assertEquals("https://app.dex.example/pool", shadowOf(dapp()).getLastLoadedUrl());

        host.openDapp("https://wallet-site.example/trade/");
        assertEquals(Color.parseColor("#F5F5F7"), hostLabel().getCurrentTextColor());

        host.setBar(64);
        // setBar takes dp and the margin is set in pixels, so at density 1.5, 64 dp becomes a
        // bottom margin of 96 px.
        int px = Math.round(64 * a.getResources().getDisplayMetrics().density);
        assertEquals(px, ((FrameLayout.LayoutParams) sheet().getLayoutParams()).bottomMargin);

        host.closeDapp();
        assertEquals(View.GONE, sheet().getVisibility());
        assertEquals("window.__dappClosed&&window.__dappClosed()", page.getLastEvaluatedJavascript());
    }

    @Test public void requestsReachThePageAndRepliesTheDapp() throws Exception {
        host.openDapp(URL);
        // Each Frame posts as a frame of the dapp WebView with the given origin; the ads frame
        // below, built with false, is ignored.
        WebViewProvider.Frame frame = new WebViewProvider.Frame(dapp(), "https://app.dex.example", true);
        frame.post("PrivitorDapp", "{\"id\":\"r1\",\"method\":\"eth_chainId\"}");
        JSONObject r = pageRequest();
        // The dapp's id r1 is swapped for the wallet's n1 on the page side, and the origin comes
        // from the frame rather than the message.
        assertEquals("n1", r.getString("id"));
        assertEquals("eth_chainId", r.getString("method"));
        // eth_chainId needs no approval; personal_sign does, and the sheet stays hidden until the
        // page replies.
        assertFalse(r.getBoolean("approve"));
        assertEquals("https://app.dex.example", r.getString("origin"));
        host.dappReply("{\"id\":\"n1\",\"ok\":true,\"result\":\"0xa86a\"}");
        JSONObject back = new JSONObject(frame.received.get(0));
        assertEquals("r1", back.getString("id"));
        assertEquals("0xa86a", back.getString("result"));

        frame.post("PrivitorDapp", "{\"id\":\"r2\",\"method\":\"personal_sign\",\"params\":[\"0x68\"]}");
        assertTrue(pageRequest().getBoolean("approve"));
        assertEquals(View.GONE, sheet().getVisibility());
        // A reply that carries approve true brings the sheet back.
        host.dappReply("{\"id\":\"n2\",\"ok\":true,\"result\":\"0xsig\",\"approve\":true}");
        assertEquals(View.VISIBLE, sheet().getVisibility());
        assertEquals("r2", new JSONObject(frame.received.get(1)).getString("id"));

        String before = page.getLastEvaluatedJavascript();
        new WebViewProvider.Frame(dapp(), "https://ads.example", false).post("PrivitorDapp", "{\"id\":\"r1\",\"method\":\"eth_accounts\"}");
        frame.post("PrivitorDapp", "{\"method\":\"eth_accounts\"}");
        // assertSame shows that nothing new was evaluated on the page, neither for the ignored
        // frame nor for the post with no id.
        assertSame(before, page.getLastEvaluatedJavascript());

        host.dappEvent("{\"event\":\"chainChanged\",\"data\":\"0x1\"}");
        // Events reach the frame as the exact JSON text the page sent.
        assertEquals("{\"event\":\"chainChanged\",\"data\":\"0x1\"}", frame.received.get(2));

        frame.post("PrivitorDapp", "{\"id\":\"r3\",\"method\":\"eth_requestAccounts\"}");
        // Destroying the activity with r3 still pending answers it with error 4900.
        c.pause().stop().destroy();
        JSONObject failed = new JSONObject(frame.received.get(3));
        assertEquals("r3", failed.getString("id"));
        assertEquals(4900, failed.getJSONObject("error").getInt("code"));
    }

    @Test public void back() {
        host.openDapp(URL);
        shadowOf(dapp()).setCanGoBack(true);
        // Back goes through the dapp's own history first, and closes the sheet once there is none
        // left.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(dapp()).getGoBackInvocations());
        shadowOf(dapp()).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, sheet().getVisibility());

        // Hidden for an approval, nothing left to go back to on the page: the sheet shows again.
        host.openDapp(URL);
        new WebViewProvider.Frame(dapp(), "https://app.dex.example", true)
                .post("PrivitorDapp", "{\"id\":\"r1\",\"method\":\"eth_sendTransaction\"}");
        assertEquals(View.GONE, sheet().getVisibility());
        // While the sheet is hidden for an approval, back asks the page; the answer "0" shows the
        // sheet again and keeps the activity open.
        a.getOnBackPressedDispatcher().onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(View.VISIBLE, sheet().getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test public void failedLoadAndCrash() throws Exception {
        host.openDapp(URL);
        ShadowWebView d = shadowOf(dapp());
        // A failed load puts up an error page that links back to the URL and keeps it as the
        // history URL.
        d.getWebViewClient().onReceivedError(dapp(), MainActivityTest.request(URL), null);
        ShadowWebView.LoadDataWithBaseURL err = d.getLastLoadDataWithBaseURL();
        assertTrue(err.data.contains("This page could not load"));
        assertTrue(err.data.contains("<a href='" + URL + "'"));
        assertEquals(URL, err.historyUrl);

        WebViewProvider.Frame frame = new WebViewProvider.Frame(dapp(), "https://app.dex.example", true);
        frame.post("PrivitorDapp", "{\"id\":\"r1\",\"method\":\"eth_accounts\"}");
        // Returning true tells WebView the crash was handled: the sheet is removed, pending
        // requests get 4900, and the page hears that the sheet closed.
        assertTrue(d.getWebViewClient().onRenderProcessGone(dapp(), null));
        assertEquals("r1", new JSONObject(frame.received.get(0)).getString("id"));
        assertEquals(4900, new JSONObject(frame.received.get(0)).getJSONObject("error").getInt("code"));
        assertEquals(1, root().getChildCount());
        assertEquals("window.__dappClosed&&window.__dappClosed()", page.getLastEvaluatedJavascript());
    }
}
