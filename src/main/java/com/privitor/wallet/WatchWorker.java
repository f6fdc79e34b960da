/*
 * Periodic background job that, on each run, first checks the agent endpoint for new level and
 * trade-signal events, then prices every watchlist entry that has rules and posts a notification
 * when an above, below or move rule is met. All state lives in the "watch" preferences: the
 * watchlist JSON array, the signal settings and a map of already-seen signal keys. Fired above and
 * below rules are removed and move anchors reset, and the list is written back only when something
 * changed. schedule and reschedule switch the periodic work on or off from those same preferences.
 */
package com.privitor.wallet;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background price and signal alerts. Runs every 15 minutes via WorkManager,
 * fetches public prices and notifies when a watchlist rule is met. It never
 * signs anything.
 *
 * The watchlist is read from SharedPreferences.
 */
public class WatchWorker extends Worker {
    /**
     * WORK names the unique periodic job, PREFS and KEY locate the watchlist array, and CH and
     * CH_TX are the alert and transaction notification channel ids.
     */
    static final String WORK = "adaq-watch", PREFS = "watch", KEY = "list", CH = "alerts", CH_TX = "adaq_tx";
    /**
     * SIG holds a JSON settings object read for on, min and trades; SIG_SEEN holds a JSON map from
     * event key to the time it was first seen.
     */
    static final String SIG = "signals", SIG_SEEN = "signals_seen";
    // Agent-signals endpoint.
    static final String AGENT = "https://agent.example/functions/v1/agent";
    /**
     * Sent as the apikey header on every agent request.
     */
    static final String AGENT_KEY = "YOUR_AGENT_API_KEY";

    public WatchWorker(Context c, WorkerParameters p) { super(c, p); }

