/*
 * Exercises the wallet page's biometric vault end to end, by calling the Bio bridge object that
 * the launched activity registered on its WebView. Each test installs AndroidKeyStore before
 * launching the activity the way the launcher does. BiometricSensor passes or cancels the prompt.
 * Every answer returns as a window.__bio script evaluated on the page, which heard() reads back.
 */
package com.privitor.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.privitor.wallet.stubs.AndroidKeyStore;
import com.privitor.wallet.stubs.BiometricSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The wallet page's biometric vault, through the PrivitorBio bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class BioTest {
    ActivityController<? extends MainActivity> c;
    MainActivity a;
    MainActivity.Bio bio;

    @Before public void start() throws Exception {
        // Installed before launch, so the key store is in place for the whole life of the
        // activity.
        AndroidKeyStore.install();
        c = MainActivityTest.launch();
        a = c.get();
        bio = (MainActivity.Bio) shadowOf(a.web).getJavascriptInterface("PrivitorBio");
    }

    /** What the page's window.__bio heard last. */
    String heard() {
        // The bridge answers through the main looper, so the queue is drained first; reading
        // before that would return an older script.
        ShadowLooper.idleMainLooper();
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }

    @Test public void enrollThenUnlock() {
        assertTrue(bio.available());
        assertFalse(bio.has());
        // The first argument is the secret to store and the second is a request id, which comes
        // back as the first argument of window.__bio so the page can match the answer.
        bio.enroll("{\"seed\":\"word list\"}", "e1");
        ShadowLooper.idleMainLooper();
        assertTrue(BiometricSensor.showing());
        BiometricSensor.pass();
        assertEquals("window.__bio&&window.__bio(\"e1\",true,\"\")", heard());
        SharedPreferences p = a.getSharedPreferences("bio", Context.MODE_PRIVATE);
        assertTrue(p.contains("ct") && p.contains("iv"));
        // Only ciphertext and IV are stored, under ct and iv; checking the text of the whole map
        // makes sure the plain secret appears nowhere in it.
        assertFalse(p.getAll().toString().contains("word list"));
        assertTrue(bio.has());

        bio.unlock("u1");
        ShadowLooper.idleMainLooper();
        BiometricSensor.pass();
        // unlock hands back the decrypted secret as a JSON string literal, so its quotes arrive
        // escaped once more inside the Java literal.
        assertEquals("window.__bio&&window.__bio(\"u1\",true,\"{\\\"seed\\\":\\\"word list\\\"}\")", heard());

        bio.clear();
        assertFalse(bio.has());
        // After clear there is nothing to decrypt, so unlock answers false with "none" and needs
        // no sensor pass.
        bio.unlock("u2");
        assertEquals("window.__bio&&window.__bio(\"u2\",false,\"none\")", heard());
    }

    @Test public void cancelledPromptAnswersWithSystemText() {
        bio.enroll("secret", "e1");
        ShadowLooper.idleMainLooper();
        BiometricSensor.cancel();
        String js = heard();
        // The failure text comes from the system's cancellation message, so only the prefix and
        // the word cancel are checked.
        assertTrue(js, js.startsWith("window.__bio&&window.__bio(\"e1\",false,\"") && js.toLowerCase().contains("cancel"));
        assertFalse(bio.has());
    }

    @Test public void promptWaitsForResume() {
        // While the activity is paused the prompt is held back, and it shows only once the
        // activity resumes.
        c.pause();
        bio.enroll("secret", "e1");
        ShadowLooper.idleMainLooper();
        assertFalse(BiometricSensor.showing());
        c.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(BiometricSensor.showing());
        BiometricSensor.pass();
        assertEquals("window.__bio&&window.__bio(\"e1\",true,\"\")", heard());
    }
}
