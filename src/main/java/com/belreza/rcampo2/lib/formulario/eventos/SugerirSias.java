/*
 * Offers up to three next free identifiers in a drop-down under its field. loadCampos builds,
 * once, the position-ordered list of linked fields. ultimo finds the most recent identifier from
 * another linked field, a synced record or an active plan. loadSias adds one to that identifier's
 * last eight digits, rebuilds each candidate with a check digit and keeps the ones existe reports
 * as unused. onLoad and each touch refresh the list, the adapter from onInitialize reads sias
 * directly, and a chosen entry is written back to the field.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class SugerirSias extends FormularioCampoParametro {

    private AutoCompleteTextView textView;
    /**
     * Own field plus linked fields, sorted by ascending position; null until loadCampos first
     * runs.
     */
    private List<FormularioCampo> formularoCampoSugerirSias;
    /**
     * Current suggestions, read live by the adapter; null when no starting identifier was found.
     */
    private List<String> sias;

    public SugerirSias(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);
    }

    @Override
    public void onInitialize() {

        textView = formularioCampo.textView;

        if (textView == null) {
            return;
        }

        // The adapter serves sias directly instead of its own backing store, so each showDropDown
        // lists whatever sias holds at that moment.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(formulario, R.layout.formulario_animal_dropdown_item_1line) {
            @Override
            public int getCount() {
                return sias != null ? sias.size() : 0;
            }

            @Override
            public String getItem(int index) {
                return sias.get(index);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };


        int screenWidth = formularioCampo.formulario.formularioCampos.getWidth();
        // Moves the drop-down left by the container width minus the current offset: with width
        // 1080 and offset 0 the new offset is -1080. A width of -1 is MATCH_PARENT.
        int offset = (screenWidth - textView.getDropDownHorizontalOffset()) * -1;

        textView.setDropDownWidth(-1);
        textView.setDropDownHorizontalOffset(offset);

        textView.setAdapter(adapter);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes sias, the same list that getCount reported.
                String newSia = sias.get(position);
                formularioCampo.set(newSia);
            }
        });
    }

    @Override
    public boolean onTouchDown() {
        // Fields that carry the selectbox parameter get no suggestions. The method returns false
        // on every path.
        if (textView == null || formularioCampo.hasParametro("selectbox")) {
            return false;
        }

        // Suggestions are recomputed on each touch, so values entered in other linked fields since
        // the last touch are taken into account.
        loadSias();

        if (sias == null || sias.size() == 0) {
            return false;
        }

        textView.showDropDown();
        return false;
    }

    @Override
    public void onLoad() {
        loadSias();
    }

    /**
     * Finds the identifier to count on from, or returns null. Linked fields are scanned from the
     * highest position down, and the first non-empty value in another field wins at once. Failing
     * that, two rows are compared: the newest active plan whose campo5 equals campo27 and whose
     * campo1 starts with PT, and the newest synced record in the same register scope with any
     * linked column filled. The plan wins if there is no such record or if its campo5 is later
     * than the record's data_acont. Otherwise the first non-empty linked column of the record is
     * returned.
     */
    private String ultimo() {
        FormularioCampo campo;
        String sqlSeleciona = "";
        String sqlCondicao = "";
        String sia;

        for (int i = formularoCampoSugerirSias.size() - 1; i >= 0; i--) {
            campo = formularoCampoSugerirSias.get(i);

            // The own field is skipped so its current value is never the base, but its column is
            // still queried below.
            sia = campo == formularioCampo ? null : campo.optValue();
            if (sia != null && !sia.isEmpty()) return sia;

            // Separators go only between terms: for columns a and b this gives "a,b" and
            // "IFNULL(a, '') <> '' OR IFNULL(b, '') <> ''".
            if (!sqlSeleciona.isEmpty() || !sqlCondicao.isEmpty()) {
                sqlSeleciona = sqlSeleciona + ",";
                sqlCondicao = sqlCondicao + " OR ";
            }

            sqlSeleciona = sqlSeleciona + campo.getCampoName();
            sqlCondicao = sqlCondicao + "IFNULL(" + campo.getCampoName() + ", '') <> ''";
        }

        //Planos
        String sqlPlano = "SELECT campo5, campo1 FROM planos WHERE criador = " + sqlTexto(formulario.exploracao.optNif()) + " AND expl = " + sqlTexto(formulario.exploracao.optMarca()) + " AND tipo = 1000 AND data_saida IS NULL AND campo5 = campo27 AND campo1 LIKE 'PT%' ORDER BY campo5 DESC, CAST(SUBSTR(campo1, -8) AS INTEGER) DESC LIMIT 1";
        Record planos = formulario.database.simple(sqlPlano);

        String sql = "SELECT data_acont, " + sqlSeleciona + " FROM dados WHERE " + formulario.formularioRegisto.buildSql(false) + " AND status_sync = 1 AND (" + sqlCondicao + ") ORDER BY _id DESC LIMIT 1";
        Record registos = formulario.database.simple(sql);

        if (planos != null && planos.size() > 0 && (registos == null || registos.size() == 0 || planos.getAsDateTimeLocal("campo5").compareTo(registos.getAsDateTimeLocal("data_acont")) > 0)) {
            return planos.getOpt("campo1");
        } else if (registos != null) {
            // Column 0 is data_acont, so identifiers start at index 1, in the descending-position
            // order of the select list.
            for (int i = 1; i < registos.size(); i++) {
                sia = registos.getOpt(i);
                if (sia != null && !sia.isEmpty()) return sia;
            }
        }

        return null;
    }

    /**
     * Builds formularoCampoSugerirSias once. For each form field index it adds the field named by
     * the argument at that index (its campoN or number part), and it adds the field at that index
     * if that field carries sugerir_sias; duplicates are skipped. Each insert goes before the
     * first entry with a larger position, so the list, which starts with only the own field, stays
     * sorted by position.
     */
    private void loadCampos() {
        if (formularoCampoSugerirSias != null) return;

        formularoCampoSugerirSias = new ArrayList<>();
        formularoCampoSugerirSias.add(formularioCampo);

        FormularioCampo campoMarcado = null;

        FormularioCampo[] campos = formularioCampos.getCampos();
        for (int index = 0; index < campos.length; index++) {

            // argument at the same index names a linked field
            String param = TextUtil.regex(argumentos.getOpt(index), "campo\\d+|\\d+", "");
            campoMarcado = formularioCampos.getCampo(param);

            if (campoMarcado != null && !formularoCampoSugerirSias.contains(campoMarcado)) {

                for (int i = 0; i < formularoCampoSugerirSias.size(); i++) {
                    if (formularoCampoSugerirSias.get(i).position > campoMarcado.position) {
                        formularoCampoSugerirSias.add(i, campoMarcado);
                        break;
                    }
                }

                if (!formularoCampoSugerirSias.contains(campoMarcado)) {
                    formularoCampoSugerirSias.add(campoMarcado);
                }

            }

            campoMarcado = formularioCampos.getCampo(index);
            if (campoMarcado != null && !formularoCampoSugerirSias.contains(campoMarcado)) {
                if (campoMarcado.hasEvent("sugerir_sias")) {

                    for (int i = 0; i < formularoCampoSugerirSias.size(); i++) {
                        if (formularoCampoSugerirSias.get(i).position > campoMarcado.position) {
                            formularoCampoSugerirSias.add(i, campoMarcado);
                            break;
                        }
                    }

                    if (!formularoCampoSugerirSias.contains(campoMarcado)) {
                        formularoCampoSugerirSias.add(campoMarcado);
                    }
                }
            }

        }

        // Columns handed to runIndex for dados: the four fixed filter columns first, then each
        // linked column not already present.
        List<String> indexes = new ArrayList<>();
        indexes.add("criador");
        indexes.add("expl");
        indexes.add("tipo");
        indexes.add("status_sync");

        for (FormularioCampo campo : formularoCampoSugerirSias) {
            if (!indexes.contains(campo.getCampoName())) {
                indexes.add(campo.getCampoName());
            }
        }

        formulario.database.runIndex("dados", indexes.toArray(new String[0]));
    }

    /**
     * Sets sias to null, then to a list of up to three candidates. The last eight characters of
     * the base are read as a number, and each try adds one, then formats and checks the result. At
     * most 50 tries are made, so a run of used numbers can leave fewer than three. A base whose
     * tail is not numeric leaves an empty list.
     */
    private void loadSias() {
        loadCampos();

        sias = null;
        String siaSugerido = ultimo();
        if (siaSugerido == null || siaSugerido.isEmpty()) return;

        int maxTentativas = 50;
        int tentativa = 0;

        Integer numero = TextUtil.toInteger(TextUtil.right(siaSugerido, 8));
        Integer newNumero;
        Integer checkDigitNum;
        String strNumero;
        String newSiaSugerido;

        sias = new ArrayList<>();

        while (tentativa < maxTentativas && numero != null && sias.size() < 3) {
            tentativa++;

            newNumero = numero + 1;
            strNumero = strNumero(newNumero);
            checkDigitNum = siaCheckDigit(strNumero);

            // Stops early and keeps the candidates found so far if the number cannot be formatted,
            // as when it is not positive.
            if (strNumero == null || checkDigitNum == null) return;

            // From a base ending 00000000 the first try is 1, formatted as 00000001 with check
            // digit 8, which gives PT800000001.
            newSiaSugerido = "PT" + checkDigitNum + strNumero;

            if (!existe(newSiaSugerido)) {
                sias.add(newSiaSugerido);
            }

            // The number advances even when the candidate is taken, so each try tests the next
            // number.
            numero = newNumero;
        }
    }

    /**
     * True when the candidate, expanded by user.toSIAs into its variants, is already in use: held
     * by another linked field on the form, found in any linked column of a synced record in the
     * same register scope, or found as campo1 of an active plan with no data_saida. A null or
     * empty candidate counts as used, so it is never suggested.
     */
    private boolean existe(String newSugerido) {
        if (newSugerido == null || newSugerido.isEmpty()) return true;

        List<String> newSugeridoArray = formulario.user.toSIAs(newSugerido);
        String newSugeridoString = sqlLista(newSugeridoArray);

        String sqlSeleciona = "";
        String sqlCondicao = "";
        String sia;

        for (FormularioCampo campo : formularoCampoSugerirSias) {

            sia = campo == formularioCampo ? null : campo.optValue();
            if (sia != null && newSugeridoArray.contains(sia)) return true;

            if (!sqlSeleciona.isEmpty() || !sqlCondicao.isEmpty()) {
                sqlSeleciona = sqlSeleciona + ", ";
                sqlCondicao = sqlCondicao + " OR ";
            }

            sqlSeleciona = sqlSeleciona + campo.getCampoName();
            sqlCondicao = sqlCondicao + campo.getCampoName() + " IN (" + newSugeridoString + ") ";
        }

        String sqlDados = "SELECT " + sqlSeleciona + " FROM dados WHERE " + formulario.formularioRegisto.buildSql(false) + " AND status_sync = 1 AND (" + sqlCondicao + ") LIMIT 1";
        Record registos = formulario.database.simple(sqlDados);
        if (registos != null && registos.size() > 0) return true;

        String sqlPlanos = "SELECT campo1 FROM planos WHERE criador = " + sqlTexto(formulario.exploracao.optNif()) + " AND expl = " + sqlTexto(formulario.exploracao.optMarca()) + " AND tipo = 1000 AND campo1 IN (" + newSugeridoString + ") AND data_saida IS NULL LIMIT 1";
        Record planos = formulario.database.simple(sqlPlanos);

        return planos != null && planos.size() > 0;
    }

    /**
     * Quotes a value as an SQL string literal with inner quotes doubled; null becomes the text
     * null through String.valueOf before quoting.
     */
    private static String sqlTexto(String valor) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
    }

    private static String sqlLista(List<String> valores) {
        List<String> literais = new ArrayList<>();
        for (String valor : valores) {
            literais.add(sqlTexto(valor));
        }
        // An empty list gives '' so the IN clauses stay valid SQL and match only empty values.
        return literais.isEmpty() ? "''" : ListUtil.implode(", ", literais);
    }

    /**
     * Left-pads to eight digits, so 42 gives 00000042. Longer numbers keep their first eight
     * digits, and zero, negative or null give null.
     */
    private String strNumero(Integer numero) {

        if (numero == null || numero.compareTo(0) <= 0) return null;

        String numStr = numero.toString();

        if (8 > numStr.length()) {
            numStr = TextUtil.repeat("0", 8 - numStr.length()) + numStr;

        } else if (8 < numStr.length()) {
            numStr = TextUtil.left(numStr, 8);
        }

        return numStr;
    }

    /**
     * Sums the eight digits, doubling those at even 1-based positions without reducing the
     * products. The result is 10 minus the sum's last digit, and a last digit of 0 gives 0. For
     * 00000001 only the eighth digit counts, doubled to 2, so the result is 8; results range from
     * 0 to 9. Input of any other length gives null.
     */
    private Integer siaCheckDigit(String num) {

        if (num == null || num.length() != 8) return null;

        int soma = 0;
        int digito;

        for (int i = 0; i < num.length(); i++) {

            digito = TextUtil.toInt(num.charAt(i), 0);

            if ((i + 1) % 2 == 0) {
                digito *= 2;
            }

            soma += digito;
        }

        // Last digit of soma through integer division, that is soma modulo 10.
        int resto = soma - (soma / 10) * 10;
        resto = resto == 0 ? 10 : resto;
        resto = 10 - resto;

        return resto;
    }
}
