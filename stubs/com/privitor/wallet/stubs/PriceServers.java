/*
 * Stand-in for the three servers WatchWorker calls, which can't be had here: Hyperliquid's info API
 * (https://api.hyperliquid.xyz/info), LI.FI's token API (https://li.quest/v1/token) and the agent's
 * signal board (https://agent.example/functions/v1/agent). One HTTPS server on 127.0.0.1:443, with
 * a certificate made here for those names, which the JVM is set to trust; stubs/hosts points the
 * names at this machine. Each answer is computed from the request and from the marks, token prices
 * and board that a test gives it.
 */
package com.privitor.wallet.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PriceServers {
    /** Perp coin → mark price. */
    public final Map<String, Double> marks = new ConcurrentHashMap<>();
    /** "chainId:address" (address in lower case) → USD price. */
    public final Map<String, Double> tokens = new ConcurrentHashMap<>();
    /** The agent's board: {"levels":[…],"signals":[…]}. */
    public volatile JSONObject board = new JSONObject();
    /** When set, every request fails with status 500. */
    public volatile boolean down;
    public final AtomicInteger infoRequests = new AtomicInteger(), tokenRequests = new AtomicInteger();

    private static PriceServers running;

    /** The servers, started on first use; the state of an earlier use is cleared. */
    public static synchronized PriceServers start() throws Exception {
        if (running == null) running = new PriceServers();
        running.marks.clear(); running.tokens.clear(); running.board = new JSONObject(); running.down = false;
        running.infoRequests.set(0); running.tokenRequests.set(0);
        return running;
    }

    private PriceServers() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().commonName("price stand-in")
                .addSubjectAlternativeName("api.hyperliquid.xyz").addSubjectAlternativeName("li.quest")
                .addSubjectAlternativeName("agent.example").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()));
        s.createContext("/", this::handle);
        s.start();
    }

    private void handle(HttpExchange x) {
        int status = 200;
        String body;
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (down) { status = 500; body = "{\"error\":\"down\"}"; }
            else if (host.equals("api.hyperliquid.xyz") && path.equals("/info")) {
                infoRequests.incrementAndGet();
                if (!"metaAndAssetCtxs".equals(new JSONObject(in).optString("type"))) { status = 422; body = "{\"error\":\"type\"}"; }
                else {
                    JSONArray universe = new JSONArray(), ctxs = new JSONArray();
                    for (Map.Entry<String, Double> e : marks.entrySet()) {
                        // Every coin gets szDecimals 2, and each universe entry and asset context
                        // carry only these fields. The real info API gives each coin its own size
                        // decimals and more fields per entry.
                        universe.put(new JSONObject().put("name", e.getKey()).put("szDecimals", 2));
                        ctxs.put(new JSONObject().put("markPx", String.valueOf(e.getValue())));
                    }
                    body = new JSONArray().put(new JSONObject().put("universe", universe)).put(ctxs).toString();
                }
            } else if (host.equals("li.quest") && path.equals("/v1/token")) {
                tokenRequests.incrementAndGet();
                Map<String, String> q = new ConcurrentHashMap<>();
                for (String kv : String.valueOf(x.getRequestURI().getQuery()).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
                // A token is found here only by numeric chain id and address. LI.FI's token API
                // also takes chain keys and token symbols, and its answer carries more fields,
                // such as symbol and decimals.
                String address = q.getOrDefault("token", "").toLowerCase(Locale.US);
                Double price = tokens.get(q.get("chain") + ":" + address);
                if (price == null) { status = 404; body = "{\"message\":\"No token found\"}"; }
                else body = new JSONObject().put("chainId", Integer.parseInt(q.get("chain"))).put("address", address)
                        .put("priceUSD", String.valueOf(price)).toString();
            } else if (host.equals("agent.example") && path.equals("/functions/v1/agent")) {
                if (x.getRequestHeaders().getFirst("apikey") == null) { status = 401; body = "{\"error\":\"apikey\"}"; }
                else if (!"signals".equals(new JSONObject(in).optString("action"))) { status = 400; body = "{\"error\":\"action\"}"; }
                else body = board.toString();
            } else { status = 404; body = "{}"; }
        } catch (Exception e) { status = 400; body = "{\"error\":\"bad request\"}"; }
        try {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("content-type", "application/json");
            x.sendResponseHeaders(status, out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {}
    }
}
