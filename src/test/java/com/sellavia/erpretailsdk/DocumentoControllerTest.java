/*
 * Checks that DocumentoController.sendDocumento rejects malformed invoices with an
 * IllegalArgumentException whose message names the fault, one case per check: no lines, empty
 * account, document type 0, empty article number and zero quantity. Each case starts from the same
 * one-line invoice and breaks a single field.
 */
package com.sellavia.erpretailsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;

import com.sellavia.erpretailsdk.contracts.Documento;
import com.sellavia.erpretailsdk.contracts.DocumentoLinha;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * An invoice is checked before it is handed to the SellaVia app's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentoControllerTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds an invoice with one line; each case changes one argument, or clears the lines, to
     * trip one check.
     */
    private static Documento documento(String nconta, int ndocfa, String nartigo, double qtd) {
        Documento documento = new Documento();
        documento.nconta = nconta;
        documento.ndocfa = ndocfa;
        documento.linhas = new ArrayList<>();
        DocumentoLinha linha = new DocumentoLinha();
        linha.nartigo = nartigo;
        linha.qtd1 = qtd;
        documento.linhas.add(linha);
        return documento;
    }

    /**
     * Passes only if sendDocumento throws IllegalArgumentException with exactly this message; a
     * normal return fails the test, and any other exception type propagates out of the test.
     */
    private void rejeitado(Documento documento, String mensagem) {
        try {
            new DocumentoController().sendDocumento(resolver, documento);
            fail("accepted: " + mensagem);
        } catch (IllegalArgumentException e) {
            assertEquals(mensagem, e.getMessage());
        }
    }

    @Test
    public void invalidDocumentsAreRejectedBeforeSending() {
        Documento semLinhas = documento("C1", 1, "A1", 1);
        semLinhas.linhas.clear();
        rejeitado(semLinhas, "Documento sem linhas");
        rejeitado(documento("", 1, "A1", 1), "Documento sem n. de conta");
        // The expected message keeps its trailing space, since the comparison is exact.
        rejeitado(documento("C1", 0, "A1", 1), "N. Tipo documento invalido ");
        rejeitado(documento("C1", 1, "", 1), "Linha sem n. de artigo");
        rejeitado(documento("C1", 1, "A1", 0), "Quantidade do artigo A1 invalida");
    }
}
