/*
 * Wraps a PdfAdapter built from the record filters and starts a PdfPrint run on it. The PDF is
 * then produced through the print adapter, and its outcome reaches the caller's PdfPrintCallback.
 */
package com.belreza.rcampo2.documents.registos;

import android.annotation.TargetApi;
import android.content.Context;

import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.List;

@TargetApi(19)
public class FicheiroPDF {

    public PdfAdapter pdfAdapter;

    public FicheiroPDF(Context context, String criador, String expl, int tipo, String dataAcontecimento, List<Integer> dadoIds) {
        pdfAdapter = new PdfAdapter(context, criador, expl, tipo, dataAcontecimento, dadoIds);
    }

    /**
     * True only means the run started without throwing; the file or the failure arrives later
     * through the callback.
     */
    public boolean build(PdfPrintCallback pdfPrintCallback) {
        try {

            PdfPrint pdfPrint = new PdfPrint(pdfAdapter);
            pdfPrint.build(pdfPrintCallback);

            return true;
        } catch (Exception e) {
            Logger.me(getClass(), "build", e);
            return false;
        }
    }

}
