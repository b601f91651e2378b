// Small stand-in for ML Kit's TextRecognizer, written from this app's calls (LectorLocal). It hands
// on to Tesseract through Tess4J, with Debian's libtesseract and its Spanish and English data
// (tesseract-ocr, tesseract-ocr-spa; installed by .ci/run): each block of text becomes a TextBlock
// with one Line holding its words and their boxes.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

public class TextRecognizer {
    TextRecognizer() {}

    /** Recognises the picture's text; fails when Tesseract cannot run. */
    public Task<Text> process(InputImage image) {
        try {
            BufferedImage bi = imagen(image);
            Tesseract t = new Tesseract();
            t.setDatapath(datos());
            t.setLanguage("spa+eng");
            List<Word> palabras = t.getWords(bi, TessPageIteratorLevel.RIL_WORD);
            List<Text.TextBlock> bloques = new ArrayList<>();
            for (Word b : t.getWords(bi, TessPageIteratorLevel.RIL_BLOCK)) {
                List<Text.Element> dentro = new ArrayList<>();
                for (Word w : palabras) {
                    Rectangle r = w.getBoundingBox();
                    if (!w.getText().isBlank() && b.getBoundingBox().contains(r.getCenterX(), r.getCenterY()))
                        dentro.add(new Text.Element(w.getText().trim(), new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
                }
                bloques.add(new Text.TextBlock(b.getText().trim(), List.of(new Text.Line(dentro))));
            }
            return Tasks.forResult(new Text(bloques));
        } catch (Exception | Error e) {
            return Tasks.forException(e instanceof Exception ? (Exception) e : new IllegalStateException(e));
        }
    }

    /** Nothing is held open. */
    public void close() {}

    private static BufferedImage imagen(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Bitmap b = image.getBitmap();
        if (b != null) {
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            bi.setRGB(0, 0, w, h, px, 0, w);
        } else {
            byte[] y = image.getByteArray();
            for (int i = 0; i < w * h; i++) bi.setRGB(i % w, i / w, (y[i] & 0xFF) * 0x010101);
        }
        return bi;
    }

    /** The tessdata folder of Debian's tesseract-ocr (or TESSDATA_PREFIX). */
    private static String datos() {
        String p = System.getenv("TESSDATA_PREFIX");
        if (p != null) return p;
        File[] v = new File("/usr/share/tesseract-ocr").listFiles();
        if (v != null) for (File f : v) if (new File(f, "tessdata").isDirectory()) return new File(f, "tessdata").getPath();
        return "/usr/share/tesseract-ocr/tessdata";
    }
}
