/*
 * Checks an identifier by its country prefix: whitespace is removed, the text is uppercased, and
 * the leading letters pick a check-digit rule for AO, ES or PT, while any other prefix passes when
 * trailing digits follow it. The object keeps the last string checked, since valido(String)
 * overwrites the stored value, and a species id fixed at construction that only the ES rule reads.
 */
package com.belreza.rcampo2.lib.util;

import com.belreza.rcampo2.account.User;

import java.util.List;

public class ValidarSia {
    private String sia;
    private final Integer idEspecie;

    /**
     * Facilita la sintaxis
     */
    public static ValidarSia Instance(User user, String sia) {
        return new ValidarSia(user, sia);
    }

    public ValidarSia(User user, String sia) {
        // The user must be non-null; its default species id is the only part kept.
        this(user.getIdEspecieDefault(), sia);
    }

    /**
     * @param idEspecie Si es ES se tomará en cuenta
     */
    public ValidarSia(Integer idEspecie, String sia) {
        this.idEspecie = idEspecie;
        this.sia = sia;
    }

    public boolean invalido() {
        return !this.valido();
    }

    public boolean valido() {
        return this.valido(this.sia);
    }

    public boolean valido(String sia) {
        this.sia = sia;

        // A null id is checked as an empty string.
        sia = sia != null ? sia : "";

        String id = sia.replaceAll("\\s+", "").toUpperCase();
        String termino = TextUtil.regex(id, "^[a-zA-Z]+", "");

        boolean validado = false;

        switch (termino) {
            case "AO":
                validado = validarAO(id);
                break;
            case "ES":
                validado = validarES(id);
                break;
            case "PT":
                validado = validarPT(id);
                break;
            default:
                // Any other prefix needs only letters then digits, so "FR 123" passes as FR123
                // without a check digit.
                String numero = TextUtil.regex(id, "\\d+$", "");
                if (!termino.isEmpty() && numero != null && !numero.isEmpty()) {
                    validado = true;
                }
                break;
        }

        return validado;
    }

    private boolean validarAO(String sia) {
        boolean valido = false;

        // Needs exactly 14 characters: the two-letter prefix, a type character that must be 2, a
        // two-letter code from the list below and nine trailing digits.
        if (sia == null || sia.isEmpty() || sia.length() != 14) return valido;

        // Validación de AO
        String tipo = sia.substring(2, 3);
        String definicion = sia.substring(3, 5);

        String numero = TextUtil.regex(sia, "\\d+$", "");

        if (tipo.equalsIgnoreCase("2")
                && TextUtil.in(definicion,
                "BE",
                "BG",
                "BO",
                "CB",
                "CC",
                "CN",
                "CS",
                "CU",
                "HB",
                "HL",
                "LD",
                "LN",
                "LS",
                "ML",
                "MX",
                "NB",
                "UG",
                "ZA"
        )
                && numero.length() == 9) {
            //Si hemos llegado hasta aquí, podemos validar el ID
            List<Integer> sectoriasList = TextUtil.toListInt(numero, 0);

            Integer suma = 0;

            // The first digit is the check digit; digits 1 to 8 are weighted 7 at odd and 1 at
            // even positions. For 811111111 the sum is 4*7 + 4*1 = 32, last digit 2, so the check
            // digit must be 8.
            for (int i = 1; i < 9; i++) {
                suma += sectoriasList.get(i) * (i % 2 == 0 ? 1 : 7);
            }

            Integer modulo = suma - (suma / 10) * 10;
            // Maps a last digit of 0 to 0 and any other digit d to 10 - d.
            Integer resto = 10 - (modulo == 0 ? 10 : modulo);

            if (resto != sectoriasList.get(0).intValue()) {
                return valido;
            }

            valido = true;
        }

        return valido;
    }

    private boolean validarES(String sia) {
        boolean valido = false;

        // Validación de España
        if (sia == null || sia.isEmpty()) return valido;

        String numero = TextUtil.regex(sia, "\\d+$", "");

        // Only species id 1 gets the checksum; any other or null species accepts every ES id
        // without further checks.
        if (this.idEspecie != null
                //Especie bovina
                && idEspecie.compareTo(1) == 0
        ) {
            // Twelve trailing digits: a reserved 0, the check digit, two for prov, four for cat
            // and four for serie.
            if (sia.length() == 14 && numero.length() == 12) {
                //El primer dígito debe ser cero
                Integer reserved = TextUtil.toInt(numero.substring(0, 1));
                if (reserved != 0) return false;

                //Suma de control
                Integer temp = 0;

                //Peso de cada dígito
                Integer hito = 1;

                Integer checkDigit = TextUtil.toInt(numero.substring(1, 2));

                String provCode = numero.substring(2, 4);
                String catCode = numero.substring(4, 8);
                String serieCode = numero.substring(8, 12);

                // Below 200 the code is prefixed with 84 and each digit gets 2 added at even
                // positions and 4 at odd ones, an addition rather than a weight.
                if (TextUtil.toInt(catCode) < 200) {
                    numero = "84" + provCode + catCode + serieCode;
                    for (int i = 0; i < numero.length(); i++) {
                        temp += TextUtil.toInt(numero.substring(i, i + 1)) + (i % 2 == 0 ? 2 : 4);
                    }
                } else {
                    // Otherwise the ten digits take weights 1 to 9 and then 1 again; for
                    // ES010102000001 the digits 0102000001 sum to 1*2 + 2*4 + 1*1 = 11, so the
                    // check digit is 1.
                    numero = provCode + catCode + serieCode;
                    for (int i = 0; i < numero.length(); i++) {
                        temp += TextUtil.toInt(numero.substring(i, i + 1)) * hito;

                        //Incrementamos el hito y si es mayor que 9 lo reinicializamos
                        hito = ++hito < 10 ? hito : 1;
                    }
                }

                int modulo = temp % 10;

                valido = modulo == checkDigit;
            }
        } else {
            valido = true;
        }

        return valido;
    }

    private boolean validarPT(String sia) {
        boolean valido = false;
        // Validación de Portugal
        if (sia == null || sia.isEmpty()) return valido;

        String numero = TextUtil.regex(sia, "\\d+$", "");

        // Only the nine trailing digits are checked; whatever sits between the prefix and them is
        // not examined.
        if (numero.length() != 9) return valido;

        //Si hemos llegado hasta aquí, podemos validar el PT
        List<Integer> sectoriasList = TextUtil.toListInt(numero, 0);

        Integer suma = 0;

        // Same scheme as AO but weighted 1 at odd and 2 at even positions: for 811111111 the sum
        // is 4 + 8 = 12, so the check digit must be 8.
        for (int i = 1; i < 9; i++) {
            suma += sectoriasList.get(i) * (i % 2 == 0 ? 2 : 1);
        }

        Integer modulo = suma - (suma / 10) * 10;
        Integer resto = 10 - (modulo == 0 ? 10 : modulo);

        if (resto != sectoriasList.get(0).intValue()) {
            return valido;
        }

        return true;
    }
}
