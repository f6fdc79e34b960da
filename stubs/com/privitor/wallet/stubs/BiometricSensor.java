/*
 * Stand-in for the device's fingerprint sensor: a Robolectric shadow of the system BiometricPrompt.
 * It holds the prompt that is showing; when the user passes, it hands back the CryptoObject the
 * prompt was given, as a real sensor does (Robolectric's own shadow hands back none), and it can
 * report a cancel with the system's own text for it.
 */
package com.privitor.wallet.stubs;

import android.content.res.Resources;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class BiometricSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e,
                                BiometricPrompt.AuthenticationCallback cb) {
        crypto = c; executor = e; callback = cb;
    }

    @Implementation
    protected void authenticate(CancellationSignal s, Executor e, BiometricPrompt.AuthenticationCallback cb) {
        authenticate(null, s, e, cb);
    }

    /** True while a prompt waits for the user. */
    public static boolean showing() { return callback != null; }

    /** The user's finger passes. */
    public static void pass() {
        BiometricPrompt.AuthenticationCallback cb = take();
        BiometricPrompt.CryptoObject c = crypto;
        executor.execute(() -> cb.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(c, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** The user cancels the prompt; the system reports it with its own text. */
    public static void cancel() {
        BiometricPrompt.AuthenticationCallback cb = take();
        Resources r = Resources.getSystem();
        String text = r.getString(r.getIdentifier("fingerprint_error_user_canceled", "string", "android"));
        executor.execute(() -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, text));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        if (callback == null) throw new IllegalStateException("no prompt is showing");
        BiometricPrompt.AuthenticationCallback cb = callback;
        callback = null;
        return cb;
    }

    @Resetter public static void reset() { crypto = null; executor = null; callback = null; }
}
