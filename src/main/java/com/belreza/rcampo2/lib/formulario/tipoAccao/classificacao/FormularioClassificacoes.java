/*
 * Drives a classification form in which campo42 acts as a switch. When campo42 is true and none of
 * the listed partial fields is filled, the five fields in formularioCamposGrandesRegioes are
 * locked and emptied; otherwise they are unlocked and their conta and softlock callbacks are
 * invoked. initialize builds the two field lists that onCampoChanged, validar and
 * deveValidarTodosOsCamposObrigatorios share. The same condition also decides whether every
 * mandatory field must be validated.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.classificacao;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

import java.util.ArrayList;
import java.util.List;

public class FormularioClassificacoes extends FormularioTipoAccao {

    private FormularioCampo formularioCampoGrandeRegiaoEstrutura;
    private FormularioCampo formularioCampoGrandeRegiaoCaracter;
    private FormularioCampo formularioCampoGrandeRegiaoSistemaMamario;
    private FormularioCampo formularioCampoGrandeRegiaoPernas;
    private FormularioCampo formularioCampoPontuacaoFinal;
    private FormularioCampo formularioCampoNaoClassificar;

    /**
     * Only fields found on the form go into the partial list. The five fields in the other list
     * are added without a null check and are dereferenced later, so they must exist.
     */
    private List<FormularioCampo> formularioCamposParciais = new ArrayList<>();
    private List<FormularioCampo> formularioCamposGrandesRegioes = new ArrayList<>();

    public FormularioClassificacoes(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();

        formularioCampoGrandeRegiaoEstrutura = formulario.formularioCampos.getCampo("campo41");
        formularioCampoGrandeRegiaoCaracter = formulario.formularioCampos.getCampo("campo43");
        formularioCampoGrandeRegiaoSistemaMamario = formulario.formularioCampos.getCampo("campo44");
        formularioCampoGrandeRegiaoPernas = formulario.formularioCampos.getCampo("campo45");
        formularioCampoPontuacaoFinal = formulario.formularioCampos.getCampo("campo46");
        formularioCampoNaoClassificar = formulario.formularioCampos.getCampo("campo42");

        formularioCamposGrandesRegioes.add(formularioCampoGrandeRegiaoEstrutura);
        formularioCamposGrandesRegioes.add(formularioCampoGrandeRegiaoCaracter);
        formularioCamposGrandesRegioes.add(formularioCampoGrandeRegiaoSistemaMamario);
        formularioCamposGrandesRegioes.add(formularioCampoGrandeRegiaoPernas);
        formularioCamposGrandesRegioes.add(formularioCampoPontuacaoFinal);

        // Names not present on the form are skipped; the comment below marks the numbers that are
        // missing from this list.
        String[]  camposPequenosRegioes = new String[]{"campo1","campo2","campo3","campo4","campo5","campo6","campo7",        "campo11","campo12",            "campo21","campo22","campo23","campo24","campo25","campo26","campo27","campo28","campo29", "campo31","campo32","campo33","campo34","campo35"};
        //                                                                      campo41 campo42 campo43                                                         campo44                                    campo45 campo46
        for (String fieldName : camposPequenosRegioes) {
            FormularioCampo formularioCampo = formulario.formularioCampos.getCampo(fieldName);
            if (formularioCampo != null) {
                formularioCamposParciais.add(formularioCampo);
            }
        }
    }

    @Override
    public void onCampoChanged(FormularioCampo formularioCampo, String valor, String separador, String ontemValor) {
        String campoName = formularioCampo.getCampoName();
        // Only changes to campo42 are handled; every other field change is ignored.
        switch (campoName) {
            case "campo42": {
                boolean naoClassificarStatus = formularioCampoNaoClassificar.getAsBoolean();
                boolean camposParcialParVazio = camposParciaisPreenchidos();
                // The helper returns true when any partial field is filled, so the fields are
                // blocked only when campo42 is true and all partial fields are empty.
                boolean deveBloquear = naoClassificarStatus && !camposParcialParVazio;

                for (FormularioCampo fc : formularioCamposGrandesRegioes) {
                    // Manual input is switched off in both branches.
                    fc.setManualInput(false);
                    if (deveBloquear) {
                        fc.setCallbackEnable(false);
                        // A field that declares a lock parametro keeps its own lock state in both
                        // branches.
                        if (!fc.hasParametro("lock")) {
                            fc.setLock(true);
                        }
                        fc.clearError();
                        fc.setValue("");
                        fc.setText("");
                    } else {
                        fc.setCallbackEnable(true);
                        if (!fc.hasParametro("lock")) {
                            fc.setLock(false);
                        }
                        fc.clearError();
                        fc.callback("conta");
                        fc.callback("softlock");
                    }
                }
                break;
            }
        }
    }

    @Override
    public void afterLoad() {
        super.afterLoad();
    }

    @Override
    public boolean validar() {
        FormularioCampo formularioCampoNaoClassificarNaoClassificar = formulario.formularioCampos.getCampo("campo42");
        boolean formularioCampoNaoClassificarStatus = formularioCampoNaoClassificarNaoClassificar.getAsBoolean();
        boolean camposParcialParVazio = camposParciaisPreenchidos();

        // Empties the five fields in the same case where onCampoChanged blocks them; the method
        // returns true either way.
        if (formularioCampoNaoClassificarStatus && !camposParcialParVazio) {
            for (FormularioCampo fc : formularioCamposGrandesRegioes) {
                fc.setValue("");
                fc.setText("");
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public boolean deveValidarTodosOsCamposObrigatorios() {

        FormularioCampo formularioCampoNaoClassificarNaoClassificar = formulario.formularioCampos.getCampo("campo42");
        boolean formularioCampoNaoClassificarStatus = formularioCampoNaoClassificarNaoClassificar.getAsBoolean();
        boolean camposParcialParVazio = camposParciaisPreenchidos();

        // For example, campo42 true with campo5 filled returns true, so all mandatory fields are
        // validated; campo42 true with every partial field empty returns false.
        return !formularioCampoNaoClassificarStatus || camposParcialParVazio;
    }

    /**
     * Returns true at the first non-empty listed field; an empty list gives false.
     */
    private boolean camposParciaisPreenchidos() {
        for (FormularioCampo fc : formularioCamposParciais) {
            if (fc != null && !fc.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for position 4.
     */
    public static boolean isSeparadorRegioes(int position) {
        return position == 4;
    }
}
