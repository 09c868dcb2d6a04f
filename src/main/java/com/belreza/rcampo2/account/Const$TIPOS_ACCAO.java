package com.belreza.rcampo2.account;

/**
 * Groups of action type ids. One id can sit in several groups, e.g. 712 is in
 * IDENTIFICACOES_FRISIA, IDENTIFICACOES_BOVINOS, IDENTIFICACOES, FEMEAS and AGRUPAR.
 */
public class Const$TIPOS_ACCAO {

    public static final int[] INSEMINACOES_ARTIFICIAIS = {730, 731, 732};
    public static final int[] CONTRASTES_LEITEIROS = {24, 710};
    public static final int[] IDENTIFICACOES_FRISIA = {712, 714};
    public static final int[] IDENTIFICACOES_BOVINOS = {712, 714, 401, 508};
    public static final int[] IDENTIFICACOES_PEQUENOS_RUMINANTES = {416, 417};

    /**
     * Same ids as IDENTIFICACOES_BOVINOS plus IDENTIFICACOES_PEQUENOS_RUMINANTES, in a different
     * order.
     */
    public static final int [] IDENTIFICACOES = {
            712,
            714,
            401,
            417,
            416,
            508
    };

    public static final int [] FEMEAS = {
        24,
        710,
        712,
        714,
        401,
        417,
        416,
        508,
        730,
        731,
        732
    };

    /**
     * Empty, so a membership check against it never matches.
     */
    public static final int [] MACHOS = {};

    public static final int [] TALOES = {
            730,
            731,
            732,
            900
    };

    public static final int [] AGRUPAR_REGISTOS = {
            443
    };

    public static final int [] AGRUPAR = {
        712,
        714,
        401,
        417,
        416,
        508,
        730,
        731,
        732
    };
}
