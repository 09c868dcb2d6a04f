/*
 * Shows a dialog that previews an insemination talão before it is printed. show() builds the talão
 * for one dados id, stops with a toast when hasArtigos() is false, and otherwise passes the
 * spanned text from buildPreview() to mostrar(). The dialog's print button hands the talão, as a
 * PrinterJob, to requestNumberOfCopies(). buildPreview() appends its sections in a fixed order
 * through titulo(), linha() and juntar(), public static helpers that the CUA services preview
 * imports too, so changing their spacing or joining changes both previews.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;

/**
 * Preview of the receipt (talão) of one saved insemination record, with the sections the printed
 * talão has (animal, bull/semen, previous insemination, items and total). "Imprimir" hands the
 * talão to PrinterJob, which asks for the number of copies (or first for Bluetooth / a printer)
 * and prints.
 */
public class InseminacaoArtificialTalaoPreImpressao {

    /**
     * A record with neither valid semen nor services has nothing to print: only a toast is shown.
     */
    public static void show(Formulario formulario, long dadoId) {
        final InseminacaoArtificialTalao talao = new InseminacaoArtificialTalao(formulario, dadoId);

        // Checked before any preview text is built, so an empty talão gets neither a dialog nor a
        // PrinterJob request.
        if (!talao.hasArtigos()) {
            formulario.toast(R.string.nao_existem_dados_para_mostrar, Toast.LENGTH_SHORT);
            return;
        }

        // The code only extends the dialog title; the talão itself is the PrinterJob that the
        // print button drives.
        mostrar(formulario, talao, talao.talonarioCodigo, buildPreview(formulario, talao));
    }

