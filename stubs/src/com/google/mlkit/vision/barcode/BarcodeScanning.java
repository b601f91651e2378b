// Small stand-in for ML Kit's BarcodeScanning, written from this app's calls (EscanerActivity,
// LectorLocal), handing on to the stand-in BarcodeScanner, which decodes QR codes with ZXing.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
