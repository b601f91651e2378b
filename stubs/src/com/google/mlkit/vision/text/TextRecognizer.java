// Small stand-in for ML Kit's TextRecognizer, written from this app's calls (LectorLocal).
// PLAIN STAND-IN: no OCR engine is handed on to (none served here runs without native
// libraries and trained data installed outside the build), so every image gives an empty Text,
// one with no blocks.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class TextRecognizer {
    TextRecognizer() {}

    /** Always succeeds with a Text that has no blocks. */
    public Task<Text> process(InputImage image) {
        return Tasks.forResult(new Text(List.of()));
    }

    /** Nothing is held open. */
    public void close() {}
}
