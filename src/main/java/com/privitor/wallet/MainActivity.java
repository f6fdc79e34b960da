/*
 * Hosts a wallet web app in one WebView and opens any https page in a second WebView that gets an
 * injected provider object. The wallet page is served from app assets through the asset loader. It
 * reaches native code through two JavaScript bridges: one guards a secret with a keystore key and
 * a biometric prompt, the other opens or closes the page sheet, relays request replies, mirrors
 * watch data and starts QR scans. A dapp request arrives as a web message, gets a native id, is
 * queued in the pending maps and is handed to the wallet page, which answers later through
 * dappReply with that id. The approving counter and the sheet's visibility move together, and
 * failAllPending empties the queue whenever either WebView or the activity goes away.
 */
package com.privitor.wallet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Wallet shell. Loads the bundled wallet pages from the app assets over
 * https://appassets.androidplatform.net/ via WebViewAssetLoader, and opens
 * dapps in a second WebView that gets an injected EIP-1193 provider
 * (window.ethereum / window.adaqQuantum) forwarding requests to the wallet page.
 * The wallet page talks to the app through the PrivitorBio (Android Keystore +
 * BiometricPrompt) and PrivitorHost bridges.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The asset loader answers only for this domain, and shouldOverrideUrlLoading uses it to tell
     * the wallet's own pages from everything else.
     */
    static final String HOST = "appassets.androidplatform.net";
    /**
     * Loaded only when no saved WebView history could be restored; subclasses can replace it
     * through startUrl.
     */
    static final String START = "https://" + HOST
            + "/privacy/wallet/index.html?app=android";
    /**
     * Base onto which non-wallet paths under the asset host are rewritten before they go to the
     * system browser.
     */
    static final String SITE = "https://wallet-site.example";
    /**
     * Built in onCreate before the WebView client that consults it on every request.
     */
    private WebViewAssetLoader loader;
    /**
     * Set to null when its renderer dies or the activity is destroyed, so every later use checks
     * it first.
     */
    protected WebView web;

    // All views are built in code; insets are applied as this layout's padding.
    private FrameLayout root;

    /**
     * Alias of the single AES key; clear deletes it and key(true) creates a new one under the same
     * name.
     */
    static final String ALIAS = "privitor-wallet-bio";

    /**
     * Methods that hide the sheet and raise approving; onDappMessage also sends this decision to
     * the wallet page as the approve flag, so the page does not choose it.
     */
    static final Set<String> APPROVE = new HashSet<>(Arrays.asList(
            "eth_sendTransaction", "personal_sign", "eth_sign", "eth_signTypedData",
            "eth_signTypedData_v3", "eth_signTypedData_v4",
            "adaq_perpsSign", "adaq_pqLogin", "adaq_pqSign"));
    /**
     * A biometric prompt that could not be shown because the activity was not resumed; onResume
     * takes and runs it once. Only one is held, so a later deferral replaces an earlier one.
     */
    private Runnable pendingBio;
    /**
     * Kept so a sheet built later by makeDapp starts with the bottom margin that setBar last
     * reported.
     */
    private int barPx = 0; // wallet's bottom bar height in device px
    /**
     * Created lazily by makeDapp and reused; the sheet's renderer-gone handler and onDestroy set
     * it back to null.
     */
    private WebView dapp;
    private LinearLayout dappBox;
    /**
     * Native request id to the reply proxy of the frame that sent it; entries leave only through
     * dappReply or failAllPending.
     */
    private final Map<String, JavaScriptReplyProxy> pending = new HashMap<>();
    // wallet-assigned request id -> {client id}
    private final Map<String, String[]> pendingIds = new HashMap<>();
    /**
     * Counter behind native ids "n1", "n2", and so on, so requests from different pages or reloads
     * never collide even when each dapp starts its own ids at "r1".
     */
    private long reqSeq = 0;
    /**
     * Proxy of the most recent request; dappEvent posts wallet events only to it.
     */
    private JavaScriptReplyProxy lastProxy;
    /**
     * Host label in the sheet's top bar, refreshed by showHost.
     */
    private TextView dappHost;
    private int approving = 0; // dapp requests awaiting the wallet approve screen
    /**
     * Stops scanQr from starting a second scanner while one is in flight; cleared when the scan
     * task completes or after a timeout.
     */
    private boolean scanning;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the wallet's screens out of screenshots, screen recording and the
        // recents thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Applies to every WebView in the process, the dapp sheet included.
        WebView.setWebContentsDebuggingEnabled(false);

        // Maps every path on the asset host to the assets folder, so /privacy/wallet/index.html is
        // read from assets/privacy/wallet/index.html.
        loader = new WebViewAssetLoader.Builder()
                .setDomain(HOST)
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setGeolocationEnabled(false);

        web.setWebChromeClient(new WebChromeClient());

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Returns null for URLs outside the asset domain, which lets WebView fetch them
                // over the network as usual.
                return loader.shouldInterceptRequest(r.getUrl());
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Fires after every top-level page load, reloads included, so the subclass hook
                // may run more than once.
                onWalletPageLoaded();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (HOST.equals(u.getHost())) {
                    String p = u.getPath() == null ? "/" : u.getPath();
                    // Only the bundled wallet pages may load in the app;
                    // anything else under our origin opens on the public site.
                    if (p.startsWith("/privacy/wallet/")) return false;
                    // Encoded query and fragment are carried over unchanged, e.g. a link to
                    // /terms?x=1#top opens as SITE + "/terms?x=1#top".
                    String q = u.getEncodedQuery(), f = u.getEncodedFragment();
                    openOutside(Uri.parse(SITE + p
                            + (q != null ? "?" + q : "") + (f != null ? "#" + f : "")));
                    return true;
                }
                // Any other host leaves the app; openOutside drops every scheme but http and
                // https.
                openOutside(u);
                return true;
            }
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // A dead view that is no longer the current wallet view is only acknowledged;
                // returning true keeps the app process alive.
                if (v != web) return true; // not the current wallet view
                try {
                    root.removeView(web);
                    web.destroy();
                } catch (Exception ignored) {}
                // Cleared before failAllPending and recreate so later callbacks and back presses
                // see the view as gone.
                web = null;
                failAllPending("The wallet restarted. Try again.");
                // Recreate the activity for a clean start.
                if (!isFinishing() && !isDestroyed()) recreate();
                return true;
            }
        });

        // Both bridge objects are exposed to whatever page this view shows;
        // shouldOverrideUrlLoading keeps its top-level navigation on the bundled wallet pages.
        web.addJavascriptInterface(new Bio(), "PrivitorBio");
        web.addJavascriptInterface(new Host(), "PrivitorHost");

        // Dark background so the inset padding areas match the wallet theme.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF180508);
        // The wallet view is the first child, so a dapp sheet added later draws above it.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Both calls ask for light system bar icons, to match the dark background.
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);

        // Pad the content clear of the system bars, display cutouts and the IME.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, i) -> {
            Insets b = i.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            // Padding the root shrinks both children, so neither the wallet nor the sheet is drawn
            // under bars, cutouts or the keyboard.
            v.setPadding(b.left, b.top, b.right, b.bottom);
            // Returning CONSUMED stops these insets from being passed on to the child views.
            return WindowInsetsCompat.CONSUMED;
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A visible sheet takes back presses first: its own history, then closing it.
                if (dappBox != null && dapp != null && dappBox.getVisibility() == View.VISIBLE) {
                    if (dapp.canGoBack()) dapp.goBack(); else closeDapp();
                    return;
                }
                if (web == null) { finish(); return; } // renderer gone mid-flight
                // The page handles back first. If it has nothing left to close,
                // fall through to WebView history, then a hidden dapp sheet, then exit.
                web.evaluateJavascript(
                    "(window.__adaqBack&&window.__adaqBack())?1:0",
                    r -> {
                        // The script answers "1" only when the page closed something itself; a
                        // missing __adaqBack gives "0".
                        if ("1".equals(r)) return;
                        if (web != null && web.canGoBack()) { web.goBack(); return; }
                        // A sheet hidden for an approval is shown again and the count reset, so a
                        // later dappReply will not toggle it.
                        if (approving > 0 && dappBox != null) { approving = 0; dappBox.setVisibility(View.VISIBLE); return; }
                        finish();
                    });
            }
        });

        // restoreState returns null when the bundle holds no WebView state; then, or when the
        // restored list is empty, the start page loads.
        WebBackForwardList restored = null;
        if (savedInstanceState != null) {
            try { restored = web.restoreState(savedInstanceState); } catch (Exception ignored) {}
        }
        if (restored == null || restored.getSize() == 0) {
            web.loadUrl(startUrl());
        }
    }

    /** The page the wallet shell loads; subclasses may override it. */
    protected String startUrl() { return START; }

    /** Subclass hook: a reply from the wallet page for a dapp request arrived;
     *  return true to consume it. */
    protected boolean onExternalReply(JSONObject reply) { return false; }
    /** Subclass hook: the wallet page finished loading. */
    protected void onWalletPageLoaded() {}

    @Override
    protected void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the back/forward list, which onCreate reads back after a recreate or a restart
        // from saved state.
        if (web != null) { try { web.saveState(out); } catch (Exception ignored) {} }
    }

    @Override protected void onResume() {
        super.onResume(); if (web != null) web.onResume(); if (dapp != null) dapp.onResume();
        // The field is cleared before running, because prompt may store a fresh deferral while it
        // runs. It is posted, since the lifecycle reads RESUMED only after onResume returns.
        Runnable r = pendingBio; pendingBio = null; if (r != null) root.post(r);
    }
    @Override protected void onPause() {
        if (web != null) web.onPause();
        if (dapp != null) dapp.onPause();
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Fail any dapp promise still waiting so the page's request() rejects
        // instead of hanging.
        failAllPending("The wallet closed.");
        // Runs after failAllPending so the reply proxies still belong to a live view when the
        // rejections are posted.
        try { if (dapp != null) { dapp.stopLoading(); dapp.destroy(); } } catch (Exception ignored) {}
        try { if (web != null) { web.stopLoading(); web.destroy(); } } catch (Exception ignored) {}
        dapp = null; web = null;
        super.onDestroy();
    }

    /**
     * Rejects every open request with code 4900 under the dapp's own id, e.g.
     * {"id":"r3","ok":false,"error":{"code":4900,"message":msg}}, then empties both maps.
     */
    private void failAllPending(String msg) {
        for (Map.Entry<String, String[]> e : pendingIds.entrySet()) {
            JavaScriptReplyProxy p = pending.get(e.getKey());
            // An id with no proxy is skipped; nothing can be posted for it.
            if (p == null) continue;
            try {
                JSONObject r = new JSONObject();
                r.put("id", e.getValue()[0]);
                r.put("ok", false);
                JSONObject err = new JSONObject();
                err.put("code", 4900); err.put("message", msg);
                r.put("error", err);
                p.postMessage(r.toString());
            } catch (Exception ignored) {}
        }
        // approving returns to 0 because no open approval can be answered now; the sheet's
        // visibility is left as it is.
        pending.clear(); pendingIds.clear(); approving = 0;
    }

    /** A window.ethereum/EIP-6963/adaqQuantum shim that forwards every request
     *  to the native host over the PrivitorDapp message listener and resolves by id. */
    static String providerJs() {
        // Runs once per document, guarded by __privitorInjected, and stops when the PrivitorDapp
        // listener object is absent. Pending promises sit in P under the script's own ids r1, r2
        // and so on. An incoming message with an event field goes to the listeners in L; any other
        // is matched to its promise by id and resolved or rejected. window.ethereum is defined as
        // non-writable and non-configurable, and the provider announces itself through EIP-6963
        // events, both at once and on each request event.
        return "(function(){if(window.__privitorInjected)return;window.__privitorInjected=1;"
          + "var AQ=/(^|\\.)wallet-site\\.example$/.test(location.hostname);if(AQ)window.__privitorApp=1;"
          + "var B=window.PrivitorDapp;if(!B)return;var n=0,P={},L={};"
          + "B.onmessage=function(e){var m;try{m=JSON.parse(e.data)}catch(x){return}"
          + "if(m.event){(L[m.event]||[]).forEach(function(f){try{f(m.data)}catch(x){}});return}"
          + "var p=P[m.id];if(!p)return;delete P[m.id];"
          + "if(m.ok)p.res(m.result);else{var er=new Error(m.error&&m.error.message||'Request failed');er.code=m.error&&m.error.code;p.rej(er)}};"
          + "var prov={isPrivitorQuantum:true,isMetaMask:false,request:function(a){return new Promise(function(res,rej){var id='r'+(++n);"
          + "P[id]={res:res,rej:rej};B.postMessage(JSON.stringify({id:id,method:a&&a.method,params:(a&&a.params)||[]}))})},"
          + "on:function(ev,f){(L[ev]=L[ev]||[]).push(f);return prov},"
          + "removeListener:function(ev,f){L[ev]=(L[ev]||[]).filter(function(x){return x!==f});return prov}};"
          + "prov.enable=function(){return prov.request({method:'eth_requestAccounts'})};"
          + "try{Object.defineProperty(window,'ethereum',{value:prov,configurable:false,writable:false})}catch(x){}"
          + "window.adaqQuantum=prov;"
          // On the wallet's own site, mark this wallet as the active one.
          + "if(AQ)try{localStorage.setItem('adaq-wp','com.privitor.quantum');localStorage.removeItem('adaq-wout')}catch(x){}"
          + "var info=Object.freeze({uuid:'6b1f3f0e-6f5e-4a7e-9d2a-adaq0quantum2',name:'PRIVITOR Quantum Wallet',rdns:'com.privitor.quantum',"
          + "icon:'data:image/svg+xml,'+encodeURIComponent('<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><rect width=\"24\" height=\"24\" rx=\"6\" fill=\"#e84142\"/><rect x=\"5.5\" y=\"10.5\" width=\"13\" height=\"9\" rx=\"2\" fill=\"#fff\"/></svg>')});"
          + "function ann(){window.dispatchEvent(new CustomEvent('eip6963:announceProvider',{detail:Object.freeze({info:info,provider:prov})}))}"
          + "window.addEventListener('eip6963:requestProvider',ann);ann();"
          // On the site's quick pages, add a chip linking to the Trade Floor.
          + "document.addEventListener('DOMContentLoaded',function(){if(AQ&&/[?&]quick=1/.test(location.search)){"
          + "var b=document.createElement('a');b.textContent='Trade Floor';b.href='/trade/';"
          + "b.style.cssText='position:fixed;top:10px;right:10px;z-index:2147483000;padding:7px 13px;border-radius:999px;background:#e84142;color:#fff;font:700 12px sans-serif;text-decoration:none;box-shadow:0 4px 14px rgba(0,0,0,.35)';"
          + "document.body.appendChild(b)}});"
          + "})();";
    }
    /**
     * True only for https on the site's bare or www host; it only chooses the host label colour,
     * so other subdomains show amber.
     */
    private boolean siteUrl(Uri u) {
        return u != null && "https".equals(u.getScheme())
                && ("wallet-site.example".equals(u.getHost()) || "www.wallet-site.example".equals(u.getHost()));
    }

    // Any https URL with a host may be opened in the in-app dapp viewer.
    private boolean webUrl(Uri u) {
        // Gates both openDapp and in-sheet navigation; http, data and hostless URLs fail it.
        return u != null && "https".equals(u.getScheme()) && u.getHost() != null;
    }
    /**
     * Converts dp to device px, e.g. 44 dp at density 2.75 rounds to 121 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Square 44 dp text button for the sheet's top bar.
     */
    private TextView barBtn(String t) {
        TextView b = new TextView(this); b.setText(t); b.setTextColor(0xFFF5F5F7); b.setTextSize(20);
        b.setGravity(Gravity.CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return b;
    }
    private void showHost(String url) {
        if (dappHost == null) return;
        // A null URL parses as empty, which leaves the label blank.
        Uri u = Uri.parse(url == null ? "" : url);
        String h = u.getHost() != null ? u.getHost() : "";
        dappHost.setText(h);
        dappHost.setTextColor(siteUrl(u) ? 0xFFF5F5F7 : 0xFFF5C542);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void makeDapp() {
        // Only one sheet view exists at a time; later calls reuse it and its loaded page.
        if (dapp != null) return;
        dapp = new WebView(this);
        WebSettings s = dapp.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        dapp.setWebChromeClient(new WebChromeClient());
        dapp.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning false keeps https navigation to any host inside this view.
                if (webUrl(r.getUrl())) return false;  // keep any https dapp inside
                openOutside(r.getUrl()); return true;  // only http links go to the system browser
            }
            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                // Keeps the top bar's host in step with each URL the view records as visited.
                showHost(url);
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Subresource and iframe failures are ignored; only a failed top-level load is
                // replaced.
                if (r == null || !r.isForMainFrame()) return;
                String u = r.getUrl() == null ? "" : r.getUrl().toString();
                if (!webUrl(Uri.parse(u))) return; // never style http/file/chrome-error pages
                // The failed URL is HTML-encoded into the retry link, so quotes or angle brackets
                // in it cannot end the attribute.
                String h = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                  + "<body style='margin:0;background:#09090b;color:#f5f5f7;font:15px/1.5 system-ui,sans-serif;"
                  + "display:flex;min-height:90vh;align-items:center;justify-content:center;text-align:center;padding:24px'>"
                  + "<div><div style='font-size:34px;margin-bottom:6px'>&#9888;</div><b style='font-size:18px'>"
                  + "This page could not load</b><p style='color:#8d8d97;margin:8px 0 18px'>Check your internet "
                  + "connection and try again.</p><a href='" + TextUtils.htmlEncode(u)
                  + "' style='display:inline-block;padding:11px 22px;border-radius:999px;background:#e84142;"
                  + "color:#fff;font-weight:700;text-decoration:none'>Try again</a></div></body>";
                // The failed URL is given as the history URL, so the entry, the host label and a
                // retry all refer to the address that failed.
                v.loadDataWithBaseURL(null, h, "text/html", "utf-8", u);
            }
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Requests from the crashed page can no longer be answered, so all of them are
                // failed first.
                failAllPending("The page crashed. Open it again.");
                try { if (dappBox != null) { dappBox.removeAllViews(); root.removeView(dappBox); } v.destroy(); } catch (Exception ignored) {}
                // Fields are cleared only when the crashed view is the current sheet; the next
                // openDapp builds a new one.
                if (v == dapp) { dapp = null; dappBox = null; dappHost = null; }
                // Tells the wallet page that the sheet is gone.
                if (web != null) web.evaluateJavascript("window.__dappClosed&&window.__dappClosed()", null);
                return true; // never terminate the wallet process
            }
        });
        // The "*" rule matches every origin, so the script and listener apply to any page the
        // sheet loads.
        Set<String> all = new HashSet<>(Collections.singletonList("*"));
        // Without both features the sheet still loads pages but gets no injected provider and
        // sends no requests.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
         && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addDocumentStartJavaScript(dapp, providerJs(), all);
            // Each message carries its frame flag and source origin; a null origin is passed on as
            // "".
            WebViewCompat.addWebMessageListener(dapp, "PrivitorDapp", all, (v, m, o, main, p) -> onDappMessage(m, p, main, o == null ? "" : o.toString()));
        }
        // Wrap the viewer in a box: a slim top bar (back / host / close),
        //  then the WebView. The bar shows the page's host in full (light for
        //  the wallet's own site, amber for any other); it is native, not part
        //  of the page, so a page can't fake it.
        dappBox = new LinearLayout(this); dappBox.setOrientation(LinearLayout.VERTICAL);
        dappBox.setBackgroundColor(0xFF09090B);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF131316); bar.setPadding(dp(4), 0, dp(4), 0);
        TextView bk = barBtn("‹"), cl = barBtn("✕");
        bk.setOnClickListener(v -> { if (dapp != null && dapp.canGoBack()) dapp.goBack(); else closeDapp(); });
        cl.setOnClickListener(v -> closeDapp());
        dappHost = new TextView(this); dappHost.setTextColor(0xFFF5F5F7); dappHost.setTextSize(14);
        dappHost.setSingleLine(true); dappHost.setEllipsize(TextUtils.TruncateAt.MIDDLE); dappHost.setGravity(Gravity.CENTER);
        bar.addView(bk); bar.addView(dappHost, new LinearLayout.LayoutParams(0, dp(44), 1)); bar.addView(cl);
        dappBox.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        // Weight the WebView to fill the box, and keep the box above the
        //  wallet's bottom bar (barPx, set through setBar).
        dappBox.addView(dapp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The margin leaves room for the wallet's bottom bar.
        FrameLayout.LayoutParams bxlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
        bxlp.bottomMargin = barPx;
        // Starts hidden until openDapp shows it; it is added after the wallet view, so it sits on
        // top.
        dappBox.setVisibility(View.GONE); root.addView(dappBox, bxlp);
    }

    private void onDappMessage(WebMessageCompat m, JavaScriptReplyProxy proxy, boolean mainFrame, String origin) {
        // Messages from iframes or with no data are dropped; only the top frame may send requests.
        if (!mainFrame || m.getData() == null) return;
        try {
            JSONObject o = new JSONObject(m.getData());
            // A message without an id makes getString throw, and the catch drops it without a
            // reply.
            String id = o.getString("id"), method = o.optString("method", "");
            // E.g. a dapp's "r1" becomes "n7" after six earlier requests; dappReply maps "n7" back
            // to "r1".
            String nid = "n" + (++reqSeq);
            // Once more than 200 requests are open they are all failed before the new one is
            // queued, which bounds both maps.
            if (pending.size() > 200) failAllPending("Too many open requests. Reload the page.");
            pending.put(nid, proxy); pendingIds.put(nid, new String[]{id});
            o.put("id", nid); lastProxy = proxy;
            boolean needsApproval = APPROVE.contains(method);
            // Hide the dapp sheet while the wallet shows its approve screen;
            // approval is decided here from the method, not by the page.
            if (needsApproval) { approving++; dappBox.setVisibility(View.GONE); }
            o.put("approve", needsApproval);
            // The origin comes from WebView itself, not from the message body.
            o.put("origin", origin); // source origin as reported by WebView
            // Hand the request to the wallet page.
            String js = "window.__dappRequest&&window.__dappRequest(" + JSONObject.quote(o.toString()) + ")";
            // With no wallet view the request just queued is failed along with the rest.
            if (web != null) web.evaluateJavascript(js, null);
            else failAllPending("The wallet is restarting. Try again.");
        } catch (Exception ignored) {}
    }

    void openDapp(String raw) {
        // Non-https or hostless URLs are ignored without any reply.
        if (!webUrl(Uri.parse(raw))) return;
        makeDapp();
        approving = 0; // a newly shown sheet has no approval in progress
        // Load only when a different URL is requested.
        if (!raw.equals(dapp.getTag())) { dapp.setTag(raw); dapp.loadUrl(raw); showHost(raw); }
        dappBox.setVisibility(View.VISIBLE);
    }
    void closeDapp() {
        // Hiding keeps the view and its page, so reopening the same URL shows it as it was left.
        if (dappBox != null) dappBox.setVisibility(View.GONE);
        if (web != null) web.evaluateJavascript("window.__dappClosed&&window.__dappClosed()", null);
    }
    private void openOutside(Uri u) {
        String sch = u.getScheme();
        if (!"https".equals(sch) && !"http".equals(sch)) return; // other schemes are ignored
        // Nothing happens when no installed app handles the intent.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
    }

    /**
     * Biometric vault. The page's secret is encrypted with an AES/GCM key in
     * the AndroidKeyStore that requires user authentication; every
     * encrypt/decrypt goes through a BiometricPrompt with a CryptoObject.
     * Ciphertext and IV are kept in the "bio" preferences. A new biometric
     * enrollment invalidates the key, and unlock then reports "invalidated".
     */

    private SharedPreferences prefs() { return getSharedPreferences("bio", MODE_PRIVATE); }
    /**
     * NO_WRAP keeps each stored value on one line with no line breaks added.
     */
    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    private static byte[] unb64(String s) { return Base64.decode(s, Base64.NO_WRAP); }

    /**
     * Opens the keystore and returns the key under ALIAS. With create false a missing key throws,
     * which unlock reports as "failed"; with create true it generates a 256-bit AES-GCM key that
     * needs user authentication for use and is invalidated by a new biometric enrollment.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            if (!create) throw new IllegalStateException("no key");
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            g.generateKey();
        }
        // For keystore keys this is a handle; the key material stays inside the keystore.
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    /**
     * Work to do with the cipher handed back by a successful prompt.
     */
    interface CipherFn { void run(Cipher c) throws Exception; }

    private void reply(String id, boolean ok, String data) {
        // Deliver the result to the page's window.__bio callback on the UI thread.
        String js = "window.__bio&&window.__bio(" + JSONObject.quote(id) + "," + ok + "," + JSONObject.quote(data == null ? "" : data) + ")";
        // Bridge calls and some callbacks arrive off the UI thread, while evaluateJavascript must
        // run on it.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    private void prompt(Cipher c, String title, CipherFn then, String id) {
        // A finishing or destroyed activity cannot show a prompt, so the page hears "failed" at
        // once.
        if (isFinishing() || isDestroyed()) { reply(id, false, "failed"); return; }
        // Not resumed yet: defer the prompt; onResume runs it.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Defers this prompt through pendingBio, which onResume runs once.
            pendingBio = () -> prompt(c, title, then, id); return;
        }
        try { promptNow(c, title, then, id); } catch (Exception e) { reply(id, false, "failed"); }
    }
    private void promptNow(Cipher c, String title, CipherFn then, String id) {
        // Callbacks run on the main executor, so the CipherFn and its reply start on the UI
        // thread.
        BiometricPrompt bp = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        try {
                            BiometricPrompt.CryptoObject co = r.getCryptoObject();
                            // Without the authenticated cipher the operation cannot go on, and the
                            // page hears "failed".
                            if (co == null || co.getCipher() == null) throw new IllegalStateException("no cipher");
                            then.run(co.getCipher());
                        } catch (Exception e) { reply(id, false, "failed"); }
                    }
                    // The page receives the system's error text, including for the negative "Use
                    // password" button or a cancel.
                    @Override public void onAuthenticationError(int code, CharSequence e) { reply(id, false, e.toString()); }
                });
        // Strong biometrics only; the library requires a negative button text when device
        // credentials are not allowed.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title).setSubtitle("PRIVITOR Wallet")
                .setNegativeButtonText("Use password")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        // Binds this cipher to the authentication; its doFinal works only after the user passes
        // the prompt.
        bp.authenticate(info, new BiometricPrompt.CryptoObject(c));
    }

    class Bio {
        /**
         * Checks the same strong biometric class that the prompt allows.
         */
        @JavascriptInterface public boolean available() {
            return BiometricManager.from(MainActivity.this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        /**
         * Reports only that ciphertext is stored, not whether the key still exists or is valid.
         */
        @JavascriptInterface public boolean has() { return prefs().contains("ct"); }
        @JavascriptInterface public void clear() {
            // Removes the stored ct and iv, then the key itself, so has() turns false.
            prefs().edit().clear().apply();
            try { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); ks.deleteEntry(ALIAS); } catch (Exception ignored) {}
        }
        @JavascriptInterface public void enroll(final String json, final String id) {
            runOnUiThread(() -> {
                try {
                    // Clearing first means no old blob outlives its key, and key(true) then always
                    // makes a new key.
                    clear(); // bind the new blob to a fresh key
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    // Encrypt mode without parameters lets the keystore pick a random IV, which is
                    // saved next to the ciphertext.
                    c.init(Cipher.ENCRYPT_MODE, key(true));
                    prompt(c, "Turn on fingerprint unlock", cipher -> {
                        // The GCM tag is appended to the ciphertext, so unlock needs only ct and
                        // iv.
                        byte[] ct = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
                        prefs().edit().putString("ct", b64(ct)).putString("iv", b64(cipher.getIV())).apply();
                        reply(id, true, "");
                    }, id);
                } catch (Exception e) { reply(id, false, "failed"); }
            });
        }
        @JavascriptInterface public void unlock(final String id) {
            runOnUiThread(() -> {
                try {
                    String ct = prefs().getString("ct", null), iv = prefs().getString("iv", null);
                    // "none" tells the page that nothing has been enrolled.
                    if (ct == null || iv == null) { reply(id, false, "none"); return; }
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    // The 128-bit tag length matches the default used when encrypting.
                    c.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, unb64(iv)));
                    prompt(c, "Unlock your wallet", cipher -> {
                        String pt = new String(cipher.doFinal(unb64(ct)), StandardCharsets.UTF_8);
                        reply(id, true, pt);
                    }, id);
                } catch (KeyPermanentlyInvalidatedException e) { clear(); reply(id, false, "invalidated"); }
                catch (Exception e) { reply(id, false, "failed"); }
            });
        }
    }

    class Host {
        /**
         * Bridge methods run on a WebView thread, so view work is posted to the UI thread.
         */
        @JavascriptInterface public void openDapp(String url) { runOnUiThread(() -> MainActivity.this.openDapp(url)); }
        @JavascriptInterface public void closeDapp() { runOnUiThread(MainActivity.this::closeDapp); }
        // The wallet reports its bottom bar height (CSS px) so the dapp sheet
        //  docks above it instead of covering it.
        @JavascriptInterface public void setBar(int cssPx) {
            runOnUiThread(() -> {
                // CSS px times density, e.g. 64 CSS px at density 3 gives a margin of 192 device
                // px.
                barPx = Math.round(cssPx * getResources().getDisplayMetrics().density);
                if (dappBox != null) {
                    // The cast holds because makeDapp adds the box to the FrameLayout root.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dappBox.getLayoutParams();
                    lp.bottomMargin = barPx; dappBox.setLayoutParams(lp);
                }
            });
        }
        // The wallet page returns a result or error for a dapp request.
        @JavascriptInterface public void dappReply(String json) {
            runOnUiThread(() -> {
                try {
                    JSONObject r = new JSONObject(json);
                    // A subclass sees the reply before any id lookup and can stop it going
                    // further.
                    if (onExternalReply(r)) return; // consumed by a subclass
                    // The id is the native one; an unknown id finds no proxy and nothing is
                    // posted.
                    String nid = r.getString("id");
                    JavaScriptReplyProxy p = pending.remove(nid);
                    String[] ids = pendingIds.remove(nid);
                    if (ids != null) r.put("id", ids[0]); // restore the dapp's own id
                    // p is null when the request was already failed or answered.
                    if (p != null) { try { p.postMessage(r.toString()); } catch (Exception ignored) {} }
                    // The sheet reappears only when the last open approval is answered, e.g. two
                    // signing requests need two replies with approve set to true.
                    if (r.optBoolean("approve") && approving > 0) { approving--; if (approving == 0 && dappBox != null) dappBox.setVisibility(View.VISIBLE); }
                } catch (Exception ignored) {}
            });
        }
        // The wallet page mirrors its watchlist so the background WatchWorker can read it.
        @JavascriptInterface public void setWatch(String json) {
            // Null or oversized lists over 200000 chars are ignored; others replace the stored
            // list.
            if (json == null || json.length() > 200000) return;
            getSharedPreferences("watch", MODE_PRIVATE).edit().putString("list", json).apply();
            // Rescheduled after every write so the worker picks up the new list.
            WatchWorker.reschedule(getApplicationContext());
        }
        // The wallet mirrors its alert signals for the WatchWorker.
        @JavascriptInterface public void setSignals(String json) {
            // Signals have a much smaller cap of 2000 chars.
            if (json == null || json.length() > 2000) return;
            getSharedPreferences("watch", MODE_PRIVATE).edit().putString("signals", json).apply();
            WatchWorker.reschedule(getApplicationContext());
        }
        // ML Kit code scanner, QR codes only. The scanner module is installed
        // first; the scan starts whether or not that install succeeds.
        @JavascriptInterface public void scanQr() {
            runOnUiThread(() -> {
                // A second call while a scan is in flight does nothing.
                if (scanning) return;
                scanning = true;
                // Safety net: re-enable scanning after a while even if no callback fires.
                root.postDelayed(() -> scanning = false, 20000);
                final GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .enableAutoZoom().build();
                final GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(MainActivity.this, opts);
                ModuleInstallClient mic = ModuleInstall.getClient(MainActivity.this);
                // Asks Play services to install the scanner module if it is not present yet.
                ModuleInstallRequest req = ModuleInstallRequest.newBuilder().addApi(scanner).build();
                mic.installModules(req)
                        .addOnSuccessListener(r -> startScan(scanner))
                        .addOnFailureListener(e -> startScan(scanner)); // try anyway
            });
        }
        private void startScan(GmsBarcodeScanner scanner) {
            scanner.startScan()
                .addOnSuccessListener(code -> {
                    String raw = code.getRawValue();
                    // Null values and values of 4096 chars or more are dropped without telling the
                    // page.
                    if (raw == null || raw.length() >= 4096) return;
                    if (web != null) web.evaluateJavascript(
                            "window.__qrResult&&window.__qrResult(" + JSONObject.quote(raw) + ")", null);
                })
                .addOnFailureListener(e -> {
                    // valueOf turns a null message into "null", so the lower-casing below cannot
                    // throw.
                    String msg = String.valueOf(e.getMessage());
                    // A cancelled scan stays quiet; other failures show a toast
                    // while the dapp sheet is visible.
                    if (dappBox != null && dappBox.getVisibility() == View.VISIBLE
                            && !msg.toLowerCase().contains("cancel")) {
                        // A message mentioning "download" or "waiting" gets the still-downloading
                        // text; any other gets the update text.
                        String friendly = (msg.toLowerCase().contains("download") || msg.toLowerCase().contains("waiting"))
                                ? "The QR scanner is still downloading. Stay online and try again in a minute."
                                : "The QR scanner could not start. Update Google Play services and try again.";
                        android.widget.Toast.makeText(MainActivity.this, friendly, android.widget.Toast.LENGTH_LONG).show();
                    }
                    // The page hears of every failure, cancels included.
                    if (web != null) web.evaluateJavascript(
                            "window.__qrError&&window.__qrError(" + JSONObject.quote(msg) + ")", null); })
                // Clear the in-flight flag when the scan task settles, so the
                // next scan can start.
                .addOnCompleteListener(t -> scanning = false);
        }
        // The wallet reads its mirrored watchlist.
        @JavascriptInterface public String getWatch() {
            // Returns "" when no list has been stored.
            return getSharedPreferences("watch", MODE_PRIVATE).getString("list", "");
        }
        @JavascriptInterface public void askNotify() {
            // Runtime notification permission exists only from API 33; earlier versions skip the
            // request.
            runOnUiThread(() -> { if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7); });
        }
        // Show a notification through WatchWorker.
        @JavascriptInterface public void notify(String title, String body) {
            // Null title or body arrive as the text "null".
            WatchWorker.post(getApplicationContext(), String.valueOf(title), String.valueOf(body), true);
        }
        // Forward a wallet event to the dapp's event listeners through the
        //  most recent reply proxy.
        @JavascriptInterface public void dappEvent(String json) {
            runOnUiThread(() -> {
                // The JSON goes as is, so it needs an event field for the injected script to route
                // it to listeners; only the page behind the latest request receives it.
                if (lastProxy != null) { try { lastProxy.postMessage(json); } catch (Exception ignored) {} }
            });
        }
    }
}