    /** Idempotent: existing periodic work is kept. */
    static void schedule(Context c, boolean enabled) {
        WorkManager wm = WorkManager.getInstance(c);
        if (!enabled) { wm.cancelUniqueWork(WORK); return; }
        // WorkManager runs the job roughly every 15 minutes and only while a network is connected.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WatchWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        // KEEP leaves an already scheduled job untouched, so calling this repeatedly doesn't
        // restart its timer.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Schedules the worker when an {above,below,move} rule exists or
     *  signals are on; cancels it otherwise. */
    static void reschedule(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String list = p.getString(KEY, "");
        // A plain text search on the stored JSON: any occurrence of one of the quoted rule names
        // counts, without parsing the list.
        boolean anyRule = list.contains("\"above\"") || list.contains("\"below\"") || list.contains("\"move\"");
        boolean sig = false;
        // Unreadable settings leave sig false, so only the watchlist decides.
        try { sig = new JSONObject(p.getString(SIG, "{}")).optBoolean("on"); } catch (Exception ignored) {}
        schedule(c, anyRule || sig);
    }

    static void post(Context c, String title, String text) { post(c, title, text, false); }

    /** Transactions post to their own channel, alerts to another. */
    static void post(Context c, String title, String text, boolean tx) {
        // On API 33 and above, without the notification permission, nothing is posted and no
        // channel is created.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
        String ch = tx ? CH_TX : CH;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The channel is created only when missing; an existing channel is reused as it is.
        if (nm.getNotificationChannel(ch) == null) {
            NotificationChannel nc = new NotificationChannel(ch,
                tx ? "Transactions" : "Price alerts",
                NotificationManager.IMPORTANCE_HIGH);
            nc.setDescription(tx ? "Swaps, sends and bridges from your NOVEX wallet"
                                 : "Alerts from your watchlist");
            nc.enableLights(true);
            nc.setLightColor(0xFFE84142);
            nm.createNotificationChannel(nc);
        }
        if (title == null) title = "";
        if (text == null) text = "";
        // A short last " · " clause of the text becomes the sub text.
        {
            // For example "1h · Safe 80/100 · 2.5% from the level" splits into the text "1h · Safe
            // 80/100" and the sub text "2.5% from the level", because that last clause is under 40
            // characters from its separator.
            int dot = text.lastIndexOf(" \u00b7 ");
            String sub = null;
            if (dot > 0 && (text.length() - dot) < 40) { sub = text.substring(dot + 3).trim(); text = text.substring(0, dot).trim(); }
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent that opens MainActivity.
            PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String cat = tx ? NotificationCompat.CATEGORY_STATUS : NotificationCompat.CATEGORY_RECOMMENDATION;
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, ch)
                .setSmallIcon(R.drawable.ic_stat_adaq)
                .setColor(0xFFE84142)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(cat)
                .setShowWhen(true).setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
            if (sub != null && !sub.isEmpty()) b.setSubText(sub);
            try { // large icon = the app launcher icon
                Bitmap big = BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher);
                if (big != null) b.setLargeIcon(big);
            } catch (Exception ignored) {}
            try {
                // Masking keeps the id non-negative, and it changes with every call, so a new
                // notification doesn't replace earlier ones.
                NotificationManagerCompat.from(c).notify((int) (System.nanoTime() & 0x7fffffff), b.build());
            } catch (SecurityException ignored) {} // permission raced away
        }
    }

    static String http(String url, String post) throws Exception { return http(url, post, null); }

    /** GET, or POST of a JSON body when post is non-null; the response is capped at about 8 MB. */
    static String http(String url, String post, String apikey) throws Exception {
        // Any non-2xx status or network failure throws from here out to the caller.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (apikey != null) con.setRequestProperty("apikey", apikey);
        con.setConnectTimeout(15000); con.setReadTimeout(20000);
        if (post != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("content-type", "application/json");
            try (OutputStream os = con.getOutputStream()) { os.write(post.getBytes(StandardCharsets.UTF_8)); }
            catch (Exception e) { con.disconnect(); throw e; }
        }
        try (InputStream is = con.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // The cap is checked after each write, so the result can exceed 8,000,000 bytes by up
            // to one buffer before reading stops.
            for (int n; (n = is.read(b)) > 0; ) { bo.write(b, 0, n); if (bo.size() > 8_000_000) break; }
            return bo.toString("UTF-8");
        } finally { con.disconnect(); }
    }

    /** Watchlist chain key → LiFi chain id, 0 when unsupported. */
    static int chainId(String k) {
        // A null key is treated like an unknown one and gives 0.
        switch (k == null ? "" : k) {
            case "eth": return 1;
            case "base": return 8453;
            case "bsc": return 56;
            case "avax": return 43114;
            case "rh": return 4663;
            default: return 0;
        }
    }

    /**
     * Examples: 1234.5 gives "$1,234.50", 2.5 gives "$2.5000" and 0.05 gives "$0.05000" (four
     * significant digits).
     */
    static String usd(double p) {
        if (p >= 1000) return String.format(Locale.US, "$%,.2f", p);
        if (p >= 1) return String.format(Locale.US, "$%.4f", p);
        return String.format(Locale.US, "$%.4g", p);
    }

    /** Levels and signal alerts. The first run only marks the current board
     *  as seen, so only new events notify. Levels notify when their grade
     *  meets the user's `min` filter; trade signals only when `trades` is on.
     *  Seen keys older than two days are pruned. */
    static void signals(Context c, SharedPreferences p) {
        try {
            JSONObject sig = new JSONObject(p.getString(SIG, "{}"));
            if (!sig.optBoolean("on")) return;
            String min = sig.optString("min", "Fair");
            boolean trades = sig.optBoolean("trades"); // opt-in
            // Any network or parse failure drops to the catch below, leaving the seen map
            // unchanged for the next run.
            JSONObject resp = new JSONObject(http(AGENT, "{\"action\":\"signals\"}", AGENT_KEY));
            JSONObject seen = new JSONObject(p.getString(SIG_SEEN, "{}"));
            // When the seen map is empty, every event is only recorded, not posted. If pruning
            // ever empties the map, the next run counts as a first run again.
            boolean first = seen.length() == 0;
            long now = System.currentTimeMillis();
            JSONArray lv = resp.optJSONArray("levels");
            if (lv != null) for (int i = 0; i < lv.length(); i++) {
                JSONObject level = lv.getJSONObject(i);
                boolean isLong = "long".equals(level.optString("side")); // long = floor
                // An event is identified by coin, side and timeframe, so the same level stays
                // silent until its key is pruned.
                String key = "l|" + level.optString("coin") + "|" + level.optString("side") + "|" + level.optString("tf");
                if (seen.has(key)) continue;
                seen.put(key, now);
                String g = level.optString("grade");
                // Example: with min "Fair", want is 2, so a "Safe" level (3) posts and any grade
                // other than Safe or Fair (1) is skipped. Only min "all" (0) lets every grade
                // through.
                int rank = "Safe".equals(g) ? 3 : "Fair".equals(g) ? 2 : 1;
                int want = "Safe".equals(min) ? 3 : "all".equals(min) ? 0 : 2;
                if (first || rank < want) continue; // no flood on first run / honor the filter
                post(c, (isLong ? "Floor · long idea: " : "Ceiling · short idea: ") + level.optString("coin"),
                    level.optString("tf") + " · " + g + " " + level.optInt("score") + "/100 · " + level.optString("dist_pct") + "% from the level");
            }
            JSONArray sg = resp.optJSONArray("signals");
            if (sg != null) for (int i = 0; i < sg.length(); i++) {
                JSONObject signal = sg.getJSONObject(i);
                String key = "s|" + signal.optString("coin") + "|" + signal.optString("side") + "|" + signal.optString("tf");
                if (seen.has(key)) continue;
                seen.put(key, now);
                // Trade signals are still marked as seen while trades is off, so turning it on
                // later doesn't replay old ones.
                if (first || !trades) continue;
                post(c, "Agent signal: " + signal.optString("side").toUpperCase(Locale.US) + " " + signal.optString("coin"),
                    signal.optString("tf") + " · score " + signal.optInt("score"));
            }
            // Prune state older than 2 days.
            JSONObject pruned = new JSONObject();
            Iterator<String> it = seen.keys();
            // Keys first seen two days or more ago are dropped; a key still on the board is then
            // recorded as new and can notify again.
            while (it.hasNext()) { String k = it.next(); if (now - seen.optLong(k) < 2 * 86_400_000L) pruned.put(k, seen.optLong(k)); }
            p.edit().putString(SIG_SEEN, pruned.toString()).apply();
        } catch (Exception ignored) {} // next run retries
    }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Levels/signals run first, independent of watchlist parse errors.
        signals(c, p);
        try {
            JSONArray list = new JSONArray(p.getString(KEY, "[]"));
            // The perp price map is filled lazily by the first perp entry and reused by the rest
            // of the loop.
            JSONObject hlPerps = null; // fetched once; prices keyed by perp coin
            boolean dirtied = false;
            try { for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.getJSONObject(i);
                JSONObject rules = it.optJSONObject("rules");
                if (rules == null || rules.length() == 0) continue;
                boolean perp = "perp".equals(it.optString("kind"));
                double price;
                String name;
                if (perp) {
                    name = it.optString("coin") + " perp";
                    if (hlPerps == null) { // only when a perp rule exists
                        // The response is a two-element array: a meta object whose universe lists
                        // coins, and a parallel array of contexts. Index j of each describes the
                        // same coin.
                        JSONArray r = new JSONArray(http("https://api.hyperliquid.xyz/info", "{\"type\":\"metaAndAssetCtxs\"}"));
                        JSONArray uni = r.getJSONObject(0).getJSONArray("universe");
                        JSONArray ctx = r.getJSONArray(1);
                        hlPerps = new JSONObject();
                        for (int j = 0; j < uni.length() && j < ctx.length(); j++)
                            hlPerps.put(uni.getJSONObject(j).getString("name"), ctx.getJSONObject(j).optDouble("markPx", 0));
                    }
                    // A coin missing from the map prices at 0 and is skipped below.
                    price = hlPerps.optDouble(it.optString("coin"), 0);
                } else {
                    name = it.optString("s", "Token");
                    int cid = chainId(it.optString("k"));
                    if (cid == 0) continue; // unsupported chain
                    // A null "a" field uses a fixed fallback address.
                    String addr = it.isNull("a") ? "0x0000000000000000000000000000000000000000" : it.optString("a");
                    // Addresses are put into a query string: allow exactly 0x + 40 hex.
                    if (!addr.matches("0x[0-9a-fA-F]{40}")) continue;
                    // A missing priceUSD reads as 0, which skips the entry.
                    price = new JSONObject(http("https://li.quest/v1/token?chain=" + cid + "&token=" + addr, null))
                        .optDouble("priceUSD", 0);
                }
                if (!(price > 0)) continue; // unknown price = skip, never fire
                double above = rules.optDouble("above", 0), below = rules.optDouble("below", 0), move = rules.optDouble("move", 0);
                double ref = it.optDouble("ref", 0);
                // Above and below rules fire once: they are removed from the entry after
                // notifying.
                if (above > 0 && price >= above) { post(c, name + " is above " + usd(above), "Now " + usd(price)); rules.remove("above"); dirtied = true; }
                if (below > 0 && price <= below) { post(c, name + " is below " + usd(below), "Now " + usd(price)); rules.remove("below"); dirtied = true; }
                // Example: ref 100, price 110, move 5 gives a 10% change, which is at least 5, so
                // it posts "up 10.0%" and sets ref to 110.
                if (move > 0 && ref > 0 && Math.abs(price / ref - 1) * 100 >= move) {
                    post(c, name + (price > ref ? " up " : " down ") +
                        String.format(Locale.US, "%.1f%%", Math.abs(price / ref - 1) * 100), "Now " + usd(price) + ", was " + usd(ref));
                    it.put("ref", price); dirtied = true; // re-anchor so it can fire again on the next move
                }
                // A move rule can't fire on the run that first sets ref, because the check above
                // needs ref > 0.
                if (!(ref > 0)) { it.put("ref", price); dirtied = true; } // first sight anchors the move monitor
            } } finally {
                // The list is saved only when a rule or ref changed, also when a later entry
                // throws, so fired alerts don't post again on the retry. The dirty flag marks that
                // the worker rewrote it.
                if (dirtied) p.edit().putString(KEY, list.toString()).putBoolean("dirty", true).apply();
            }
            // Any exception while pricing returns retry after the save above, so WorkManager runs
            // the job again later.
            return Result.success();
        } catch (Exception e) { return Result.retry(); }
    }
}
