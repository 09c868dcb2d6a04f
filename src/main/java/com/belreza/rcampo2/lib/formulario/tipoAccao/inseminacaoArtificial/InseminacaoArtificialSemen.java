/*
 * Holds the semen picked for an artificial insemination. It is built either from the live form
 * fields or from a stored record, and both paths go through load. It keeps the amount chosen and
 * the amount first loaded, and setQuantidade derives a final price from the unit price, the amount
 * and a VAT percentage. It can add stock back or take stock out. Each stock change first writes
 * the new amount to the ia_stock row, and only if that write succeeds does it update the in-memory
 * stock and the Localizacao counts.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampos;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.semen.Localizacao;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class InseminacaoArtificialSemen extends PickResult
{
    // 1 - origem inseminador
    // 2 - origem criador
    private int origem;
    /**
     * quantidadeAnterior is set only in load, so it keeps the amount from construction while
     * setQuantidade changes quantidade.
     */
    private float quantidade, quantidadeAnterior;
    /**
     * Stays 0 until setQuantidade is called.
     */
    private float precoFinal;

    public InseminacaoArtificialSemen(@NonNull Formulario formulario)
    {
        super(formulario);

        FormularioCampos formularioCampos = formulario.formularioCampos;

        // 1: inseminador
        // 2: criador
        load
        (
            // origem
            formularioCampos.getCampo("campo33").getAsInt(),

            // inseminador
            formularioCampos.getCampo("campo34").getValue(),

            // criador
            formularioCampos.getCampo("campo35").getValue(),

            // sexado id
            formularioCampos.getCampo("campo40").getAsInt(),

            // quantidade
            formularioCampos.getCampo("campo36").getAsFloat(0f)
        );
    }

    /**
     * With a null or empty record load is never called, so origem stays 0, origem() returns 0,
     * valido() is false and quantidade is 0.
     */
    public InseminacaoArtificialSemen(@NonNull Context context, @Nullable Record record)
    {
        super(context);

        if (record != null && !record.isEmpty())
        {
            load
            (
                // origem
                record.getAsInt("campo33"),

                // inseminador
                record.get("campo34"),

                // criador
                record.get("campo35"),

                // sexado id
                record.getAsInt("campo40", -1),

                // quantidade
                record.getAsFloat("campo36", 0f)
            );
        }
    }

    /**
     * Only origin 1 or 2 picks a value. Any other origin leaves this.origem unchanged and selects
     * nothing, but the amount is still stored.
     */
    private void load(int origem, @Nullable String inseminador, @Nullable String criador, int sexadoId, float quantidadeInicial)
    {
        switch (origem)
        {
            case 1:
                this.origem = origem;
                set(inseminador);
                break;

            case 2:
                this.origem = origem;
                set(criador);
                // Only the breeder origin reads the sexado id and rebuilds text and value. Origin
                // 1 leaves the sexado fields as they were.
                this.sexadoId = sexadoId;
                this.sexadoNome = PickResult.getSexadoNome(context, this.sexadoId);
                this.text = setText();
                this.value = setValue();
                break;
        }

        // A negative starting amount is clamped, so -2 gives 0 for both quantidade and
        // quantidadeAnterior.
        this.quantidade = this.quantidadeAnterior = Math.max(0f, quantidadeInicial);
    }

    public int origem()
    {
        // Any stored origin other than 1 or 2 is reported as 0.
        return this.origem == 1 || this.origem == 2 ? this.origem : 0;
    }

    public boolean valido()
    {
        return origem() > 0 && preenchido();
    }

    public float getQuantidadeAnterior()
    {
        return this.quantidadeAnterior;
    }

    public float getPrecoFinal()
    {
        return this.precoFinal;
    }

    @Override
    public float getIva()
    {
        return this.iva;
    }

    @Override
    public float getPrecoUnitario()
    {
        return this.precoUnitario;
    }

    public float getQuantidade()
    {
        return this.quantidade;
    }

    public InseminacaoArtificialSemen setQuantidade(@Nullable Float quantidade)
    {
        // A null, zero or negative amount becomes 0.
        this.quantidade = quantidade != null && quantidade.compareTo(0f) > 0 ? quantidade : 0f;

        // Reset first so that an old price does not remain when the unit price or the amount is 0.
        // Example: unit price 10, amount 2, iva 23 gives 20 + 0.23 × 20 = 24.6.
        this.precoFinal = 0f;
        if (this.precoUnitario > 0 && this.quantidade > 0)
        {
            this.precoFinal = this.precoUnitario * this.quantidade;
            if (this.iva > 0)
                this.precoFinal += iva / 100f * this.precoFinal;
        }

        return this;
    }

    public boolean mesmoSemen(@NonNull InseminacaoArtificialSemen outroSemen)
    {
        // Both stock ids must be positive, so two entries without stock (id 0) never count as the
        // same semen.
        return this.iaStockId > 0 && outroSemen.iaStockId > 0 && this.iaStockId == outroSemen.iaStockId;
    }

    // se for o mesmo semen, mas caso for selecionada uma quantidade diferente da anterior, retorna true
    public boolean mesmoSemenQuantidadeDiferente(@NonNull InseminacaoArtificialSemen outroSemen)
    {
        // The amounts are compared with exact float inequality.
        return mesmoSemen(outroSemen) && this.quantidade != outroSemen.quantidade;
    }

    // reporQuantidade o mesmo que adicionarQuantidade ao stock (SOMA), porem utilizando a quantidade atribuida a este semen
    public boolean reporQuantidade()
    {
        // Uses the current quantidade, not quantidadeAnterior.
        return adicionarQuantidade(this.quantidade);
    }

    // adicionarQuantidade ao stock (SOMA)
    public boolean adicionarQuantidade(float quantidadeAdicionar)
    {
        // Returns false without touching anything unless distribuicaoSubCentro is set, there is a
        // stock id and the amount is positive.
        if ( ! this.distribuicaoSubCentro || this.iaStockId <= 0 || quantidadeAdicionar <= 0)
            return false;

        DateTimeLocal now = DateTimeLocal.instance();

        // adicionar a quantidade ao semen em stock
        // quantidade em stock
        float quantidadeStock = Math.max(0f, this.quantidadeEmStock + quantidadeAdicionar);

        ContentValues cv = new ContentValues();
        cv.put("quantidade", quantidadeStock);
        cv.put("data", now.str().dateTime());
        cv.put("timezone", now.toString());

        // If no ia_stock row is updated, the in-memory stock and the location counts are left
        // unchanged.
        if (database.update("ia_stock", "_id = " + this.iaStockId, cv) <= 0)
            return false;

        // quantidade em stock
        this.quantidadeEmStock = quantidadeStock;

        // adicionar a quantidade ao semen em localizacao
        new Localizacao(this.context).adicionarQuantidade(this.sia, this.sexadoId, quantidadeAdicionar);

        // The result reflects only the ia_stock update. The result of the Localizacao call is not
        // checked.
        return true;
    }

    // retirarQuantidade ao stock (SUBTRACAO), utilizando a quantidade atribuida a este semen
    public boolean retirarQuantidade()
    {
        // Removes the current quantidade, not quantidadeAnterior.
        return retirarQuantidade(this.quantidade);
    }

    // retirarQuantidade ao stock (SUBTRACAO)
    public boolean retirarQuantidade(float quantidadeRetirar)
    {
        // Also refuses when the known stock is already 0 or less.
        if ( ! this.distribuicaoSubCentro || this.iaStockId <= 0 || this.quantidadeEmStock <= 0 || quantidadeRetirar <= 0)
            return false;

        // retirar a quantidade ao semen em stock
        // quantidade em stock
        float quantidadeStock = Math.max(0f, this.quantidadeEmStock - quantidadeRetirar);

        // The stock is clamped at 0. With stock 1.5 and 2 to remove, 0 is stored, but Localizacao
        // below is still passed the full 2.
        DateTimeLocal now = DateTimeLocal.instance();

        ContentValues cv = new ContentValues();
        cv.put("quantidade", quantidadeStock);
        cv.put("data", now.str().dateTime());
        cv.put("timezone", now.toString());

        if (database.update("ia_stock", "_id = " + this.iaStockId, cv) <= 0)
            return false;

        // quantidade em stock
        this.quantidadeEmStock = quantidadeStock;

        // retirar a quantidade ao semen em localizacao
        new Localizacao(this.context).retirarQuantidade(this.sia, this.sexadoId, quantidadeRetirar);

        return true;
    }
}
