/*
 * Turns one stored form row into the set of contrast moments its contrast type needs, and maps
 * each moment's numeric state to a display colour. The constructor reads five text values from a
 * ContentValues, a Cursor row or a Record. It converts them with TextUtil and hands them to set().
 * set() takes the TipoContraste from the form's sala and adds one Momento per required moment.
 * Afterwards get() finds a moment, clear() resets the states, and getCor() picks a colour. The
 * ocorrencia flag takes precedence over every state in both feito() and getCor().
 */
package com.belreza.rcampo2.lib.formulario.grupo;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioContrastes;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.FormularioContrastesFrisia;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class Contraste {
    /**
     * Colours chosen by getCor(): estado 1 gives COR_COMPLETO and estado 2 gives COR_INCOMPLETA.
     * COR_OCORRENCIA wins over both whenever ocorrencia is set.
     */
    private static final int COR_COMPLETO = Color.rgb(0, 153, 76);
    private static final int COR_INCOMPLETA = Color.rgb(153, 38, 38);
    private static final int COR_OCORRENCIA = Color.rgb(255, 165, 0);

    /**
     * Filled only by set(), in the order the switch adds entries. It stays empty when the
     * constructor gets a null argument or the type matches no case.
     */
    public List<Momento> momentos;

    /**
     * Read from the "campo74" value. When true, every Momento counts as done and is coloured
     * COR_OCORRENCIA, whatever its estado.
     */
    public boolean ocorrencia;

    public TipoContraste tipoContraste;

    /**
     * Inner (non-static) class, so feito() can read the enclosing Contraste's ocorrencia.
     */
    public class Momento {
        public ContrasteMomento contrasteMomento;
        public int estado;

        public Momento(ContrasteMomento contrasteMomento, int estado) {
            this.contrasteMomento = contrasteMomento;
            this.estado = estado;
        }

        /**
         * Done when the contraste has an ocorrencia or this moment's estado is 1. Estado 0 or 2
         * alone is not done.
         */
        public boolean feito() {
            return ocorrencia || estado == 1;
        }
    }

    /**
     * If either argument is null, set() never runs: momentos stays empty, tipoContraste stays null
     * and ocorrencia stays false.
     */
    public Contraste(FormularioTipoAccao formularioTipoAccao, Object dados) {
        this.momentos = new ArrayList<>();
        if (formularioTipoAccao != null && dados != null) {
            String sManha = null, sIntermedio = null, sTarde = null, sDia = null, stOcorrencia = null;   // valores

            // A dados of any other type leaves all five strings null, and they still go through
            // TextUtil conversion below.
            if (dados instanceof ContentValues) {
                ContentValues dadosFormulario = (ContentValues) dados;
                sManha = dadosFormulario.getAsString(FormularioSeparadorOrdenha.MANHA.campoSumario);
                sIntermedio = dadosFormulario.getAsString(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario);
                sTarde = dadosFormulario.getAsString(FormularioSeparadorOrdenha.TARDE.campoSumario);
                sDia = dadosFormulario.getAsString(FormularioSeparadorOrdenha.DIA.campoSumario);
                stOcorrencia = dadosFormulario.getAsString("campo74");
            } else if (dados instanceof Cursor) {
                Cursor cursorDado = (Cursor) dados;
                sManha = cursorDado.getString(cursorDado.getColumnIndex(FormularioSeparadorOrdenha.MANHA.campoSumario));
                sIntermedio = cursorDado.getString(cursorDado.getColumnIndex(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario));
                sTarde = cursorDado.getString(cursorDado.getColumnIndex(FormularioSeparadorOrdenha.TARDE.campoSumario));
                sDia = cursorDado.getString(cursorDado.getColumnIndex(FormularioSeparadorOrdenha.DIA.campoSumario));
                stOcorrencia = cursorDado.getString(cursorDado.getColumnIndex("campo74"));
            } else if (dados instanceof Record) {
                Record record = (Record) dados;
                sManha = record.get(FormularioSeparadorOrdenha.MANHA.campoSumario);
                sIntermedio = record.get(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario);
                sTarde = record.get(FormularioSeparadorOrdenha.TARDE.campoSumario);
                sDia = record.get(FormularioSeparadorOrdenha.DIA.campoSumario);
                stOcorrencia = record.get("campo74");
            }

            set(formularioTipoAccao, TextUtil.toInt(sManha), TextUtil.toInt(sIntermedio), TextUtil.toInt(sTarde), TextUtil.toInt(sDia), TextUtil.toBoolean(stOcorrencia));
        }
    }

    /**
     * Only the two contrast form types supply a TipoContraste; any other form leaves it null here.
     */
    private void set(FormularioTipoAccao formularioTipoAccao, int manha, int intermedio, int tarde, int dia, boolean ocorrencia) {
        TipoContraste tipoContraste = null;
        if (formularioTipoAccao instanceof FormularioContrastesFrisia) {
            tipoContraste = ((FormularioContrastesFrisia) formularioTipoAccao).getSala().getTipoContraste();
        } else if (formularioTipoAccao instanceof FormularioContrastes) {
            tipoContraste = ((FormularioContrastes) formularioTipoAccao).getSala().getTipoContraste();
        }

        // A switch on a null enum throws, so EMPTY is used as the value that matches no case
        // below.
        if (tipoContraste == null) {  // evitar NullPointerException
            tipoContraste = TipoContraste.EMPTY;
        }

        this.tipoContraste = tipoContraste;
        this.ocorrencia = ocorrencia;

        // Each type adds only the moments it tracks. For example, A4_3 with manha=1, intermedio=2,
        // tarde=0 adds MANHA(1), INTERMEDIO(2) and TARDE(0); the dia value is ignored. EMPTY adds
        // nothing.
        switch (tipoContraste) {
            case AT4_MANHA:
                this.momentos.add(new Momento(ContrasteMomento.MANHA, manha));
                break;
            case AT4_TARDE:
                this.momentos.add(new Momento(ContrasteMomento.TARDE, tarde));
                break;
            case A4_2:   // 2 contrastes por dia
                this.momentos.add(new Momento(ContrasteMomento.MANHA, manha));
                this.momentos.add(new Momento(ContrasteMomento.TARDE, tarde));
                break;
            case A4_3: // 3 contrastes por dia
                this.momentos.add(new Momento(ContrasteMomento.MANHA, manha));
                this.momentos.add(new Momento(ContrasteMomento.INTERMEDIO, intermedio));
                this.momentos.add(new Momento(ContrasteMomento.TARDE, tarde));
                break;
            case A4_TOTAL:
                this.momentos.add(new Momento(ContrasteMomento.DIA, dia));
                break;
        }
    }

    /**
     * Linear scan comparing enum identity. Returns null for a null argument or for a moment this
     * contrast type does not include.
     */
    public Momento get(ContrasteMomento contrasteMomento) {
        if (contrasteMomento != null) {
            if (momentos.size() > 0) {
                for (Momento momento : momentos) {
                    if (momento.contrasteMomento == contrasteMomento) {
                        return momento;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resets every state to 0 but keeps ocorrencia, so feito() stays true when there is an
     * occurrence. Returns this for chaining.
     */
    public Contraste clear() {
        if (momentos.size() > 0) {
            for (Momento momento : momentos) {
                momento.estado = 0;
            }
        }

        return this;
    }

    /**
     * Order of checks: ocorrencia first, then estado. Estado 2 without an occurrence gives
     * COR_INCOMPLETA. A null momento, or any estado other than 1 or 2, falls through to LTGRAY.
     */
    public int getCor(Momento momento) {
        if (ocorrencia) {
            return COR_OCORRENCIA;
        } else {
            if (momento != null) {
                if (momento.estado == 1) {
                    return COR_COMPLETO;
                } else if (momento.estado == 2) {
                    return COR_INCOMPLETA;
                }
            }

            return Color.LTGRAY;
        }
    }
}
