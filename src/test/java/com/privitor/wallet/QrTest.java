package com.privitor.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.privitor.wallet.stubs.CodeScanner;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** QR scans that the wallet page starts through PrivitorHost.scanQr. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {
    MainActivity a;
    MainActivity.Host host;
    ShadowWebView page;

    @Before public void start() throws Exception {
        a = MainActivityTest.launch().get();
        page = shadowOf(a.web);
        host = (MainActivity.Host) page.getJavascriptInterface("PrivitorHost");
    }

    /** Lets the scan's tasks (Play services answers on its own thread) settle until the condition holds. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    String heard() { return String.valueOf(page.getLastEvaluatedJavascript()); }

    /** One test for all stand-in scans: Play services keeps its own state across tests of one sandbox. */
    @Test @Config(shadows = CodeScanner.class)
    public void scans() throws Exception {
        CodeScanner.holdUp("ethereum:0x52908400098527886E0F7030069857D2E4169EE7");
        host.scanQr();
        host.scanQr();
        settle(() -> heard().startsWith("window.__qrResult"));
        assertEquals("window.__qrResult&&window.__qrResult(\"ethereum:0x52908400098527886E0F7030069857D2E4169EE7\")", heard());
        assertEquals(1, CodeScanner.scans());

        a.web.evaluateJavascript("before", null);
        CodeScanner.holdUp("x".repeat(4096));
        host.scanQr();
        settle(() -> CodeScanner.scans() == 2);
        assertEquals("before", heard());

        // A cancel with the sheet visible: the page hears it, no toast shows.
        host.openDapp("https://app.dex.example/");
        CodeScanner.holdUp(null);
        host.scanQr();
        settle(() -> heard().startsWith("window.__qrError"));
        assertTrue(heard().contains("cancelled"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void playServicesFailureReachesThePage() throws Exception {
        host.openDapp("https://app.dex.example/");
        host.scanQr();
        settle(() -> heard().startsWith("window.__qrError"));
        assertEquals("The QR scanner could not start. Update Google Play services and try again.", ShadowToast.getTextOfLatestToast());
    }
}