    /**
     * The preview dialog of a talão, titled with its code: "Imprimir" hands the talão to
     * PrinterJob, which asks for the number of copies (or first for Bluetooth / a printer).
     */
    public static void mostrar(Formulario formulario, final PrinterJob talao, String codigo, CharSequence preview) {
        String titulo = formulario.getString(R.string.talao);
        // An empty or missing code leaves the title as the bare talão string; code A12 gives that
        // string followed by " A12".
        if (TextUtil.have(codigo)) {
            titulo += " " + codigo;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        builder.setTitle(titulo);
        builder.setMessage(preview);
        builder.setPositiveButton(R.string.imprimir, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preview is dismissed first, so it is already gone when PrinterJob asks for
                // copies, Bluetooth or a printer.
                dialog.dismiss();
                talao.requestNumberOfCopies();
            }
        });
        builder.setNegativeButton(R.string.fechar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private static CharSequence buildPreview(Formulario formulario, InseminacaoArtificialTalao talao) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (TextUtil.have(talao.exploracaoNome)) {
            titulo(sb, talao.exploracaoNome);
        }
        linha(sb, formulario.getString(R.string.exploracao), juntar(" ", talao.criador, talao.exploracao, talao.exploracaoBovinfor));
        if (TextUtil.have(talao.guiaTransporte)) {
            linha(sb, formulario.getString(R.string.guia_transporte), talao.guiaTransporte);
        }

        // The cow section is always shown, even when the record has no insemination.
        titulo(sb, talao.getVacaTitulo());
        linha(sb, formulario.getString(R.string.snirb), juntar("/", talao.vacaSia, talao.vacaNick, talao.vacaNumeroCasa));
        linha(sb, formulario.getString(R.string.raca), talao.vacaRaca);

        // Without an insemination, the date, IA number, bull and previous-insemination sections
        // are all left out, and the preview goes straight to the items.
        if (talao.temInseminacao()) {
            linha(sb, formulario.getString(R.string.data), talao.talonarioDateTimeLocal != null ? talao.talonarioDateTimeLocal.str().dateTimeShort() : null);
            linha(sb, formulario.getString(R.string.n_ia), talao.iaNumero);

            titulo(sb, talao.getTouroTitulo());
            linha(sb, formulario.getString(R.string.snirb), talao.touroSia);
            linha(sb, formulario.getString(R.string.nick), talao.touroNick);
            linha(sb, formulario.getString(R.string.raca), talao.touroRaca);
            linha(sb, formulario.getString(R.string.tipo_origem), juntar("/", talao.touroSexado, talao.touroOrigem));

            // As on the printed talão, the previous insemination is shown only with valid semen.
            titulo(sb, formulario.getString(R.string.inseminacao_artificial_anterior));
            // When this is false, the heading above still appears, followed by one sentence
            // instead of five labelled lines.
            if (talao.temInseminacaoAnterior()) {
                linha(sb, formulario.getString(R.string.data), talao.touroAnteriorData);
                linha(sb, formulario.getString(R.string.agente), talao.touroAnteriorAgente);
                linha(sb, formulario.getString(R.string.snirb), talao.touroAnteriorSia);
                linha(sb, formulario.getString(R.string.nick), talao.touroAnteriorNick);
                linha(sb, formulario.getString(R.string.raca), talao.touroAnteriorRaca);
            } else {
                sb.append(formulario.getString(R.string.nao_houve_nenhuma_inseminacao_anterior)).append("\n");
            }
        }

        // This one flag picks the heading of the item section and decides whether each item line
        // carries prices.
        boolean mostraPrecos = formulario.user.mostraPrecos();

        titulo(sb, formulario.getString(mostraPrecos ? R.string.valor_do_documento : R.string.ia_pre_impressao_artigos));
        for (Record artigo : talao.artigos) {
            // Name and description are joined by a space, then ": quantity unit". With prices, " ×
            // unit price (VAT rate) = line value" is added to the same line.
            sb.append(juntar(" ", artigo.getOpt("nome"), artigo.getOpt("descricao")))
                    .append(": ").append(artigo.getOpt("quantidade")).append(" ").append(artigo.getOpt("unidade"));
            if (mostraPrecos) {
                sb.append(" × ").append(artigo.getAsEuro("valor_unidade"))
                        .append(" (").append(formulario.getString(R.string.iva)).append(" ").append(artigo.getAsPercentage("valor_iva")).append(")")
                        .append(" = ").append(artigo.getAsEuro("valor"));
            }
            sb.append("\n");
        }

        // The total is precoTotal as stored, not a sum of the lines above. The paid note needs
        // both pago and a talonario date, and it shows only the date part.
        if (mostraPrecos) {
            String total = TextUtil.toEuro(talao.precoTotal);
            if (talao.pago && talao.talonarioDateTimeLocal != null) {
                total += " (" + formulario.getString(R.string.pago_em) + " " + talao.talonarioDateTimeLocal.str().date() + ")";
            }
            linha(sb, formulario.getString(R.string.valor_total), total);
        }

        return sb;
    }

    /**
     * Bold section heading, preceded by a blank line unless it is the first line.
     */
    public static void titulo(SpannableStringBuilder sb, String texto) {
        if (sb.length() > 0) {
            sb.append("\n");
        }
        // inicio marks where the heading text starts, so the bold span covers that text only.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the newline appended next, and all later text, out of the
        // bold.
        int inicio = sb.length();
        sb.append(texto != null ? texto : "");
        sb.setSpan(new StyleSpan(Typeface.BOLD), inicio, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n");
    }

    public static void linha(SpannableStringBuilder sb, String rotulo, String valor) {
        // A null value prints as an empty field, so the label line still appears: (label, null)
        // gives "label: " and a newline.
        sb.append(rotulo).append(": ").append(valor != null ? valor : "").append("\n");
    }

    /**
     * Joins the non-empty parts, e.g. ("/", "PT123", "", "12") gives "PT123/12".
     */
    public static String juntar(String separador, String... partes) {
        StringBuilder s = new StringBuilder();
        for (String parte : partes) {
            // Parts that TextUtil.have rejects add no separator either, so the result never starts
            // with a separator or holds two in a row. All parts empty gives "".
            if (!TextUtil.have(parte)) {
                continue;
            }
            if (s.length() > 0) {
                s.append(separador);
            }
            s.append(parte);
        }
        return s.toString();
    }
}
