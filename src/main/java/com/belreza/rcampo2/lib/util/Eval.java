package com.belreza.rcampo2.lib.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates the arithmetic expressions of calculated form fields (see eventos/Conta), after their
 * campoN references have been replaced by values.
 *
 * Grammar, lowest precedence first:
 * <pre>
 * comparison := additive [ ("=" | "==" | "!=" | "&lt;&gt;" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=") additive ]
 * additive   := term { ("+" | "-") term }
 * term       := unary { ("*" | "/" | "\") unary }
 * unary      := ("-" | "+") unary | primary
 * primary    := number | "string" | "(" comparison ")" | if "(" comparison "," comparison "," comparison ")"
 * </pre>
 * Values are numbers or string literals; strings can only be compared. A comparison gives 1 or 0.
 * "if" (any case) picks its second argument when the first is not 0, else its third; only the
 * chosen branch is evaluated, so "if(campo2=0,0,campo1/campo2)" is safe. "\" divides and drops the
 * fraction (7\2 = 3). Any error (syntax, text in arithmetic, division by zero, a text result)
 * throws IllegalArgumentException or ArithmeticException.
 */
public class Eval {

    private static final MathContext PRECISAO = MathContext.DECIMAL64;

    private final String expressao;
    private int pos;

    public Eval(String expressao) {
        this.expressao = expressao;
    }

    /**
     * Value of the whole expression. A string result is accepted only when it holds a number.
     */
    public BigDecimal eval() {
        if (expressao == null) {
            throw new IllegalArgumentException("Expressão vazia");
        }
        pos = 0;
        No no = comparacao();
        espacos();
        if (pos < expressao.length()) {
            throw erro("Carácter inesperado '" + expressao.charAt(pos) + "'");
        }
        Object valor = no.valor();
        if (valor instanceof BigDecimal) {
            return (BigDecimal) valor;
        }
        try {
            return new BigDecimal(((String) valor).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Resultado não numérico: \"" + valor + "\"");
        }
    }

    /** A parsed piece of the expression; evaluated only when its value is needed. */
    private interface No {
        Object valor();
    }

    //region parser
    private No comparacao() {
        final No esquerda = soma();
        final String operador = operadorComparacao();
        if (operador == null) {
            return esquerda;
        }
        final No direita = soma();
        return () -> comparar(operador, esquerda.valor(), direita.valor());
    }

    private No soma() {
        No no = termo();
        while (true) {
            final char operador = proximo();
            if (operador != '+' && operador != '-') {
                return no;
            }
            pos++;
            final No esquerda = no;
            final No direita = termo();
            no = () -> {
                BigDecimal a = numero(esquerda.valor());
                BigDecimal b = numero(direita.valor());
                return operador == '+' ? a.add(b) : a.subtract(b);
            };
        }
    }

    private No termo() {
        No no = unario();
        while (true) {
            final char operador = proximo();
            if (operador != '*' && operador != '/' && operador != '\\') {
                return no;
            }
            pos++;
            final No esquerda = no;
            final No direita = unario();
            no = () -> {
                BigDecimal a = numero(esquerda.valor());
                BigDecimal b = numero(direita.valor());
                if (operador == '*') {
                    return a.multiply(b);
                }
                if (b.signum() == 0) {
                    throw new ArithmeticException("Divisão por zero");
                }
                return operador == '/' ? a.divide(b, PRECISAO) : a.divideToIntegralValue(b);
            };
        }
    }

    private No unario() {
        final char c = proximo();
        if (c == '-' || c == '+') {
            pos++;
            final No operando = unario();
            return () -> c == '-' ? numero(operando.valor()).negate() : numero(operando.valor());
        }
        return primario();
    }

    private No primario() {
        final char c = proximo();
        if (c == '(') {
            pos++;
            No no = comparacao();
            esperar(')');
            return no;
        }
        if (c == '"') {
            int fim = expressao.indexOf('"', pos + 1);
            if (fim < 0) {
                throw erro("Texto sem aspas de fecho");
            }
            final String texto = expressao.substring(pos + 1, fim);
            pos = fim + 1;
            return () -> texto;
        }
        if (Character.isDigit(c) || c == '.') {
            int inicio = pos;
            while (pos < expressao.length() && (Character.isDigit(expressao.charAt(pos)) || expressao.charAt(pos) == '.')) {
                pos++;
            }
            final BigDecimal numero;
            try {
                numero = new BigDecimal(expressao.substring(inicio, pos));
            } catch (NumberFormatException e) {
                throw erro("Número inválido '" + expressao.substring(inicio, pos) + "'");
            }
            return () -> numero;
        }
        if (Character.isLetter(c)) {
            int inicio = pos;
            while (pos < expressao.length() && Character.isLetterOrDigit(expressao.charAt(pos))) {
                pos++;
            }
            String nome = expressao.substring(inicio, pos);
            if (!nome.equalsIgnoreCase("if")) {
                throw erro("Nome desconhecido '" + nome + "'");
            }
            esperar('(');
            final No condicao = comparacao();
            esperar(',');
            final No entao = comparacao();
            esperar(',');
            final No senao = comparacao();
            esperar(')');
            return () -> numero(condicao.valor()).signum() != 0 ? entao.valor() : senao.valor();
        }
        throw erro(pos < expressao.length() ? "Carácter inesperado '" + c + "'" : "Fim inesperado da expressão");
    }

    private String operadorComparacao() {
        espacos();
        for (String operador : new String[]{"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
            if (expressao.startsWith(operador, pos)) {
                pos += operador.length();
                return operador;
            }
        }
        return null;
    }
    //endregion

    //region values
    private static Object comparar(String operador, Object a, Object b) {
        int resultado;
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            resultado = ((BigDecimal) a).compareTo((BigDecimal) b);
        } else {
            // Text against text, or text against a number written out (1 as "1").
            resultado = texto(a).compareTo(texto(b));
        }
        boolean verdade;
        switch (operador) {
            case "=":
            case "==":
                verdade = resultado == 0;
                break;
            case "!=":
            case "<>":
                verdade = resultado != 0;
                break;
            case "<":
                verdade = resultado < 0;
                break;
            case "<=":
                verdade = resultado <= 0;
                break;
            case ">":
                verdade = resultado > 0;
                break;
            default:
                verdade = resultado >= 0;
                break;
        }
        return verdade ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    private static String texto(Object valor) {
        return valor instanceof BigDecimal ? ((BigDecimal) valor).stripTrailingZeros().toPlainString() : (String) valor;
    }

    private static BigDecimal numero(Object valor) {
        if (valor instanceof BigDecimal) {
            return (BigDecimal) valor;
        }
        throw new IllegalArgumentException("Texto \"" + valor + "\" numa operação aritmética");
    }
    //endregion

    //region scanning
    /** Next non-blank character without consuming it, or 0 at the end. */
    private char proximo() {
        espacos();
        return pos < expressao.length() ? expressao.charAt(pos) : 0;
    }

    private void espacos() {
        while (pos < expressao.length() && Character.isWhitespace(expressao.charAt(pos))) {
            pos++;
        }
    }

    private void esperar(char c) {
        if (proximo() != c) {
            throw erro("Esperado '" + c + "'");
        }
        pos++;
    }

    private IllegalArgumentException erro(String mensagem) {
        return new IllegalArgumentException(mensagem + " na posição " + pos + " de: " + expressao);
    }
    //endregion
}
