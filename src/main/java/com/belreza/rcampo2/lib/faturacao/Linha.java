/*
 * Base line of a billing document: text fields, a dadoId that groups it inside Documento, and
 * quantity, unit price and VAT whose totals are recomputed by calcularPrecoFinal whenever one of
 * those three setters runs. artigosExtra holds articles that Documento adds together with this
 * line and removes with its group. Clones come from Object.clone and are shallow, so a clone
 * shares artigosExtra and the DateTimeLocal objects with the original.
 */
package com.belreza.rcampo2.lib.faturacao;

import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

public abstract class Linha implements Cloneable{
    protected String codigo, nome, subdescricao, descricao, documentoId, dadoId;
    protected DateTimeLocal documentoData, dateTimeLocal;
    protected int tipoArtigo;
    protected float quantidade;
    protected float iva;
    protected float precoUnitarioSemIva;
    protected float precoTotalSemIva;
    protected float precoUnitarioComIva;
    protected float precoTotalComIva;
    protected boolean isSemenLusogenes;
    public List<Artigo> artigosExtra;

    public Linha() {
        // Both dates start as DateTimeLocal.instance(null) rather than null.
        documentoData = DateTimeLocal.instance(null);
        dateTimeLocal = DateTimeLocal.instance(null);
        artigosExtra = new ArrayList<>();
    }

    /**
     * The date is stored as given, with no DateTimeLocal.instance conversion, unlike
     * setDateTimeLocal.
     */
    public void setDocumento(String docId, DateTimeLocal date){
        documentoId = docId;
        documentoData = date;
    }

    public void setSemenLusogenes(boolean value){
        isSemenLusogenes = value;
    }

    public boolean isSemenLusogenes(){
        return isSemenLusogenes;
    }

    public String getDocumentoId(){
        return documentoId;
    }

    /**
     * Any value is passed through DateTimeLocal.instance, so the accepted types are whatever that
     * factory handles.
     */
    public void setDateTimeLocal(Object value){
        dateTimeLocal = DateTimeLocal.instance(value);
    }

    public DateTimeLocal getDateTimeLocal(){
        return dateTimeLocal;
    }

    public void setDadoId(String dadoId){
        this.dadoId = dadoId;
    }

    public String getDadoId(){
        return dadoId;
    }

    /**
     * Compares ignoring case and is false when either side is null.
     */
    public boolean isDadoId(String dadoId){
        return dadoId != null && this.dadoId != null && dadoId.equalsIgnoreCase(this.dadoId);
    }

    public void setCodigo(String codigo){
        this.codigo = codigo;
    }

    public String getCodigo(){
        return codigo;
    }

    public boolean hasCodigo(){
        return codigo != null && !codigo.isEmpty();
    }

    public void setNome(String nome){
        this.nome = nome;
    }

    public String getNome(){
        return nome;
    }

    public boolean hasNome(){
        return nome != null && !nome.isEmpty();
    }

    public void setSubdescricao(String subdescricao) {
        this.subdescricao = subdescricao;
    }

    public String getSubdescricao(){
        return subdescricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao(){
        return descricao;
    }

    public boolean hasDescricao(){
        return descricao != null && !descricao.isEmpty();
    }

    /**
     * For example, nome "A" with descricao "B" gives "A\nB", descricao alone gives "B", and
     * neither gives "".
     */
    public String getNomeDescricao(){
        String nd = (hasNome() ? getNome() : "");
        nd = (hasDescricao() ? nd + (!nd.isEmpty() ? "\n" + getDescricao() : getDescricao()) : nd);
        return nd;
    }

    /**
     * Setting quantity, VAT or unit price each recomputes the totals, so the order of the three
     * calls does not matter.
     */
    public void setQuantidade(float value) {
        quantidade = value;
        calcularPrecoFinal();
    }

    public float getQuantidade(){
        return quantidade;
    }

    public void setTipoArtigo(int value) {
        tipoArtigo = value;
    }

    public int getTipoArtigo(){
        return tipoArtigo;
    }

    public void setIva(float value) {
        iva = value;
        calcularPrecoFinal();
    }

    public float getIva() {
        return iva;
    }

    public void setPrecoUnitario(float precoUnitarioSemIva){
        this.precoUnitarioSemIva = precoUnitarioSemIva;
        calcularPrecoFinal();
    }

    /**
     * Worked example: unit 10, iva 23, quantity 2 gives pc 2.3, a unit price with VAT of 12.3, a
     * total with VAT of 24.6 and a total without VAT of 20. An iva of zero or below leaves the
     * unit price unchanged. Values are floats, so results carry float rounding.
     */
    private void calcularPrecoFinal(){
        precoTotalSemIva = precoUnitarioSemIva * quantidade;
        if(iva > 0){
            float pc = (iva / 100) * precoUnitarioSemIva;
            precoUnitarioComIva = precoUnitarioSemIva + pc;
        }
        else {
            precoUnitarioComIva = precoUnitarioSemIva;
        }
        precoTotalComIva = precoUnitarioComIva * quantidade;
    }

    public float getPrecoTotalComIva(){
        return precoTotalComIva;
    }

    public float getPrecoTotalSemIva() {
        return precoTotalSemIva;
    }

    /**
     * Returns null if cloning throws.
     */
    public Linha getClone(){
        try {
            return (Linha) super.clone();
        }catch (Exception ex){
            return null;
        }
    }

    @Override
    public String toString() {
        // May return null when no nome was set.
        return nome;
    }
}
