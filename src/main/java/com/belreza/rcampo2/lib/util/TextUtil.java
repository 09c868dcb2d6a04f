package com.belreza.rcampo2.lib.util;

import android.content.Context;

import androidx.annotation.Nullable;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.eventos.Conta;
import com.belreza.rcampo2.lib.formulario.eventos.Default;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Service for text conversion
 */
public class TextUtil {

    /**
     * Recebe um object e retorna a o objeto se for string ou tenta obter uma string caso
     * seja Integer
     * @param context
     * @param obj
     * @return string do object
     */
    public static String getString(Context context, Object obj) {
        // Null and any type other than String or Integer give null; an Integer is treated as a
        // string resource id.
        if (obj == null)
            return null;

        if (obj instanceof String)
            return String.valueOf(obj);

        if (obj instanceof Integer) {
            // Only positive ids are looked up, so 0 or a negative Integer returns null instead of
            // reaching Context.getString.
            if (((Integer) obj).compareTo(0) > 0)
                return context.getString((Integer) obj);
        }

        return null;
    }

    /**
     * Cria uma lista de inteiros com base num intervalo, desde que o mesmo tenha sido criado
     * @param intervalo
     * @param separador
     * @return Lista de inteiros, sem valores repetidos
     */
    public static ArrayList<Integer> toArrayListOfIntegers(String intervalo, String separador) {
        return toArrayListOfIntegers(intervalo, separador, null);
    }

    /**
     * Cria uma lista de inteiros com base num intervalo, desde que o mesmo tenha sido criado
     * @param intervalo
     * @param separador
     * @param selected
     * @return Lista de inteiros, sem valores repetidos
     */
    public static ArrayList<Integer> toArrayListOfIntegers(String intervalo, String separador, ArrayList<Integer> selected) {
        // The separator goes to String.split, so it is a regular expression. Example: "3,1,3,x"
        // with "," gives [3, 1]; the duplicate is dropped, "x" is skipped and first-seen order is
        // kept.
        if (intervalo != null && !intervalo.isEmpty() && separador != null && !separador.isEmpty()) {
            String[] objetos = intervalo.split(separador);
            if (objetos != null && objetos.length != 0) {
                ArrayList<Integer> list = null;
                for (String objeto : objetos) {
                    Integer ID = toInteger(objeto);
                    if (ID != null) {
                        if (list == null || !list.contains(ID)) {
                            if (list == null)
                                list = new ArrayList<>();
                            list.add(ID);
                        }
                    }
                }

                // If no part parses, the list stays null and the caller's selected list is
                // returned unchanged, which may be null.
                if (list != null)
                    selected = list;
            }
        }

        return selected;
    }

