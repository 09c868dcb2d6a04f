/*
 * Plain holder pairing a day, a momento and an event, built by Dia.getOrdemMomentos.
 */
package com.belreza.rcampo2.lib.agenda;

public class DiaMomentoEvento
{
    public Dia dia;
    public Momento momento;
    public Evento evento;
}
