package com.belreza.rcampo2.lib.formulario.eventos.sequenciaLG;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

/**
 * Sequência iniciada a partir do ano de nascimento que preenche a falha do ultimo numero atribuido nesta sequencia.
 * O número é composto pelo prefixo do ano seguido da sequência no ano, com zeros à esquerda.
 *
 * O formato parametrizado da lg é aplicado em {@link #getLg()}.
 */
public class Nascimento extends LG {

    /**
     * Prefixo inicial para a sequência.
     */
    private String prefix;

    /**
     * Regex para extrair o número do formato.
     */
    private String regexParaExtrairNumero;

    /**
     * Quantidade de números que a lg deve ter.
     */
    private final int quantidadeNumeros;

    /**
     * Quantidade de digitos para o Ano que precedem a sequencia neste formato.
     */
    private final int quantidadeDigitosAno;

    /**
     * Quantidade digitos para a sequencia do ano, ex.: 001 (3)
     */
    private final int quantidadeNumeroSequencia;

    /**
     * Formato parametrizado.
     */
    private final String formato;

    /**
     * Atribuir seguinte vazio sempre iniciando um.
     */
    private final boolean ocuparVaziosIniciaUm;

    /**
     * Sizes are normalised: when the total digits do not exceed the year digits, both fall back to
     * 3 and 1, leaving 2 sequence digits. Zero or negative values also take those defaults.
     * Example: (5, 2) gives a 3-digit sequence and (2, 2) gives 3 and 1.
     */
    public Nascimento(FormularioCampo formularioCampo, String origem, int quantidadeNumeros, int quantidadeDigitosAno, String formato, boolean ocuparVaziosIniciaUm) {
        super(formularioCampo, origem);
        // verificar quantidade de numeros para armazenar o numero
        if (quantidadeNumeros <= quantidadeDigitosAno) {
            quantidadeNumeros = 0;
            quantidadeDigitosAno = 0;
        }
        if (Math.max(0, quantidadeNumeros) == 0) {
            quantidadeNumeros = 3; // 3 numeros por defeito
        }
        if (Math.max(0, quantidadeDigitosAno) == 0) {
            quantidadeDigitosAno = 1; // para o ano, 1 digito, ex.: ano 2035 = 5
        }
        this.quantidadeNumeros = quantidadeNumeros;
        this.quantidadeDigitosAno = quantidadeDigitosAno;
        // Never negative, but it can be 0, e.g. (1, 0) becomes 1 and 1. With 0, valido() is always
        // false, so novo() returns null.
        this.quantidadeNumeroSequencia = Math.max(0, this.quantidadeNumeros - this.quantidadeDigitosAno);
        this.formato = formato;
        this.ocuparVaziosIniciaUm = ocuparVaziosIniciaUm;
    }

    /**
     * Obter prefixo do ano de nascimento correspondente ao número informado.
     * Este ano deve obedecer ao número da quantidade de digitos do ano, por defeito 1.
     */
    private String getPrefix(Integer ano) {
        if (ano == null) {
            return null;
        }
        String anoLG = ano.toString();
        // Short years are zero-padded on the left and long ones keep their rightmost digits.
        // Example with 1 year digit: 2035 gives "5". With 2 digits, 2035 gives "35" and 7 gives
        // "07".
        return anoLG.length() < quantidadeDigitosAno? TextUtil.repeat("0", quantidadeDigitosAno - anoLG.length()) + anoLG : StringUtil.right(anoLG, quantidadeDigitosAno);
    }

    /**
     * Obter o prefixo proveniente do ano de nascimento introduzido.
     */
    private String getFormatoAnoNascimento() {
        String anoLG = getPrefix(formulario.formularioTp1000.getAnoNascimento());
        boolean comAnoLG = anoLG != null && !anoLG.isEmpty();
        return comAnoLG? anoLG : null;
    }

