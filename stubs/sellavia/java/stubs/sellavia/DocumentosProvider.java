/*
 * Stand-in for the SellaVia app's document provider (authority
 * com.sellavia.erpretail.documentos.v1.provider), another app on the device through which RCampo
 * issues invoices. Written from the client's side of the contract: com/sellavia/erpretailsdk
 * (DocumentoController, contracts/*) and lib/faturacao/sellaVia/SellaViaDocumento.
 */
package stubs.sellavia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes a document inserted at content://AUTHORITY/documento as the JSON text of the value
 * "documentoJSON" (the SDK's Documento: ndocfa, nconta, ndocOrigem, linhas of nartigo, nome,
 * qtd1, textolivre), numbers it in the series of its document type and answers with the
 * document's identification as the last path segment of the returned Uri, the JSON of the SDK's
 * DocumentoIdentificacao: ndocumento (the number in the series), ndocfa, nnumer (the series) and
 * mbfaccbid (SellaVia's id of the document). Anything else is refused with null.
 */
public class DocumentosProvider extends ContentProvider {
    public static final String AUTHORITY = "com.sellavia.erpretail.documentos.v1.provider";
    /** The series every document is numbered in. */
    public static final int SERIE = 1;

    private final List<JsonObject> documentos = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The documents received so far, each as its JSON object, in arrival order. */
    public List<JsonObject> documentos() {
        synchronized (documentos) {
            return new ArrayList<>(documentos);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!AUTHORITY.equals(uri.getAuthority()) || !"documento".equals(uri.getLastPathSegment())
                || values == null || values.getAsString("documentoJSON") == null) {
            return null;
        }
        JsonObject documento;
        try {
            documento = JsonParser.parseString(values.getAsString("documentoJSON")).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        int ndocfa = documento.has("ndocfa") ? documento.get("ndocfa").getAsInt() : 0;
        if (ndocfa <= 0 || !documento.has("linhas") || documento.getAsJsonArray("linhas").size() == 0) {
            return null;
        }
        int ndocumento;
        synchronized (documentos) {
            ndocumento = 1;
            for (JsonObject d : documentos) {
                if (d.get("ndocfa").getAsInt() == ndocfa) ndocumento++;
            }
            documentos.add(documento);
        }
        JsonObject identificacao = new JsonObject();
        identificacao.addProperty("ndocumento", ndocumento);
        identificacao.addProperty("ndocfa", ndocfa);
        identificacao.addProperty("nnumer", SERIE);
        identificacao.addProperty("mbfaccbid", "MB" + ndocfa + "-" + SERIE + "-" + ndocumento);
        return Uri.withAppendedPath(uri, identificacao.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
