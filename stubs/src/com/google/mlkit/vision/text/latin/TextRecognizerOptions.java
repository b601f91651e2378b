// Small stand-in for ML Kit's latin TextRecognizerOptions, written from this app's calls
// (LectorLocal); the stand-in TextRecognition takes it and ignores it.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
