/*
 * Loads the last contrast record of an exploracao from the local criador_ultimo_contraste table,
 * matched on its nif and marca, and exposes the contrast date, its type and the timed momentos it
 * recorded. All the work happens in the constructor: defaults are set first, then at most one row
 * is read. The four start/end column pairs become UltimoContrasteMomento objects, kept only when
 * realizado holds. The getters and com* checks read whatever the constructor left.
 */
package com.belreza.rcampo2.lib.agenda2;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.util.ArrayList;
import java.util.List;

public class UltimoContraste {

    private Exploracao exploracao;
    private DateTimeLisbon dataAcontecimento;
    private DateTimeLisbon dataContraste;
    private TipoContraste tipoContraste;
    private ContrasteMomento momentoProducao;
    private ContrasteMomento momentoAmostra;
    private List<UltimoContrasteMomento> ultimosMomentos;

    public UltimoContraste(User user, Exploracao exploracao) {
        // The dates and momentos get non-null defaults so the object is usable when no query runs
        // or no row matches; tipoContraste stays null in that case.
        dataAcontecimento = DateTimeLisbon.instance((String) null);
        dataContraste = DateTimeLisbon.instance((String) null);
        momentoProducao = ContrasteMomento.EMPTY;
        momentoAmostra = ContrasteMomento.EMPTY;
        ultimosMomentos = new ArrayList<>();
        this.exploracao = exploracao;
        // The query runs only with a user and a defined exploracao; otherwise every field keeps
        // its default and the momento list stays empty.
        if (user != null && exploracao != null && exploracao.isDefined()) {
            DatabaseCore database = user.getDatabase();
            Context context = user.getContext();
            // quotes are escaped since the values are embedded in the SQL literal
            String nif = String.valueOf(exploracao.getNif()).replace("'", "''");
            String marca = String.valueOf(exploracao.getMarca()).replace("'", "''");
            Cursor cursor = database.cursor("SELECT * FROM criador_ultimo_contraste WHERE criador = '" + nif + "' AND expl = '" + marca + "' LIMIT 1");
            try {
            // With no matching row the defaults remain in place and no momentos are added.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                this.dataAcontecimento = DateTimeLisbon.instance(cursor.getString(cursor.getColumnIndex("data_acont")));
                this.dataContraste = DateTimeLisbon.instance(cursor.getString(cursor.getColumnIndex("data_contraste")));
                this.tipoContraste = TipoContraste.instance(cursor.getInt(cursor.getColumnIndex("tipo_contraste")));
                this.momentoAmostra = ContrasteMomento.instance(cursor.getInt(cursor.getColumnIndex("amostra_momento")));
                this.momentoProducao = ContrasteMomento.instance(cursor.getInt(cursor.getColumnIndex("producao_momento")));
                // start/end column pairs, one per momento (id 1..4)
                List<String[]> colunas = new ArrayList<>();
                colunas.add(new String[]{"manha", "manha_fim"});
                colunas.add(new String[]{"intermedio", "intermedio_fim"});
                colunas.add(new String[]{"tarde", "tarde_fim"});
                colunas.add(new String[]{"dia", "dia_fim"});
                for(int p = 0; p < colunas.size(); p++) {
                    String[] array = colunas.get(p);
                    UltimoContrasteMomento momento = new UltimoContrasteMomento();
                    // p runs from 0 to 3, so ids follow the column-pair order; the same id picks
                    // the Momento whose localized name becomes nome.
                    momento.id = p + 1;
                    momento.nome = Momento.instance(momento.id).getNome(context);
                    momento.inicio = DateTimeLisbon.instance(cursor.getString(cursor.getColumnIndex(array[0])));
                    momento.fim = DateTimeLisbon.instance(cursor.getString(cursor.getColumnIndex(array[1])));
                    // A momento missing its name, start time or end time is dropped, so the list
                    // can hold anywhere from zero to four entries.
                    if (momento.realizado()) this.ultimosMomentos.add(momento);
                }
            }
            } finally {
                // Closing in finally releases the cursor even when a column lookup or a parse
                // throws.
                if (cursor != null) cursor.close();
            }
        }
    }

    public boolean comDataContraste() {
        return dataContraste != null && dataContraste.hasDateTime();
    }

    /**
     * False both when no row was read, because tipoContraste is then null, and when the row held
     * an empty type.
     */
    public boolean comTipoContraste() {
        return tipoContraste != null && !tipoContraste.isEmpty();
    }

    public DateTimeLisbon getDataContraste() {
        return dataContraste;
    }

    public TipoContraste getTipoContraste() {
        return tipoContraste;
    }

    /**
     * Returns the list the constructor filled, not a copy.
     */
    public List<UltimoContrasteMomento> getUltimosMomentos() {
        return ultimosMomentos;
    }

}
