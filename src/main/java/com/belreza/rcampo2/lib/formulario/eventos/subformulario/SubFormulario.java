/*
 * Builds and runs the view for one entry of a repeating sub-form held in a SubFormularioFragment's
 * subFormularios list. initialize inflates either a single-field layout or an expandable block
 * with title, expand and delete controls, and adds one SubFormularioCampo per configured field to
 * both campos (kept in order) and linkedCampos (keyed by name). load then fills the fields from
 * the JSONObject given at construction, populate picks the title field, and validar and
 * getJsonObject read the values back. The entry's position in the fragment's list sets its default
 * title, its alternating background and the index it writes out. Focus moves forward through
 * campos and passes to the fragment when no field is left.
 */
package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class SubFormulario {
	public SubFormularioFragment subFormularioFragment;
	public Formulario formulario;
	private int oldIndex;
	private ImageView imageViewExpandir;
	private TextView textViewTitulo;
	private TextView textViewExpandir;
	private ImageView imageViewEliminar;
	private LinearLayout linearLayoutCampos;

	// campos gives the order used for focus moves. linkedCampos gives lookup by name. With
	// duplicate names, put keeps only the later field for lookup, but both stay in campos.
	public List<SubFormularioCampo> campos = new ArrayList<>();
	public LinkedHashMap<String, SubFormularioCampo> linkedCampos = new LinkedHashMap<>();

	// A null argument becomes an empty JSONObject, so load's optString returns "" for every field
	// instead of failing.
	private JSONObject jsonObject;
	public View parentView;
	private SubFormularioCampo subFormularioCampoTitulo;

	public SubFormulario(SubFormularioFragment subFormularioFragment) {
		this(subFormularioFragment, null);
	}

	public SubFormulario(SubFormularioFragment subFormularioFragment, JSONObject jsonObject) {
		this.subFormularioFragment = subFormularioFragment;
		this.formulario = subFormularioFragment.formulario;
		this.jsonObject = jsonObject == null ? new JSONObject() : jsonObject;
	}

	public String getCampoNome() {
		return subFormularioFragment.getCampoNome();
	}

	// indexOf returns -1 while this entry is not in the fragment's list.
	public int index() {
		return subFormularioFragment.subFormularios.indexOf(this);
	}

	// The scan starts just after the given field. If that field is not in campos, indexOf gives -1
	// and ++ makes it 0, so the scan starts at the first field. With a null field or no focusable
	// field after it, the keyboard is hidden and form focus is cleared.
	public void getNextFocus(SubFormularioCampo subFormularioCampo) {
		if (subFormularioCampo != null && campos != null) {
			int currentIndex = campos.indexOf(subFormularioCampo);
			while (++currentIndex >= 0 && currentIndex < campos.size()) {
				FormularioCampo nextSubFormularioCampo = campos.get(currentIndex);
				if (nextSubFormularioCampo != null && nextSubFormularioCampo.canGetFocus()) {
					formulario.formularioCampos.focus(nextSubFormularioCampo);
					return;
				}
			}
		}

		formulario.keyboard.hideAll();
		formulario.clearFocus();
	}

	// In single mode this reads the first field's label, so campos must already hold a field
	// (filled by initialize). Otherwise it reads the header text, or returns "" before initialize.
	public String getTitulo() {
		String titulo = "";
		if (subFormularioFragment.parametroSubFormulario.isSingle()) {
			SubFormularioCampo firstCampo = campos.get(0);
			TextView textViewLabel = firstCampo.getTextViewLabel();
			if (textViewLabel != null) {
				titulo = textViewLabel.getText().toString();
			}
		} else {
			if (textViewTitulo != null) {
				titulo = textViewTitulo.getText().toString();
			}
		}
		return titulo;
	}

	public View initialize(LayoutInflater inflater, ViewGroup viewGroup) {
		// The single layout has no header, expand controls or field container, so those view
		// fields stay null. Because of that, toggle, expandir, collapse and onChangeTitulo do
		// nothing for it.
		if (subFormularioFragment.parametroSubFormulario.isSingle()) {
			parentView = inflater.inflate(R.layout.subformulario_separador_single, viewGroup, false);
			setBackground();

			// Here the delete button gets no visibility check, unlike the multi-field branch,
			// which uses the eliminar flag.
			parentView.findViewById(R.id.eliminar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
					alertDialog.setTitle(R.string.eliminar);
					alertDialog.setMessage(formulario.getString(R.string.pretende_eliminar_o_registo, getTitulo()));
					// The dialog calls eliminar only on the positive button. The negative button
					// just dismisses.
					alertDialog.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							eliminar();
							dialog.dismiss();
						}
					});
					alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			});

			View view = parentView.findViewById(R.id.content);
			// Only the first configured field is built, bound to the layout's content view and not
			// to an inflated row.
			FormularioCampo firstCampo = subFormularioFragment.parametroSubFormulario.getCampos().get(0);
			SubFormularioCampo subFormularioCampo = new SubFormularioCampo(this, firstCampo, view);
			subFormularioCampo.initialize(firstCampo.getCampoName());
			campos.add(subFormularioCampo);
			linkedCampos.put(subFormularioCampo.getCampoName(), subFormularioCampo);
			return parentView;
		}

		parentView = inflater.inflate(R.layout.subformulario_separador, viewGroup, false);
		setBackground();
		imageViewExpandir = parentView.findViewById(R.id.expandir_icone);
		imageViewExpandir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		textViewTitulo = parentView.findViewById(R.id.titulo);
		textViewTitulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		// textViewTitulo is already set, so this applies the default title. For example, title
		// "Amostra" at index 2 gives "Amostra 3".
		onChangeTitulo(null);
		textViewExpandir = parentView.findViewById(R.id.expandir);
		// The text toggle starts hidden, but toggle still updates its label, so it stays correct
		// if shown later.
		textViewExpandir.setVisibility(View.GONE);
		textViewExpandir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		imageViewEliminar = parentView.findViewById(R.id.eliminar);
		imageViewEliminar.setVisibility(subFormularioFragment.parametroSubFormulario.eliminar ? View.VISIBLE : View.GONE);
		imageViewEliminar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
				alertDialog.setTitle(R.string.eliminar);
				alertDialog.setMessage(formulario.getString(R.string.pretende_eliminar_o_registo, getTitulo()));
				alertDialog.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						eliminar();
						dialog.dismiss();
					}
				});
				alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
		linearLayoutCampos = parentView.findViewById(R.id.campos);
		for (FormularioCampo formularioCampo : subFormularioFragment.parametroSubFormulario.getCampos()) {
			// The row is inflated against the container for layout params but not attached, then
			// added explicitly in field order.
			View view = inflater.inflate(R.layout.formulario_row, linearLayoutCampos, false);
			linearLayoutCampos.addView(view);
			SubFormularioCampo subFormularioCampo = new SubFormularioCampo(this, formularioCampo, view);
			subFormularioCampo.initialize(formularioCampo.getCampoName());
			campos.add(subFormularioCampo);
			linkedCampos.put(subFormularioCampo.getCampoName(), subFormularioCampo);
		}

		oldIndex = index();
		return parentView;
	}

	public void eliminar() {

	}

	public SubFormularioCampo getCampo(String campoNome) {
		return linkedCampos.get(campoNome);
	}

	// With no starting field, the first focusable field gets focus.
	public boolean nextFocus() {
		return nextFocus(null);
	}

	public boolean nextFocus(SubFormularioCampo subFormularioCampo) {
		// When a field gets focus, expandir(false) opens a collapsed block without asking for
		// focus again. This branch returns false when no field can take focus.
		if (subFormularioCampo == null && campos.size() > 0) {
			for (SubFormularioCampo nextSubFormularioCampo : campos) {
				if (nextSubFormularioCampo.canGetFocus()) {
					nextSubFormularioCampo.getFocus();
					expandir(false);
					return true;
				}
			}
			return false;
		}

		// Reached only when campos is empty and no field was given.
		if (subFormularioCampo == null) {
			return false;
		}

		// A field not in campos gives indexOf -1, so the scan starts at index 0.
		int currentIndex = campos.indexOf(subFormularioCampo) + 1;
		while (currentIndex >= 0 && currentIndex < campos.size()) {
			if (campos.get(currentIndex).canGetFocus()) {
				campos.get(currentIndex).getFocus();
				expandir(false);
				return true;
			}
			currentIndex++;
		}

		// With no focusable field left, the fragment moves focus on from this entry. The method
		// reports true because the move was handed off.
		subFormularioFragment.nextFocus(this);
		return true;
	}

	// Reads the current text of the title field, if one is set. Null falls through to the default
	// title.
	public void onChangeTitulo() {
		String newTitulo = null;
		if (subFormularioCampoTitulo != null) {
			newTitulo = subFormularioCampoTitulo.getText();
		}
		onChangeTitulo(newTitulo);
	}

	public void onChangeTitulo(String newTitulo) {
		if (textViewTitulo == null) {
			return;
		}

		// Both null and empty text fall back to the fragment's title plus the 1-based position.
		if (newTitulo == null || newTitulo.isEmpty()) {
			newTitulo = subFormularioFragment.parametroSubFormulario.getTitulo() + " " + (index() + 1);
		}

		textViewTitulo.setText(newTitulo);
	}

	// Even positions use gray_smooth2 and odd positions use main_background, which stripes the
	// entries: 0 gray, 1 main, 2 gray. An index of -1 gives -1 % 2 == -1, so it takes
	// main_background.
	public void setBackground() {
		if (parentView == null) {
			return;
		}

		int currentIndex = index();
		if (currentIndex % 2 == 0) {
			parentView.setBackgroundColor(formulario.getResources().getColor(R.color.gray_smooth2));
		} else {
			parentView.setBackgroundColor(formulario.getResources().getColor(R.color.main_background));
		}
	}

	// The listener is removed from the previous title field first, so only one field drives the
	// header. Passing null restores the default title.
	public void setTituloListenerOn(SubFormularioCampo subFormularioCampo) {
		if (subFormularioCampoTitulo != null) {
			subFormularioCampoTitulo.setTituloListener(null);
			subFormularioCampoTitulo = null;
		}

		this.subFormularioCampoTitulo = subFormularioCampo;

		if (subFormularioCampo == null) {
			onChangeTitulo(null);
		} else {
			onChangeTitulo(subFormularioCampo.getText());
			subFormularioCampoTitulo.setTituloListener(new SubFormularioCampo.TituloListener() {
				@Override
				public void onChange(String campoNome, String newValue) {
					onChangeTitulo(newValue);
				}
			});
		}
	}

	// Gives focus to the first non-null field whose getFocus succeeds.
	public boolean requestFocus() {
		for (FormularioCampo formularioCampo : campos) {
			if (formularioCampo == null) {
				continue;
			}

			if (formularioCampo.getFocus()) {
				return true;
			}
		}
		return false;
	}

	public void expandir() {
		expandir(true);
	}

	public void expandir(boolean setFocus) {
		// A single entry has nothing to expand, so it only requests focus.
		if (setFocus && subFormularioFragment.parametroSubFormulario.isSingle()) {
			requestFocus();
			return;
		}

		// toggle only acts on VISIBLE or GONE. A container left INVISIBLE stays as it is.
		if (linearLayoutCampos != null && linearLayoutCampos.getVisibility() != View.VISIBLE) {
			toggle();
		}

		if (setFocus) {
			requestFocus();
		}
	}

	public void collapse() {
		if (linearLayoutCampos != null && linearLayoutCampos.getVisibility() != View.GONE) {
			toggle();
		}
	}

	public boolean expandido() {
		return linearLayoutCampos != null && linearLayoutCampos.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		if (linearLayoutCampos == null) {
			return;
		}

		// Any visibility other than VISIBLE or GONE matches no case and changes nothing.
		switch (linearLayoutCampos.getVisibility()) {
			case View.VISIBLE:
				linearLayoutCampos.setVisibility(View.GONE);
				textViewExpandir.setText(R.string.expandir);
				imageViewExpandir.setImageDrawable(formulario.getResources().getDrawable(R.drawable.ic_group_collapse_15));
				return;
			case View.GONE:
				linearLayoutCampos.setVisibility(View.VISIBLE);
				textViewExpandir.setText(R.string.fechar);
				imageViewExpandir.setImageDrawable(formulario.getResources().getDrawable(R.drawable.ic_group_collapse_00));
				return;
		}
	}

	// When several fields carry the subformulario_titulo event, the last one wins, because
	// setTituloListenerOn detaches the earlier one.
	public void populate() {
		for (SubFormularioCampo subFormularioCampo : campos) {
			subFormularioCampo.populate();
			if (subFormularioCampo.hasEvent("subformulario_titulo")) {
				setTituloListenerOn(subFormularioCampo);
			}
		}
	}

	public void load() {
		for (FormularioCampo formularioCampo : campos) {
			String campoNome = formularioCampo.getCampoName();
			// Keys missing from the source JSON load as "".
			formularioCampo.load(jsonObject.optString(campoNome));
		}
	}

	// Returns true as soon as one field is not empty, and false when campos is empty.
	public boolean isFilled() {
		boolean isFilled = false;
		for (SubFormularioCampo subFormularioCampo : campos) {
			if (!subFormularioCampo.isEmpty()) {
				isFilled = true;
				break;
			}
		}
		return isFilled;
	}

	public boolean validar() {
		boolean passed = true;
		for (SubFormularioCampo subFormularioCampo : campos) {
			// &= does not short-circuit, so onValidation runs on every field even after one fails.
			passed &= subFormularioCampo.onValidation();
		}
		return passed;
	}

	// For example, index 1 with a="" and b="x" gives {"index":1,"a":"","b":"x"}. If every value is
	// empty, the result is null, even though "index" was added.
	public JsonObject getJsonObject() {
		int index = index();
		JsonObject jsonSubFormulario = new JsonObject();
		jsonSubFormulario.addProperty("index", index);
		boolean hasValues = false;
		for (SubFormularioCampo subFormularioCampo : campos) {
			String campoNome = subFormularioCampo.getCampoName();
			String value = subFormularioCampo.optValue();
			hasValues |= !value.isEmpty();
			try {
				jsonSubFormulario.addProperty(campoNome, value);
			} catch (Exception e) {
				Logger.me(getClass(), "getJSONObject", e);
			}
		}
		return !hasValues ? null : jsonSubFormulario;
	}
}
