// Small stand-in for ML Kit's Barcode, written from this app's calls (EscanerActivity,
// LectorLocal): one code found by the stand-in BarcodeScanner (ZXing), with its text, its box
// and, for a "geo:lat,lng" text, its point.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final Rect boundingBox;
    private final GeoPoint geoPoint;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
        this.geoPoint = GeoPoint.parse(rawValue);
    }

    public String getRawValue() { return rawValue; }

    public Rect getBoundingBox() { return boundingBox; }

    /** The point of a "geo:lat,lng[,alt][;params][?query]" text (RFC 5870), else null. */
    public GeoPoint getGeoPoint() { return geoPoint; }

    public static final class GeoPoint {
        private final double lat;
        private final double lng;

        GeoPoint(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() { return lat; }

        public double getLng() { return lng; }

        static GeoPoint parse(String text) {
            if (text == null || !text.regionMatches(true, 0, "geo:", 0, 4)) return null;
            String[] parts = text.substring(4).split("[;?]", 2)[0].split(",");
            if (parts.length < 2) return null;
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
                return new GeoPoint(lat, lng);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