    /**
     * Obter prefixo do número de nascimento correspondente ao número informado
     */
    private String getFormatoNumeroNascimento() {
        // Takes the prefix from the integer value of the first field, using the same padding and
        // trimming rules as the birth year.
        String nascimentoLG = getPrefix(formularioCampos.getCampo(0).getAsInteger());
        boolean comNumeroLG = nascimentoLG != null && !nascimentoLG.isEmpty();
        return comNumeroLG? nascimentoLG : null;
    }

    /**
     * Obter prefixo do formato da lg baseado no formato de uma lg de um registo anterior.
     */
    private String getFormatoRegistoAnterior() {
        String formato = null;
        String campoName = formularioCampo.getCampoName();
        if (campoName == null || campoName.isEmpty()) {
            return null;
        }
        // Newest non-blank value of this column for the same criador, expl, tipo and data_acont.
        // The column name and tipo are concatenated as they are, and only the other values are
        // escaped.
        String lg = formulario.database.single("SELECT " + campoName + " FROM dados WHERE criador = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getNif())) + " AND expl = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getMarca())) + " AND tipo = " + formulario.tipo + " AND data_acont = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.dataAcontecimento)) + " AND IFNULL(TRIM(" + campoName + "), '') <> '' ORDER BY data DESC LIMIT 1");
        // -- PASSO #1 -- obter último parâmetro ({numero}) no formato parametrizado para esta lg
        boolean comFormato = this.formato != null && !this.formato.isEmpty();
        if (comFormato) {
            // remover todos os parâmetros menos o {numero} do formato
            String lgFormatado = this.formato;
            // Every {param} except {numero} (compared case-insensitively) is removed, so only the
            // text around the number slot is left.
            StringUtil.Matcher matcher = new StringUtil.Matcher(lgFormatado, "\\{[a-zA-Z0-9\\._]*\\}", true);
            for (int i = 0; i < matcher.size(); i++) {
                // remover os parametros para o calculo do formato
                // se não for o {numero} removemos as marcações
                String campoMarcado = matcher.get(i);
                if (campoMarcado.compareToIgnoreCase("{numero}") != 0) {
                    lgFormatado = lgFormatado.replace(campoMarcado, "");
                }
            }
            // preparar expressão do formato anterior da lg
            String prefixoFormato = TextUtil.regex(lgFormatado, ".+(?=\\{)");
            String padrao = prefixoFormato != null && !prefixoFormato.isEmpty()? "(?<=" + TextUtil.pattern(prefixoFormato) + ")" : "";
            padrao += ".+";
            String sufixoFormato = TextUtil.regex(lgFormatado, "(?<=}).+");
            if (sufixoFormato != null && !sufixoFormato.isEmpty()) {
                padrao += "(?=" + TextUtil.pattern(sufixoFormato) + ")";
            }
            // extrair número da lg e obter os primeiros caracters da quantidade evididencia no inicio do número
            String numeroLg = TextUtil.regex(TextUtil.regex(lg, padrao), "\\d+");
            // caso o formato não corresponda, usar os primeiros digitos da lg
            if (numeroLg == null || numeroLg.isEmpty()) {
                // If the format does not fit the stored lg, the first run of digits in the whole
                // lg is used instead.
                numeroLg = TextUtil.regex(lg, "\\d+");
            }
            // considerar apenas os primeiros caraters da quantidade de quantidadeDigitosAno para o prefixo do formato
            lg = StringUtil.left(numeroLg, quantidadeDigitosAno);
            formato = lg != null && !lg.isEmpty()? lg : null;
        } else {
            // considerar apenas os primeiros caraters da quantidade de quantidadeDigitosAno para o prefixo do formato
            lg = StringUtil.left(TextUtil.regex(lg, "\\d+"), quantidadeDigitosAno);
            formato = lg != null && !lg.isEmpty()? lg : null;
        }
        return formato;
    }

    /**
     * Obter expressão para extrair o numero no formato especificado.
     */
    public String regexParaExtrairNumero() {
        // verificar se existe em cache
        if (regexParaExtrairNumero != null) {
            // Built once and then reused. formato is final, so the cached value cannot go stale.
            return regexParaExtrairNumero;
        }
        String regexParaExtrairNumero = null;
        // construir
        boolean comFormato = formato != null && !formato.isEmpty();
        if (comFormato) {
            // remover todos os parâmetros que não sejam o numero
            String lgFormatado = formato;
            StringUtil.Matcher matcher = new StringUtil.Matcher(lgFormatado, "\\{[a-zA-Z0-9\\._]*\\}", true);
            for (int i = 0; i < matcher.size(); i++) {
                // remover os parametros para o calculo do formato
                // se não for o {numero} removemos as marcações
                String campoMarcado = matcher.get(i);
                if (campoMarcado.compareToIgnoreCase("{numero}") != 0) {
                    lgFormatado = lgFormatado.replace(campoMarcado, "");
                }
            }
            // transformar no padrão regex para o caso
            regexParaExtrairNumero = TextUtil.pattern(lgFormatado).replace("\\{numero\\}", "(\\d+)");
        }
        // regex para tentar extrair número
        regexParaExtrairNumero = regexParaExtrairNumero != null && !regexParaExtrairNumero.isEmpty()? regexParaExtrairNumero : "(\\d+)";
        // guardar em cache
        this.regexParaExtrairNumero = regexParaExtrairNumero;
        return regexParaExtrairNumero;
    }

    /**
     * Extrair numero da expressão informada de acordo com a configuração da sequencia
     */
    public Integer extrairNumero(String lg) {
        // extrair numero com base na regex
        String lgExtraida = TextUtil.regex(lg, regexParaExtrairNumero(), null, -1);
        // Falls back to the first digit run when the format regex finds nothing.
        Integer numero = TextUtil.toInteger(lgExtraida == null || lgExtraida.isEmpty()? TextUtil.regex(lg, "\\d+", null, 0) : lgExtraida, null);
        // para o caso do numero conter o ano, último digito vale pela sequencia do animal no ano
        if (numero != null && quantidadeNumeroSequencia > 0) {
            // Keeps only the last sequence digits, dropping the year prefix. Example: 512 with 2
            // sequence digits gives 12.
            numero = TextUtil.toInteger(TextUtil.right(numero.toString(), quantidadeNumeroSequencia), null);
        }
        return numero;
    }

    /**
     * Sources are tried in a fixed order: birth year, then the first field's number, then the
     * previous record. Each one also sets origem. An empty result means no prefix.
     */
    public String getPrefix() {
        String prefix;
        // procurar parametro de ano de nascimento carregado no formulário
        prefix = getFormatoAnoNascimento();
        if (prefix != null && !prefix.isEmpty()) {
            origem = formulario.getString(R.string.sequenciaLGA_a_partir_do_ano_nascimento);
            return prefix;
        }
        // se não possuir o parametro de ano último numero atribuido (número inserido) para definir o formato
        prefix = getFormatoNumeroNascimento();
        if (prefix != null && !prefix.isEmpty()) {
            origem = formulario.getString(R.string.sequenciaLGA_a_partir_numero_nascimento_inserido);
            return prefix;
        }
        // se ainda não possuir um prefixo definido, vamos obter a partir do registo anterior
        prefix = getFormatoRegistoAnterior();
        if (prefix != null && !prefix.isEmpty()) {
            origem = formulario.getString(R.string.sequenciaLGA_a_partir_do_registo_anterior);
            return prefix;
        }
        // se estiver a ser utilizado o formato parametrizado
        if (comFormato()) {
            origem = formulario.getString(R.string.sequenciaLGA_a_partir_do_formato_parametrizado);
            // With a parameterised format an empty prefix is still usable, so novo() goes on
            // without one.
            return "";
        }
        // neste caso, não é possível definir um formato por ano
        return "";
    }

    /**
     * Numero é válido para esta sequência.
     */
    @Override
    public boolean valido() {
        // The number must fit the sequence width. Example: with 2 digits, 1..99 are valid and 100
        // is not.
        return numero != null && (numero.toString().length() <= quantidadeNumeroSequencia && quantidadeNumeroSequencia > 0);
    }

    /**
     * Requires numero to be set. prefix comes from novo(). Example: prefix "5", numero 7 and 2
     * digits give "507".
     */
    @Override
    public String getNumero() {
        // número da sequência no ano
        String anoLG = numero.toString();
        // inserir os 0 até atingir a quantidade de numeros
        if (anoLG.length() < quantidadeNumeroSequencia) {
            anoLG = StringUtil.repeat("0", quantidadeNumeroSequencia - anoLG.length()) + anoLG;
        }
        // construir por ano
        return prefix + anoLG;
    }

    /**
     * Without a format the result is number/marca, e.g. "507/" followed by the mark.
     */
    @Override
    public String getLg() {
        // definir prefixo lg
        String lg = getNumero();
        // verificar se possui um formato de lg parametrizado
        if (comFormato()) {
            // substituir o {numero} pelo número calculado
            String formato = this.formato.replaceAll("\\{numero\\}", lg);
            // formatar a lg a partir dos campos do formulário
            return TextUtil.formato(formularioCampo, formato);
        }
        // obter a partir da exploração do produtor/agricultor/utilizador
        return lg + "/" + formulario.exploracao.optMarca();
    }

    /**
     * Existe um formato parametrizado para esta lg.
     * Utilizar o parametro {numero} para substituir a sequencia lg
     */
    public boolean comFormato() {
        return formato != null && !formato.isEmpty();
    }

    /**
     * Existe um prefixo definido para a sequência.
     */
    public boolean comPrefixo() {
        return prefix != null && !prefix.isEmpty();
    }

    /**
     * Obter último número atribuido nos registos desta exploração, comparando os útimos caracteres que nos indique esta sequencia.
     */
    private Integer getUltimoNumeroNosRegistos() {
        // Starts at 1, so an exploration with no other records yields 1.
        Integer ultimoNumero = 1;
        // percorrer os registos dos outros animais desta exploração e tipo, ficando com o maior número da sequência encontrado
        String campoLg = formularioCampo.getCampoName();
        // The current animal is excluded. Records of every prefix count, because only their
        // sequence part is compared.
        String sql = "SELECT " + campoLg + " FROM dados WHERE criador = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getNif())) + " AND expl = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getMarca())) + " AND tipo = " + formulario.tipo + " AND animal <> " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.getAnimalId())) + " AND " + campoLg + " <> '' ORDER BY " + campoLg + " ASC";
        Cursor cursor =  formulario.database.cursor(sql);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // ordem crescente
                cursor.moveToPosition(i);
                // calcular o numero de cada nascimento do ano
                Integer numero = extrairNumero(cursor.getString(0));
                // armazenar o ultimo número
                if (numero != null && ultimoNumero < numero) {
                    ultimoNumero = numero;
                }
            }
            cursor.close();
        }
        return ultimoNumero;
    }

    /**
     * Fills numero from the sequence. It returns null when there is neither a prefix nor a format,
     * or when no free number fits the width.
     */
    @Override
    public LG novo() {
        // preparar novo numero para o ano  caso não possuir, não poderá definir a lg com esta sequência
        clear();
        // definir prefixo a partir dos parametros encontrados
        prefix = getPrefix();
        if (!comPrefixo() && !comFormato()) {
            return null;
        }
        // sequencia ocupar vazios
        numero = 1;
        // When filling gaps, the search starts at 1. Otherwise it starts at the highest number
        // used, and one that no longer fits the width falls back to 1.
        if (!ocuparVaziosIniciaUm) {
            // obter último número e atribuir validando quantidade de numeros
            numero = getUltimoNumeroNosRegistos();
            if (!valido()) {
                // não é válido, usar 1
                numero = 1;
            }
        }
        // atribuir número para o próximo seguinte do ano activo
        while (valido() && existe()) {
            // Advances past numbers that already exist. It stops as soon as the width overflows,
            // which makes the result null.
            seguinte();
        }
        // possui número atribuivo
        return valido()? this : null;
    }

}
