/*
 * Tests the QR scanner screen in Robolectric. It makes NV21 camera frames holding a generated QR
 * code and pushes them through the camera preview callback. A frame with an unrelated link must be
 * ignored, while the link carrying the key must link the account, open MainActivity and close the
 * scanner. A second test covers the permission flow: the pause caused by the permission request
 * must not close the screen, and a denial must show a toast and finish it.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EscanerActivityTest {

    /** Un QR ajeno no se manda; el del enlace con la llave vincula y entra. */
    @Test
    public void elQrDelEnlaceVinculaYUnoAjenoNo() throws Exception {
        Pantalla.cm();
        // The permission is granted before the activity is built, so it opens the camera instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = Robolectric.buildActivity(EscanerActivity.class).setup().get();
        // Robolectric no crea la superficie del TextureView: se avisa a su oyente como lo haría Android.
        TextureView tex = (TextureView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        tex.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        // The activity's cam field is read by reflection to reach the camera its shadow will feed
        // frames to.
        Camera cam = ReflectionHelpers.getField(a, "cam");
        // The frame must match the preview size the camera is set to, or the NV21 buffer would not
        // line up.
        Camera.Size s = cam.getParameters().getPreviewSize();

        shadowOf(cam).invokePreviewCallback(fotograma("https://example.org/otra-cosa", s));
        // An unrelated QR neither closes the screen nor links the account.
        assertFalse(a.isFinishing());
        assertFalse(Cuenta.dentro(a));

        // The same link form the server hands out, with the key in lowercase.
        String enlace = Pantalla.cm().base() + "vincular.php?k=" + Pantalla.cm().llave().toLowerCase();
        shadowOf(cam).invokePreviewCallback(fotograma(enlace, s));
        Pantalla.esperar(a::isFinishing);
        assertTrue(Cuenta.dentro(a));
        // The last request the server saw was the link action.
        assertEquals("vincular", Pantalla.cm().ultimaAccion());
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sin permiso de cámara lo pide (la pausa que causa no cierra); si se niega, avisa y se cierra. */
    @Test
    public void sinPermisoDeCamaraLoPideYSiSeNiegaSeCierra() throws Exception {
        Pantalla.cm();
        // No permission was granted here, so setup must request CAMERA.
        ActivityController<EscanerActivity> c = Robolectric.buildActivity(EscanerActivity.class).setup();
        EscanerActivity a = c.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The permission dialog pauses the activity; that pause alone must not finish it.
        c.pause();
        assertFalse(a.isFinishing());
        // Delivers a denial straight to the callback, as the system would after the dialog.
        a.onRequestPermissionsResult(31, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals("Sin permiso de cámara no se puede leer el código", ShadowToast.getTextOfLatestToast());
    }

    /** Fotograma NV21 de la cámara con el QR en gris (plano Y) y el color neutro. */
    private static byte[] fotograma(String texto, Camera.Size s) throws Exception {
        // A square QR, 40 px shorter than the short side; for a 640×480 preview that is 440 px,
        // centred with a 20 px margin top and bottom.
        int lado = Math.min(s.width, s.height) - 40;
        BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        // NV21 holds a full-size Y plane plus interleaved chroma at a quarter of the pixels each,
        // hence width × height × 3 / 2 bytes.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        // Fills everything with 128, the neutral chroma value; only the Y plane is overwritten
        // below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < s.height; y++)
            for (int x = 0; x < s.width; x++) {
                int qx = x - (s.width - lado) / 2, qy = y - (s.height - lado) / 2;
                boolean negro = qx >= 0 && qy >= 0 && qx < lado && qy < lado && qr.get(qx, qy);
                // Writes only the Y bytes, dark 16 for QR modules and light 235 elsewhere, so the
                // grey image carries the code.
                nv21[y * s.width + x] = (byte) (negro ? 16 : 235);
            }
        return nv21;
    }
}
