/*
 * Specialises the document download for the certificate address read from configuration. The
 * constructor keeps a reference type, and download rebuilds the whole parameter set for a record
 * id before handing off to the base download. When only a title is given, it also serves as the
 * reference.
 */
package com.belreza.rcampo2.activities.registos;

import android.content.Context;

import com.belreza.rcampo2.account.Configuracao;

import org.joda.time.DateTime;

class DownloadPDFMontanheira extends DownloadDocumentHandler {

    private String ref;

    public DownloadPDFMontanheira(Context context, String title) {
        this(context, title, title);
    }

    public DownloadPDFMontanheira(Context context, String title, String ref) {
        super(context, title);

        this.ref = ref;
        setAddress(Configuracao.getCertAddress(context));
    }

    @Override
    public void download(int id) {
        // Clearing first keeps parameters from an earlier call out of this request.
        clearParams();

        setParam("api", "YOUR_API_KEY");
        setParam("self", "documentos.php");

        setParam("func", "build-inline");

        setParam("inline");
        setParam("tipo", ref);
        setParam("campo_user_id", user.getId());
        setParam("campo_dado_id", id);

        // For ref rs, in any case, func changes from build-inline to build but keeps its earlier
        // place in the query. The rs key and today's date, formatted as d 'de' MMMM 'de' YYYY, are
        // added after it.
        if(ref != null && ref.equalsIgnoreCase("rs")){
            setParam("func", "build");
            setParam("rs");
            setParam("data-documento", DateTime.now().toString("d 'de' MMMM 'de' YYYY"));
        }

        super.download(id);
    }
}
