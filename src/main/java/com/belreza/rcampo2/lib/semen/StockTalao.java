/*
 * Builds the printable semen stock report for the printer from a Stock. prepare writes, in order,
 * the entity header, the agent line, a rule, a dated title, a five-column table with one row per
 * Semen, another rule and a processing footer, then finishes the document. It returns true only
 * when all of that completes; a null printer or any exception gives false, and exceptions are
 * logged.
 */
package com.belreza.rcampo2.lib.semen;

import android.app.Activity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontSize;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontWeight;
import com.belreza.rcampo2.hardware.printers.definitions.StyleUnderline;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;
import com.belreza.rcampo2.hardware.printers.models.TextFormat;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

public class StockTalao extends PrinterJob {

    /**
     * Printed as given, so fetch or pesquisar must already have filled it.
     */
    private Stock stock;

    public StockTalao(Activity activity, Stock stock) {
        super(activity);
        this.stock = stock;
    }

    @Override
    public boolean prepare() {
        // printer comes from PrinterJob; when it is null nothing is built and false is returned.
        if(printer != null) try {
            // obter dados do agente
            User user = User.instance(activity);
            // criar documento de texto
            TextDocument document = printer.createTextDocument();

            document.newLine(); // linha livre no inicio

            // adicionar cabeçalho
            String nome  = user.getEntidadeNome();
            // The bold name line is left out entirely when the entity has no name.
            if(nome != null && !nome.isEmpty()) {
                document.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                document.text(nome);
                document.newLine();
            }

            String nif   = user.getEntidadeNIF();
            String tlf   = user.getEntidadeTelefone();
            String email = user.getEntidadeEmail();
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            document.text(activity.getString(R.string.nif_simples) + " ");
            // A missing NIF or phone is replaced by nine spaces so the labels keep their spacing,
            // while a missing email is simply left out.
            if(nif != null && !nif.isEmpty()) document.text(nif);
            else document.text("         ");
            document.text(" " + activity.getString(R.string.tlf) + ": ");
            if(tlf != null && !tlf.isEmpty()) document.text(tlf);
            else document.text("         ");
            if(email != null && !email.isEmpty()) document.text(" " + email);
            document.newLine();

            // adicionar agente
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            document.text(activity.getString(R.string.agente) + ": ");
            document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);

            String codigoAgente = user.getCodigoAgente();
            if(codigoAgente != null && !codigoAgente.isEmpty()) document.text(codigoAgente + " ");
            String nomeAgente   = user.getFirstAndLastName();
            if(nomeAgente   != null && !nomeAgente.isEmpty())   document.text(nomeAgente);
            document.newLine();

            // linha de divisão
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            document.horizontalLine();

            document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                DateTimeBase dateTimeLocal = DateTimeLocal.instance();
            // Day, month name and year are formatted separately and passed as arguments to the
            // localised title string.
            document.text(activity.getString(R.string.stock_de_semen_em_dia_de_mes_de_ano, dateTimeLocal.toString("d"), dateTimeLocal.toString("MMMM"), dateTimeLocal.toString("yyyy")));
            document.newLine();

            // definir colunas da tabela
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                // Read after switching to FONT_B; the five column widths below are fractions of
                // this length that add up to 0.99.
                int length = document.length();
                TextFormat[] formats = new TextFormat[5];
                    formats[0] = new TextFormat(activity.getString(R.string.raca),   0.21 * length);
                    formats[1] = new TextFormat(activity.getString(R.string.sia),    0.24 * length);
                    formats[2] = new TextFormat(activity.getString(R.string.nick),   0.24 * length);
                    formats[3] = new TextFormat(activity.getString(R.string.sexado), 0.20 * length);
                    formats[4] = new TextFormat(activity.getString(R.string.qtd),    0.10 * length);
            // imprimir cabeçalho da tabela
            for(int i = 0; i < formats.length; i++) document.text(formats[i].getTitle());
            document.newLine();

            // imprimir semen
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            for (Semen semen : stock.all()) {
                document.text(formats[0].parse(semen.getRaca()));
                document.text(formats[1].parse(semen.getSia()));
                document.text(formats[2].parse(semen.getNick()));
                document.text(formats[3].parse(semen.getSexadoNome()));
                // quantidade is a float, so a value of 2 prints as "2.0".
                document.text(formats[4].parse(semen.getQuantidade() + ""));
                document.newLine();
            }

            // linha de divisão
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            document.horizontalLine();

            // data de emissão e processado por rcampo
            document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            // The footer timestamp is taken when this line runs, from a new instance separate from
            // the title's date.
            document.text(activity.getString(R.string.processado_por_rcampo) + " " + DateTimeLocal.instance().str().dateTimeShort());
            document.newLine();

            // The document is closed here; true is returned only after this completes.
            document.finish();

            return true;
        } catch (Exception e) {
            Logger.me(this.getClass(), "prepare", e);
        }
        return false;
    }

}
