/*
 * Lists event states, each with a numeric id, an optional letter, a name string resource and two
 * color resources. Ids 1 to 3 are concrete states with letters. The negative ids are grouping
 * filters that is() expands. SEM_ESTADO is the fallback for any unknown id.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;

import com.belreza.rcampo2.R;

public enum Estado
{
    POR_AGENDAR(-3, null, R.string.por_agendar, R.color.red, R.color.red_50),
    AGENDADO(-2, null, R.string.agendado, R.color.green, R.color.green_50),
    TODOS(-1, null, R.string.todos, R.color.black, R.color.black_50),
    SEM_ESTADO(0, null, R.string.sem_evento, R.color.black, R.color.black_50),
    PEDIDO(1, "P", R.string.pedido, R.color.yellow, R.color.yellow_50),
    APROVADO(2, "A", R.string.aprovado, R.color.green, R.color.green_50),
    RECUSADO(3, "R", R.string.recusado, R.color.red, R.color.red_50);
    /**
     * Matches the agendamento estado column; deleteFuturos filters on PEDIDO.id.
     */
    public int id;
    private String letter;
    private int resNomeId;
    private int color;
    private int color2;
    /**
     * Each constant is one shared instance, so this value is shared by every caller that uses that
     * state.
     */
    private Evento ultimoEvento;

    Estado(int id, String letter, int resNomeId, int color, int color2)
    {
        this.id = id;
        this.letter = letter;
        this.resNomeId = resNomeId;
        this.color = color;
        this.color2 = color2;
    }

    /**
     * Linear scan over all constants; an unknown id such as 7 returns SEM_ESTADO rather than null.
     */
    public static Estado instance(int id)
    {
        for (Estado estado : Estado.values())
        {
            if (estado.id == id)
            {
                return estado;
            }
        }
        return SEM_ESTADO;
    }

    public String getNome(Context context)
    {
        return context.getString(resNomeId);
    }

    public int getCor(Context context)
    {
        return context.getResources().getColor(color);
    }

    public int getColor2(Context context)
    {
        return context.getResources().getColor(color2);
    }

    public void setUltimoEvento(Evento ultimoEvento)
    {
        this.ultimoEvento = ultimoEvento;
    }

    public int getId()
    {
        return id;
    }

    public boolean is(Estado estado)
    {
        if (estado != null)
        {
            if (estado == AGENDADO)
            {
                return (this == Estado.PEDIDO) || (this == Estado.APROVADO);
            } else if (estado == POR_AGENDAR)
            {
                return (this == SEM_ESTADO) || (this == Estado.RECUSADO);
            } else if (estado == TODOS)
            {
                return true;
            } else
            {
                return estado == this;
            }
        }
        return false;
    }
}
