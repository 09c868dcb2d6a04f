package com.belreza.rcampo2.lib.faturacao.models;

import android.content.Context;

import com.belreza.rcampo2.account.User;

/**
 * Preparados para ter diferentes tipos de documentos
 */
public interface TipoDocumentoInterface
{
    /**
     * The numeric code for the document type. Implementations may derive it from the user, who may
     * be null.
     */
    public int getCodigo(User user);
    /**
     * Display name read from a string resource.
     */
    public String getNome(Context context);
}
