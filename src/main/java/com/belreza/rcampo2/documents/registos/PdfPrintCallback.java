/*
 * Receives the outcome of a PDF run: failure, cancellation or the finished file.
 */
package com.belreza.rcampo2.documents.registos;

import java.io.File;

public interface PdfPrintCallback {
    void onFailed();

    void onCancelled();

    void onFinish(File file);
}
