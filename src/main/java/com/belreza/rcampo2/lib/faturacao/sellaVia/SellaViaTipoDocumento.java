/*
 * Document types whose code depends on the user: the fixed id is put in front of a per-user suffix
 * and the result is read back as an integer.
 */
package com.belreza.rcampo2.lib.faturacao.sellaVia;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.faturacao.models.TipoDocumentoInterface;
import com.belreza.rcampo2.lib.util.TextUtil;

public enum SellaViaTipoDocumento implements TipoDocumentoInterface
{
    FATURA(1, R.string.fatura),
    FATURA_RECIBO(3, R.string.fatura_recibo),
    TALONARIO(8, R.string.talonario);

    private final int id;
    private final int resNome;

    SellaViaTipoDocumento(final int id, final int resNome)
    {
        this.id = id;
        this.resNome = resNome;
    }

    @Override
    public int getCodigo(User user)
    {
        String sellaViaTipoDocumentoTerminacao = null;
        if(user != null)
        {
            sellaViaTipoDocumentoTerminacao = user.getSellaViaTipoDocumentoTerminacao();
        }
        if(sellaViaTipoDocumentoTerminacao != null && !sellaViaTipoDocumentoTerminacao.isEmpty())
        {
            // This is string concatenation, not addition: id 3 with suffix "05" becomes "305" and
            // then 305. With no user or no suffix the code is 0.
            return TextUtil.toInt(id + sellaViaTipoDocumentoTerminacao);
        }

        return 0;
    }

    @Override
    public String getNome(Context context)
    {
        return context.getString(resNome);
    }
}
