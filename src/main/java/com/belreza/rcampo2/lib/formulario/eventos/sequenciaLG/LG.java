/*
 * Base for LG number sequences tied to a form field. It holds the tp1000 column name, the origin
 * and the current number; seguinte advances the number, clear resets the number and origin, and
 * existe checks for duplicates in planos and then dados. valido, getLg, getNumero and novo throw
 * UnsupportedOperationException in this class, so invalido, seguinte and existe only work through
 * a type that overrides them.
 */
package com.belreza.rcampo2.lib.formulario.eventos.sequenciaLG;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampos;
import com.belreza.rcampo2.lib.util.TextUtil;

public class LG {

    /**
     * Column read from the form's tp1000 record and searched in planos. It defaults to campo3 when
     * none is given.
     */
    protected String tp1000CampoNome;
    protected String origem;
    /**
     * Current sequence number. While it is null, seguinte returns null.
     */
    protected Integer numero;
    protected FormularioCampos formularioCampos;
    protected Formulario formulario;
    protected FormularioCampo formularioCampo;


    public LG(FormularioCampo formularioCampo, String tp1000CampoNome) {

        formulario = formularioCampo.formulario;
        formularioCampos = formulario.formularioCampos;


        this.formularioCampo = formularioCampo;
        if(tp1000CampoNome == null || tp1000CampoNome.isEmpty()) this.tp1000CampoNome = "campo3";
        else this.tp1000CampoNome = tp1000CampoNome;


    }

    public String getTp1000Lg() {
        // Reads the LG from the form's tp1000 record, not from the field.
        return formulario.formularioTp1000.opt(tp1000CampoNome);
    }



    public String getOrigem() {
        return origem;
    }
    public boolean comOrigem() {
        return origem !=null && !origem.isEmpty();
    }

    public boolean invalido() {
        return !valido();
    }

    public boolean valido() {
        throw new UnsupportedOperationException();
    }

    public String getLg() {
        throw new UnsupportedOperationException();
    }
    public String getNumero() {
        throw new UnsupportedOperationException();
    }



    public LG seguinte() {
        // Advances this same instance rather than a copy. For example, numero 41 becomes 42 and
        // this is returned.
        if (invalido()) return null;
        if (numero == null) return null;
        numero++;
        //Novo Número LG
        return this;

    }

    public void clear(){ numero = null; origem = null;}

    /**
     * Verificar se LG esta repetido.
     */

    public boolean existe() {
        // An invalid LG is never reported as repeated.
        if (invalido()) return false;

        final String numero = getNumero();
        final String lg = getLg();
        //Valores com aspas escapadas para usar no SQL
        final String numeroSql = numero == null ? null : numero.replace("'", "''");
        final String lgSql = lg == null ? null : lg.replace("'", "''");

        // Finds tipo 1000 planos rows of other animals where the column equals the LG exactly, or,
        // for the same criador and expl, where it contains the number. Exact matches are ordered
        // first.
        Records lst = formulario.database.query(
                "SELECT " + tp1000CampoNome + " FROM planos " +
                        "WHERE tipo = 1000 " +
                        "AND animal <> '" + formulario.getAnimalId() + "' " +
                        "AND (" + tp1000CampoNome + " = '" + lgSql + "' " +
                        "OR criador = '" + formulario.exploracao.getNif() + "' AND expl = '" + formulario.exploracao.getMarca() + "' " +
                        "AND animal <> '" + formulario.getAnimalId() + "' " +
                        "AND " + tp1000CampoNome + " LIKE '%" + numeroSql + "%' ) " +
                        "ORDER BY " + tp1000CampoNome + " = '" + lgSql + "' " +
                        "DESC"
        );
        // A hit in planos ends the check before dados is queried.
        if (existe(lst, tp1000CampoNome, numero, lg)) return true;

        //Pesquisa nos dados pelo campo do formulário
        final String campoOrigem = formularioCampo.getCampoName();
        // Without a field column, only planos is checked.
        if (campoOrigem == null || campoOrigem.isEmpty()) return false;

        // Same search in dados, limited to this exploração, the form's tipo and other animals.
        lst = formulario.database.query(
                "SELECT " + campoOrigem + " FROM dados " +
                        "WHERE criador = '" + formulario.exploracao.getNif() + "' " +
                        "AND expl = '" + formulario.exploracao.getMarca() + "' " +
                        "AND tipo = " + formulario.tipo + " " +
                        "AND animal <> '" + formulario.getAnimalId() + "' " +
                        "AND (" + campoOrigem + " = '" + lgSql + "' " +
                        "OR " + campoOrigem + " LIKE '%" + numeroSql + "%' ) " +
                        "ORDER BY " + campoOrigem + " = '" + lgSql + "' " +
                        "DESC"
        );
        return existe(lst, campoOrigem, numero, lg);

    }

    //Verificar se existe essa lg
    private boolean existe(Records records, String campoOrigem, String numero, String lg) {
        // Any empty list, column, number or LG means no match.
        if (records == null || records.size() == 0 || campoOrigem == null || campoOrigem.isEmpty() || numero == null || numero.isEmpty() || lg == null || lg.isEmpty())
            return false;
        for (Record item : records) {
            final String value = item.getOpt(campoOrigem);
            if (value == null || value.isEmpty()) continue;
            if(value.equalsIgnoreCase(lg)) return true;
            // The number must appear as a whole word. For example, "123" matches "PT 123" but not
            // "1234".
            final String s = TextUtil.regex(value, "\\b" + numero + "\\b");
            if (s == null || s.isEmpty()) continue;
            return true;
        }
        return false;
    }

    public LG novo()
    {
        throw new UnsupportedOperationException();
    }
}
