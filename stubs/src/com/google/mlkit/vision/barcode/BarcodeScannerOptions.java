// Small stand-in for ML Kit's BarcodeScannerOptions, written from this app's calls
// (EscanerActivity, LectorLocal); the stand-in BarcodeScanner, which hands on to ZXing, reads
// only QR codes, the one format the app asks for.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format) {
            formats = format;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
