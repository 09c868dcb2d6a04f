/*
 * Adapts a FormularioCampo for use inside one sub-form entry. It builds on the parent form,
 * passing the entry count negated (3 entries gives -3) and the source field's position. It tells
 * an optional title listener about value changes, reports position changes to the fragment, and
 * resolves field references within its own entry before the form's.
 */
package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import android.view.View;

import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;

public class SubFormularioCampo extends FormularioCampo {
	public final SubFormulario subFormulario;
	private final FormularioCampo formularioCampo;
	private TituloListener tituloListener;

	public SubFormularioCampo(SubFormulario subFormulario, FormularioCampo formularioCampo, View view) {
		super(subFormulario.subFormularioFragment.formulario, view, subFormulario.subFormularioFragment.subFormularios.size() * -1, formularioCampo.position);
		this.subFormulario = subFormulario;
		this.formularioCampo = formularioCampo;
	}

	@Override
	public String getReferencia() {
		// The index is recomputed on each call, so the reference follows the entry's current
		// position. For example, "amostras", 2 and "peso" give "amostras-2-peso".
		return subFormulario.getCampoNome() + "-" + subFormulario.index() + "-" + getCampoName();
	}

	public void setTituloListener(TituloListener tituloListener) {
		this.tituloListener = tituloListener;
	}

	@Override
	public void onChange(String referencia, String newValue, String oldValue) {
		// The title listener is told before the superclass handles the change.
		if (tituloListener != null) {
			tituloListener.onChange(referencia, newValue);
		}

		super.onChange(referencia, newValue, oldValue);
	}

	@Override
	public void setCurrentPosition(Integer direction) {
		// A null direction clears the fragment's current entry and field. Any other value marks
		// this entry and field as current.
		if (direction == null) {
			subFormulario.subFormularioFragment.setCurrentPosition(null, null);
		} else {
			subFormulario.subFormularioFragment.setCurrentPosition(subFormulario, this);
		}
	}

	@Override
	public FormularioCampo getCampo(String referencia) {
		// The parsed name is looked up in this entry first. If no field matches, the superclass
		// lookup runs with the parsed name, not the original reference.
		referencia = FormularioFunctionsUtil.parseCampoNome(referencia);
		SubFormularioCampo campo = subFormulario.getCampo(referencia);
		return campo != null ? campo : super.getCampo(referencia);
	}

	public interface TituloListener {
		void onChange(String referencia, String newValue);
	}
}
