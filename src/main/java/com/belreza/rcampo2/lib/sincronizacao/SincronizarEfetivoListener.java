package com.belreza.rcampo2.lib.sincronizacao;

/**
 * Callbacks of the herd synchronisation.
 */
public interface SincronizarEfetivoListener {

    // notifica somente o resultado ao form
    // se esta ou não atualizado
    interface OnChecking {
        void checked(boolean necessitaUpdate);
        void onError();
    }

    // notificar o resultado final ao form
    // caso tenho sido sincronizado
    interface OnUpdating {
        void onNothing();
        void onError();
        void onUpdated();
    }
}
