/*
 * Each constant describes a kind of contraste by the milking moments it covers, kept as three
 * lists: its own moments, the moments shown for production entry (view), and the moments at which
 * samples are taken, each held both as Momento and as the matching ContrasteMomento. Every
 * constructor funnels into the five-argument one, which turns null lists into empty arrays so the
 * lookup methods never meet a null list. Constants are identified by ordinal through instance and
 * getId, and tipoContrasteSeguinte also holds an ordinal, so reordering the constants changes
 * stored ids and the next-type links. The proximoMomento methods rotate through the view or sample
 * list, letting a preferred or fixed moment win when it is in that list.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import com.belreza.rcampo2.activities.agenda.agendar.ViewMomento;
import com.belreza.rcampo2.lib.agenda.Momento;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public enum TipoContraste {
    /**
     * EMPTY must stay at ordinal 0: instance falls back to it, seguinte compares against
     * instance(0) and isEmpty treats ordinal 0 as empty.
     */
    EMPTY(),
    /**
     * The trailing 2 and 1 are ordinals of the next type, so AT4_MANHA leads to AT4_TARDE and
     * AT4_TARDE back to AT4_MANHA.
     */
    AT4_MANHA("AT4 (Manhã)", new Momento[]{Momento.MANHA}, 2),
    AT4_TARDE("AT4 (Tarde)", new Momento[]{Momento.TARDE}, 1),
    A4_2("A4 (2)", new Momento[]{Momento.MANHA, Momento.TARDE}),
    /**
     * Through the three-array constructor the second array becomes the sample list, so A4_3 has
     * own and view moments MANHA, INTERMEDIO, TARDE and samples in the order MANHA, TARDE,
     * INTERMEDIO.
     */
    A4_3("A4 (3)", new Momento[]{Momento.MANHA, Momento.INTERMEDIO, Momento.TARDE}, new Momento[]{Momento.MANHA, Momento.TARDE, Momento.INTERMEDIO}),
    /**
     * Own and sample moment is DIA, while production entry shows MANHA, INTERMEDIO, TARDE.
     */
    A4_TOTAL("A4 (Total)", new Momento[]{Momento.DIA}, new Momento[]{Momento.MANHA, Momento.INTERMEDIO, Momento.TARDE}, new Momento[]{Momento.DIA});

    private String nome;
    private Momento[] momentos;
    private ContrasteMomento[] contrasteMomentos;
    /**
     * viewMomentos[i] and viewContrasteMomentos[i] always come from the same view moment.
     */
    private ViewMomento[] viewMomentos;
    private ContrasteMomento[] viewContrasteMomentos;
    /**
     * amostraMomentos[i] and amostraContrasteMomentos[i] are parallel, and this order drives the
     * sample rotation.
     */
    private Momento[] amostraMomentos;
    private ContrasteMomento[] amostraContrasteMomentos;
    // índice (ordinal) do tipo de contraste seguinte, se preenchido
    private Integer tipoContrasteSeguinte;

    /**
     * Maps an ordinal back to its constant; negative or too large ids give EMPTY, e.g. instance(9)
     * returns EMPTY.
     */
    public static TipoContraste instance(int tipoContrastesId){
        TipoContraste[] tipoContrastes= TipoContraste.values();
        if (tipoContrastesId>=0 && tipoContrastesId<tipoContrastes.length){
            return tipoContrastes[tipoContrastesId];
        }
        return EMPTY;
    }

    private TipoContraste(){
        this("", null, null, null, null);
    }

    private TipoContraste(String nome, Momento[] momentos, Integer tipoContrasteSeguinte){
        this(nome, momentos, momentos, momentos, tipoContrasteSeguinte);
    }

    private TipoContraste(String nome, Momento[] momentos){
        this(nome, momentos, momentos, momentos, null);
    }

    /**
     * Argument mapping: momentos fills both the own and view lists and momentosResumo becomes the
     * sample list.
     */
    private TipoContraste(String nome, Momento[] momentos, Momento[] momentosResumo){
        this(nome, momentos, momentos, momentosResumo, null);
    }

    /**
     * Here momentosResumo is the view list and amostrasMomentos the sample list.
     */
    private TipoContraste(String nome, Momento[] momentos, Momento[] momentosResumo, Momento[] amostrasMomentos){
        this(nome, momentos, momentosResumo, amostrasMomentos, null);
    }

    private TipoContraste(String nome, Momento[] momentos,Momento[] momentosResumo, Momento[] amostrasMomentos, Integer tipoContrasteSeguinte){
        this.nome=nome;
        if (momentos!=null){
            this.momentos= momentos;
            this.contrasteMomentos=new ContrasteMomento[this.momentos.length];
            for (int i = 0; i < this.momentos.length; i++) {
                this.contrasteMomentos[i]=this.momentos[i].contrasteMomento();
            }
        } else {
            this.momentos= new Momento[0];
            this.contrasteMomentos=new ContrasteMomento[0];
        }

        if (momentosResumo==null){
            this.viewMomentos=new ViewMomento[0];
            this.viewContrasteMomentos=new ContrasteMomento[0];
        } else {
            this.viewMomentos=new ViewMomento[momentosResumo.length];
            this.viewContrasteMomentos=new ContrasteMomento[momentosResumo.length];
            for (int i = 0; i < momentosResumo.length; i++) {
                // View entries are looked up by the Momento's ordinal rather than through
                // contrasteMomento(), so they depend on the declaration order of Momento.
                int momentoId = momentosResumo[i].ordinal();
                this.viewMomentos[i]=ViewMomento.instance(momentoId);
                this.viewContrasteMomentos[i]=ContrasteMomento.instance(momentoId);
            }
        }

        if (amostrasMomentos!=null){
            this.amostraMomentos= amostrasMomentos;
            this.amostraContrasteMomentos=new ContrasteMomento[this.amostraMomentos.length];
            for (int i = 0; i < this.amostraMomentos.length; i++) {
                this.amostraContrasteMomentos[i]=this.amostraMomentos[i].contrasteMomento();
            }
        } else {
            this.amostraMomentos= new Momento[0];
            this.amostraContrasteMomentos=new ContrasteMomento[0];
        }

        this.tipoContrasteSeguinte=tipoContrasteSeguinte;
    }

    /**
     * Returns the linked next type, or this one when there is no link or the link resolves to
     * EMPTY, including an out-of-range ordinal; A4_2 thus stays A4_2.
     */
    public TipoContraste seguinte(){
        TipoContraste emptyTipoContraste= TipoContraste.instance(0);
        TipoContraste seguinteTipoContrate= emptyTipoContraste;
        if (tipoContrasteSeguinte!=null){
            seguinteTipoContrate= TipoContraste.instance(tipoContrasteSeguinte);
        }
        if (seguinteTipoContrate==emptyTipoContraste){
            return this;
        }
        return seguinteTipoContrate;
    }

    /**
     * Id form of the sample rotation; returns 0 straight away when the type has no sample moments,
     * as for EMPTY.
     */
    public int proximoMomentoAmostra(int momentoAtualId, TipoRegistoAmostra tipoRegistoAmostra){
        if (this.amostraContrasteMomentos!=null && this.amostraContrasteMomentos.length>0){
            return proximoMomentoAmostra(ContrasteMomento.instance(momentoAtualId), tipoRegistoAmostra).getId();
        } else {
            return 0;
        }
    }

    public ContrasteMomento proximoMomentoAmostra(ContrasteMomento momentoAtual, TipoRegistoAmostra tipoRegistoAmostra){
        if (momentoAtual!=null && this.amostraContrasteMomentos!=null && this.amostraContrasteMomentos.length>0){

            // A fixed registration kind (MANHA to DIA) wins when its moment is in the sample list;
            // PRIMEIRA, ROTATIVO, null or a moment outside the list fall through to rotation.
            if (tipoRegistoAmostra!=null && tipoRegistoAmostra!=TipoRegistoAmostra.PRIMEIRA && tipoRegistoAmostra!=TipoRegistoAmostra.ROTATIVO && ArrayUtils.indexOf(this.amostraContrasteMomentos, tipoRegistoAmostra.getContrasteMomento())>=0){
                return tipoRegistoAmostra.getContrasteMomento();
            }
            // Rotation: an unknown current moment restarts at the first entry, otherwise step one
            // on and wrap; for the A4_3 samples the moment after TARDE is INTERMEDIO and after
            // INTERMEDIO it is MANHA again.
            int momentoAtualIndex= ArrayUtils.indexOf(this.amostraContrasteMomentos, momentoAtual);
            if (momentoAtualIndex<0){
                return this.amostraContrasteMomentos[0];
            } else {
                if (momentoAtualIndex+1<this.amostraContrasteMomentos.length){
                    return this.amostraContrasteMomentos[momentoAtualIndex+1];
                } else {
                    return this.amostraContrasteMomentos[0];
                }
            }
        }
        // Reached for a null current moment or when there are no sample moments.
        return ContrasteMomento.EMPTY;
    }

    public int proximoMomentoProducao(int momentoAtualId, int momentoPreferido){
        return proximoMomentoProducao(ContrasteMomento.instance(momentoAtualId), ContrasteMomento.instance(momentoPreferido)).getId();
    }

    public ContrasteMomento proximoMomentoProducao(ContrasteMomento momentoAtual, int momentoPreferido) {
        return proximoMomentoProducao(momentoAtual, ContrasteMomento.instance(momentoPreferido));
    }

    /**
     * Same rotation as for samples but over the view list, and any preferred moment in that list
     * wins; for A4_TOTAL with no usable preference, TARDE is followed by MANHA.
     */
    public ContrasteMomento proximoMomentoProducao(ContrasteMomento momentoAtual, ContrasteMomento momentoPreferido){
        if (momentoAtual!=null && this.viewContrasteMomentos!=null && this.viewContrasteMomentos.length>0){
            if (momentoPreferido!=null && ArrayUtils.indexOf(this.viewContrasteMomentos, momentoPreferido)>=0){
                return momentoPreferido;
            }
            int momentoAtualIndex= ArrayUtils.indexOf(this.viewContrasteMomentos, momentoAtual);
            if (momentoAtualIndex<0){
                return this.viewContrasteMomentos[0];
            } else {
                if (momentoAtualIndex+1<this.viewContrasteMomentos.length){
                    return this.viewContrasteMomentos[momentoAtualIndex+1];
                } else {
                    return this.viewContrasteMomentos[0];
                }
            }
        }
        return ContrasteMomento.EMPTY;
    }

    public int getId(){
        return ordinal();
    }

    /**
     * True for EMPTY and for any constant whose name is null or blank.
     */
    public boolean isEmpty(){
        if ((ordinal()) !=0 && nome != null && !nome.isEmpty()){
            return false;
        }
        return true;
    }

    public String getNome() {
        return nome!=null?nome:"";
    }

    /**
     * Checks membership in the constant's own moments, by Momento or by ContrasteMomento; any
     * other type, or null, gives false.
     */
    public boolean has(Object ocorencia){
        if (ocorencia==null){
            return false;
        }
        if (ocorencia instanceof Momento){
            return (ArrayUtils.indexOf(momentos, ocorencia)>=0);
        } else if (ocorencia instanceof ContrasteMomento){
            return (ArrayUtils.indexOf(contrasteMomentos, ocorencia)>=0);
        }
        return false;
    }

    public ContrasteMomento getFirstContrasteMomento(){
        if (contrasteMomentos !=null && contrasteMomentos.length>0){
            return contrasteMomentos[0];
        }
        return ContrasteMomento.EMPTY;
    }

    /**
     * Returns the constant's own array, not a copy, so writes into it would change it for every
     * caller.
     */
    public Momento[] momentos() {
        return momentos;
    }

    public ViewMomento[] viewMomentos(){
        return viewMomentos;
    }

    /**
     * Ids of zero or below are rejected before matching with Momento.is.
     */
    public boolean hasMomento(int id) {
        if (momentos !=null && momentos.length>0 && id>0){
            for (Momento m:momentos){
                if (m.is(id)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same match as hasMomento but returns the moment, or null when nothing matches.
     */
    public Momento getMomento(int id) {
        if (momentos !=null && momentos.length>0 && id>0){
            for (Momento m:momentos){
                if (m.is(id)){
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Ids come out in declaration order; EMPTY gives an empty list.
     */
    public List<Integer> getMomentosIds() {
        List<Integer> momentosIds = new ArrayList<>();
        if (momentos !=null && momentos.length>0){
            for (Momento m:momentos){
                momentosIds.add(m.getId());
            }
        }
        return momentosIds;
    }
}
