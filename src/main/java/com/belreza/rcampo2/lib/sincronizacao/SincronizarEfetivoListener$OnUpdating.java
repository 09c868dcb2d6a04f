package com.belreza.rcampo2.lib.sincronizacao;

// notificar o resultado final ao form
// caso tenho sido sincronizado
public interface SincronizarEfetivoListener$OnUpdating {
    void onNothing();
    void onError();
    void onUpdated();
}
