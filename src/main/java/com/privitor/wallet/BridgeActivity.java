/*
 * Accepts a wallet request from another app that started this activity for a result. It checks
 * that the caller shares this app's signing certificate and that the method is allowed, hands the
 * request to the inherited wallet web page, and returns the page's reply as the activity result.
 * onCreate validates the request and builds the message in reqJson, onWalletPageLoaded injects it
 * once, and onExternalReply turns the reply into a result through answer. The done flag makes the
 * first answer final, and finish covers closing before any answer.
 */
package com.privitor.wallet;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets other apps signed with the same certificate send wallet requests.
 * Each request is forwarded to MainActivity's wallet page, and the answer
 * goes back to the caller as the activity result.
 */
public class BridgeActivity extends MainActivity {
    public static final String ACTION = "com.privitor.wallet.BRIDGE";

    /** Methods the wallet accepts from other trusted apps. */
    static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
        "eth_requestAccounts", "eth_accounts", "eth_chainId",
        "personal_sign", "eth_sendTransaction", "eth_signTypedData_v4",
        "wallet_switchEthereumChain"));

    /**
     * sent keeps the request from being injected more than once; done makes answer and finish
     * set the result at most once between them.
     */
    private boolean sent = false, done = false;
    /**
     * Built in onCreate only when every check passes; while it is null, onWalletPageLoaded sends
     * nothing.
     */
    private String reqJson;

    @Override protected void onCreate(Bundle b) {
        // Check the caller and the request before anything renders.
        // Rejections answer immediately and never reach the wallet page.
        String err = null;
        JSONObject req = null;
        String caller = callerPackage();
        if (caller == null) err = "Open the wallet from a NOVEX app.";
        else if (!trusted(caller)) err = "This app is not a NOVEX app.";
        else try {
            // A missing "req" extra becomes the text "null", which JSONObject rejects, so it ends
            // as "Bad request." rather than a null pointer.
            req = new JSONObject(String.valueOf(getIntent().getStringExtra("req")));
            String m = req.optString("method");
            // A missing method reads as the empty string, which is never in ALLOWED, so it is
            // rejected like any unlisted method.
            if (!ALLOWED.contains(m)) err = "The wallet does not do " + m + " for other apps.";
        } catch (Exception e) { err = "Bad request."; }

        // super.onCreate runs on both paths, as an Activity must; on the error path answer then
        // finishes at once.
        super.onCreate(b);

        if (err != null) { answer(false, null, 4100, err); return; }
        try {
            String m = req.getString("method");
            JSONObject msg = new JSONObject();
            // This id is the one onExternalReply waits for; a reply with any other id is ignored.
            msg.put("id", "ext1");
            msg.put("method", m);
            msg.put("params", req.optJSONArray("params") != null ? req.getJSONArray("params") : new JSONArray());
            // The approve flag is true only for methods in the inherited APPROVE set.
            msg.put("approve", APPROVE.contains(m));
            msg.put("origin",
                "com.privitor.trade".equals(caller) ? "https://novex.example/trade" : "https://novex.example/stonkmarket");
            msg.put("app", appName(caller));
            msg.put("chainId", req.optString("chainId", "0xa86a"));
            reqJson = msg.toString();
        } catch (Exception e) { answer(false, null, 4100, "Bad request."); }
    }

    @Override protected String startUrl() {
        return "https://appassets.androidplatform.net/privacy/wallet/index.html?app=android&bridge=1";
    }

    @Override protected void onWalletPageLoaded() {
        // Both web and reqJson must exist, and sent makes any later page load a no-op.
        if (sent || reqJson == null || web == null) return;
        sent = true;
        // quote turns the JSON text into a JavaScript string literal, and the && guard skips the
        // call when the page defines no request hook.
        web.evaluateJavascript(
            "window.__extRequest&&window.__extRequest(" + JSONObject.quote(reqJson) + ")", null);
    }

    @Override protected boolean onExternalReply(JSONObject msg) {
        if (!"ext1".equals(msg.optString("id"))) return false;
        if (msg.optBoolean("ok")) {
            answer(true, msg.opt("result"), 0, null);
        } else {
            // With no error object, or no code or message in it, the answer falls back to 4001 and
            // a generic rejection text.
            JSONObject e = msg.optJSONObject("error");
            answer(false, null, e != null ? e.optInt("code", 4001) : 4001,
                e != null ? e.optString("message", "Rejected in the wallet.") : "Rejected in the wallet.");
        }
        return true;
    }

    @Override public void finish() {
        // Closed without an answer → tell the caller it was rejected, before finish hands the
        // result over.
        if (!done) { done = true; Intent r = new Intent(); r.putExtra("res", err(4001, "Closed the wallet.")); setResult(RESULT_CANCELED, r); }
        super.finish();
    }

    /**
     * The first caller wins: later calls return at once, so a reply can't overwrite an earlier
     * rejection.
     */
    private void answer(boolean ok, Object result, int code, String message) {
        if (done) return; done = true;
        Intent r = new Intent();
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            // A null result is stored as JSON null so the "result" key is always present on
            // success.
            if (ok) o.put("result", result == null ? JSONObject.NULL : result);
            else o.put("error", new JSONObject().put("code", code).put("message", message));
            r.putExtra("res", o.toString());
        } catch (Exception e) { r.putExtra("res", err(-32603, "Wallet error.")); }
        setResult(ok ? RESULT_OK : RESULT_CANCELED, r);
        finish();
    }

    /**
     * Builds the same ok/error shape as answer; the fixed literal is the fallback if building
     * fails.
     */
    private static String err(int code, String message) {
        try { return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("message", message)).toString(); }
        catch (Exception e) { return "{\"ok\":false}"; }
    }

    /** startActivityForResult → the caller's package, or null if unknown. */
    private String callerPackage() {
        // Null when the activity was started without asking for a result, which onCreate turns
        // into its first error.
        ComponentName cp = getCallingActivity();
        return cp == null ? null : cp.getPackageName();
    }

    /** Same signing certificate as our own package. */
    private boolean trusted(String pkg) {
        // The wallet itself is accepted without comparing signatures.
        if (getPackageName().equals(pkg)) return true; // same app
        try {
            return getPackageManager().checkSignatures(getPackageName(), pkg)
                == android.content.pm.PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) { return false; }
    }

    private String appName(String pkg) {
        try {
            android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
            return String.valueOf(getPackageManager().getApplicationLabel(ai));
        } catch (Exception e) { return "NOVEX app"; }
    }
}
