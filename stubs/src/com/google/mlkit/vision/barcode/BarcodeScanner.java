// Small stand-in for ML Kit's BarcodeScanner, written from this app's calls (EscanerActivity,
// LectorLocal), handing on to ZXing (com.google.zxing:core): it reads QR codes from the pixels
// of the image, a Bitmap or the grey plane of an NV21 camera frame.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /** QR codes found in the image (an empty list when there are none); fails only on an unreadable image. */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return Tasks.forResult(new ArrayList<>());
            return Tasks.forResult(decode(luminance(image)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Nothing is held open. */
    public void close() {}

    private static LuminanceSource luminance(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        Bitmap bmp = image.getBitmap();
        if (bmp != null) {
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            return new RGBLuminanceSource(w, h, pixels);
        }
        return new PlanarYUVLuminanceSource(image.getByteArray(), w, h, 0, 0, w, h, false);
    }

    private static List<Barcode> decode(LuminanceSource source) throws Exception {
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
        Result[] results;
        try {
            // Several codes may share one page.
            results = new QRCodeMultiReader().decodeMultiple(bits, hints);
        } catch (NotFoundException e) {
            try {
                results = new Result[]{new QRCodeReader().decode(bits, hints)};
            } catch (NotFoundException none) {
                results = new Result[0];
            }
        }
        List<Barcode> out = new ArrayList<>();
        for (Result r : results) out.add(new Barcode(r.getText(), box(r.getResultPoints())));
        return out;
    }

    /**
     * Box around the points ZXing reports (centres of the finder patterns), widened by half a
     * finder pattern (3.5 modules) so that it covers the whole code.
     */
    private static Rect box(ResultPoint[] points) {
        if (points == null || points.length == 0) return null;
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        float module = 0;
        for (ResultPoint p : points) {
            if (p == null) continue;
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX());
            bottom = Math.max(bottom, p.getY());
            if (p instanceof FinderPattern) module = Math.max(module, ((FinderPattern) p).getEstimatedModuleSize());
        }
        if (left > right) return null;
        float pad = 3.5f * module;
        return new Rect(Math.round(left - pad), Math.round(top - pad), Math.round(right + pad), Math.round(bottom + pad));
    }
}
