/*
 * Holds the outcome of one `Pesquisar` run: the rows and single matches each step stored, plus
 * flags for matches from other explorations.
 */
package com.belreza.rcampo2.lib.formulario.pesquisa;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

public class Resultados {
    public Records tp1000s;
    public Records planeados;
    public Records dados;
    /**
     * Written by three search steps, so the last step with a single match decides its value.
     */
    public Record tp1000;
    public Record plano;
    public Record dado;
    public Records servicosComCamposPesquisaveis;
    public Records animaisComDadosCamposPesquisaveis;
    public int total;
    public Argumentos argumentos;

    public boolean comPlaneadosDeOutrasExploracoes;

    /**
     * verifica se tp1000s contem animais de outras exploracoes
     */
    public boolean comAnimaisDeOutrasExploracoes;

    public Resultados() {
    }
}
