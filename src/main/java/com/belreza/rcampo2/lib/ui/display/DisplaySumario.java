package com.belreza.rcampo2.lib.ui.display;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One summary line (for example "Média" over a few columns): a title, one aggregate function
 * shared by all its fields, and an optional condition that picks the records it counts. Records
 * are fed one at a time through load.
 */
public class DisplaySumario {

    /** "campo op valor", for example "tcampo5 = 1", "tp1000.campo7 <> 'M'" or "campo12 >= 30". */
    private static final Pattern CONDICAO = Pattern.compile("^\\s*([\\w.]+)\\s*(<=|>=|<>|!=|==|=|<|>)\\s*'?(.*?)'?\\s*$");

    private final String titulo;
    private final String funcao;
    private final String condicao;
    private final List<DisplaySumarioCampo> campos = new ArrayList<>();

    public DisplaySumario(String titulo, String funcao, String condicao) {
        this.titulo = titulo;
        this.funcao = funcao;
        this.condicao = condicao;
    }

    /**
     * Adds a field under this summary's function. A blank name is skipped, since it can never
     * match a record column.
     */
    public void set(String campo) {
        if (campo == null || campo.trim().isEmpty()) return;
        campos.add(new DisplaySumarioCampo(funcao, campo.trim()));
    }

    /**
     * A summary needs a function and at least one field.
     */
    public boolean isValid() {
        return TextUtil.have(funcao) && !campos.isEmpty();
    }

    /**
     * Feeds each field's value in the record (read by its underscore alias, as the display queries
     * name their columns) to the field's calculation, when the record meets the condition.
     */
    public void load(Record record) {
        if (record == null || !cumpreCondicao(record)) return;

        for (DisplaySumarioCampo campo : campos) {
            campo.calculate(record.get(campo.getCampoReference()));
        }
    }

    public List<DisplaySumarioCampo> getCampos() {
        return campos;
    }

    public String getTitulo() {
        return titulo != null ? titulo : "";
    }

    /**
     * An empty condition accepts every record. Otherwise it is read as "campo op valor": the
     * record's value of campo (dots read as underscores) is compared with valor, as numbers when
     * both are numeric and as text otherwise. A condition of any other shape accepts every record.
     */
    private boolean cumpreCondicao(Record record) {
        if (!TextUtil.have(condicao)) return true;

        Matcher matcher = CONDICAO.matcher(condicao);
        if (!matcher.matches()) return true;

        String valor = record.getOpt(matcher.group(1).replace(".", "_"));
        String operador = matcher.group(2);
        String referencia = matcher.group(3);

        Float numero = TextUtil.toFloat(valor);
        Float numeroReferencia = TextUtil.toFloat(referencia);
        int comparacao = (numero != null && numeroReferencia != null)
                ? numero.compareTo(numeroReferencia)
                : valor.compareTo(referencia);

        switch (operador) {
            case "<": return comparacao < 0;
            case "<=": return comparacao <= 0;
            case ">": return comparacao > 0;
            case ">=": return comparacao >= 0;
            case "<>":
            case "!=": return comparacao != 0;
            default: return comparacao == 0;
        }
    }
}
