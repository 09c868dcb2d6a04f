/*
 * Holds a snapshot of one calf's state, built from three named form fields: a SIA flag, a nado
 * morto flag and a photo field. load() resets everything with clear() and reads both flags. It
 * then checks whether the SIA value already exists in the planos table and, when comSia is set and
 * the photo field has a name, counts the matching rows in dados_fotografias.
 * comFotografiasPorEnviar, semFotografias and shouldLock only read these cached values, so they
 * reflect the most recent load().
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoFrisia;

import android.database.DatabaseUtils;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

import java.util.List;

public class IdentificacaoVitelo  {

    private Formulario formulario;
    private FormularioCampo formularioCampoSia;
    private FormularioCampo formularioCampoNadoMorto;
    private FormularioCampo formularioCampoFotografia;

    // estado
    private boolean comSia;
    private boolean isNadoMorto;
    private int totalFotografias;
    private int totalFotografiasEnviadas;
    private int totalFotografiasPorEnviar;

    private boolean siaNoEfetivo;

    public IdentificacaoVitelo(Formulario formulario, String campoSia, String campoNadoMorto, String campoFotografia) {
        this.formulario = formulario;
        formularioCampoSia = formulario.formularioCampos.getCampo(campoSia);
        formularioCampoNadoMorto = formulario.formularioCampos.getCampo(campoNadoMorto);
        formularioCampoFotografia = formulario.formularioCampos.getCampo(campoFotografia);
    }

    public void clear() {
        comSia = false;
        isNadoMorto = false;
        totalFotografias = 0;
        totalFotografiasEnviadas = 0;
        totalFotografiasPorEnviar = 0;
        siaNoEfetivo = false;
    }

    public IdentificacaoVitelo load() {

        clear();

        // A missing field counts as false, so a form without a SIA field behaves as "no SIA".
        comSia = (formularioCampoSia != null) && formularioCampoSia.getAsBoolean();

        isNadoMorto = (formularioCampoNadoMorto != null) && formularioCampoNadoMorto.getAsBoolean();;

        siaNoEfetivo = checkSiaNoEfetivo();

        String nomeCampoFotografia = (formularioCampoFotografia != null) ? formularioCampoFotografia.getCampoName() : null;
        // The photos are counted only when comSia is set; otherwise the three counters stay at the
        // zero that clear() gave them.
        if (comSia && (nomeCampoFotografia != null && !nomeCampoFotografia.isEmpty())) {
            // Because AND binds tighter than OR, tipo and ref always apply, and inside the
            // parentheses a row matches either by the full
            // criador/expl/data_acont/animal/dia_sequencia key or by dado_id alone.
            Record rs = formulario.database.simple(
                    "SELECT COUNT(*) AS total, " +
                            "SUM(is_online) AS enviadas, " +
                            "COUNT(*) - SUM(is_online) AS por_enviar " +
                            "FROM dados_fotografias " +
                            "WHERE tipo = " + formulario.tipo + " AND " +
                            "ref = '" + nomeCampoFotografia + "' AND ("
                                + "criador = '" + formulario.exploracao.getNif() + "' AND " +
                                "expl = '" + formulario.exploracao.getMarca() + "' AND " +
                                "data_acont = '" +  formulario.dataAcontecimento + "' AND " +
                                "animal = '" + formulario.getAnimalId() + "' " +
                                "AND dia_sequencia = " + formulario.formularioRegisto.getDiaSequencia() + " " +
                                " OR dado_id = " + formulario.formularioRegisto.getId() + ")"
            );

            // When no record comes back, the counters keep the zero values set by clear().
            if (rs != null && rs.size() != 0) {
                totalFotografias = rs.getAsInt("total");
                totalFotografiasEnviadas = rs.getAsInt("enviadas");
                totalFotografiasPorEnviar = rs.getAsInt("por_enviar");
            }
        }

        return this;
    }

    public boolean comFotografiasPorEnviar() {
        return totalFotografiasPorEnviar > 0;
    }

    public boolean checkSiaNoEfetivo() {
        if (formularioCampoSia == null) {
            return false;
        }
        String siaVitelo = formularioCampoSia.getValue();
        if (siaVitelo != null && !siaVitelo.isEmpty()) {

            // One SIA value can expand to several search strings, and a match on any of them
            // counts.
            List<String> siaSearchList = formulario.user.toSIAs(siaVitelo);

            String sql = "SELECT COUNT(*) AS total FROM planos " +
                    "WHERE tipo = 1000 AND campo1 IN (" + buildSqlList(siaSearchList) + ")";

            int total = formulario.database.singleAsInt(sql);

            return total > 0;
        }
        return false;
    }

    /**
     * Builds the body of an SQL IN list, quoting each value with DatabaseUtils.sqlEscapeString.
     * For example, ["A", "B'C"] becomes 'A','B''C'. A null entry becomes the text 'null'. A null
     * or empty list yields '' so that IN ('') still parses.
     */
    private static String buildSqlList(List<String> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(DatabaseUtils.sqlEscapeString(value != null ? value : "null"));
            }
        }
        if (sb.length() == 0) {
            sb.append("''");
        }
        return sb.toString();
    }

    public int getTotalFotografias() {
        return totalFotografias;
    }


    /**
     * True only for a calf that has a SIA, is not nado morto and has zero counted photos.
     */
    public boolean semFotografias() {
        return  comSia && !isNadoMorto && (totalFotografias == 0);
    }

    /**
     * Never locks an unsynchronised register. For a synchronised one, it locks when the SIA is
     * found in planos, when there is no SIA, or when the calf is alive and every counted photo has
     * been sent. For example, with 3 photos and 1 still to send, it locks only if siaNoEfetivo is
     * true.
     */
    public boolean shouldLock() {
        if (!formulario.formularioRegisto.isSincronizado()) {
            return false;
        }

        return siaNoEfetivo || !comSia || (!isNadoMorto && totalFotografias > 0 && totalFotografiasPorEnviar == 0);
    }
}
