/*
 * Proposes the next value of a numbered sequence when the user taps an empty field. The sequence
 * spans a group of fields: those named in argument 1, or else every form field with this event's
 * parameter type. onTouchDown compares the highest number in saved records with the highest in the
 * open form and takes the larger. It then increments that value's last digit run, keeping leading
 * zeros and the surrounding text. Sequencia holds one parsed value: the original text, its last
 * digit run and that run as an integer.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class SequenciaCampo extends FormularioCampoParametro {

    /**
     * Group fields, filled by onInitialize or, failing that, lazily by getCampos.
     */
    private List<FormularioCampo> campos;

    public SequenciaCampo(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onInitialize() {
        formularioCampo.setCampoHint(R.string.toque_para_sequenciar);
        String nomeCampos = argumentos.getOpt(1);
        // Accepts names such as "campo3" or bare numbers. Names are resolved through the form, and
        // unknown or repeated ones are skipped.
        StringUtil.Matcher matcher = new StringUtil.Matcher(nomeCampos, "campo\\d+|\\d+");
        for(int i = 0 ; i < matcher.size() ; ++i) {
            String campoNome = matcher.get(i);
            FormularioCampo campo = formulario.formularioCampos.getCampo(campoNome);
            if (campo == null || (campos != null && campos.contains(campo))) {
                continue;
            }
            if (campos == null) {
                campos = new ArrayList<FormularioCampo>();
            }
            // Inserts at the field's position, clamped to the current size so the index is always
            // valid. For example, with two fields already listed, a field at position 5 goes in at
            // index 2.
            campos.add(Math.min(campo.getPosition(), campos.size()), campo);
        }
    }


    /**
     * Reads every column of every matching saved record except the one being edited, and keeps the
     * Sequencia with the highest number. It returns an empty Sequencia when nothing matches or the
     * group is empty. Rows are limited to this form type and exploration, joined to plans of type
     * 1000 and to breeders, and filtered by the action-type date and the chosen species.
     */
    public Sequencia getDadosUltimaSequencia() {
        Sequencia sequencia = new Sequencia();
        List<FormularioCampo> tmpCampos = getCampos();
        if (tmpCampos != null && tmpCampos.size() > 0) {

            String sql1 = "";
            for (FormularioCampo campo: tmpCampos) {
                if (!sql1.isEmpty()) {
                    sql1 += ", ";
                }
                sql1 += "d." + campo.getCampoName();
            }

            String explSql = formulario.buildSqlExploracao("d");
            int tipo = formulario.tipo;
            String sql0 = "SELECT DISTINCT " + sql1 + " " +
                    "FROM dados AS d INNER JOIN planos AS a " +
                    "ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000 AND a.animal = d.animal " +
                    "INNER JOIN criadores AS c " +
                    "ON c.nif = d.criador AND c.expl = d.expl " +
                    "WHERE " +
                    " 1 = 1 " + (explSql) +
                    "AND d.tipo = " + (tipo) + " " + (formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, "d")) + (EscolherEspecies.buildSqlFilter("a", "id_especie", formulario.especies, true))  +
                    "AND d._id <> " + (formulario.formularioRegisto.id) + " " +
                    "ORDER BY d.data DESC";
            Cursor cursor = formulario.database.cursor(sql0);
            if (cursor != null) {
                // Row order does not affect the result, because greatest compares every value
                // read.
                for (int i = 0; i < cursor.getCount(); ++i) {
                    cursor.moveToPosition(i);
                    for (int j = 0; j < cursor.getColumnCount(); ++j) {
                        sequencia = sequencia.greatest(cursor.getString(j));
                    }
                }
                cursor.close();
            }
        }
        return sequencia;
    }

    /**
     * The same maximum, taken over the group's current values in the open form.
     */
    public Sequencia getFormularioUltimaSequencia() {
        Sequencia sequencia = new Sequencia();
        List<FormularioCampo> campos = getCampos();
        if (campos != null && campos.size() > 0) {
            for (FormularioCampo campo: campos) {
                sequencia = sequencia.greatest(campo.optValue());
            }
        }
        return sequencia;
    }

    public List<FormularioCampo> getCampos() {
        if (campos != null) {
            return campos;
        }
        campos = new ArrayList<FormularioCampo>();
        for (FormularioCampo campo: formularioCampos.getCampos()) {
            // Fallback grouping: every form field that has a parameter of this event's type, this
            // field included.
            if (campo == null || !campo.hasParametro(tipo)) {
                continue;
            }
            campos.add(Math.min(campo.getPosition(), campos.size()), campo);
        }
        return campos;
    }

    @Override
    public boolean onTouchDown() {
        // Only empty fields that are not gaining focus are filled, so tapping a field that has a
        // value leaves it unchanged.
        if (!formularioCampo.hasValue() && !formularioCampo.isGettingFocus()) {
            Sequencia sequenciaRegistos = getDadosUltimaSequencia();
            Sequencia sequenciaFormulario = getFormularioUltimaSequencia();

            // When the numbers are equal, the form's value wins.
            Sequencia novaSequencia = (sequenciaFormulario.compare(sequenciaRegistos) >= 0 ? sequenciaFormulario : sequenciaRegistos);
            if (novaSequencia.isEmpty() && showToast) {
                formulario.toastLong(R.string.indique_uma_sequencia_inicial);
                return false;
            } else if (novaSequencia.isEmpty()) {
                return false;
            }

            Sequencia next = novaSequencia.next();
            formularioCampo.set(next.original);
        }
        return false;
    }

    class Sequencia {

        String original;
        Integer number;
        String strNumber;

        public Sequencia() {
        }

        public Sequencia(String original) {
            this.original = original;
            this.strNumber = new StringUtil.Matcher(original, "\\d+").last();
            this.number = TextUtil.toInteger(this.strNumber);
        }

        /**
         * Builds the successor by replacing the last digit run. For "L-007": strNumber is "007"
         * and number is 7. The next number, 8, is padded with two zeros to "008", giving "L-008".
         * With no number, an empty Sequencia is returned.
         */
        public Sequencia next() {
            if (this.original == null || this.number == null) {
                return new Sequencia();
            }
            Sequencia nextSequencia = new Sequencia();
            nextSequencia.number = this.number + 1;
            nextSequencia.strNumber = nextSequencia.number.toString();
            nextSequencia.strNumber = StringUtil.repeat("0", this.strNumber.length() - nextSequencia.strNumber.length()) + nextSequencia.strNumber;
            // lastIndexOf finds the same occurrence the matcher took as last, so only that digit
            // run is replaced.
            int index = this.original.lastIndexOf(this.strNumber);
            int index2 = index + this.strNumber.length();
            nextSequencia.original = this.original.substring(0, index) + nextSequencia.strNumber + this.original.substring(index2);
            return nextSequencia;
        }

        /**
         * A Sequencia without a number ranks below any that has one, and two without numbers are
         * equal.
         */
        public int compare(Sequencia nova) {
            if (nova.number != null && this.number == null) {
                //a nova é maior se esta vazio
                return -1;
            } else if (nova.number == null && this.number == null) {
                return 0;
            } else if (nova.number == null && this.number != null) {
                return 1;
            }
            return this.number.compareTo(nova.number);
        }

        /**
         * Returns whichever of this and the parsed values has the highest number. On a tie the
         * earlier one is kept, because only a strictly larger number replaces it.
         */
        public Sequencia greatest(String ... originais) {
            Sequencia maisPequeno = this;

            if (originais == null || originais.length <= 0) {
                return this;
            }
            for (String original: originais) {
                Sequencia newSequencia = new Sequencia(original);
                if (maisPequeno.compare(newSequencia) < 0) {
                    maisPequeno = newSequencia;
                }
            }

            return maisPequeno;
        }

        public boolean isEmpty() {
            return number == null;
        }
    }
}
