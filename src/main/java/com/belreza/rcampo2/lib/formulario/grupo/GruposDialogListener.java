package com.belreza.rcampo2.lib.formulario.grupo;

public interface GruposDialogListener {
    public void onSelect(Grupo grupo, Item item, int position);

    /**
     * quando existem temporários que foram identificados.
     * @param grupo com os items temporários
     */
    public void confirmarTemporariosIdentificados(final Grupo grupo, final GruposDialog.TemporariosListener listener);

    public void removeGrupoDoUtilizador(Grupo grupo);

    /**
     * é invocado para alternar entre os grupos e os itens
     */
    void verOutrosGrupos();
}
