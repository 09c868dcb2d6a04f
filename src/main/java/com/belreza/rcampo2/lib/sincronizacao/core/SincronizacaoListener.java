/*
 * Callbacks for a sync run's start, item total, per-item progress and outcome.
 */
package com.belreza.rcampo2.lib.sincronizacao.core;

public interface SincronizacaoListener {
    void onStart();
    void onTotal(int total);
    void onProgress(int total, int current, boolean success);
    void onFinish(boolean success);
}
