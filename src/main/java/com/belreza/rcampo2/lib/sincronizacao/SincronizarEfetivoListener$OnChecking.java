package com.belreza.rcampo2.lib.sincronizacao;

// notifica somente o resultado ao form
// se esta ou não atualizado
public interface SincronizarEfetivoListener$OnChecking {
    void checked(boolean necessitaUpdate);
    void onError();
}
