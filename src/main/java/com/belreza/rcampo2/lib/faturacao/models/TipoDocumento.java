/*
 * Enumerates fixed document types, each with a numeric code and a string resource for its display
 * name. getCodigo ignores the user and returns the fixed code, so EMPTY yields 0, and getNome
 * resolves the name through the given context.
 */
package com.belreza.rcampo2.lib.faturacao.models;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;

/**
 * Preparados para ter diferentes tipos de documentos
 */
public enum TipoDocumento implements TipoDocumentoInterface
{
    EMPTY(0, R.string.vazio),
    FATURA(1, R.string.fatura),
    FATURA_RECIBO(2, R.string.fatura_recibo);

    public int id;
    public int resNome;

    TipoDocumento(final int id, final int resNome)
    {
        this.id = id;
        this.resNome = resNome;
    }

    @Override
    public int getCodigo(User user)
    {
        return id;
    }

    @Override
    public String getNome(Context context)
    {
        return context.getString(resNome);
    }
}
