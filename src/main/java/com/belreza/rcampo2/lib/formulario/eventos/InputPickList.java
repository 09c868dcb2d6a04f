/*
 * Turns a form field into a tap-to-pick list whose kind is named by argument 1. onInitialize
 * stores that name trimmed and lower-cased and, when it is not empty, gives the field a select
 * hint with no cursor or text selection. onTouchDown clears the shared pick lists, hides the
 * keyboard and chooses a Pick subclass by that name. Several names first look at the form's action
 * type, or at form type 506, and need a birth date before a list opens. Toasts appear only when
 * showToast is set, and every path of onTouchDown returns true.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao.FormularioIdentificacao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoFrisia.FormularioIdentificacaoFrisia;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.formulario.ui.Pick;
import com.belreza.rcampo2.lib.formulario.ui.PickDistribuicao;
import com.belreza.rcampo2.lib.formulario.ui.PickDistribuicaoEfetivo;
import com.belreza.rcampo2.lib.formulario.ui.PickDistribuicaoMercado;
import com.belreza.rcampo2.lib.formulario.ui.PickEfetivoGenpro;
import com.belreza.rcampo2.lib.formulario.ui.PickGenPro;
import com.belreza.rcampo2.lib.formulario.ui.PickGenProMercado;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.Intervalo;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class InputPickList extends FormularioCampoParametro {

	/**
	 * Lower-cased list name; when argument 1 is blank it is empty, which sends every touch to the
	 * fallback toast.
	 */
	private String pickListName;

	public InputPickList(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
		super(formularioCampo, tipo, argumentos, parametro);
	}

	@Override
	public void onInitialize() {
		pickListName = argumentos.getOpt(1);
		pickListName = pickListName.trim();
		pickListName = pickListName.toLowerCase();
		// A blank name leaves the hint and cursor settings untouched, but the empty name is still
		// kept for onTouchDown.
		if (pickListName.isEmpty()) {
			return;
		}
		formularioCampo.setCampoHint(R.string.input_select);
		formularioCampo.setCampoCursorVisible(false);
		formularioCampo.setCampoTextSelectable(false);
	}

	@Override
	public void onClear() {
		// Clearing the field also empties the field's pick result, so no earlier choice survives.
		formularioCampo.getPickResult().clear();
	}

	@Override
	public boolean onTouchDown() {
		// Shared pick list state is cleared before any list is built on this touch.
		PickLists.clear();

		// esconder o teclado.
		formularioCampo.esconderTeclado();
		formularioCampo.setCampoCursorVisible(false);
		formularioCampo.setCampoTextSelectable(false);

		// With no arguments no list is opened, and the touch is still consumed.
		if (argumentos.size() == 0) {
			return true;
		}

		// Names with no matching case fall through to the cannot-open-list toast at the end.
		switch (pickListName) {
			case "genpro_efetivo":
			case "genpro_produtor":
				Pick pickGenPro = new PickGenPro(formularioCampo);
				pickGenPro.show();
				if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_semen_dos_progenitores_da_exploracao);
				return true;
			case "genpro_efetivo_2":
				String genproStatus = argumentos.getOpt(2);
				// pickGenPro is the variable declared in the first case; switch cases share one
				// scope, so it is only assigned here. Argument 2 is passed to the herd pick as its
				// status value.
				pickGenPro = new PickEfetivoGenpro(formularioCampo, genproStatus);
				pickGenPro.mostrarTecladoCustomizado(true);
				pickGenPro.show();
				return true;
			case "genpro_mercado":
				new PickGenProMercado(formularioCampo).show();
				if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_semens);
				return true;
			case "ia":
			case "ia_inseminador":
			case "ia_subcentro":
				new PickDistribuicao(formularioCampo).show();
				if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_semen_em_distribuicao);
				return true;
			case "ia_produtor":
				// Only the Frisia identification action supplies a production type and birth date
				// field; any other form opens the market list below.
				if (formulario.formularioTipoAccao instanceof FormularioIdentificacaoFrisia) {
					FormularioIdentificacaoFrisia tipoAccao = (FormularioIdentificacaoFrisia) formulario.formularioTipoAccao;
					DateTimeBase dataParto;
					boolean aProducaoCn = tipoAccao.getBeneficiacao().startsWith("CN");
					dataParto = tipoAccao.getFormularioCampoDataParto().getDateTimeLocal();
					// A CN production with no birth date stops here; both branches return, and the
					// first only adds the reminder toast.
					if (aProducaoCn && !dataParto.hasDateTime() && showToast) {
						formulario.toastLong(R.string.indique_a_data_de_parto);
						return true;
					} else if (aProducaoCn && !dataParto.hasDateTime()) {
						return true;
					}
					// CN production lists herd sires with a fixed 21-month filter and the birth
					// date, showing the occurrence filter; other productions list market semen
					// with the same date and no toast.
					final int FILTRO_MESES = 21;
					if (aProducaoCn) {
						PickDistribuicaoEfetivo pick = new PickDistribuicaoEfetivo(formularioCampo, FILTRO_MESES);
						pick.setDataParto(dataParto);
						pick.mostrarFiltroComOcorrencias(true);
						pick.show();
						if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_progenitores_no_efetivo);
					} else {
						PickDistribuicaoMercado pick = new PickDistribuicaoMercado(formularioCampo);
						pick.setDataParto(dataParto);
						pick.mostrarFiltroComOcorrencias(true);
						pick.show();
					}
					return true;
				}
				new PickDistribuicaoMercado(formularioCampo).show();
				if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_semens);
				return true;
			case "efetivo_machos":
			case "ia_efetivo":
				// filtro em meses indicado no segundo argumento, 21 por omissão.
				final int FILTRO_MESES = argumentos.getAsInt(2) > 0 ? argumentos.getAsInt(2) : 21;
				// Frisia is checked first, so its forms never reach the type 506 or identification
				// branches below. CN production needs a birth date, passed as a date-only string;
				// non-CN opens the herd list without a date.
				if (formulario.formularioTipoAccao instanceof FormularioIdentificacaoFrisia) {
					FormularioIdentificacaoFrisia tipoAcao = (FormularioIdentificacaoFrisia) formulario.formularioTipoAccao;
					boolean aProducaoCn = tipoAcao.getBeneficiacao().startsWith("CN");
					DateTimeBase dataParto = tipoAcao.getFormularioCampoDataParto().getDateTimeLocal();

					if (aProducaoCn && !dataParto.hasDateTime()) {
						if(showToast) formulario.toastLong(R.string.indique_a_data_de_parto);
						return true;
					} else if (aProducaoCn) {
						PickDistribuicaoEfetivo pick = new PickDistribuicaoEfetivo(formularioCampo, FILTRO_MESES);
						pick.setDataParto(dataParto.str().date());
						pick.show();
						if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_progenitores_no_efetivo);
						return true;
					}

					new PickDistribuicaoEfetivo(formularioCampo, FILTRO_MESES).show();
					if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_progenitores_no_efetivo);

					return true;
				}

				// Form type 506 takes its date from the field named campo12 and opens nothing
				// until that field has one.
				if (formulario.tipo == 506) {
					DateTimeBase dataParto = formularioCampos.getCampo("campo12").getDateTimeLocal();
					if (!dataParto.hasDateTime() && showToast) {
						formulario.toastLong(R.string.indique_uma_data);
						return true;
					} else if (!dataParto.hasDateTime()) {
						return true;
					}
					PickDistribuicaoEfetivo pickV2 = new PickDistribuicaoEfetivo(formularioCampo, FILTRO_MESES);
					pickV2.setDataParto(dataParto.str().date());
					pickV2.show();
					if(showToast) formulario.toastLong(R.string.a_abrir_lista_de_progenitores_no_efetivo);
					return true;
				}

				// An identification action may lack a birth date field; a null field is treated
				// the same as an empty date.
				if (formulario.formularioTipoAccao instanceof FormularioIdentificacao) {
					FormularioCampo dataParto = ((FormularioIdentificacao) formulario.formularioTipoAccao).getFormularioCampoDataParto();
					DateTimeBase v;
					if (dataParto != null) {
						v = dataParto.getDateTimeLocal();
					} else {
						v = null;
					}
					if ((v == null || !v.hasDateTime()) && showToast) {
						formulario.toastLong(R.string.indique_uma_data);
						return true;
					} else if (v != null && v.hasDateTime()) {
						PickDistribuicaoEfetivo pickV2 = new PickDistribuicaoEfetivo(formularioCampo, FILTRO_MESES);
						pickV2.setDataParto(v);
						pickV2.show();
						if(showToast) formulario.toastLong(R.string.a_abrir_lista_de_progenitores_no_efetivo);
						return true;
					} else {
						return true;
					}
				}
				// Any other form opens the herd list with only the month filter.
				new PickDistribuicaoEfetivo(formularioCampo, FILTRO_MESES).show();
				if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_progenitores_no_efetivo);
				return true;
			case "ia_mercado":
				new PickDistribuicaoMercado(formularioCampo).show();
				if (showToast) formulario.toastLong(R.string.a_abrir_lista_de_semens);
				return true;
			case "genpro_ovinos_femeas":
				// The female sheep list is offered only on identification actions; other forms get
				// the cannot-open-list toast.
				if (formulario.formularioTipoAccao instanceof FormularioIdentificacao) {
					FormularioIdentificacao formularioTipoAccao = (FormularioIdentificacao) formulario.formularioTipoAccao;
					FormularioCampo campoDataDoParto = formularioTipoAccao.getFormularioCampoDataParto();
					if(campoDataDoParto == null) {
						if(showToast) {
							formulario.toastLong(R.string.nao_foi_possivel_abrir_listagem);
						}
						return true;
					}
					DateTimeLocal campoDataDoPartoDate = campoDataDoParto.getDateTimeLocal();
					if(!campoDataDoPartoDate.hasDateTime() && showToast) {
						// The reminder names the date field by its own label, lower-cased.
						formulario.toastLong(formulario.getString(R.string.indique_nome, campoDataDoParto.getLabelText().toLowerCase()));
						return true;
					} else if(!campoDataDoPartoDate.hasDateTime()) {
						return true;
					}
					// The action's minimum calving-age interval and the birth date are passed to
					// the female herd pick, which uses the custom keyboard.
					Intervalo intervaloParaPartos = formularioTipoAccao.getIdadeMinimaParaParto();
					pickGenPro = new PickEfetivoGenpro(formularioCampo, "F", intervaloParaPartos, campoDataDoPartoDate);
					pickGenPro.mostrarTecladoCustomizado(true);
					pickGenPro.show();
					if(showToast) formulario.toastLong(R.string.a_abrir_lista_de_femeas_na_exploracao);
					return true;
				} else if (showToast) formulario.toastLong(R.string.nao_foi_possivel_abrir_listagem);
				return true;
		}

		// Reached only by names that match no case, including the empty name.
		if(showToast) {
			formulario.toastLong(R.string.nao_foi_possivel_abrir_listagem);
		}

		return true;
	}

	@Override
	public boolean podeMostrarTeclado() {
		return false;
	}
}
