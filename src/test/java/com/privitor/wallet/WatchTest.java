/*
 * Tests watchlist price alerts, agent signal notifications and the page's notification bridges.
 * The page stores the list and the signal settings in the "watch" preferences through Host, and
 * setWatch and setSignals enqueue or cancel the unique "adaq-watch" work. run() calls
 * WatchWorker.doWork directly against PriceServers, whose maps set the prices and the signal
 * board. The tests then read the posted notifications and what the worker wrote back: fired level
 * rules are removed, ref prices saved, a dirty flag set, and every board item recorded in
 * signals_seen so that it is notified at most once.
 */
package com.privitor.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.privitor.wallet.stubs.PriceServers;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Watchlist alerts, agent signals and notifications: WatchWorker and the page's watch bridges. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * A token address used by several entries; PriceServers keys prices by a chain id and the
     * lower-case address.
     */
    static final String USDC = "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48";
    MainActivity a;
    MainActivity.Host host;
    PriceServers servers;
    SharedPreferences watch;

    @Before public void start() throws Exception {
        a = MainActivityTest.launch().get();
        host = (MainActivity.Host) shadowOf(a.web).getJavascriptInterface("PrivitorHost");
        servers = PriceServers.start();
        watch = a.getSharedPreferences("watch", Context.MODE_PRIVATE);
        // Granted up front so the worker can post; the last test denies it again.
        shadowOf((Application) a.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** One periodic run, the worker built and run as WorkManager runs it. */
    ListenableWorker.Result run() {
        // doWork runs synchronously here, so its Result can be compared directly.
        return TestListenableWorkerBuilder.from(a.getApplicationContext(), WatchWorker.class).build().doWork();
    }

    List<Notification> posted() {
        return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The one posted notification with this title. */
    Notification titled(String title) {
        Notification found = null;
        // Fails if two notifications share a title, so each title check also proves no duplicate
        // was posted.
        for (Notification n : posted()) if (title.equals(text(n, Notification.EXTRA_TITLE))) { assertNull(found); found = n; }
        assertNotNull(title, found);
        return found;
    }

    static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    WorkInfo.State watchWork() throws Exception {
        ShadowLooper.idleMainLooper();
        List<WorkInfo> w = WorkManager.getInstance(a).getWorkInfosForUniqueWork("adaq-watch").get();
        // The state of the latest WorkInfo under the unique name, or null if none was ever
        // enqueued.
        return w.isEmpty() ? null : w.get(w.size() - 1).getState();
    }

    @Test public void setWatchSchedulesTheWorker() throws Exception {
        assertEquals("", host.getWatch());
        String list = "[{\"s\":\"USDC\",\"k\":\"eth\",\"a\":\"" + USDC + "\",\"rules\":{\"above\":1.1}}]";
        host.setWatch(list);
        assertEquals(list, host.getWatch());
        assertEquals(WorkInfo.State.ENQUEUED, watchWork());

        // A list with no rules left cancels the work while signals are off; turning signals on
        // enqueues it again.
        host.setWatch("[{\"s\":\"USDC\",\"k\":\"eth\",\"a\":\"" + USDC + "\",\"rules\":{}}]");
        assertEquals(WorkInfo.State.CANCELLED, watchWork());
        host.setSignals("{\"on\":true}");
        assertEquals(WorkInfo.State.ENQUEUED, watchWork());

        // An oversized list is refused and the stored list stays as it was.
        host.setWatch("[" + " ".repeat(200000) + "]");
        assertTrue(host.getWatch().startsWith("[{\"s\":\"USDC\""));
    }

    @Test public void runPricesTheListAndNotifies() throws Exception {
        servers.tokens.put("1:" + USDC.toLowerCase(), 1.25);
        servers.tokens.put("43114:0x0000000000000000000000000000000000000000", 40.0);
        servers.marks.put("BTC", 60000.0);
        servers.marks.put("ETH", 2000.0);
        // USDC at 1.25 is above 1.2 and fires; BTC at 60000 is below 61000 and fires, and its 20%
        // rise from ref 50000 exceeds the 5% move and fires too; ETH has no ref, so it only
        // records 2000; AVAX falls from 50 to 40, a 20% drop past 10, and fires; X and Y get no
        // price. That makes four posts.
        JSONArray list = new JSONArray()
            .put(new JSONObject("{\"s\":\"USDC\",\"k\":\"eth\",\"a\":\"" + USDC + "\",\"rules\":{\"above\":1.2}}"))
            .put(new JSONObject("{\"kind\":\"perp\",\"coin\":\"BTC\",\"rules\":{\"below\":61000,\"move\":5},\"ref\":50000}"))
            .put(new JSONObject("{\"kind\":\"perp\",\"coin\":\"ETH\",\"rules\":{\"move\":5}}"))
            .put(new JSONObject("{\"s\":\"AVAX\",\"k\":\"avax\",\"a\":null,\"rules\":{\"move\":10},\"ref\":50}"))
            .put(new JSONObject("{\"s\":\"X\",\"k\":\"sol\",\"a\":\"" + USDC + "\",\"rules\":{\"above\":1}}"))
            .put(new JSONObject("{\"s\":\"Y\",\"k\":\"eth\",\"a\":\"0x12&chain=56\",\"rules\":{\"above\":1}}"));
        watch.edit().putString("list", list.toString()).commit();

        assertEquals(ListenableWorker.Result.success(), run());
        // One info request covers both perp marks, and the two token requests are for USDC and
        // AVAX.
        assertEquals(1, servers.infoRequests.get());
        assertEquals(2, servers.tokenRequests.get());
        assertEquals(4, posted().size());
        assertEquals("Now $1.2500", text(titled("USDC is above $1.2000"), Notification.EXTRA_TEXT));
        titled("BTC perp is below $61,000.00");
        titled("BTC perp up 20.0%");
        Notification avax = titled("AVAX down 20.0%");
        assertEquals("Now $40.0000, was $50.0000", text(avax, Notification.EXTRA_TEXT));
        for (Notification x : posted()) assertEquals("alerts", x.getChannelId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(avax.contentIntent).getSavedIntent().getComponent().getClassName());

        JSONArray saved = new JSONArray(watch.getString("list", ""));
        assertTrue(watch.getBoolean("dirty", false));
        // A fired level rule is removed so that it fires once, and each priced entry's ref moves
        // to the current price.
        assertFalse(saved.getJSONObject(0).getJSONObject("rules").has("above"));
        assertEquals(1.25, saved.getJSONObject(0).getDouble("ref"), 0);
        assertFalse(saved.getJSONObject(1).getJSONObject("rules").has("below"));
        assertEquals(60000, saved.getJSONObject(1).getDouble("ref"), 0);
        assertEquals(2000, saved.getJSONObject(2).getDouble("ref"), 0);
        assertFalse(saved.getJSONObject(4).has("ref"));
        assertFalse(saved.getJSONObject(5).has("ref"));

        // Nothing changes: the list is not written back.
        watch.edit().putBoolean("dirty", false).commit();
        assertEquals(ListenableWorker.Result.success(), run());
        assertEquals(4, posted().size());
        assertFalse(watch.getBoolean("dirty", false));

        servers.down = true;
        // Any failed price request makes the run ask for a retry.
        assertEquals(ListenableWorker.Result.retry(), run());

        // A later entry's request fails after an earlier one fired: the fired rule is saved, so the retry doesn't post it again.
        servers.down = false;
        watch.edit().putString("list", "[{\"s\":\"USDC\",\"k\":\"eth\",\"a\":\"" + USDC + "\",\"rules\":{\"above\":1.2}},"
            + "{\"s\":\"Z\",\"k\":\"base\",\"a\":\"" + USDC + "\",\"rules\":{\"above\":1}}]").commit();
        // Z has no price, so each run ends in retry; the first run has already fired and saved the
        // USDC rule, so the second run posts nothing new and the total stays at five.
        assertEquals(ListenableWorker.Result.retry(), run());
        assertEquals(ListenableWorker.Result.retry(), run());
        assertEquals(5, posted().size());
    }

    @Test public void signals() throws Exception {
        watch.edit().putString("signals", "{\"on\":true,\"min\":\"Safe\"}")
            .putString("list", "[]").commit();
        // With min Safe only Safe items qualify, and the first run posts nothing, only recording
        // what is already on the board under keys such as l|coin|side|tf for levels and
        // s|coin|side|tf for signals.
        servers.board = new JSONObject("{\"levels\":[{\"coin\":\"BTC\",\"side\":\"long\",\"tf\":\"1h\",\"grade\":\"Safe\",\"score\":80,\"dist_pct\":\"2.5\"}],"
            + "\"signals\":[{\"coin\":\"ETH\",\"side\":\"short\",\"tf\":\"4h\",\"score\":70}]}");
        run();
        assertEquals(0, posted().size());
        JSONObject seen = new JSONObject(watch.getString("signals_seen", "{}"));
        assertTrue(seen.has("l|BTC|long|1h") && seen.has("s|ETH|short|4h"));

        // An entry older than two days is pruned from signals_seen on the next run.
        seen.put("l|OLD|long|1h", System.currentTimeMillis() - 2 * 86_400_000L - 1);
        watch.edit().putString("signals_seen", seen.toString()).commit();
        servers.board.getJSONArray("levels")
            .put(new JSONObject("{\"coin\":\"SOL\",\"side\":\"short\",\"tf\":\"1d\",\"grade\":\"Fair\",\"score\":60,\"dist_pct\":\"1\"}"))
            .put(new JSONObject("{\"coin\":\"AVAX\",\"side\":\"long\",\"tf\":\"1h\",\"grade\":\"Safe\",\"score\":90,\"dist_pct\":\"0.8\"}"));
        servers.board.getJSONArray("signals").put(new JSONObject("{\"coin\":\"SOL\",\"side\":\"long\",\"tf\":\"1h\",\"score\":75}"));
        run();
        // Only the Safe AVAX level posts: the SOL level is Fair and the SOL signal is not notified
        // while trades is off, yet both are still marked seen.
        assertEquals(1, posted().size());
        Notification n = titled("Floor · long idea: AVAX");
        // The text reads timeframe · grade score/100, and the subtext gives dist_pct as the
        // distance from the level.
        assertEquals("1h · Safe 90/100", text(n, Notification.EXTRA_TEXT));
        assertEquals("0.8% from the level", text(n, Notification.EXTRA_SUB_TEXT));
        assertEquals("alerts", n.getChannelId());
        assertFalse(new JSONObject(watch.getString("signals_seen", "{}")).has("l|OLD|long|1h"));

        watch.edit().putString("signals", "{\"on\":true,\"min\":\"all\",\"trades\":true}").commit();
        servers.board.getJSONArray("levels").put(new JSONObject("{\"coin\":\"DOGE\",\"side\":\"long\",\"tf\":\"1h\",\"grade\":\"Weak\"}"));
        servers.board.getJSONArray("signals").put(new JSONObject("{\"coin\":\"BTC\",\"side\":\"long\",\"tf\":\"1h\",\"score\":88}"));
        run();
        // With min all and trades on, the DOGE level and the BTC signal post; the SOL items,
        // already seen, do not.
        assertEquals(3, posted().size());
        titled("Floor · long idea: DOGE");
        titled("Agent signal: LONG BTC");
    }

    @Test public void pageNotificationsAndPermission() {
        host.notify("Sent 1 AVAX", "To 0x52…9EE7 · Avalanche");
        Notification n = posted().get(0);
        // Page notifications use the adaq_tx channel, and the body is split at " · " into text and
        // subtext.
        assertEquals("adaq_tx", n.getChannelId());
        assertEquals("To 0x52…9EE7", text(n, Notification.EXTRA_TEXT));
        assertEquals("Avalanche", text(n, Notification.EXTRA_SUB_TEXT));

        shadowOf((Application) a.getApplicationContext()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied nothing posts, and askNotify asks for the permission.
        host.notify("Sent", "again");
        assertEquals(1, posted().size());
        host.askNotify();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
