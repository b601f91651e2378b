/*
 * Shows the camera preview full screen with a hint bar and feeds preview frames to an ML Kit QR
 * scanner. When Vincular.codigo accepts a value, the code goes to Vincular.enviar and the screen
 * closes. The camera opens only once the TextureView surface exists and camera permission is held;
 * without permission, onCreate asks for it and a grant restarts the activity. leyendo lets one
 * frame at a time into the scanner, hecho stops all work after the first accepted code, and
 * onPause releases the camera.
 */
package com.drasator.cmregularidad;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

/**
 * Lector del QR de vinculación de CM Manager con la cámara
 * (android.hardware.Camera) y ML Kit.
 */
public class EscanerActivity extends Activity implements TextureView.SurfaceTextureListener,
        Camera.PreviewCallback {

    private BarcodeScanner lector;
    private Camera cam;
    /**
     * Written from scanner callbacks and read from camera callbacks, hence volatile.
     */
    private volatile boolean leyendo, hecho;
    /**
     * True while the permission request is pending, so the pause it causes doesn't close the
     * screen.
     */
    private boolean pidiendo;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        lector = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF000000);
        TextureView tex = new TextureView(this);
        tex.setSurfaceTextureListener(this);
        raiz.addView(tex, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView aviso = Hoja.texto(this, "Apunta al QR de la llave\n(CM Manager › Equipo › Vincular)",
                17, 0xFFFFFFFF, true);
        aviso.setGravity(Gravity.CENTER);
        aviso.setBackgroundColor(0x99000000);
        aviso.setPadding(Hoja.dp(this, 16), Hoja.dp(this, 12), Hoja.dp(this, 16), Hoja.dp(this, 12));
        raiz.addView(aviso, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(raiz);

        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pidiendo = true;
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 31);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int an, int al) {
        // Without permission no camera opens; the recreate after a grant provides a fresh surface
        // and a second call.
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        try {
            cam = Camera.open();
            Camera.Parameters par = cam.getParameters();
            if (par.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                par.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // La previsualización más ancha que no pase de 1280.
            Camera.Size mejor = null;
            for (Camera.Size s : par.getSupportedPreviewSizes()) {
                // Keeps the widest size no wider than 1280: from 1920x1080, 1280x720 and 640x480
                // it picks 1280x720.
                if (s.width <= 1280 && (mejor == null || s.width > mejor.width)) mejor = s;
            }
            if (mejor != null) par.setPreviewSize(mejor.width, mejor.height);
            cam.setParameters(par);
            boolean apaisado = getWindowManager().getDefaultDisplay().getRotation()
                    == android.view.Surface.ROTATION_270;
            // The preview is turned 180° only for ROTATION_270; every other rotation uses 0.
            cam.setDisplayOrientation(apaisado ? 180 : 0);
            cam.setPreviewTexture(st);
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "No se puede abrir la cámara", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] datos, Camera c) {
        // Frames that arrive while a scan runs, or after success, are dropped.
        if (leyendo || hecho) return;
        final Camera.Size s;
        try {
            s = c.getParameters().getPreviewSize(); // la cámara puede estar ya liberada
        } catch (Exception e) {
            return;
        }
        leyendo = true;
        // The frame is passed with rotation 0 and the NV21 format.
        InputImage img = InputImage.fromByteArray(datos, s.width, s.height, 0, InputImage.IMAGE_FORMAT_NV21);
        // The completion listener clears leyendo on success or failure, so the next frame gets
        // scanned.
        lector.process(img)
                .addOnSuccessListener(codigos -> {
                    // Stops at the first code that leido accepts.
                    for (Barcode bc : codigos) if (leido(bc.getRawValue())) return;
                })
                .addOnCompleteListener(t -> leyendo = false);
    }

    /** Código leído: si no es el QR de la app sigue escaneando. */
    private boolean leido(String valor) {
        // One frame can hold several codes, so results may still arrive after success.
        if (hecho) return true;
        String codigo = Vincular.codigo(valor);
        if (codigo == null) return false;
        // Set before sending, so later frames are ignored while enviar runs; finish is its
        // completion callback.
        hecho = true;
        Vincular.enviar(this, codigo, false, this::finish);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int rq, String[] perms, int[] res) {
        pidiendo = false;
        // recreate rebuilds the view, so onSurfaceTextureAvailable runs again with permission
        // granted.
        if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) recreate();
        else { Toast.makeText(this, "Sin permiso de cámara no se puede leer el código", Toast.LENGTH_LONG).show(); finish(); }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int an, int al) {}

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    @Override
    public void onPause() {
        super.onPause();
        if (cam != null) {
            // The callback is cleared before stopping, so no frame reaches a released camera.
            try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Exception ignorado) {}
            cam = null;
        }
        // Leaving without a code closes the screen, unless a permission request is pending or a
        // code was already accepted.
        if (!hecho && !pidiendo) finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the scanner built in onCreate.
        if (lector != null) lector.close();
    }
}
