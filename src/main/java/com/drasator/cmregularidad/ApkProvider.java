/*
 * Serves two kinds of app files through a content provider: one update package in the app's
 * external downloads folder, and document photos in its external pictures folder. The static
 * helpers build the file paths and the matching content URIs under the authority "<package
 * name>.apk". openFile, getType and query each decide which file a URI means by testing its last
 * path segment against the photo name pattern, and any other name falls back to the package.
 * Photos may be opened for writing, but the package only for reading and only under its exact
 * name. The provider keeps no state.
 */
package com.drasator.cmregularidad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sirve el APK de la actualización y las fotos de los documentos.
 */
public class ApkProvider extends ContentProvider {

    /** Nombre del APK de actualización en las descargas. */
    static final String NOMBRE = "cmregularidad_actualizacion.apk";

    /** Fotos de documentos: "doc_<n>_<n>.jpg". */
    private static boolean esFoto(String nombre) {
        // matches() must cover the whole name, so "doc_3_12.jpg" passes while "doc_3.jpg",
        // "doc_1_2.png" or any name with a directory part does not.
        return nombre != null && nombre.matches("doc_[0-9]+_[0-9]+\\.jpg");
    }

    public static File fichero(Context c) {
        // openFile and query both read the package from this exact path, so it has to be written
        // here to be served.
        return new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), NOMBRE);
    }

    /** Foto de un documento. */
    public static File foto(Context c, String nombre) {
        return new File(c.getExternalFilesDir(Environment.DIRECTORY_PICTURES), nombre);
    }

    public static Uri uri(Context c) {
        // Uses the same authority as uriFoto; openFile tells the two apart only by the last
        // segment.
        return Uri.parse("content://" + c.getPackageName() + ".apk/" + NOMBRE);
    }

    public static Uri uriFoto(Context c, String nombre) {
        return Uri.parse("content://" + c.getPackageName() + ".apk/" + nombre);
    }

    /**
     * There is nothing to set up, and returning true reports the provider as loaded.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        String nombre = uri.getLastPathSegment();
        // Photo names are checked first; any other name is accepted below only if it equals NOMBRE
        // exactly.
        if (esFoto(nombre)) {
            // Las fotos se pueden abrir también para escritura; el APK solo para lectura.
            int m = "r".equals(modo) ? ParcelFileDescriptor.MODE_READ_ONLY
                    : (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE);
            // Any mode other than exactly "r" ("w", "rw", "wt") opens read-write with create and
            // truncate, so a write always replaces the earlier photo contents.
            return ParcelFileDescriptor.open(foto(getContext(), nombre), m);
        }
        // An unknown name, or the package name in any mode but "r", ends with
        // FileNotFoundException.
        if (!NOMBRE.equals(nombre) || !"r".equals(modo)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(fichero(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every name that is not a photo, even an unknown one, is reported with the package MIME
        // type.
        return esFoto(uri.getLastPathSegment()) ? "image/jpeg"
                : "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] proys, String sel, String[] selArgs, String orden) {
        String nombre = uri.getLastPathSegment();
        // Unknown names fall back to the package file, as in getType; File.length() gives 0 when
        // the file does not exist.
        File f = esFoto(nombre) ? foto(getContext(), nombre) : fichero(getContext());
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE});
        // Returns one row with display name and size; the projection, selection and sort arguments
        // are ignored.
        c.addRow(new Object[]{esFoto(nombre) ? nombre : NOMBRE, f.length()});
        return c;
    }

    /**
     * Writing through the resolver is not supported: it reports 0 rows or a null URI.
     */
    @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] sa) { return 0; }
}
