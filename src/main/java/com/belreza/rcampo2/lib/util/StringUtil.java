package com.belreza.rcampo2.lib.util;

import android.text.TextUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class StringUtil {


    /**
     * Replaces each field reference in the message, such as "campo3" or "dados.campo3", by its
     * label. References with no label stay as written. Null text gives "".
     */
    public static String parseError( Formulario formulario, String texto ){

        if( texto != null )
            texto = texto.trim();
        else
            texto = "";


        Matcher matcher = new Matcher(texto, "[a-zA-Z]+\\d*\\.[a-zA-Z]+\\d+|[a-zA-Z]+\\d+", true);
        List<String> resultados = matcher.all();
        for( String resultado : resultados ){

            String label = parseLabel(formulario, resultado);
            // parseLabel returns its input when no label is found, so equal text means there is
            // nothing to replace.
            if( !resultado.equalsIgnoreCase(label) ) {
                // The word boundaries keep "campo1" from matching inside "campo12".
                texto = texto.replaceAll("\\b" + resultado + "\\b", java.util.regex.Matcher.quoteReplacement(label));
            }
        }

        return texto;

    }


    /**
     * Substitui no texto passado expresções de comparação pelo valores do campo corrente e de outros campos
     * @param formulario: Formulário atual
     * @param texto: Texto a ser convertido
     * @return O texto convertido
     */
    public static String parseText( Formulario formulario, String texto ){
        return parseText( formulario, texto, null );
    }


    /**
     * Substitui no texto passado expresções de comparação pelo valores do campo corrente e de outros campos
     * @param formulario: Formulário atual
     * @param texto: Texto a ser convertido
     * @return O texto convertido
     */
    public static String parseText( Formulario formulario, String texto, Record record ){

        if( formulario == null || texto == null || texto.trim().isEmpty() )
            return "";

        List<String> resultados;
        // Matches are distinct and case-insensitive, so each reference is replaced once, covering
        // all of its occurrences.
        Matcher matcher = new Matcher(texto, "\\{[a-zA-Z]+\\d*\\.[a-zA-Z]+\\d*\\}", true);
        resultados = matcher.all();

        String nomeTabela;
        String nomeCampo;
        String valor;


        for( String resultado : resultados ) {

            nomeTabela = TextUtil.regex(resultado, "[a-zA-Z]+\\d*(?=\\.)", "");
            nomeCampo = TextUtil.regex(resultado, "(?<=\\.)[a-zA-Z]+\\d*", "");


            // Table prefixes are matched ignoring case. An unknown prefix blanks the placeholder.
            switch (nomeTabela.toLowerCase()) {
                case "d":
                case "dados":
                case "dado":
                    FormularioCampo campo = formulario.formularioCampos.getCampo(nomeCampo);
                    if( campo != null ) {
                        valor = campo.optValue();
                    } else {
                        valor = "";
                    }
                    break;

                case "p":
                case "plano":
                case "planos":
                    valor = formulario.formularioPlano.opt(nomeCampo);
                    break;

                case "a":
                case "animal":
                case "tp1000":
                    valor = formulario.formularioTp1000.opt(nomeCampo);
                    break;

                case "c":
                case "criador":
                case "criadores":
                    valor = formulario.exploracao.opt(nomeCampo);
                    break;

                default:
                    valor = "";
            }

            String search = "\\{" + nomeTabela + "\\." + nomeCampo + "\\}";
            texto = texto.replaceAll(search, java.util.regex.Matcher.quoteReplacement(valor));

        }


        // This pass runs after the table pass, so it only sees bare {campoN} placeholders.
        matcher = new Matcher(texto, "\\{campo\\d+\\}", true);
        resultados = matcher.all();

        for( String resultado : resultados ) {

            nomeCampo = TextUtil.regex(resultado, "campo\\d+", "");
            FormularioCampo campo = formulario.formularioCampos.getCampo(nomeCampo);

            if( campo != null ) {
                valor = campo.optValue();
            } else {
                valor = "";
            }

            String search = "\\{" + nomeCampo + "\\}";
            texto = texto.replaceAll(search, valor);

        }


        if( record != null ){

            // This pass runs last, so record columns cannot override placeholders already filled
            // above. Names with a dot never match here.
            matcher = new Matcher(texto, "\\{[a-zA-Z0-9_]+\\}", true);
            resultados = matcher.all();
            for( String resultado : resultados ){
                nomeCampo = TextUtil.regex(resultado, "[a-zA-Z0-9_]+", "");
                valor = record.getOpt(nomeCampo);
                String search = "\\{" + nomeCampo + "\\}";
                texto = texto.replaceAll(search, valor);
            }
        }

        return texto;
    }


    /**
     * Procura o label correspondente ao campo referenciado no texto ( Ve_01.campo1 -> MAMAS )
     *
     * @param formulario Formulário em edição
     * @param texto: Texto a ser convertido
     * @return O label correspondente
     */
    public static String parseLabel( Formulario formulario, String texto ){

        if( formulario == null )
            return "";

        texto = TextUtil.trim(texto);

        // A quoted literal is returned with its quotes kept, unlike in parseSubject.
        String stringDate = TextUtil.regex(texto, "^'.*'$|^\\\".*\\\"$", "");
        if (!stringDate.isEmpty() && texto.equalsIgnoreCase(stringDate) ) {
            return texto;
        }

        String campo = TextUtil.regex(texto, "[a-zA-Z]+\\d*\\.\\w+", "");
        if( !campo.isEmpty() && texto.equalsIgnoreCase(campo) ){
            String tabela = TextUtil.regex(campo, "[a-zA-Z]+\\d*(?=\\.)", "").toLowerCase();
            String nomeCampo = TextUtil.regex(campo, "(?<=\\.)\\w+", "").toLowerCase();
            // "d" and "p" references both take labels from formularioCampos. "c" references keep
            // the reference text.
            switch(tabela){
                case "d":
                case "dado":
                case "dados":
                case "p":
                case "plano":
                case "planos":
                    FormularioCampo fc = formulario.formularioCampos.getCampo(nomeCampo);
                    if( fc != null )
                        texto = fc.getLabelText();
                    break;
                case "a":
                case "animal":
                case "tp1000":
                    texto = formulario.formularioTp1000.getLabel(nomeCampo);
                    break;
                case "c":
                case "criador":
                case "criadores":
                    break;
            }

        } else {
            String nomeCampo = TextUtil.regex(texto, "[a-zA-Z]+\\d+", "").toLowerCase();
            if( !nomeCampo.isEmpty() && texto.equalsIgnoreCase(nomeCampo) ){
                FormularioCampo fc = formulario.formularioCampos.getCampo(nomeCampo);
                if( fc != null )
                    texto = fc.getLabelText();
            } else {
                // "animal" gets the service label on a services form and the string resource
                // otherwise.
                if(texto.equalsIgnoreCase("animal") && formulario.formularioServicos.isTipoServicos()) {
                    texto = formulario.formularioServicos.getLabel();
                } else {
                    if(texto.equalsIgnoreCase("animal") ){
                        texto = formulario.getString(R.string.animal);
                    }
                }


            }
        }

        return texto;
    }


    /**
     * Procura o valor correspondente ao campo referenciado no texto ( Ve_01.campo1 -> 421 )
     *
     * @param formularioCampo: Campo em edição
     * @param texto: Texto a ser convertido
     * @return O valor correspondente
     */
    public static String parseSubject( FormularioCampo formularioCampo, String texto ){

        if( formularioCampo == null )
            return "";

        if( texto != null )
            texto = texto.trim();
        else
            texto = "";


        String stringDate = TextUtil.regex(texto, "^'.*'$|^\\\".*\\\"$", "");
        if (!stringDate.isEmpty() && texto.equalsIgnoreCase(stringDate) ) {
            return stringDate.replaceAll("^'|'$|^\\\"|\\\"$","");
        }

        String campo = TextUtil.regex(texto, "[a-zA-Z]+\\d*\\.\\w+", "");
        if( !campo.isEmpty() && texto.equalsIgnoreCase(campo) ){
            String tabela = TextUtil.regex(campo, "[a-zA-Z]+\\d*(?=\\.)", "").toLowerCase();
            String nomeCampo = TextUtil.regex(campo, "(?<=\\.)\\w+", "").toLowerCase();
            // An unknown table prefix leaves the reference text itself as the value.
            switch(tabela){
                case "d":
                case "dado":
                case "dados":
                    FormularioCampo fc = formularioCampo.getCampo(nomeCampo);
                    if( fc != null )
                        texto = fc.optValue();
                    else
                        texto = "";
                    break;
                case "p":
                case "plano":
                case "planos":
                    texto = formularioCampo.formulario.formularioPlano.opt(nomeCampo);
                    break;
                case "a":
                case "animal":
                case "tp1000":
                    texto = formularioCampo.formulario.formularioTp1000.opt(nomeCampo);
                    break;
                case "c":
                case "criador":
                case "criadores":
                    texto = formularioCampo.formulario.exploracao.opt(nomeCampo);
                    break;
            }

        } else {
            String nomeCampo = TextUtil.regex(texto, "[a-zA-Z]+\\d+", "").toLowerCase();
            if( !nomeCampo.isEmpty() && texto.equalsIgnoreCase(nomeCampo) ){
                // A missing field gives "" rather than the reference text.
                FormularioCampo fc = formularioCampo.getCampo(nomeCampo);
                if( fc != null )
                    texto = fc.optValue();
                else
                    texto = "";
            } else {
                if(texto.equalsIgnoreCase("animal") ) {
                    texto = formularioCampo.formulario.getAnimalId();
                }
            }
        }


        return texto;
    }


    /**
     * Normaliza o tipo de comparador passado ( 'string' ou 'number' )
     * @param comparador Tipo de comparador a ser analisado ( 'string' ou 'number' )
     * @param defaultComparador Valor default a ser retornado caso o tipo não seja reconhecido
     * @return Comparador convertido
     */
    public static String parseComparador(String comparador, String defaultComparador ){

        if( comparador != null )
            comparador = comparador.trim().toLowerCase();
        else
            comparador = "";


        switch (comparador) {
            case "string":
            case "number":
                break;

            default:
                comparador = defaultComparador;
        }

        return comparador;
    }


    /**
     * Recebe condições para valores de campo.
     * As condições são definidas por uma lista com outras listas de grupos operadores lógicos.
     * As listas dos grupos operadores lógicos possuem os comparadores lógicos para valores específicos de campo.
     * Todos os grupos são operados por um operador lógico 'ou' garantindo que em algum momento uma das condições será verdadeira.
     * Já os grupos de comparadores avaliam os operadores lógicos sejam verdadeiros, operados por um operador lógico 'e'.
     * Pode-se definir dois tipos de comparador 'String' ou 'Number'.
     *
     * Os grupos de condições são separados por um 'ou' entre elas e as condições por um 'e'
     * O campo poderá estar em branco seguido do comparador e do valor.
     *
     */
    public static boolean compararCondicoes( FormularioCampo formularioCampo, List<List<String>> condicoes, String comparador ){

        if( formularioCampo == null || condicoes == null || condicoes.size() == 0 )
            return false;

        // Any comparator other than "string" or "number" falls back to string comparison.
        comparador = parseComparador( comparador, "string");
        boolean result;

        for( List<String> condicao : condicoes ){

            result = true;

            for( String c : condicao ){

                String comparadorLogico = TextUtil.regex(c, "[<>=!]+", "");

                if (comparadorLogico != null && !comparadorLogico.isEmpty()) {

                    // The left side is the text before the first operator run and the right side
                    // is the first run after it. For "campo1<=7" that is "campo1" and "7". Neither
                    // is trimmed here; parseSubject trims them.
                    String campoEsquerda = TextUtil.regex(c, "[^<>=!]+(?=[<>=!]+)", "");
                    String campoDireita = TextUtil.regex(c, "(?<=[<>=!])[^<>=!]+", "");


                    String subjectEsquerda;
                    // An empty left side compares the current field's own value.
                    if( campoEsquerda.isEmpty() )
                        subjectEsquerda = formularioCampo.optValue();
                    else
                        subjectEsquerda = parseSubject(formularioCampo, campoEsquerda);


                    String subjectDireita = parseSubject(formularioCampo, campoDireita);

                    //Utilizando String compareTo para comparar string de acordo com a comparação dos caracteres da tabela ascii
                    Boolean resultado;
                    switch (comparador){
                        case "number":
                            resultado = CompararFloat(subjectEsquerda, comparadorLogico, subjectDireita, false);
                            break;
                        case "string":
                        default:
                            resultado = CompararString(subjectEsquerda, comparadorLogico, subjectDireita, true, true);
                    }

                    //Se for false
                    if( resultado != null && !resultado ){
                        result = false;
                        break;
                    }
                } else {
                    // Condição sem operador lógico invalida o grupo
                    result = false;
                    break;
                }
            }

            if( result )
                return true;
        }

        return false;
    }


    /**
     * Recebe as condições para valores de campos retornando lista com outras listas de grupos de comparadores lógicos.
     * Todos os grupos de comparadores são operados por um operador lógico 'ou' garantindo que em algum momento um dos
     * grupos será verdadeiro.
     * Já os grupos de comparadores avaliam que os operadores lógicos sejam verdadeiros, operados por um operador lógico 'e'.
     *
     * Os grupos de condições são separados por um 'ou' entre elas e as condições por um 'e'
     * O campo poderá estar em branco seguido do comparador e do valor.
     * Uma condição apenas com valor é considerada como comparação de igualdade.
     *
     */
    public static List<List<String>> parseCondicoes( String condicoesStr ){

        condicoesStr = TextUtil.trim(condicoesStr);
        List<List<String>> listGrupoCondicoes = new ArrayList<>();

        if( condicoesStr.isEmpty() )
            return listGrupoCondicoes;

        // Groups are split on the standalone word "ou" and conditions on the standalone word "e",
        // case-sensitively, so a value holding either word on its own is split too. Example:
        // "campo1>=10 e campo2<>3 ou 5" gives [["campo1>=10", "campo2<>3"], ["=5"]].
        String[] arrayOfString = condicoesStr.split("\\bou\\b");
        for( String condicoes : arrayOfString ){

            //Separar todas as condições
            String[] condicao = condicoes.split("\\be\\b");
            List<String> listCondicao = new ArrayList<>();

            for (String c : condicao) {

                //Pegar o campo através de uma expressão regular que terminated no último caractere antes de qualquer sequencia de <>= ou !
                String campoEsquerda = TextUtil.regex(c, "[^<>=!]+(?=[<>=!]+)", "").trim();

                //Pegar o operador lógico através de uma expressão regular
                String comparadorLogico = TextUtil.regex(c, "[<>=!]+", "").trim();

                //Pegar o campo através de uma expressão regular que terminated no último caractere após qualquer sequencia de <>=!
                String campoDireita = TextUtil.regex(c, "(?<=[<>=!])[^<>=!]+", "").trim();

                // Verificar se os campos estão vazios. Apesar de não ter nenhum condição obrigatória.
                if( campoEsquerda.isEmpty() && comparadorLogico.isEmpty() && campoDireita.isEmpty() ){
                    // Reached only when the text has no operator character at all. The whole text
                    // becomes the right side and the left side stays empty, so a bare "5" becomes
                    // "=5", which compares against the current field.
                    campoDireita = TextUtil.regex(c, "[^<>=!]+", "").trim();
                    comparadorLogico = "=";
                }

                //Se estiverem as condições comparadoras
                if( comparadorLogico.isEmpty() || campoDireita.isEmpty() )
                    continue;

                String grupo = campoEsquerda;

                //Montar de acordo com o operador lógico
                if( comparadorLogico.contains("!") && comparadorLogico.contains("=") )
                    grupo += "!=";
                else if( comparadorLogico.contains("<") ){
                    grupo += "<";
                    if( comparadorLogico.contains("=")  )
                        grupo += "=";
                    else if( comparadorLogico.contains(">")  )
                        grupo += ">";
                }else if( comparadorLogico.contains(">") ){
                    grupo += ">";
                    if( comparadorLogico.contains("=")  )
                        grupo += "=";
                }else if( comparadorLogico.contains("=") )
                    grupo += "=";
                else
                    continue;

                grupo += campoDireita;


                listCondicao.add(grupo);

            }

            if( listCondicao.size() > 0 ) {
                listGrupoCondicoes.add(listCondicao);
            }
        }

        return listGrupoCondicoes;

    }


    public static Float toFloat( String value, Float defaultValue ) {

        Float result = null;

        try {
            if ( value != null && !value.isEmpty() )
                result = Float.parseFloat(value);
        } catch (Exception e ){
            result = null;
        }

        // Null, empty or unparsable text gives defaultValue.
        return result != null ? result : defaultValue;
    }


    public static String trim( String value, String defaultValue ) {

        String result = trim(value);

        // Blank text gives defaultValue.
        return result != null && !result.isEmpty() ? result : defaultValue;

    }


    public static String trim(String value) {

        value = value != null && !value.isEmpty() ? value.trim() : "";

        return value;
    }


    /**
     * Accepts anything Double.parseDouble accepts, so "1e3", "NaN" and surrounding spaces count as
     * numeric.
     */
    public static boolean isNumeric( String string ){
        boolean result = false;
        Double d;
        try {
            if ( string != null && !string.isEmpty() ){
                d = Double.parseDouble(string);
                if( d != null )
                    result = true;
            }
        } catch (Exception e ){
        }
        return result;

    }


    /**
     * Only checks that each of the first three digit groups is above zero. Text with fewer than
     * three groups, null text, or a parse failure all count as a date.
     */
    public static boolean isDate(String value) {

        try {

            ArrayList<String> values = stringMatcher(value, "\\d+");
            if( values.size() >= 3 ) {
                int i;
                for (i = 0; i < 3; i++) {
                    // getNumbers falls back to 0, so a group that yields no number fails the
                    // check.
                    if (Integer.valueOf(getNumbers(values.get(i), 0)) <= 0)
                        return false;
                }
            }

        } catch (Exception e) {
            Logger.me(StringUtil.class, "isDate", e);
        }

        return true;
    }


    public static String repeat(String str, int times) {

        if (str == null || str.isEmpty() || times <= 0)
            return "";
        else if (times == 1)
            return str;
        else {
            // The new char array is filled with '\0', and each one is replaced by str.
            // repeat("ab", 3) gives "ababab".
            return new String(new char[times]).replace("\0", str);
        }
    }


    public static boolean have(String str) {
        str = trim(str);
        return str != null && !str.isEmpty();
    }


    /**
     * Trims, upper-cases the first letter and lower-cases the rest. " hELLO " gives "Hello", and
     * null stays null.
     */
    public static String capitalizeFirstLetter(String str) {

        if (str != null)
            str = str.trim();

        if (str != null && !str.isEmpty()) {
            if (str.length() == 1)
                str = str.toUpperCase();
            else if (str.length() >= 2)
                str = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        }

        return str;
    }


    /**
     * The extension keeps its dot and comes from the last dot. "a.tar.gz" gives ".gz". No dot
     * gives null, and a trailing dot gives ".".
     */
    public static String getFileExtension(String fullName) {
        String extension = null;
        if (fullName != null && !fullName.isEmpty()) {
            int dotIndex = fullName.lastIndexOf(".");
            if (dotIndex >= 0 && dotIndex <= fullName.length()) {
                extension = fullName.substring(dotIndex);
            }
        }
        return extension;
    }


    public static String getFilename(String path) {

        String filename = null;

        if (path != null && !path.isEmpty()) {

            // Only word characters and hyphens may come before one dot, followed by letters at the
            // end. "dir/my.photo_1.jpg" gives "photo_1.jpg". A name without a letter extension
            // gives null.
            ArrayList<String> results = stringMatcher(path, "[\\w-]+\\.[a-zA-Z]+$");

            if (results != null && results.size() > 0)
                filename = results.get(0);
        }

        return filename;
    }

    public static Float getAsFloat(Integer value) {

        if (value == null)
            return null;

        Float result = null;
        try {
            result = value.floatValue();
        } catch (Exception e) {
            result = null;
        }


        return result;
    }

    public static int getNumbers(String valueString, int defaultValue) {

        Integer valueInt = getNumbers(valueString);

        return valueInt != null ? valueInt : defaultValue;

    }


    public static Integer getNumbers(String valueString) {
        return CalcularPeriodo.getNumbers(valueString);
    }


    public static boolean hasLetters(String value) {
        return stringMatcher(value, "[a-zA-Z]+").size() > 0;
    }

    /**
     * Returns null on failure, where getAsInt returns 0.
     */
    public static Integer getAsInteger(String str) {

        Integer result = null;

        try {
            if (str != null && !str.isEmpty())
                result = Integer.parseInt(str);
        } catch (Exception e) {
            result = null;
        }

        return result;

    }


    public static int getAsInt(String value) {

        int result = 0;
        try {
            if (!TextUtils.isEmpty(value))
                result = Integer.parseInt(value);
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    /**
     * Goes through getNumbers, so the result is always a whole number or null.
     */
    public static Float getNumbersAsFloat(String stringNumber) {

        Integer intNumber = getNumbers(stringNumber);

        if (intNumber == null)
            return null;


        return getAsFloat(intNumber);
    }


    /**
     * right("12345", 2) gives "45". A zero or negative count returns the whole string.
     */
    public static String right(String result, int numberChar) {

        if (result == null || result.isEmpty())
            return "";

        if( numberChar > 0 && result.length() > numberChar )
            result = result.substring(Math.max(0, result.length() - numberChar));

        return result;
    }


    public static String left(String result, int numberChar) {

        if (result == null || result.isEmpty())
            return "";

        if( numberChar > 0 && result.length() > numberChar )
            result = result.substring(0, numberChar);

        return result;
    }

    /**
     * Returns null for any invalid argument, including an index past the end. Index 0 prepends and
     * index length appends. insertAt("123", 1, ".") gives "1.23".
     */
    public static String insertAt(String str, int index, String str1) {
        //Precisa da frase, de uma posição para inserir e de um texto para ser inserido

        if ( str == null || str.isEmpty() || index < 0 || index > str.length() || str1 == null || str1.isEmpty())
            return null;

        Splitter splitter = new Splitter(str).splitAt(index);
        // splitAt yields a single piece when the index is at either end, so the index decides the
        // side.
        if( splitter.size() == 1 ){
            if( index == 0 )
                str = str1 + splitter.get(0);
            else
                str = splitter.get(0) + str1;
        } else {
            str = splitter.get(0) + str1 + splitter.get(1);
        }


        return str;

    }

    public static String getLetters(String input) {

        return CalcularPeriodo.getOnlyString(input);
    }

    /**
     * Matching is always case-insensitive. An invalid regex is swallowed and gives an empty list.
     */
    public static ArrayList<String> stringMatcher(String input, String regex) {

        ArrayList result = new ArrayList();

        if (input == null || input.isEmpty() || regex == null || regex.isEmpty())
            return result;
        try {

            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

            java.util.regex.Matcher matcher = pattern.matcher(input);
            while (matcher.find()) {
                result.add(matcher.group());
            }

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns null, not "", when nothing matches.
     */
    public static String regex(String input, String regex) {


        ArrayList<String> result = stringMatcher(input, regex);

        if (result != null && result.size() > 0)
            return result.get(0);

        return null;
    }


    /**
     * Returns conditions unchanged when formulario is null or nothing is inside braces.
     * Placeholders that match none of the checks below stay in the text. Replacement here is
     * literal, through String.replace.
     */
    public static String parseExpressions(Formulario formulario, String conditions) {

        if (formulario == null || conditions == null || conditions.isEmpty() )
            return conditions;

        List<String> expressoes = null;
        Matcher matcher = new Matcher(conditions, "(?<=\\{)(.*?)(?=\\})", true);
        expressoes = matcher.all();

        if( expressoes.size() <= 0 )
            return conditions;


        String value;
        for (String expressao : expressoes) {

            // The checks run in this order and the first match wins. "criador" is read from
            // exploracao under the key "nif".
            value = TextUtil.regex(expressao, "^criador\\b|^expl\\b|^nif\\b");
            if( value != null && !value.isEmpty() ){
                if( value.equalsIgnoreCase("criador") )
                    value = "nif";
                String valorCriadorExplorador = formulario.exploracao.opt(value);
                conditions = conditions.replace("{" + expressao + "}", valorCriadorExplorador);
                continue;
            }


            value = TextUtil.regex(expressao, "^tipo\\b");
            if( value != null && !value.isEmpty() ){
                String tipo = String.valueOf(formulario.tipo);
                conditions = conditions.replace("{" + expressao + "}", tipo);
                continue;
            }

            value = TextUtil.regex(expressao, "^data_acont\\b");
            if( value != null && !value.isEmpty() ){
                String dataAcont = formulario.dataAcontecimento;
                conditions = conditions.replace("{" + expressao + "}", dataAcont != null ? dataAcont : "");
                continue;
            }



            // The whole expression, prefix included, is the key passed to formularioTp1000.opt.
            value = TextUtil.regex(expressao, "^tp1000\\.campo\\d+$|^tp1000\\.animal|^tp1000\\.criador|^tp1000\\.expl$");
            if( value != null && !value.isEmpty() ){
                String valorTp1000 = formulario.formularioTp1000.opt(value);
                conditions = conditions.replace("{" + expressao + "}", valorTp1000);
                continue;
            }

            String[] ERROR_EXPRESSIONS = {"^campo\\d+$", "^dados\\.campo\\d+$", "^dado\\.campo\\d+$",
                    "^animal$", "^dado\\.animal$", "^dados\\.animal$" };

            // After the loop, value holds the first pattern that matched, or null when none did.
            for( int i = 0; i < ERROR_EXPRESSIONS.length; i++ ){
                value = TextUtil.regex(expressao, ERROR_EXPRESSIONS[i] );
                if( value != null && !value.isEmpty() )
                    break;
            }

            // Any match containing "animal" resolves to the animal id. The others are looked up as
            // fields, using the full matched text as the name.
            if( value != null && !value.isEmpty() && value.indexOf("animal") >= 0) {
                String elementoId = formulario.getAnimalId();
                conditions = conditions.replace("{" + expressao + "}", elementoId != null ? elementoId : "");

            } else if( value != null && !value.isEmpty() ){
                FormularioCampo campo = formulario.formularioCampos.getCampo(value);
                String valorCampo = campo != null ? campo.optValue() : "";
                conditions = conditions.replace("{" + expressao + "}", valorCampo);
            }

        }


        return conditions;

    }


    /**
     * Split a string
     * @param str : String to be splited
     * @param delim : Delimiter
     * @return an ArrayList with string
     */
    public static ArrayList<String> split(String str, String delim) {

        ArrayList list = new Splitter(str, delim).asArrayList();

        return list;
    }


    /**
     *
     * Counts the occurrences of each character found in a string.
     *
     * Exemplo: if it is passed as parameter ddPPd2, it will return (d = 3, P = 2, 2 = 1)
     *
     * @param str
     * @return LinkedHashMap
     */
    public static LinkedHashMap<String, Integer> getAllOccurrences(String str) {

        LinkedHashMap map = new LinkedHashMap();

        if (str == null || str.isEmpty())
            return map;

        int start = 0;
        int end = 1;
        String sequence;

        // start and end move with i, so each step reads the single char at i. The map keeps the
        // order of first appearance, and a surrogate pair counts as two separate halves.
        for (int i = 0; i < str.length(); i++, start++, end++) {

            sequence = str.substring(start, end);

            if (!map.containsKey(sequence)) {
                map.put(sequence, 1);
            } else {
                map.put(sequence, (int) map.get(sequence) + 1);
            }

        }
        return map;
    }


    public static int[] stringToUnicode(CharSequence str){

        if( str == null || str.length() == 0 )
            return new int[0];

        // There is one slot per char. At a high surrogate, codePointAt returns the full code
        // point, and the next slot then holds the low surrogate alone.
        int[] codePoint = new int[str.length()];

        for( int i = 0; i < str.length(); i++ ){
            codePoint[i] = Character.codePointAt(str, i);
        }

        return codePoint;

    }


    /**
     * Função que recebe um número em String e insere o ponto decimal de acordo com o número de decimais.
     * Se o número já possuir ponto (ou vírgula) é devolvido apenas com a vírgula convertida em ponto.
     *
     * @param number: Número em string
     * @param decimalsNumber: Número de decimais
     * @return String vazio caso o número esteja vazio ou possua letras, senão o número com ponto decimal
     */
    public static String parseToDecimal( String number, String decimalsNumber ){

        String result = number;

        if( TextUtils.isEmpty(number) || StringUtil.hasLetters(number) )
            return "";

        result = result.trim().replace(",", ".");

        if( !StringUtil.stringMatcher(result, "[-\\d\\.]+").isEmpty() && !result.contains(".") ) {

            Integer nDecimais = StringUtil.getAsInteger(decimalsNumber);
            if (nDecimais == null)
                nDecimais = 1;//Se for nulo será considerado como 1 casa decimal

            result = StringUtil.repeat("0", nDecimais - result.length()) + result;
            result = StringUtil.insertAt(result, (result.length() - nDecimais), ".");

            // Inserting at index 0 puts the point first, so a leading zero is added.
            if( result.startsWith(".") )
                result = "0" + result;

        }


        return result;
    }




    /**
     * Compara de acordo com o comparador passado. Os operadores permitidos são: {'<, >, <>, <=, >=, !=, =, =='}
     * O cast é feito com uma expressão regular antes e depois de converter a string em float. Por isso sera garantido
     * que tenha apenas número.
     *
     * @param esquerda: Valor à esquerda a ser comparado
     * @param operador: Operador que irá comparar {'<, >, <>, <=, >=, !=, =, =='}
     * @param direita: Valor à direita a ser comparado
     * @param resultadoPadrao: Valor a ser retornado caso não possua componentes para comparar
     * @return Resultado
     */
    public static Boolean CompararFloat( String esquerda, String operador, String direita, Boolean resultadoPadrao ){

        if( esquerda != null && operador != null && direita != null ) {

            String[] expressoes = {"-?\\d+\\.{0,1}\\d*"};
            esquerda = esquerda.replace(",", ".");
            esquerda = StringUtil.regex(esquerda, expressoes[0]);
            Float esquerdaF = StringUtil.toFloat(esquerda, null);

            direita = direita.replace(",", ".");
            direita = StringUtil.regex(direita, expressoes[0]);
            Float direitaF = StringUtil.toFloat(direita, null);

            return CompararFloat(esquerdaF, operador, direitaF, resultadoPadrao);
        }

        return resultadoPadrao;
    }


    /**
     * Compara de acordo com o comparador passado, os operadores permitidos são: {'<, >, <>, <=, >=, !=, =, =='}
     *
     * @param esquerda: Valor à esquerda a ser comparado
     * @param operador: Operador que irá comparar {'<, >, <>, <=, >=, !=, =, =='}
     * @param direita: Valor à direita a ser comparado
     * @param resultadoPadrao: Valor a ser retornado caso não possua componentes para comparar
     * @return Resultado
     */
    public static boolean CompararFloat( Float esquerda, String operador, Float direita, Boolean resultadoPadrao ){

        if( esquerda == null || operador == null || direita == null )
            return resultadoPadrao;

        // Float.compareTo treats NaN as equal to itself and greater than any number, and -0.0 as
        // less than 0.0. An unknown operator gives false, not resultadoPadrao.
        int result = esquerda.compareTo(direita);

        switch( operador ){
            case "<":
                return result < 0;
            case ">":
                return result > 0;
            case "<=":
                return result <= 0;
            case ">=":
                return result >= 0;
            case "!=":
            case "<>":
                return result != 0;
            case "=":
            case "==":
                return result == 0;
            default:
                return false;
        }

    }


    /**
     * Compara de acordo com o comparador passado, os operadores permitidos são: {'<, >, <>, <=, >=, !=, =, =='}
     * Compara as String de acordo com a tabela ascii caso a flag IgnoreCase seja verdadeira irá ignorar caixa alta e baixa
     *
     * @param esquerda: Valor à esquerda a ser comparado
     * @param operador: Operador que irá comparar {'<, >, <>, <=, >=, !=, =, =='}
     * @param direita: Valor à direita a ser comparado
     * @param IgnoreCase: Falg para ignorar caixa alta e baixa
     * @param resultadoPadrao: Valor a ser retornado caso não possua componentes para comparar
     * @return Resultado
     */
    public static Boolean CompararString( String esquerda, String operador, String direita, boolean IgnoreCase, Boolean resultadoPadrao ){

        if( esquerda == null || operador == null || direita == null )
            return resultadoPadrao;

        int result;

        // Strings are compared by UTF-16 char values, so "10" sorts before "9" and accented
        // letters sort after plain ones.
        if( IgnoreCase )
            result = esquerda.compareToIgnoreCase(direita);
        else
            result = esquerda.compareTo(direita);

        switch( operador ){
            case "<":
                return result < 0;
            case ">":
                return result > 0;
            case "<=":
                return result <= 0;
            case ">=":
                return result >= 0;
            case "!=":
            case "<>":
                return result != 0;
            case "=":
            case "==":
                return result == 0;
            default:
                return false;
        }

    }


    /**
     * Compara de acordo com o comparador passado, os operadores permitidos são: {'<, >, <>, <=, >=, !=, =, =='}
     *
     * @param esquerda: Valor à esquerda a ser comparado
     * @param operador: Operador que irá comparar {'<, >, <>, <=, >=, !=, =, =='}
     * @param direita: Valor à direita a ser comparado
     * @param resultadoPadrao: Valor a ser retornado caso não possua componentes para comparar
     * @return Resultado
     */
    public static Boolean CompararInteger( Integer esquerda, String operador, Integer direita, Boolean resultadoPadrao ){

        if( esquerda == null || operador == null || direita == null )
            return resultadoPadrao;

        int result = esquerda.compareTo(direita);

        switch( operador ){
            case "<":
                return result < 0;
            case ">":
                return result > 0;
            case "<=":
                return result <= 0;
            case ">=":
                return result >= 0;
            case "!=":
            case "<>":
                return result != 0;
            case "=":
            case "==":
                return result == 0;
            default:
                return false;
        }


    }


    /**
     * Converte o JsonArray em um array de String.
     * @param jsonArray Json
     * @return Array de String
     */
    public static String[] toStringArray( JSONArray jsonArray ){

        if( jsonArray == null )
            return null;

        String[] StringArray = new String[jsonArray.length()];

        for( int i = 0; i < jsonArray.length(); i++ ){
            StringArray[i] = jsonArray.optString(i, "");
        }

        return StringArray;

    }


    /**
     * get returns "" for any index out of range instead of throwing.
     */
    public static class Splitter {

        private List<String> splited = new ArrayList<>();
        private String value;


        public Splitter(String v) {
            value = v;
        }

        public Splitter(String v, String delim) {
            this(v);
            withSplit(delim);
        }

        public Splitter withSplit(String delim) {
            // delim is a regex.
            if (value != null)
                splited = Arrays.asList(value.split(delim));
            return this;
        }

        public int size() {
            return splited.size();
        }

        /**
         * Splits into at most two pieces and never adds an empty one, so index 0 or the length
         * gives one piece. An index above the length throws from substring.
         */
        public Splitter splitAt(int index) {

            splited.clear();

            if (index < 0)
                return this;

            if (value != null) {
                if (index > 0)
                    splited.add(value.substring(0, index));
                if (index < value.length())
                    splited.add(value.substring(index));
            }


            return this;
        }

        public String get(int index) {

            String result = "";

            if (splited != null && index >= 0 && index < splited.size())
                result = splited.get(index);

            return result;
        }


        public String opt(int index) {
            return opt(index, "");
        }

        public String opt(int index, String defaultValue) {
            String result = get(index);
            return result != null ? result : defaultValue;
        }


        public Integer optInteger(int index, Integer defaultValue) {
            return TextUtil.toInteger(get(index), defaultValue);
        }

        public int optInt(int index) {
            return optInt(index, 0);
        }

        public int optInt(int index, int defaultValue) {
            return TextUtil.toInt(get(index), defaultValue);
        }


        public float optFloat(int index ) {
            return optFloat(index, (float) 0);
        }

        public float optFloat(int index, float defaultValue) {
            return TextUtil.toFloat(get(index), defaultValue);
        }

        public List<String> all() {
            return splited;
        }

        public ArrayList<String> asArrayList() {
            return new ArrayList<>(splited);
        }
    }

    /**
     * Collects every match of regex in input at construction, case-insensitively unless flags are
     * given. With distinct, repeats are dropped and first-seen order is kept.
     */
    public static class Matcher {

        private final String value;
        private String regex;
        private final boolean distinct;
        private final List<String> list = new ArrayList<>();
        private int flags;

        public Matcher(String input, String regex) {
            this(input, regex, Pattern.CASE_INSENSITIVE, false);
        }
        public Matcher(String input, String regex, boolean distinct) {
            this(input, regex, Pattern.CASE_INSENSITIVE, distinct);
        }

        public Matcher( String input, String regex, int flags, boolean distinct ) {
            value = input;
            this.flags = flags;
            this.distinct = distinct;
            this.regex = regex;
            build();
        }


        public Matcher build() {

            // Clearing first keeps a second build() from duplicating matches.
            list.clear();

            if (value == null || value.isEmpty() || regex == null || regex.isEmpty())
                return this;

            Pattern pattern = Pattern.compile(regex, flags);
            java.util.regex.Matcher matcher = pattern.matcher(value);

            String result;
            while (matcher.find()) {
                result = matcher.group();
                if (!distinct || !list.contains(result))
                    list.add(result);
            }

            return this;
        }


        public int size() {
            return list.size();
        }

        public boolean have() {
            return list.size() > 0;
        }


        /**
         * Returns null for an index out of range, so last() is null on an empty result.
         */
        public String get(int index) {

            String result = null;

            if (list.size() > 0 && index >= 0 && index < list.size())
                result = list.get(index);

            return result;
        }

        public String last() {
            return get(size() - 1);
        }

        /**
         * Returns the internal list, so a later build() changes lists already handed out.
         */
        public List<String> all() {
            return list;
        }

    }


}