    /**
     * Vefifica se duas strings s達o iguais, desde possuam os mesmos caracteres mensmo sendo
     * null
     * @param o1
     * @param o2
     * @return
     */
    public static boolean equal(@Nullable String o1, @Nullable String o2) {
        // Comparison ignores case, so "abc" and "ABC" are equal; two nulls are equal, but null and
        // "" are not.
        return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equalsIgnoreCase(o2));
    }

    /**
     * Verifica se uma string n達o possui dados
     * @param obj
     * @return true se vazia
     */
    public static boolean isEmpty(String obj) {
        return obj == null || obj.length() == 0;
    }

    /**
     * Verifica se uma string possui dados
     * @param obj
     * @return true se possuir dados
     */
    public static boolean have(String obj) {
        return obj != null && obj.length() > 0;
    }

    /**
     * Obtem o tamanho de uma string
     * @param obj
     * @return 0 se obj for null
     */
    public static int length(String obj) {
        if (obj != null)
            return obj.length();

        return 0;
    }

    /**
     * Retorna "" ou a propria string caso exista
     * @param obj
     * @return "" ou string definida
     */
    public static String opt(String obj) {
        return opt(obj, "");
    }

    /**
     * Retorna returnIfIsNull ou a propria string definida
     * @param obj
     * @param returnIfIsNull
     * @return string definida, ou returnIfIsNull
     */
    public static String opt(String obj, String returnIfIsNull) {
        // An empty string counts the same as null, so opt("", "x") returns "x".
        return obj != null && !obj.isEmpty() ? obj : returnIfIsNull;
    }

    /**
     * Repete uma string num numero de vezes definido
     * @param str
     * @param tamanho
     * @return "" ou mais caracteres
     */
    public static String repeat(String str, int tamanho) {
        // new char[tamanho] holds tamanho NUL chars, and each one is replaced by str. Example:
        // repeat("ab", 3) gives "ababab".
        if (str != null && !str.isEmpty() && tamanho > 0)
            return new String(new char[tamanho]).replace("\0", str);

        return "";
    }

    /**
     * Verifica se uma string equivalente se encontra presente em dada quantidade de outras strings
     * @param value
     * @param valuesToCompare
     * @return true se existir um igual
     */
    public static boolean in(String value, String... valuesToCompare) {
        // An empty value is never found, even if "" is among the candidates. Matching ignores
        // case.
        if (value == null || value.isEmpty())
            return false;

        for (int i = 0; valuesToCompare != null && i < valuesToCompare.length; i++) {
            if (valuesToCompare[i] != null && valuesToCompare[i].equalsIgnoreCase(value))
                return true;
        }

        return false;
    }

    /**
     * Converte a palavras de uma string em Capitalize
     * @param texto
     * @return string com palavras Capitalize
     */
    public static String capitalizeFirstLetters(String texto) {
        if (texto == null || texto.isEmpty())
            return "";

        String[] data = texto.split("\\s+");
        // Every whole-word occurrence of the token in the text is replaced, not only the one at
        // position i.
        for (int i = 0; i < data.length; i++)
            texto = texto.replaceAll("(?<!\\S)" + Pattern.quote(data[i]) + "(?!\\S)", Matcher.quoteReplacement(capitalizeFirstLetter(data[i])));

        return texto;
    }

    /**
     * Converte a primeira letra de uma palavra em maiuscula
     * @param texto
     * @return texto com a primeira palavra em capitalize
     */
    public static String capitalizeFirstLetter(String texto) {
        if (texto == null || texto.isEmpty())
            return "";

        // Only the first run of word characters is recased. Example: "mARIA" becomes "Maria".
        String capt = TextUtil.regex(texto, "\\w+", "");
        if (capt != null && capt.length() > 0) {
            if (capt.length() == 1)
                texto = texto.replaceFirst(Pattern.quote(capt), capt.toUpperCase());
            else
                texto = texto.replace(capt, capt.substring(0, 1).toUpperCase() + capt.substring(1).toLowerCase());
        }

        return texto;
    }

    /**
     * Determina a direita de um texto, caso aplicavel
     * @param texto
     * @param tamanho
     * @return parte da string com o tamanho especificado
     */
    public static String right(String texto, int tamanho) {
        // Null comes back as null because length(null) is 0, and tamanho <= 0 returns the text
        // whole. Example: right("12345", 2) gives "45".
        return length(texto) > tamanho && tamanho > 0 ? texto.substring(texto.length() - tamanho) : texto;
    }

    /**
     * Determina a esquerda de um texto, caso aplicavel
     * @param texto
     * @param tamanho
     * @return parte da string com o tamanho especificado
     */
    public static String left(String texto, int tamanho) {
        // Same rules as right. Example: left("12345", 2) gives "12".
        return length(texto) > tamanho && tamanho > 0 ? texto.substring(0, tamanho) : texto;
    }

    /**
     * Converte texto para boolean
     * @param texto
     * @return true ou false
     */
    public static boolean toBoolean(String texto) {
        // False for null, "", "false" in any case, "0" and strings starting with the zero date
        // "0000-00-00". Anything else is true, including "no" or "00".
        return texto != null && !texto.isEmpty() && !texto.equalsIgnoreCase("false") && !texto.equals("0") && !texto.startsWith("0000-00-00");
    }

    /**
     * Converter string em lista de integers
     * @param chars
     * @return
     */
    public static List<Integer> toListInt(String chars, int defaultValue) {
        return toListInteger(chars, defaultValue);
    }

    /**
     * Converter string em lista de integers
     * @param chars
     * @return
     */
    public static List<Integer> toListInteger(String chars, Integer defaultValue) {
        // Each character is parsed on its own, so "1a2" with default -1 gives [1, -1, 2], and a
        // sign character also gets the default.
        List<Integer> ints = new ArrayList<>();
        for (int i = 0; chars != null && i < chars.length(); i++)
            ints.add(toInteger(chars.substring(i, i+1), defaultValue));
        return ints;
    }
    /**
     * Tenta converter uma string em um objeto integer
     * @param integer
     * @return Integer ou 0 se falhar
     */
    public static Integer toInt(String integer) {
        return toInteger(integer, 0);
    }

    /**
     * Tenta converter uma char em um objeto integer
     * @param character
     * @return Integer ou defaultValue se falhar
     */
    public static Integer toInt(char character, int defaultValue) {
        return toInt(String.valueOf(character), defaultValue);
    }


    /**
     * Tenta converter uma string em um objeto integer
     * @param integer
     * @return Integer ou defaultValue se falhar
     */
    public static Integer toInt(String integer, int defaultValue) {
        return toInteger(integer, defaultValue);
    }

    /**
     * Tenta converter uma string em um objeto integer
     * @param integer
     * @return Integer ou null se falhar
     */
    public static Integer toInteger(String integer) {
        return toInteger(integer, null);
    }

    /**
     * Tenta converter uma string em um objeto integer
     * @param integer
     * @param defaultval
     * @return Integer ou defaultval se falhar
     */
    public static Integer toInteger(String integer, @Nullable Integer defaultval) {
        try {
            // parseInt accepts no spaces and no decimals, and overflow throws. " 5", "1.0" and
            // "99999999999" all return defaultval.
            if (integer != null && !integer.isEmpty())
                return Integer.parseInt(integer);
        } catch (Exception ignored) {}

        return defaultval;
    }

    /**
     * Tenta converter uma string em um objeto long
     * @param lon
     * @return Long ou null se falhar
     */
    public static Long toLong(String lon) {
        return toLong(lon, null);
    }

    /**
     * Tenta converter uma string em um objeto long
     * @param lon
     * @param defaultval
     * @return Long ou defaultval se falhar
     */
    public static Long toLong(String lon, @Nullable Long defaultval) {
        try {
            if (lon != null && !lon.isEmpty())
                return Long.parseLong(lon);
        } catch (Exception ignored) {}

        return defaultval;
    }

    /**
     * Tenta converter uma string em um objeto double
     * @param doub
     * @return Double ou null se falhar
     */
    public static Double toDouble(String doub) {
        return toDouble(doub, null);
    }

    /**
     * Tenta converter uma string em um objeto double
     * @param doub
     * @param defaultVal
     * @return Double ou defaultval se falhar
     */
    public static Double toDouble(String doub, @Nullable Double defaultVal) {
        try {
            // parseDouble trims surrounding whitespace and always uses '.' as the decimal point,
            // so "1,5" falls back to defaultVal.
            if (doub != null && !doub.isEmpty())
                return Double.parseDouble(doub);
        } catch (Exception ignored) {}

        return defaultVal;
    }

    /**
     * Tenta converter uma string em um objeto float
     * @param floa
     * @return Float ou null se falhar
     */
    public static Float toFloat(String floa) {
        return toFloat(floa, null);
    }

    /**
     * Tenta converter uma string em um objeto float
     * @param floa
     * @param defaultVal
     * @return Float ou defaultval se falhar
     */
    public static Float toFloat(String floa, @Nullable Float defaultVal) {
        try {
            if (floa != null && !floa.isEmpty())
                return Float.parseFloat(floa);
        } catch (Exception ignored) {}

        return defaultVal;
    }

    /**
     * Tenta converter um object em string
     * @param value
     * @return String ou null se falhar
     */
    public static String toString(Object value) {
        if (value == null)
            return null;

        return String.valueOf(value);
    }

    public static String normalize(String value) {
        // stripAccents returns null for null input, and opt turns that into "".
        return opt(StringUtils.stripAccents(value));
    }

    /**
     * Remove os espa単os em branco, espa単os e saltos de linha
     * @param obj
     * @return
     */
    public static String trim(String obj) {
        if (obj == null)
            return "";

        return obj.trim();
    }

    public static String toMoney(String valor, String moeda) {
        // The value and currency are joined with no space, as in "12.5€". If either is empty the
        // result is "".
        if (valor == null || valor.isEmpty() || moeda == null|| moeda.isEmpty())
            return "";

        return valor + moeda;
    }

    public static String toEuro(String valor) {
        // Text that does not parse is formatted as 0, giving "0€".
        return toEuro(toFloat(valor, 0f));
    }

    public static String toEuro(float valor) {
        // "0.##" keeps at most two decimals and drops trailing zeros: 2.5f gives "2.5" and 7f
        // gives "7". The decimal separator follows the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return toMoney(decimalFormat.format(valor), "" + '\u20ac');
    }

    public static String toPercentage(Float f) {
        // Null is shown as "0%".
        return toFormat((f == null ? 0f : f), "0.##") + "%";
    }

    /**
     * Gera uma String formatada a partir do float especificado
     * @param value
     * @return Converter um float em string considerando casas decimais caso necessario
     */
    public static String floatToString(Float value) {
        return floatToString(value, "0.##", null);
    }

    /**
     * Gera uma String formatada a partir do float especificado e do pattern
     * @param value
     * @param pattern
     * @param mode
     * @return Converter um float em string considerando as casas decimais definidas
     */
    public static String floatToString(Float value, @Nullable String pattern, @Nullable RoundingMode mode) {
        if (value != null) {
            // Without a pattern Float.toString is used, so 1f gives "1.0". With "0.##" it gives
            // "1". A null mode leaves DecimalFormat's default HALF_EVEN rounding.
            if (have(pattern)) {
                DecimalFormat df = new DecimalFormat(pattern);
                if (mode != null)
                    df.setRoundingMode(mode);
                return df.format(value.floatValue());
            }

            return String.valueOf(value);
        }

        return null;
    }

    /**
     * Cria string de valor com digitos e casas decimais apartir do pattern
     * @param value
     * @param pattern
     * @return Numero formatado, "" em caso de exception
     */
    public static String toFormat(Object value, String pattern) {
        try {
            if (have(pattern)) {
                DecimalFormat decimalFormat = new DecimalFormat(pattern);
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                // format(Object) throws for null or non-numeric values. That exception, or a bad
                // pattern, yields "".
                return decimalFormat.format(value);
            }
        } catch (Exception ignored) { }

        return "";
    }

    /**
     * Gerar tantos espa単os em branco quantos definidos no tamanho
     * @param tamanho
     * @return
     */
    public static String space(int tamanho) {
        String espacos = "";
        if (tamanho > 0)
            for (int i = 1; i <= tamanho; i++)
                espacos += " ";
        return espacos;
    }

    /**
     * Limita o tamanho de uma String para a quantidade definida
     * @param text
     * @return Text
     */
    public static String truncateOrAddSpace(@Nullable String text, int tamanho) {
        return truncateOrAddSpace(text, tamanho, tamanho);
    }

    /**
     * Limita o tamanho de uma String para a quantidade definida
     * adiciona espaos na direita atingir o tamanho caso esteja em falta
     * @param text
     * @return
     */
    public static String truncateOrAddSpace(@Nullable String text, int tamanhoMaximo, int tamanhoMinimo) {
        // Null becomes "" before sizing. Example: "abc" with max 5 and min 5 gives "abc  ", and
        // "abcdefg" gives "abcde".
        text = opt(text);
        if (text.length() > tamanhoMaximo)
            text = text.substring(0, tamanhoMaximo);

        if (text.length() < tamanhoMinimo)
            text += TextUtil.space(tamanhoMinimo - text.length());

        return text;
    }

    /**
     * Verifica se o texto corresponde ao padrao
     * @param text
     * @param padrao
     * @return
     */
    public static boolean matches(@Nullable String text, @Nullable String padrao) {
        if (text == null || padrao == null || padrao.isEmpty())
            return false;

        try {
            // find() succeeds on any matching substring, not only a whole-text match. An invalid
            // pattern gives false.
            Pattern p = Pattern.compile(padrao, Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher m = p.matcher(text);
            return m.find();
        } catch (Exception ignored) { }

        return false;
    }

    /**
     * Gera uma String MD5 a partir da string
     * @param text
     * @return
     */
    public static String md5(String text) {
        String resultado = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // text must be non-null; only NoSuchAlgorithmException is caught. getBytes uses the
            // platform default charset.
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder md5 = new StringBuilder();
            for (byte val : messageDigest) {
                // "& 0xFF" turns a signed byte into 0..255, so -1 becomes "ff". The loop below
                // zero-pads single digits, so 0x0A becomes "0a", and the result is always 32
                // lowercase hex chars.
                String aux = Integer.toHexString(val & 0xFF);
                while (aux.length() < 2)
                    aux = "0" + aux;
                md5.append(aux);
            }

            resultado = md5.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /**
     * Formata o texto de acordo com os padroes {xxx} e com base em configuracoes de outros campos
     * Caso Default esteja definido no FormularioCampo
     * @param campo
     * @param mascara
     * @return Texto formatado
     */
    public static String formato(FormularioCampo campo, String mascara) {
        // search variables in the string to be formatted ({...})
        StringUtil.Matcher matcher = new StringUtil.Matcher(mascara, "\\{[a-zA-Z0-9\\._\\-]*\\}", true);
        // Placeholders are {name} made of letters, digits, '.', '_' and '-'. This branch returns
        // the mask directly even if it ends up empty, so the "1" fallback below does not apply to
        // it.
        if (matcher.size() > 0 && campo != null) {

            DateTimeBase dateTime = DateTimeLocal.instance();
            for (int i = 0; i < matcher.size(); i++) {
                String subjectItem = matcher.get(i); // ex: {campo}
                String value = "";
                String context = subjectItem.replaceAll("^\\{|\\}$", "");

                // dateTime formats
                String dataHora = dateTime.str().toString(context,false);
                // A date-time format takes priority, so a name it recognises never reaches the
                // field lookup. An unresolved placeholder becomes "".
                if (dataHora != null) {
                    value = dataHora;
                }
                else {
                    // Lookup column values and parse subject
                    String parseSubject = StringUtil.parseSubject(campo, context);
                    if (parseSubject != null)
                        value = parseSubject;
                }

                // replace the item in the matched string: {something} to value
                mascara = mascara.replace(subjectItem, value);
            }

            return mascara;
        }
        else if (mascara == null || mascara.isEmpty()) {
            // Reached only when the mask is null or empty.
            FormularioCampoParametro parDefault = campo != null ? campo.getParametro("defaul") : null;
            if (parDefault != null) {
                String argDefault = parDefault.getArgumento();
                if (Default.IsConta(argDefault))
                    mascara = Conta.Execute(campo, argDefault, null);
                else if (argDefault != null && !argDefault.isEmpty())
                    mascara = argDefault;
            }
        }

        // "1" is the final fallback when neither the mask nor the parameter gives text.
        return mascara != null && !mascara.isEmpty() ? mascara : "1";
    }

    /**
     * Prepara uma string contendo caracteres especiais para ser utilizada
     * num padrao
     * @param texto
     * @return
     */
    public static String pattern(String texto) {
        if (texto == null || texto.isEmpty())
            return "";

        // Backslashes must be escaped first; otherwise the backslashes added by the later
        // replacements would be doubled.
        String textoTratado = texto.replace("\\", "\\\\");
        textoTratado = textoTratado.replace("(", "\\(");
        textoTratado = textoTratado.replace(")", "\\)");
        textoTratado = textoTratado.replace("]", "\\]");
        textoTratado = textoTratado.replace("[", "\\[");
        textoTratado = textoTratado.replace(".", "\\.");
        textoTratado = textoTratado.replace("/", "\\/");
        textoTratado = textoTratado.replace("{", "\\{");
        textoTratado = textoTratado.replace("}", "\\}");
        return textoTratado;
    }

    /**
     * Executa uma correspondencia regex a um conteudo
     * @param texto
     * @param pattern padrao de verificacao
     * @return
     */
    public static String regex(String texto, String pattern) {
        return regex(texto, pattern, null, 0);
    }

    /**
     * Executa uma correspondencia regex a um conteudo
     * @param texto
     * @param pattern padrao de verificacao
     * @param defaultText resposta padrao
     * @return
     */
    public static String regex(String texto, String pattern, String defaultText) {
        return regex(texto, pattern, defaultText, 0);
    }

    /**
     * Executa uma correspondencia regex a um conteudo
     * @param texto
     * @param pattern padrao de verificacao
     * @param defaultText resposta padrao
     * @param numberGroup grupo a determinar
     * @return
     */
    public static String regex(String texto, String pattern, String defaultText, int numberGroup) {
        // -1 returns the last group of the first match, 0 the whole first match and a positive n
        // its group n. Other values, no match or any exception return defaultText.
        if (texto == null || pattern == null || pattern.isEmpty())
            return defaultText;

        try {
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher m = p.matcher(texto);

            if (numberGroup == -1 && m.find()) // find the last item gorup
                return m.group(m.groupCount()); // get item number of groups found.
            else if (numberGroup == 0 && m.find()) // general search and return the first item found
                return m.group();
            else if (numberGroup > 0 && numberGroup <= m.groupCount() && m.find()) // search specific number of group found
                return m.group(numberGroup);
        } catch (Exception ignored) {}

        return defaultText;
    }

    /**
     * Substitui todas as ocorrencias com base num padrao
     * @param texto
     * @param pattern
     * @param replacement
     * @return
     */
    public static String regexReplaceAll(String texto, String pattern, String replacement) {
        // The input itself is the fallback, so bad arguments return the text unchanged.
        return regexReplaceAll(texto, pattern, replacement, texto);
    }

    /**
     * Substitui todas as ocorrencias com base num padrao
     * @param texto
     * @param pattern
     * @param replacement
     * @param defaultText
     * @return
     */
    public static String regexReplaceAll(String texto, String pattern, String replacement, String defaultText) {
        try {
            if (texto == null || pattern == null || pattern.isEmpty() || replacement == null)
                return defaultText;

            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            // The replacement is interpreted by the regex engine, so "$" and "\" in it are
            // special. A bad group reference lands in the catch and returns defaultText.
            return p.matcher(texto).replaceAll(replacement);
        } catch (Exception ignored) { }

        return defaultText;
    }


    public static List<String> optRegexAll(String text, String pattern) {
        // A new list is passed each call, so callers may modify the result.
        return regexAll(text, pattern, true, new ArrayList<String>());
    }

    public static List<String> regexAll(String text, String pattern, boolean desconsiderarRepetidos, List<String> defaultValue) {
        if (text != null && !text.isEmpty() && pattern != null && !pattern.isEmpty()) {
            try {
                List<String> list = new ArrayList<>();
                Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                java.util.regex.Matcher m = p.matcher(text);
                while (m.find()) {
                    String str = m.group();
                    // Deduplication compares exact strings even though matching ignores case, so
                    // "Ab" and "ab" are both kept.
                    if (!list.contains(str) || !desconsiderarRepetidos)
                        list.add(str);
                }
                return list;
            } catch (Exception ignored) {}
        }

        return defaultValue;
    }

    /**
     * Obtem o id das especies
     * @param obj
     * @return
     */
    public static int parseIntIdEspecie(String obj) {
        // Unparseable text gives 0 and negative ids are clamped to 0.
        return Math.max(0, toInt(obj));
    }

    /**
     * Parse dos caracteres Femea ou Macho para M ou F
     * @param obj
     * @return
     */
    public static String parseSexo(String obj) {
        obj = trim(obj);
        if (obj.isEmpty())
            return "";

        obj = obj.substring(0, 1).toUpperCase();
        // Only the first character counts, case-insensitively: "macho" gives "M", "Femea" gives
        // "F", anything else gives "".
        obj = (obj.equals("M") ? "M" : obj.equals("F") ? "F" : "");
        return obj;
    }

    /**
     * Gerar uma string com base no sexo, M ou F
     * @param context
     * @param sexo
     * @return
     */
    public static String sexo(Context context, String sexo) {
        return sexo(context, sexo, false);
    }

    /**
     * Gerar uma string com base no sexo, M ou F
     * @param context
     * @param sexo
     * @param multiplo
     * @return
     */
    public static String sexo(Context context, String sexo, boolean multiplo) {
        if (sexo == null || sexo.trim().isEmpty())
            return "";

        // The first letter after trimming decides, in either case. multiplo picks the plural
        // resource.
        switch (sexo.trim().substring(0, 1).toUpperCase()) {
            case "M":
                return (multiplo ? context.getString(R.string.machos) : context.getString(R.string.macho));
            case "F":
                return (multiplo ? context.getString(R.string.femeas) : context.getString(R.string.femea));
            default:
                return "";
        }
    }
}
