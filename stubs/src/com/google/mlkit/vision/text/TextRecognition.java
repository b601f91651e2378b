// Small stand-in for ML Kit's TextRecognition, written from this app's calls (LectorLocal),
// handing on to the stand-in TextRecognizer, which reads with Tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
