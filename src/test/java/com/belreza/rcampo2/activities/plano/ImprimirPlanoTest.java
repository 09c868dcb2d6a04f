/*
 * Checks the plan sheet's print action by standing in for Android's print service. It opens a plan
 * sheet through PlanoGenproTest, declines the date-change offer, taps the print menu and reads the
 * one job recorded by ShadowPrintManagerDoSistema. It then calls the job's PrintDocumentAdapter in
 * the service's order: onStart, onLayout, then onWrite into a file in the cache directory. It
 * finally checks the file's bytes form a one-page PDF.
 */
package com.belreza.rcampo2.activities.plano;

import static com.belreza.rcampo2.activities.registos.Aparelho.dialogoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.CancellationSignal;
import android.print.PrintDocumentAdapter;
import android.print.PageRange;
import android.print.PrintDocumentInfo;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.host.ShadowPrintManagerDoSistema;

/**
 * The plan sheet's menu "print" hands the plan to Android's print service; the document
 * (PrintPlano) lays the plan out when the service asks.
 */
public class ImprimirPlanoTest extends ComApp {

    /**
     * The test depends on PlanoGenproTest's seeded data for this login and plan.
     */
    @Test
    public void thePrintMenuHandsThePlanToThePrintService() throws Exception {
        // Opening the sheet for this plan raises the genpro offer dialog that is answered next.
        PlanoActivity ficha = PlanoGenproTest.abrirFicha(App.loggedIn("csousa", "genoma48"));
        // Declined, the genpro offer leaves the plan on its day.
        dialogoCom(ficha.getString(R.string.alterar_a_data_do_plano_para_hoje));
        premir(DialogInterface.BUTTON_NEGATIVE);
        // Both planned rows are still on the plan's original day, which confirms that declining
        // left the dates unchanged.
        assertEquals(2, User.instance(ficha).getDatabase().singleAsInt("SELECT COUNT(*) FROM planos WHERE expl = 'PT66GG' AND data_acont = '"
                + PlanoGenproTest.DIA_DO_PLANO + "'"));

        Dispositivo.tocar(ficha, R.id.print);
        // Shadow.extract returns the custom shadow, which records print jobs instead of printing
        // them.
        ShadowPrintManagerDoSistema servico = Shadow.extract(ficha.getSystemService(Context.PRINT_SERVICE));
        assertEquals(1, servico.trabalhos().size());
        ShadowPrintManagerDoSistema.Trabalho trabalho = servico.trabalhos().get(0);
        // The job name is the app name followed by " Plano".
        assertEquals(ficha.getString(R.string.app_name) + " Plano", trabalho.nome());

        // As the print service: the layout, which names the file and counts the pages, then the
        // write of the PDF.
        PrintDocumentAdapter documento = trabalho.documento();
        // One-element arrays let the anonymous callbacks hand back their results, because captured
        // locals must be effectively final.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // The service calls onStart before onLayout, and onLayout before onWrite, so the adapter
        // is called in that order here.
        documento.onStart();
        documento.onLayout(null, trabalho.atributos(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo resultado, boolean mudou) {
                info[0] = resultado;
            }
        }, new Bundle());
        // The layout result names the document, and that name is reused as the output file in the
        // cache directory.
        assertEquals("plano_506789012_PT66GG_710_20300304.pdf", info[0].getName());
        assertEquals(1, info[0].getPageCount());
        File pdf = new File(ficha.getCacheDir(), info[0].getName());
        PageRange[] escritas = new PageRange[1];
        // MODE_CREATE makes the file if it is absent. The try-with-resources closes the descriptor
        // before the bytes are read back.
        try (ParcelFileDescriptor destino = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            documento.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destino, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] paginas) {
                    escritas[0] = paginas[0];
                }
            });
        }
        // The adapter reports the whole range it was asked for as written.
        assertEquals(PageRange.ALL_PAGES, escritas[0]);
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text without
        // loss.
        String texto = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The file must start with the PDF header, and its page tree must count exactly one page,
        // matching the layout's page count.
        assertTrue(texto.startsWith("%PDF-") && texto.contains("/Count 1 "));
    }
}
