/*
 * Validates a document and passes it as JSON to a content provider, then decodes the
 * identification that comes back. sendDocumento checks the lines, account and type, serializes the
 * document with Gson, then calls sendDocumentoByJson. That method inserts the JSON under one
 * column and parses the returned URI's last path segment.
 */
package com.sellavia.erpretailsdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sellavia.erpretailsdk.contracts.ContractDocumentoDef;
import com.sellavia.erpretailsdk.contracts.Documento;
import com.sellavia.erpretailsdk.contracts.DocumentoIdentificacao;
import com.sellavia.erpretailsdk.contracts.DocumentoLinha;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DocumentoController {
    public DocumentoIdentificacao sendDocumento(ContentResolver contentResolver, Documento documento) throws IllegalArgumentException {
        ArrayList<DocumentoLinha> linhas = documento.linhas;
        if (linhas == null || linhas.size() == 0) {
            throw new IllegalArgumentException("Documento sem linhas");
        }

        if (documento.nconta == null || "".equals(documento.nconta)) {
            throw new IllegalArgumentException("Documento sem n. de conta");
        }

        // Zero is rejected, which is also the int default when the field is left unset.
        if (documento.ndocfa <= 0) {
            throw new IllegalArgumentException("N. Tipo documento invalido ");
        }

        for (DocumentoLinha linha : documento.linhas) {
            if (linha.nartigo == null || "".equals(linha.nartigo)) {
                throw new IllegalArgumentException("Linha sem n. de artigo");
            }

            // Quantities must be strictly positive, so 0 fails, and the message names the
            // offending article.
            if (linha.qtd1 <= 0) {
                throw new IllegalArgumentException("Quantidade do artigo "+linha.nartigo+" invalida");
            }
        }

        Gson gson = new Gson();
        String jsonDocumento = gson.toJson(documento);

        return sendDocumentoByJson(contentResolver, jsonDocumento);
    }

    /**
     * Performs no validation, so callers passing raw JSON bypass every check above.
     */
    public DocumentoIdentificacao sendDocumentoByJson(ContentResolver contentResolver, String jsonDocumento) throws IllegalArgumentException {

        ContentValues values = new ContentValues();
        values.put("documentoJSON", jsonDocumento);

        Uri uri = contentResolver.insert(ContractDocumentoDef.URI, values);

        // A null URI from the insert yields null rather than an exception, so callers must check
        // the result.
        if (uri == null) {
            return null;
        }

        Gson gson = new Gson();
        // The last path segment is parsed as JSON, and Gson throws if it is malformed.
        return gson.fromJson(uri.getLastPathSegment(), DocumentoIdentificacao.class);
    }
}
