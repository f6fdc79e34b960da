/*
 * Stand-in for the Play services code scanner and the camera, which the host lacks: a Robolectric
 * shadow of GmsBarcodeScanning whose scanner's startScan completes with a Barcode holding the value
 * that the test holds up to the camera, or fails as a scan that the user cancelled. It counts the
 * scans started. Without this shadow the real library runs, and fails here for want of Play services.
 */
package com.privitor.wallet.stubs;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GmsBarcodeScanning.class)
public class CodeScanner {
    /** What the camera sees; null when the user cancels the scan. */
    private static String held;
    private static int scans;

    public static void holdUp(String value) { held = value; }
    public static int scans() { return scans; }

    @Implementation
    protected static GmsBarcodeScanner getClient(Context c, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner() {
            @Override public Feature[] getOptionalFeatures() { return new Feature[]{ new Feature("code_scanner", 1) }; }
            @Override public Task<Barcode> startScan() {
                scans++;
                if (held == null) return Tasks.forException(new MlKitException("The scan was cancelled.", MlKitException.CODE_SCANNER_CANCELLED));
                return Tasks.forResult(new Barcode(seen(held)));
            }
        };
    }

    /** A QR code read off the camera: its raw and display value is the text it holds. */
    private static BarcodeSource seen(String value) {
        return (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
            (p, m, a) -> {
                switch (m.getName()) {
                    case "getRawValue": case "getDisplayValue": return value;
                    case "getFormat": return Barcode.FORMAT_QR_CODE;
                    case "getValueType": return Barcode.TYPE_TEXT;
                    default: return null;
                }
            });
    }

    @Resetter public static void reset() { held = null; scans = 0; }
}
