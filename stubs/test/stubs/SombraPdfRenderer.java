/*
 * Stand-in for the native part of android.graphics.pdf.PdfRenderer, which Robolectric (the app's
 * Android host here) lacks: a Robolectric shadow of PdfRenderer and PdfRenderer.Page with only the
 * members that LectorDocumentos.paginasPdf calls, handing on to Apache PDFBox. The renderer opens
 * the file behind the ParcelFileDescriptor (a file that is no PDF gives an IOException, as on a
 * phone); each page is as wide and high as its crop box in points, and render draws it over the
 * given Bitmap at that bitmap's size. Registered for the start and the tests in
 * src/test/resources/robolectric.properties (shadows=).
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PdfRenderer con PDFBox: abre el documento y dibuja sus páginas en un Bitmap. */
@Implements(PdfRenderer.class)
public class SombraPdfRenderer {
    @RealObject
    private PdfRenderer real;
    private PDDocument documento;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor entrada) throws IOException {
        documento = Loader.loadPDF(new FileInputStream(entrada.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return documento.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int indice) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, indice));
    }

    @Implementation
    protected void close() throws IOException { documento.close(); }

    /** Una página: su tamaño en puntos y su dibujo a la escala del Bitmap. */
    @Implements(PdfRenderer.Page.class)
    public static class Pagina {
        private PDDocument documento;
        private int indice;
        private PDRectangle caja;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int indice) {
            documento = ((SombraPdfRenderer) Shadow.extract(renderer)).documento;
            this.indice = indice;
            caja = documento.getPage(indice).getCropBox();
        }

        @Implementation
        protected int getWidth() { return Math.round(caja.getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(caja.getHeight()); }

        @Implementation
        protected void render(Bitmap destino, Rect recorte, Matrix transformacion, int modo) {
            int w = destino.getWidth(), h = destino.getHeight();
            int[] px = new int[w * h];
            destino.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage imagen = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            imagen.setRGB(0, 0, w, h, px, 0, w);
            Graphics2D g = imagen.createGraphics();
            try {
                // ARGB leaves what the page does not paint transparent, so the Bitmap shows through.
                g.drawImage(new PDFRenderer(documento).renderImage(indice, w / caja.getWidth(), ImageType.ARGB), 0, 0, w, h, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            g.dispose();
            imagen.getRGB(0, 0, w, h, px, 0, w);
            destino.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
