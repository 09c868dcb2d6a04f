/*
 * Checks the animal's age in whole months against the action type's idade_min/idade_max
 * permissions. initialize() reads "idade_campo", whose prefix picks where the reference date comes
 * from (now, tp1000, dados or planos) and whose trailing campoN names the field; it also sets the
 * label used in messages and decides whether the check is active. load() and validar() each call
 * fetch() to recompute the reference date and the age, then _validar() builds a message and
 * showAlert() shows it. load() also warns when the birth date is missing and enforces the range
 * only for "now", while validar() enforces it for every origin.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import org.joda.time.LocalDate;
import org.joda.time.Months;

public class FormularioRestricaoIdade {


    private Formulario formulario;

    private String label = "";
    /**
     * Text built by _validar() when the check fails; showAlert() shows nothing while it is null or
     * empty.
     */
    private String mensagem;
    /**
     * Set only by initialize(); while false, load() and validar() both return true without
     * checking.
     */
    private boolean ativo;
    private String origem;
    private String campo;

    /**
     * Age limits in months; either may be null when its permission is not set.
     */
    private Integer minima;
    private Integer maxima;

    private DateTimeLocal data;
    private DateTimeLocal dataNascimento;
    /**
     * Age in months from birth to the reference date, null when either date is missing, and
     * negative when the reference date is before birth.
     */
    private Integer idade;

    public FormularioRestricaoIdade(Formulario formulario) { this.formulario = formulario; }

    public void initialize() {

        // Obtém as definições de configuração para a verificação da idade do animal
        String idadeCampo = formulario.tipoAccaoPermissoes.get("idade_campo").getString();

        // Without this setting the check stays inactive.
        if(idadeCampo == null || idadeCampo.isEmpty()) {
            return;
        }

        // Extrai o campo e a origem dos dados
        origem = StringUtil.regex(idadeCampo, "^(now|tp1000|dados|planos)");
        // For example "tp1000.campo7" gives origem "tp1000" and campo "campo7", while "now" gives
        // no field.
        campo = StringUtil.regex(idadeCampo, "campo[0-9]+$");

        // The limits are read before the origin check, so they are set even when the origin is
        // unknown.
        minima = formulario.tipoAccaoPermissoes.get("idade_min").getInteger();
        maxima = formulario.tipoAccaoPermissoes.get("idade_max").getInteger();

        if(origem == null || origem.isEmpty()) {
            return;
        }

        // Each origin takes its label from where its date is read; an origin matching no case
        // keeps the label "".
        switch(origem) {

            case "now":

                label = formulario.getString(R.string.data_atual);
                break;

            case "tp1000":

                if(campo != null && !campo.isEmpty()) {

                    label = formulario.formularioTp1000.getLabel(campo);

                }

                break;

            case "planos":
            case "dados":

                if(campo != null && !campo.isEmpty()) {
                    label = formulario.formularioRegisto.getLabel(campo);
                }

                break;

        }

        // Para poder fazer validação do intervalo é necessário pelo menos uma data de referência
        this.ativo = (fromNow() && minMaxValido()) || (origemValida() && minMaxValido());

        // For "now" only the limits must be valid; any other origin also needs a field name.
        // getLabel may return null, so the label is normalised to a trimmed string.
        if(this.label == null) {
            this.label = "";
        } else {
            this.label = this.label.trim();
        }

    }

    /**
     * Clears the previous result and reads the birth date again on every call, so a change of
     * animal or field value is picked up; returns whether a reference date was found.
     */
    private boolean fetch() {

        data = null;
        idade = null;
        mensagem = null;

        dataNascimento = formulario.formularioTp1000.dataNascimento();

        if(origem == null || origem.isEmpty()) {
            // data was just reset, so this always returns false.
            return data != null;
        }

        switch(origem) {

            case "now":

                data = DateTimeLocal.instance();
                idade = this.intervalo(dataNascimento, data);

                break;

            case "tp1000":

                Record tp1000 = formulario.formularioTp1000.getTp1000();

                if(tp1000 != null && tp1000.size() > 0 && campo != null && !campo.isEmpty()) {

                    // The reference date is the named column of the animal's tp1000 row.
                    data = tp1000.getAsDateTimeLocal(campo);
                    idade = this.intervalo(dataNascimento, data);

                }

                break;

            case "planos":

                Record p = formulario.formularioPlano.getPlano();

                if(p != null && p.size() > 0 && campo != null && !campo.isEmpty()) {

                    data = p.getAsDateTimeLocal(campo);
                    idade = this.intervalo(dataNascimento, data);

                }

                break;

            case "dados":

                // For "dados" the date is the current value of the form field, so it can differ
                // between load() and validar().
                FormularioCampo formularioCampo = formulario.formularioCampos.getCampo(campo);

                if(formularioCampo != null) {

                    data = formularioCampo.getDateTimeLocal();
                    idade = this.intervalo(dataNascimento, data);

                }

                break;

        }

        return data != null;

    }

    /**
     * Returns true when the form may go on. A missing birth date shows a non-blocking warning and
     * returns false; otherwise only a "now" origin is range-checked at this point.
     */
    public boolean load() {

        // Verifica se os parâmetros estão definidos e o animal existe na exploração
        if(!isAtivoComAnimal()) {
            return true;
        }

        this.fetch();

        if(!dataNascimentoValida()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.restricao_da_idade);
            builder.setMessage(R.string.nao_podera_ser_validado_pela_idade);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface di, int arg1) {

                    di.dismiss();

                }

            });
            builder.setNeutralButton(R.string.informacao_animal, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface di, int arg1) {

                    formulario.showAnimalInfo();
                    di.dismiss();

                }

            });
            builder.show();

            return false;

        }

        // Mostra o alerta em caso de o intervalo de idade ser inválido
        if(!this.fromNow() || this._validar()) {
            // Other origins depend on data that may still change, so they are only enforced by
            // validar().
            return true;
        }

        this.showAlert();

        return false;

    }

    private boolean fromNow() { return origem != null && origem.equalsIgnoreCase("now"); }

    private boolean origemValida() {

        return origem != null && !origem.isEmpty() && campo != null && !campo.isEmpty();

    }

    /**
     * Checks the range for any origin; a missing birth date passes here, because _validar()
     * accepts it.
     */
    public boolean validar() {

        // Verifica se os parâmetros estão definidos e o animal existe na exploração
        if(!isAtivoComAnimal()) {
            return true;
        }

        this.fetch();

        // Mostra a mensagem de alerta em caso de erro
        if(!this._validar()) {
            this.showAlert();
            return false;
        }

        return true;

    }

    private void showAlert() {

        if(mensagem != null && !mensagem.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);

            // Not cancelable, so the user must close it with one of its buttons.
            builder.setCancelable(false);
            builder.setTitle(R.string.restricao_da_idade);
            builder.setMessage(mensagem);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int arg1) { di.dismiss(); }
            });

            builder.setNeutralButton(R.string.informacao_animal, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int arg1) {

                    formulario.showAnimalInfo();
                    di.dismiss();

                }
            });

            builder.show();

        }

    }

    /**
     * Checks run in this order: no birth date passes; no age (reference date missing or not
     * convertible) fails; a negative age fails; then the minimum, then the maximum.
     */
    private boolean _validar() {

        mensagem = null;

        // Sem data de nascimento não é feita a validação
        if(dataNascimento == null || !dataNascimento.hasDateTime()) {
            return true;
        }

        // Verifica se a data de referência pode ser convertida
        if(idade == null) {

            mensagem = formulario.getString(R.string.nao_foi_possivel_calcular_a_idade_a_partir_da, label);
            return false;

        // Não pode registar dados com a data de referência anterior à data de nascimento
        } else if(idade.compareTo(0) < 0) {

            mensagem = formulario.getString(R.string.este_animal_tem_data_de_nascimento_posterior_a, label);
            mensagem += "\n\n";
            mensagem += formulario.getString(R.string.nao_pode_registar_dados_neste_animal);

            return false;

        }

        // Safe to format both dates because a non-null age requires both of them.
        String dataNasc = dataNascimento.str().date();
        String dataRef = data.str().date();

        // Verifica a idade mínima em caso de essa restrição ser aplicável.
        if(minima != null && idade.compareTo(minima) < 0) {

            // idadeAte describes birth-to-reference as a period; the limit date is the reference
            // date minus the minimum months, so with a minimum of 6 idadeLimite describes the
            // six-month span in the same format.
            String idadeAte = new CalcularPeriodo(formulario, dataNasc, dataRef, "AMD").optPeriodo();

            DateTimeBase dtLimiteIdade = DateTimeLocal.instance(dataRef);
            dtLimiteIdade.minusMonths(minima);
            String dataLimiteIdade = dtLimiteIdade.str().date();
            String idadeLimite = new CalcularPeriodo(formulario, dataLimiteIdade, dataRef, "AMD").optPeriodo();

            mensagem = formulario.getString(
                R.string.este_animal_tem_idade_ate_a_data, idade, idadeAte,
                dataNasc, label, dataRef
            );
            mensagem += "\n\n";
            mensagem += formulario.getString(
                R.string.so_pode_registar_dados_em_animais_com_idade_minima, minima, idadeLimite
            );

            return false;

        }

        // Verifica a idade máxima em caso de essa restrição ser aplicável.
        if(maxima != null && idade.compareTo(maxima) > 0) {

            // Same construction as for the minimum, using the maximum months.
            String idadeAte = new CalcularPeriodo(formulario, dataNasc, dataRef, "AMD").optPeriodo();

            DateTimeBase dtLimiteIdade = DateTimeLocal.instance(dataRef);
            dtLimiteIdade.minusMonths(maxima);
            String dataLimiteIdade = dtLimiteIdade.str().date();
            String idadeLimite = new CalcularPeriodo(formulario, dataLimiteIdade, dataRef, "AMD").optPeriodo();

            mensagem = formulario.getString(
                R.string.este_animal_tem_idade_ate_a_data, idade, idadeAte,
                dataNasc, label, dataRef
            );
            mensagem += "\n\n";
            mensagem += formulario.getString(
                R.string.so_pode_registar_dados_em_animais_com_idade_maxima, maxima, idadeLimite
            );

            return false;

        }

        return true;

    }

    private boolean dataNascimentoValida() {

        return (dataNascimento != null && dataNascimento.hasDateTime());

    }

    /**
     * Returns whole months, or null when either date is missing. monthsBetween truncates, so a
     * reference date one day short of six months after birth gives 5.
     */
    private Integer intervalo(DateTimeLocal nascimento, DateTimeLocal referencia) {

        if(nascimento == null || !nascimento.hasDateTime()
            || referencia == null || !referencia.hasDateTime()) {
            return null;
        }

        // Calcula o intervalo em meses
        LocalDate ldNascimento = nascimento.getDateTime().toLocalDate();
        LocalDate ldReferencia = referencia.getDateTime().toLocalDate();
        Months meses = Months.monthsBetween(ldNascimento, ldReferencia);

        // A reference date less than a month before birth gives 0 from monthsBetween; forcing it
        // to -1 makes _validar() reject it as earlier than birth.
        return ldReferencia.isBefore(ldNascimento) ? Math.min(meses.getMonths(), -1) : meses.getMonths();

    }

    /**
     * Examples: min 6 with no max, or no min with max 24, is valid; min 6 with max 3 is not;
     * neither limit is not; min -1 alone is not, but min -5 with max 3 is, because a pair is only
     * checked for min <= max.
     */
    private boolean minMaxValido() {

        if((minima != null && minima.compareTo(0) >= 0) && maxima == null) {
            return true;
        }

        if(minima == null && (maxima != null && maxima.compareTo(0) >= 0)) {
            return true;
        }

        if(minima != null && maxima != null) {

            return (minima.compareTo(maxima) <= 0);

        }

        return false;

    }

    /**
     * The check needs an active configuration and an animal loaded in formularioTp1000.
     */
    private boolean isAtivoComAnimal() {

        return (ativo&& formulario != null && formulario.formularioTp1000 != null
            && formulario.formularioTp1000.hasAnimalId());

    }

}
