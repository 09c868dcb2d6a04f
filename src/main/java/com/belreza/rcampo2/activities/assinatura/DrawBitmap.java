/*
 * Holds a drawn signature image together with the file it lives in. Constructors given a file or
 * path decode that file into a mutable bitmap. gravar writes the bitmap as JPEG, optionally
 * cropping white margins first, then asks the media scanner to index it; on any failure it deletes
 * the file.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DrawBitmap {
    private File file;
    private Bitmap bitmap;

    public DrawBitmap() {
    }

    public DrawBitmap(final File file) {
        this.file = file;
        loadBitmapFromFile();
    }

    public DrawBitmap(final String file) {
        // A null or empty path gives a null file, so nothing is loaded.
        this((file != null && !file.isEmpty()) ? new File(file) : null);
    }

    public void setFile(final File file) {
        this.file = file;
    }

    public boolean hasFile() {
        final String absolutePath = getAbsolutePath();
        return file != null && absolutePath != null && !absolutePath.isEmpty();
    }

    /**
     * Keeps the current bitmap when decoding fails. inMutable makes the decoded bitmap editable
     * for further drawing.
     */
    public void loadBitmapFromFile() {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        if (bitmap != null) {
            this.bitmap = bitmap;
        }
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * True only when both files exist and their paths match ignoring case.
     */
    public boolean sameFileAs(final DrawBitmap drawBitmap) {
        return existsAndIsFile() && drawBitmap != null && drawBitmap.existsAndIsFile() && getAbsolutePath().compareToIgnoreCase(drawBitmap.getAbsolutePath()) == 0;
    }

    public boolean deleteFile() {
        return FileUtil.delete(file);
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public String getAbsolutePath() {
        return file != null ? file.getAbsolutePath() : null;
    }

    public boolean existsAndIsFile() {
        return file != null && file.exists() && file.isFile();
    }

    /**
     * Stricter than hasBitmap: the file must also exist on disk.
     */
    public boolean has() {
        return file != null && file.exists() && file.isFile() && bitmap != null;
    }

    public boolean gravar(final Context ctx) {
        return gravar(ctx, true);
    }

    public boolean gravar(final Context ctx, final boolean cropMargins) {
        // The bitmap is cropped only when cropMargins is true; the single-argument gravar passes
        // true.
        final Bitmap bitmap = cropMargins ? UIUtil.cropWhiteMargins(this.bitmap) : this.bitmap;

        if (file != null && bitmap != null) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Compressed into memory at quality 90 first, so the file is opened only after
            // encoding succeeds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

            try {
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(bos.toByteArray());
                } finally {
                    fos.close();
                }

                MediaScannerConnection.scanFile(ctx, new String[]{file.getPath()}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, Uri uri) {
                    }
                });
                return true;
            } catch (Exception e) {
                Logger.me(this.getClass(), "gravar", e.toString());
            }
        }

        // Reached when the file or bitmap is null or writing threw. The file is deleted so no
        // partial image remains.
        FileUtil.delete(file);
        return false;
    }
}
