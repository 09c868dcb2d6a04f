/*
 * Plain holder of a day's contrast-period values: production and sample momentos, a contrast type,
 * a number, and several dates paired with integer intervals. It has no behaviour, and every field
 * stays null or zero until callers set it.
 */
package com.belreza.rcampo2.lib.agenda2;

import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;

import org.joda.time.DateTime;

public class DiaPeriodo {

    public ContrasteMomento momentoProducao;
    public ContrasteMomento momentoAmostra;
    public TipoContraste tipoContraste;
    public int numero;
    public DateTime dataLimite;
    public int intervaloLimite;
    public DateTime dataMinima;
    public int intervaloMinimo;
    public DateTime dataMaxima;
    public int intervaloMaximo;
    public DateTime dataContraste;
    public DateTime contrasteDataMinima;
    public DateTime contrasteDataMaxima;


    public DiaPeriodo() {
    }

}
