/*
 * Drives BridgeActivity as another app's entry point, with the test playing both the calling app
 * and the wallet page. install() gives the wallet a signing certificate and adds two callers, one
 * signed with the same certificate and one with a different one. call() builds the caller's
 * intent, confirms that the manifest routes it to BridgeActivity, and sets the activity up.
 * result() reads the JSON reply that finish hands back. A request that passes the caller checks
 * reaches the page through window.__extRequest once the page has loaded, and the page's dappReply
 * with the matching id becomes the result; a request that fails the checks is answered before the
 * page hears anything.
 */
package com.privitor.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** Another app's requests through BridgeActivity; the test plays the calling app and the wallet page. */
@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest {
    /**
     * Two distinct certificates: the wallet and the trusted caller both carry OURS and the other
     * caller carries OTHER, so the activity's signature comparison tells them apart.
     */
    static final Signature OURS = new Signature("0a0b0c"), OTHER = new Signature("0d0e0f");

    @Before public void install() {
        Context app = ApplicationProvider.getApplicationContext();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The wallet's package is already installed in the sandbox, so its package info is edited
        // in place rather than installed again.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OURS};
        installCaller("com.privitor.trade", "NOVEX Trade", OURS);
        installCaller("com.other.app", "Other", OTHER);
    }

    static void installCaller(String pkg, String label, Signature sig) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.signatures = new Signature[]{sig};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the label the activity reads for the caller, and it reaches the
        // page as "app".
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(pi);
    }

    /** The caller's startActivityForResult: the BRIDGE action with "req"; a null caller starts it without asking for a result. */
    static ActivityController<BridgeActivity> call(String caller, String req) {
        // The request travels as JSON text in the "req" extra.
        Intent i = new Intent(BridgeActivity.ACTION).putExtra("req", req);
        // The system resolves the action through the manifest's intent filter.
        assertEquals(BridgeActivity.class.getName(), ApplicationProvider.getApplicationContext().getPackageManager()
            .resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        ActivityController<BridgeActivity> c = Robolectric.buildActivity(BridgeActivity.class, i);
        // setCallingActivity sets what getCallingActivity reports; leaving it unset is how an
        // activity looks when started without startActivityForResult.
        if (caller != null) shadowOf(c.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
        return c.setup();
    }

    static JSONObject result(Activity a, int code) throws Exception {
        // The reply must already be set and the activity finishing; the reply is JSON text under
        // the "res" extra.
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return new JSONObject(shadowOf(a).getResultIntent().getStringExtra("res"));
    }

    @Test public void trustedRequestReachesPageAndReplyBecomesResult() throws Exception {
        BridgeActivity a = call("com.privitor.trade", "{\"method\":\"personal_sign\",\"params\":[\"0x68\"]}").get();
        ShadowWebView w = shadowOf(a.web);
        // The same wallet page as in MainActivity, with bridge=1 added to the query.
        assertEquals("https://appassets.androidplatform.net/privacy/wallet/index.html?app=android&bridge=1", w.getLastLoadedUrl());
        // The request goes out only on onPageFinished, so the test fires that callback by hand.
        w.getWebViewClient().onPageFinished(a.web, w.getLastLoadedUrl());
        // The first external request gets id ext1, and origin and chainId are filled in by the
        // activity for this caller, since the request itself carries neither.
        JSONObject msg = MainActivityTest.pageHeard(a.web, "__extRequest");
        assertEquals("ext1", msg.getString("id"));
        assertEquals("personal_sign", msg.getString("method"));
        assertEquals("0x68", msg.getJSONArray("params").getString(0));
        assertTrue(msg.getBoolean("approve"));
        assertEquals("https://novex.example/trade", msg.getString("origin"));
        assertEquals("NOVEX Trade", msg.getString("app"));
        assertEquals("0xa86a", msg.getString("chainId"));
        // A reload does not send it again.
        a.web.evaluateJavascript("reloaded", null);
        w.getWebViewClient().onPageFinished(a.web, w.getLastLoadedUrl());
        assertEquals("reloaded", w.getLastEvaluatedJavascript());

        MainActivity.Host host = (MainActivity.Host) w.getJavascriptInterface("PrivitorHost");
        // A reply whose id is not the pending ext1 belongs to another request and must leave the
        // activity open.
        host.dappReply("{\"id\":\"n1\",\"ok\":true,\"result\":\"0xdead\"}");
        assertFalse(a.isFinishing());
        host.dappReply("{\"id\":\"ext1\",\"ok\":true,\"result\":\"0xsig\"}");
        JSONObject res = result(a, Activity.RESULT_OK);
        assertTrue(res.getBoolean("ok"));
        assertEquals("0xsig", res.getString("result"));
    }

    @Test public void pageRejections() throws Exception {
        // The wallet's own package carries OURS as well, so it passes the caller checks.
        BridgeActivity a = call("com.privitor.wallet", "{\"method\":\"eth_chainId\",\"chainId\":\"0x1\"}").get();
        MainActivity.Host host = (MainActivity.Host) shadowOf(a.web).getJavascriptInterface("PrivitorHost");
        // A rejection without an error object becomes code 4001 with the wallet's default message;
        // an explicit error, as in the next request, is passed through unchanged.
        host.dappReply("{\"id\":\"ext1\",\"ok\":false}");
        JSONObject err = result(a, Activity.RESULT_CANCELED).getJSONObject("error");
        assertEquals(4001, err.getInt("code"));
        assertEquals("Rejected in the wallet.", err.getString("message"));

        a = call("com.privitor.trade", "{\"method\":\"eth_accounts\"}").get();
        host = (MainActivity.Host) shadowOf(a.web).getJavascriptInterface("PrivitorHost");
        host.dappReply("{\"id\":\"ext1\",\"ok\":false,\"error\":{\"code\":4100,\"message\":\"Locked.\"}}");
        err = result(a, Activity.RESULT_CANCELED).getJSONObject("error");
        assertEquals(4100, err.getInt("code"));
        assertEquals("Locked.", err.getString("message"));
    }

    @Test public void rejectedBeforeThePage() throws Exception {
        // One row per reason to refuse before the page: no calling app, a different certificate, a
        // method the bridge does not serve, and a request that is not JSON; each is answered with
        // code 4100.
        String[][] cases = {
            {null, "{\"method\":\"eth_accounts\"}", "Open the wallet from a NOVEX app."},
            {"com.other.app", "{\"method\":\"eth_accounts\"}", "This app is not a NOVEX app."},
            {"com.privitor.trade", "{\"method\":\"eth_getBalance\"}", "The wallet does not do eth_getBalance for other apps."},
            {"com.privitor.trade", "not json", "Bad request."},
        };
        for (String[] k : cases) {
            BridgeActivity a = call(k[0], k[1]).get();
            JSONObject err = result(a, Activity.RESULT_CANCELED).getJSONObject("error");
            assertEquals(4100, err.getInt("code"));
            assertEquals(k[2], err.getString("message"));
            // A later page load must not deliver the refused request.
            shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "x");
            assertNull(shadowOf(a.web).getLastEvaluatedJavascript());
        }
    }

    @Test public void closedBeforeAnswer() throws Exception {
        BridgeActivity a = call("com.privitor.trade", "{\"method\":\"eth_requestAccounts\"}").get();
        // The user backs out: the result must be set by the time finish hands it to the caller.
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        JSONObject err = result(a, Activity.RESULT_CANCELED).getJSONObject("error");
        assertEquals(4001, err.getInt("code"));
        assertEquals("Closed the wallet.", err.getString("message"));
    }
}
