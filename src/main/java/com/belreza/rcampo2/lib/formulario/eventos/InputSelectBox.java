/*
 * Opens a choice dialog for a form field instead of the keyboard. onInitialize builds one dialog
 * from the field's stored options: a single- or multi-choice selection dialog for checklist
 * inputs, or a plain list otherwise. When the argument text starts with select, those options are
 * first loaded from the database. onTouchDown re-runs that query, then shows whichever dialog
 * exists, preselecting the current value for checklists. Picking a value stores it, runs the field
 * callbacks and moves focus on; update refreshes an open dialog from the stored options.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.view.View;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListSelection;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

public class InputSelectBox extends FormularioCampoParametro {

	/**
	 * Raw select statement from the argument, kept so it can be re-run with the current form
	 * values on each touch.
	 */
	private String query;
	/**
	 * Last resolved SQL, used to skip re-running an unchanged query.
	 */
	private String queryPrevious;
	/**
	 * Only one of the two dialogs is built, chosen by input type; a locked field or one without a
	 * text view gets neither.
	 */
	private AlertsDialogList alertsDialogList;
	private AlertsDialogListSelection alertsDialogListSelection;

	public InputSelectBox(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
		super(formularioCampo, tipo, argumentos, parametro);
	}

	@Override public boolean onTouchDown() {

		formularioCampo.esconderTeclado();
		formularioCampo.setCampoCursorVisible(false);
		formularioCampo.setCampoTextSelectable(false);

		// A locked field, or one without a text view, opens nothing but still consumes the touch.
		if (formularioCampo.textView == null || formularioCampo.isCampoLock()) return true;

		executeSqlQuery();

		if (alertsDialogList != null) {
			alertsDialogList.show();
			return true;
		} else if (alertsDialogListSelection != null) {
			// Marked values come from the field's current value, so a reopened checklist shows the
			// earlier choices.
			String marcados = formularioCampo.optValue();
			alertsDialogListSelection.setSelected(marcados);
			alertsDialogListSelection.show();
		}

		return true;
	}

	/**
	 * Atualiza a listagem aberta com as opções atuais do campo.
	 */
	public void update() {
		Records rows = formularioCampo.getInputSelectBoxOptions();
		if (alertsDialogList != null) {
			alertsDialogList.fetch(rows);
		} else if (alertsDialogListSelection != null) {
			alertsDialogListSelection.fetch(rows);
		}
	}

	@Override
	public void onClear() {
		super.onClear();
		formularioCampo.callbacks();
	}

	private void executeSqlQuery() {
		// A instrução é interpretada com os valores atuais do formulário e só é executada
		// quando difere da anterior.
		if (query != null && !query.isEmpty()) {
			String sql = StringUtil.parseText(formulario, query);
			// The comparison ignores case; for example, a second touch with unchanged form values
			// resolves to the same SQL and keeps the options already loaded.
			if (queryPrevious != null && queryPrevious.equalsIgnoreCase(sql)) return;
			queryPrevious = sql;
			Records rows = formulario.database.query(sql);
			formularioCampo.setInputSelectBoxOptions(rows);
		}
	}

	@Override public void onInitialize() {
		if (formularioCampo.textView == null || formularioCampo.isCampoLock()) {
			return;
		}
		if (TextUtil.regex(argumento, "^select") != null) {
			query = argumento;
			executeSqlQuery();
		}
		Records inputSelectBoxOptions = formularioCampo.getInputSelectBoxOptions();
		formularioCampo.setCampoHint(R.string.input_select);
		formularioCampo.setCampoCursorVisible(false);
		formularioCampo.setCampoTextSelectable(false);
		boolean campoTipoChecklist = formularioCampo.isInput("checklist");
		boolean campoTipoChecklistMulti = formularioCampo.isInput("checklist-multi");
		if (campoTipoChecklist || campoTipoChecklistMulti) {
			String mensagem = formulario.getString(campoTipoChecklistMulti
					? R.string.escolha_uma_ou_varias_opcoes
					: R.string.escolha_uma_das_seguintes_opcoes);
			alertsDialogListSelection = new AlertsDialogListSelection(formulario, formularioCampo.getLabelText(), mensagem, inputSelectBoxOptions);
			alertsDialogListSelection.setAsMultiSelection(campoTipoChecklistMulti);
			alertsDialogListSelection.setListener(new AlertsDialogListSelection.Listener() {
				@Override public boolean shouldSelect(int position, Record row, boolean isMultipleSelect) {
					return true;
				}
				@Override public void onSubmit(int option, String selection, String label, Record row, String selected, Records rows) {
					int total = 0;
					if (rows != null) {
						total = rows.size();
					}
					formularioCampo.setOnButton(total);
					// A non-negative option means one row was chosen, so its value is stored;
					// otherwise the dialog's selected string is stored. The row count, or zero
					// when rows is null, is passed to setOnButton.
					if (option >= 0) {
						formularioCampo.set(selection);
					} else {
						formularioCampo.set(selected);
					}
					formularioCampo.callbacks();
					nextFocus();
					UIUtil.dismiss(alertsDialogListSelection);
				}
			});
			// Cancel leaves the value unchanged; it only moves focus and closes the dialog.
			alertsDialogListSelection.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
				@Override public boolean onClick(View v, int which) {
					nextFocus();
					UIUtil.dismiss(alertsDialogListSelection);
					return false;
				}
			});
		} else {
			alertsDialogList = new AlertsDialogList(formulario, formularioCampo.getLabelText());
			alertsDialogList.setMessage(R.string.escolha_uma_das_seguintes_opcoes);
			alertsDialogList.fetch(inputSelectBoxOptions);
			alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
				@Override public void onSelect(String selection, String label, Record row, int index) {
					formularioCampo.set(selection);
					formularioCampo.callbacks();
					nextFocus();
					UIUtil.dismiss(alertsDialogList);
				}
			});
			alertsDialogList.addPositiveButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
				@Override public boolean onClick(View view, int which) {
					nextFocus();
					UIUtil.dismiss(alertsDialogList);
					return false;
				}
			});
		}
	}

	private void nextFocus() {
		FormularioCampo campo = formularioCampos.getFocus();
		// When the focused field is a show-button input, that input is reloaded instead of moving
		// focus past this field.
		if (campo != null && campo.isInput("show-button")) {
			campo.getInput().onLoad();
		} else {
			formularioCampos.nextFocus(formularioCampo);
		}
	}

	@Override
	public boolean podeMostrarTeclado() {
		return false;
	}
}
