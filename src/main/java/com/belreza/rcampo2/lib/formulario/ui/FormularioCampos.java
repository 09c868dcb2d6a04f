/*
 * Holds every field row of the form in one fixed-size array indexed by position, built once from
 * the ViewFlipper's scroll pages, and drives those rows through their lifecycle. initialize sets
 * the name ordering, populate names and shows the rows, load fills their values, validar checks
 * them and clear resets them. Positions map to separators in blocks of ten, so separator s covers
 * positions s*10 to s*10+9, and the focus, lock and visibility methods all rely on that
 * arithmetic. The info and photo buttons are taken from field rows during populate and then shown,
 * hidden or relabelled by load, clear and the button setters.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.view.GestureDetectorCompat;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.eventos.InputPhotography;
import com.belreza.rcampo2.lib.formulario.eventos.SugerirAnimais;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioCampo;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularios;
import com.belreza.rcampo2.lib.formulario.tipoAccao.classificacao.FormularioClassificacoes;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import static com.belreza.rcampo2.activities.formulario.Formulario.FORMULARIO_MAXIMO_CAMPOS;
import static com.belreza.rcampo2.activities.formulario.Formulario.FORMULARIO_MAXIMO_CAMPOS_POR_SEPARADOR;
import static com.belreza.rcampo2.activities.formulario.Formulario.FORMULARIO_MAXIMO_SEPARADORES;

public class FormularioCampos {

	public Formulario formulario;
	/**
	 * Indexed by global position across all separators. Slots beyond the rows the layout supplies
	 * stay null, which is why most loops skip null entries.
	 */
	private final FormularioCampo[] campos = new FormularioCampo[FORMULARIO_MAXIMO_CAMPOS];
	private final ViewFlipper vtContent;
	private final TextView tvInformation;
	/**
	 * Position recorded by setCurrentCampo. getFocus and nextFocus() read this stored index rather
	 * than asking the view hierarchy which row has focus.
	 */
	private int currentPosition;
	public FormularioCamposOrdem formularioCamposOrdem;
	/**
	 * Rows locked through lock(int). The list stops lock from marking the same row twice, and
	 * unlock removes rows from it.
	 */
	private final List<FormularioCampo> separadoresLocked = new ArrayList<>();
	/**
	 * True only while load or reloadTp1000 are writing values into rows; exposed through
	 * isLoading.
	 */
	private boolean loading;
	private boolean onValidation;
	/**
	 * Set during the same passes as loading, but true only when the register already has an id.
	 */
	private boolean dadosLoading = false;
	private boolean permiteRever;
	/**
	 * Combined with |= across visible rows in populate and not reset anywhere in this class.
	 */
	private boolean comCodigoBarras, comBalanca;
	public Record parametrosCampos;
	private final List<SugerirAnimais> sugerirAnimaisList = new ArrayList<>();
	/**
	 * Both are buttons taken from the first two visible rows of the first separator during
	 * populate. Either stays null when fewer such rows exist, and every user of them checks for
	 * that.
	 */
	private Button btMaisInfo, btFotografia;
	/**
	 * Field names flagged for review in the saved record; replaced on every load that finds a
	 * record.
	 */
	private List<String> reverCampos = new ArrayList<>();
	/**
	 * Lazily built cache returned by getCamposPesquisaveis.
	 */
	private ArrayList<String> camposPesquisa;

	/**
	 * Walks each flipper page, which must be a ScrollView wrapping a LinearLayout, and wraps every
	 * row in a FormularioCampo. The row's position keeps counting across pages: page 0 with 3 rows
	 * gives positions 0 to 2, and page 1 then starts at 3. The block-of-ten arithmetic used
	 * elsewhere therefore lines up only when each page has ten rows.
	 */
	@SuppressLint("ClickableViewAccessibility")
    public FormularioCampos(Formulario formulario) {

		this.formulario = formulario;
		this.vtContent = formulario.findViewById(R.id.content);
		this.tvInformation = this.formulario.findViewById(R.id.information);

		// One listener is shared by all pages. It hides the soft keyboard whenever the user
		// scrolls, and both callbacks return false so the ScrollView still performs the scroll
		// itself.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			final GestureDetectorCompat gesture = new GestureDetectorCompat(FormularioCampos.this.formulario, new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

					FormularioCampos.this.formulario.keyboard.hideAll();
					return false;
				}

			});

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (gesture != null)
					gesture.onTouchEvent(event);
				return false;
			}

		};

		// campo is not reset per page, which is what produces the running position across
		// separators.
		int separador, linha, campo = 0;
		ScrollView sconteudo;
        LinearLayout lcontent;
		View view;

		// configura os onTouch
		for (separador = 0; separador < this.vtContent.getChildCount(); separador++) {

			sconteudo = (ScrollView) this.vtContent.getChildAt(separador);
			sconteudo.setOnTouchListener(onTouchListener);
			lcontent = (LinearLayout) sconteudo.getChildAt(0);

			for (linha = 0; linha < lcontent.getChildCount(); linha++) {

				view = lcontent.getChildAt(linha);
				this.campos[campo] = new FormularioCampo(this.formulario, view, separador, campo);
				campo++;
			}
		}
	}

	/**
	 * A null or empty list does nothing, and null entries are skipped. Each separator is handled
	 * by the int overload.
	 */
	public void onSeparadoresVisibilityChange(List<Integer> separadores) {

		if (separadores != null && separadores.size() > 0)
			for (Integer separador : separadores) {

				if (separador == null) continue;
				onSeparadoresVisibilityChange(separador);
			}
	}

	/**
	 * A missing button does nothing. A button with an empty caption is hidden. Otherwise the
	 * button is shown only if at least one of its ten rows is visible; for example, separator 3
	 * checks positions 30 to 39.
	 */
	public void onSeparadoresVisibilityChange(int separador) {

		Button btSeparador = this.formulario.formularioSeparadores.getButton(separador);

		if (btSeparador == null) return;
		String separadorNome = btSeparador.getText().toString();

		if (separadorNome == null || separadorNome.isEmpty())
			btSeparador.setVisibility(View.GONE);
		else {

			FormularioCampo formularioCampo;
			boolean visible = false;

			for (int i = (separador * 10); i <= ((separador * 10) + 9); i++) {

				formularioCampo = this.campos[i];

				if (formularioCampo == null) continue;

				if (formularioCampo.isViewRowVisible()) {
					visible = true;
					break;
				}
			}

			btSeparador.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Must run before populate and getCampo(String), since both resolve names to positions through
	 * formularioCamposOrdem.
	 */
	public void initialize() {
		this.formularioCamposOrdem = new FormularioCamposOrdem(formulario);

		this.parametrosCampos = this.formulario.formularioFunctions.getTipoAccao();
	}

	public void populate() {

		// Subforms are cleared before any row is initialized and sorted at the end, bracketing the
		// whole pass.
		SubFormularios.clear();
		if (this.formularioCamposOrdem != null && this.campos != null && this.campos.length == FORMULARIO_MAXIMO_CAMPOS) {
			for (int index = 0; index < FORMULARIO_MAXIMO_CAMPOS; index++) {
				FormularioCampo formularioCampo = this.campos[index];
				if (formularioCampo != null) {
					// Each row receives the field name configured for its position; rows are named
					// only once initialize has run.
					formularioCampo.initialize(this.formularioCamposOrdem.getCampoNome(index));
				}
			}
		}

		if (this.formulario.formularioServicos.isTipoServicos())
			this.tvInformation.setText(R.string.formulario_servico_pesquisa_informacao);
		else
			this.tvInformation.setText(R.string.formulario_pesquisa_informacao);

		// campoSperadorPosition counts 1 to N within the current block, where N is
		// FORMULARIO_MAXIMO_CAMPOS_POR_SEPARADOR. When it reaches N, the current row is the last
		// of its block: the separator is hidden if none of its rows was visible, and counting
		// restarts. With N of 10, position 9 closes separator 0 and position 10 opens separator 1.
		int campo, separador = 0, campoSperadorPosition = 1;
		boolean ultimoCampo, separadorVazio = true;
		FormularioCampo formularioCampo;

		for (campo = 0; campo < FORMULARIO_MAXIMO_CAMPOS; campo++) {
			ultimoCampo = campoSperadorPosition == FORMULARIO_MAXIMO_CAMPOS_POR_SEPARADOR;

			formularioCampo = this.campos[campo];
			// There is no null check here, so every slot up to FORMULARIO_MAXIMO_CAMPOS must hold
			// a row by this point.
			formularioCampo.populate();

			if (formularioCampo.isViewRowVisible()) {
				this.permiteRever |= formularioCampo.permiteRever();
				this.comCodigoBarras |= formularioCampo.isInput("input-barcode");
				this.comBalanca |= formularioCampo.hasEvent("balanca");
				separadorVazio = false;
			}

			// Buttons come only from visible rows in the first separator's range. The first such
			// row supplies the info button and the second supplies the photo button, both through
			// getButtonAnimalInfo.
			if (this.btMaisInfo == null || this.btFotografia == null) {
				if (formularioCampo.isViewRowVisible() && (campo < FORMULARIO_MAXIMO_CAMPOS_POR_SEPARADOR)) {
					if (this.btMaisInfo == null)
						this.btMaisInfo = formularioCampo.getButtonAnimalInfo();
					else if (this.btFotografia == null)
						this.btFotografia = formularioCampo.getButtonAnimalInfo();
				}
			}

			if (ultimoCampo) {
				// esconde o separador sem campos visíveis
				if (separadorVazio)
					this.formulario.formularioSeparadores.hide(separador);
				separador++;
				campoSperadorPosition = 0;
				separadorVazio = true;
			}

			campoSperadorPosition++;
		}

		// For service types the buttons are left without click listeners.
		if (!this.formulario.formularioServicos.isTipoServicos()) {
			if (this.btMaisInfo != null) {
				this.btMaisInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						FormularioCampos.this.formulario.showAnimalInfo();
					}
				});
			}

			if (this.btFotografia != null) {
				// The photo button copies the info button's current width so the two match.
				if (this.btMaisInfo != null)
					this.btFotografia.setWidth(this.btMaisInfo.getWidth());
				this.btFotografia.setVisibility(View.VISIBLE);
				this.btFotografia.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons8_camera_16, 0, 0, 0);
				this.btFotografia.setCompoundDrawablePadding(5);
				this.btFotografia.setText(R.string.formulario_button_fotografia);
				this.btFotografia.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// If the gallery cannot be opened, the user gets a short toast instead.
						if (!Galeria.open(FormularioCampos.this.formulario, true, false, true))
							FormularioCampos.this.formulario.toast(R.string.nao_foi_possivel_abrir, Toast.LENGTH_SHORT);
					}
				});
			}
		}

		SubFormularios.sort();
		// Runs only after every separator has been shown or hidden above.
		this.formulario.formularioSeparadores.openInitial();
	}

	public boolean permiteRever() {
		return permiteRever;
	}

	/**
	 * Does nothing for an empty flipper or an out-of-range index. The page is made visible first
	 * because hide(int) may have set it GONE. When requestFocus is set, the form's focus is
	 * cleared before the first focusable row of that separator takes it.
	 */
	public FormularioCampos show(int separador, boolean requestFocus) {

		if (this.vtContent != null && this.vtContent.getChildCount() > 0) {
			if (separador >= 0 && separador < this.vtContent.getChildCount()) {
				this.vtContent.getChildAt(separador).setVisibility(View.VISIBLE);
				this.vtContent.setDisplayedChild(separador);

				if (requestFocus) {
					this.formulario.clearFocus();
					requestFocus(separador);
				}
			}
		}

		return this;
	}

	/**
	 * show and hide always set the flipper and the information text to opposite states. isHidden
	 * reads the text view and isVisible reads the flipper.
	 */
	public FormularioCampos show() {

		this.vtContent.setVisibility(View.VISIBLE);

		if (this.tvInformation != null)
			this.tvInformation.setVisibility(View.GONE);

		return this;
	}

	public FormularioCampos hide() {

		this.vtContent.setVisibility(View.GONE);

		if (this.tvInformation != null)
			this.tvInformation.setVisibility(View.VISIBLE);

		return this;
	}

	/**
	 * Size is measured from the information text view, not from the flipper.
	 */
	public int getHeight() {
		return this.tvInformation.getHeight();
	}

	public int getWidth() {
		return this.tvInformation.getWidth();
	}

	public boolean isHidden() {
		return (this.tvInformation.getVisibility() == View.VISIBLE);
	}

	public boolean isVisible() {
		return this.vtContent.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns null if the ordering is not initialized or the name parses to empty. The position
	 * comes from the ordering and is range-checked by getCampo(int), which returns null outside
	 * the array.
	 */
	public FormularioCampo getCampo(String campoParam) {

		if (this.formularioCamposOrdem == null) return null;
		String campo = FormularioFunctionsUtil.parseCampoNome(campoParam);
		if (campo == null || campo.isEmpty()) return null;
		int position = this.formularioCamposOrdem.getCampoPosicao(campo);
		return this.getCampo(position);
	}

	public FormularioCampo getCampo(int posicao) {
		if (posicao >= 0 && posicao < this.campos.length) return this.campos[posicao];
		else return null;
	}

	/**
	 * For "animal", returns the form's animal id; an id beginning with "RC-" is replaced by the
	 * first non-empty value of campo1, campo3, campo13, campo2 and campo30 from formularioTp1000,
	 * or by the last lookup's empty result if all are empty. Any other name returns its row's
	 * label, or "" when there is no such row.
	 */
	public String getCampoLabel(String campo) {

		if (campo == null || campo.isEmpty())
			return "";
		if (campo.equals("animal")) {

			String animal = this.formulario.getAnimalId();
			if (TextUtil.have(animal) && animal.startsWith("RC-")) {
				animal = this.formulario.formularioTp1000.get("campo1");
				if (TextUtil.isEmpty(animal))
					animal = this.formulario.formularioTp1000.get("campo3");
				if (TextUtil.isEmpty(animal))
					animal = this.formulario.formularioTp1000.get("campo13");
				if (TextUtil.isEmpty(animal))
					animal = this.formulario.formularioTp1000.get("campo2");
				if (TextUtil.isEmpty(animal))
					animal = this.formulario.formularioTp1000.get("campo30");
			}
			return animal;
		} else {

			FormularioCampo formularioCampo = this.getCampo(campo);
			return formularioCampo != null ? formularioCampo.getLabelText() : "";
		}
	}

	/**
	 * Returns the internal array itself, so writes by callers change this object's rows.
	 */
	public FormularioCampo[] getCampos() {
		return this.campos;
	}

	/**
	 * Returns -1 for a null row or one not in the array.
	 */
	public int index(FormularioCampo formularioCampo) {
		if (this.campos != null && this.campos.length > 0 && formularioCampo != null)
			return ArrayUtils.indexOf(this.campos, formularioCampo);
		else return -1;
	}

	/**
	 * Showing the button also refreshes the photo button caption with formularioAnimal's photo
	 * count.
	 */
	public void setButtonAnimalInfoVisible(boolean visible) {
		if (this.btMaisInfo == null) return;
		if (visible) {
			this.setButtonFotografiaText(this.formulario.formularioAnimal.contarFotografias());
			this.btMaisInfo.setVisibility(View.VISIBLE);
		} else this.btMaisInfo.setVisibility(View.GONE);
	}

	/**
	 * Service types always hide the button, whatever visible says.
	 */
	public void setButtonFotografar(boolean visible) {
		if (this.btFotografia == null) return;

		if (this.formulario.formularioServicos.isTipoServicos()) visible = false;

		this.btFotografia.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Negative counts are clamped to 0. A count of 0 shows the plain "take photo" caption; any
	 * other count, such as 3, is formatted into the total_fotografias string.
	 */
	public FormularioCampos setButtonFotografiaText(int totalFotografias) {
		if (this.btFotografia == null)
			return this;
		totalFotografias = Math.max(0, totalFotografias);
		if (totalFotografias == 0)
			this.btFotografia.setText(R.string.formulario_button_fotografar);
		else
			this.btFotografia.setText(formulario.getString(R.string.total_fotografias, totalFotografias));
		return this;
	}

	/**
	 * For each registered photography input, counts the gallery photos matching the current
	 * exploracao NIF and marca, action type, event date, animal, day, register, temporary register
	 * and the row's own reference. The count becomes the row's value. Null entries and rows whose
	 * input is not photography are skipped.
	 */
	public void setCamposTotalFotografias() {

		if (this.campos == null || this.campos.length <= 0) return;

		String exploracao = this.formulario.exploracao.getNif(), marca = this.formulario.exploracao.getMarca();
		int tipoAccao = this.formulario.tipo, dia = this.formulario.formularioRegisto.getDiaSequencia(), seqRegTemp = this.formulario.formularioRegistoTemporario.getDadoTempSequencia();
		long registo = this.formulario.formularioRegisto.getId();
		Integer tempRegisto = this.formulario.formularioRegistoTemporario.getId();
		String dataAcontecimento = this.formulario.dataAcontecimento, animal = this.formulario.getAnimalId(), referenciaPosicao;
		FormularioCampo formularioCampo;
		List<FormularioCampo> inputPhotographyList = InputPhotography.all();

		for (int index = 0; index < inputPhotographyList.size(); index++) {

			formularioCampo = inputPhotographyList.get(index);

			if (formularioCampo == null || !formularioCampo.isInput("photography"))
				continue;

			referenciaPosicao = formularioCampo.getReferencia();
			formularioCampo.set(Galeria.getDadosFotografias(this.formulario.database, exploracao, marca, tipoAccao, dataAcontecimento, referenciaPosicao, animal, dia, registo, seqRegTemp, tempRegisto).size());
		}
	}

	/**
	 * For type 700 on a regions separator, the row search is skipped and only the keyboard is
	 * hidden. Otherwise the first row in s*10 to s*10+9 that canGetFocus receives focus, and the
	 * method returns early. If none qualifies, the keyboard is hidden.
	 */
	public FormularioCampos requestFocus(int separador) {

		if (separador >= 0 && this.vtContent != null && this.vtContent.getChildCount() > 0 && separador < this.vtContent.getChildCount()) {

			if (this.formulario.tipo == 700 && FormularioClassificacoes.isSeparadorRegioes(separador))
				;
			else {

				for (int campo = (separador * 10); campo <= ((separador * 10) + 9); campo++) {

					if (campo >= this.campos.length)
						break;
					if (this.campos[campo] != null && this.campos[campo].canGetFocus()) {

						this.focus(this.campos[campo]);
						return this;
					}
				}
			}
		}

		this.formulario.keyboard.hideAll();

		return this;
	}

	public FormularioCampos lock(int separador, boolean lock) {
		return (lock ? lock(separador) : unlock(separador));
	}

	public FormularioCampos lock(int separador) {

		if (separador >= 0 && this.vtContent != null && this.vtContent.getChildCount() > 0 && separador < this.vtContent.getChildCount()) {

			// For separator 0 the ternary gives 0, the same as separador*10, so separator 2 covers
			// positions 20 to 29.
			int campo = (separador > 0) ? (separador * 10) : separador;
			FormularioCampo formularioCampo;

			for (int max = campo + 9; campo <= max; campo++) {

				if (campo >= this.campos.length)
					break;

				formularioCampo = this.campos[campo];

				if (formularioCampo != null && !this.separadoresLocked.contains(formularioCampo)) {

					formularioCampo.setSeparadorLock(true);
					this.separadoresLocked.add(formularioCampo);
				}
			}
		}

		return this;
	}

	/**
	 * Clears the lock flag on every non-null row in the block, whether or not lock had set it.
	 */
	public FormularioCampos unlock(int separador) {

		if (separador >= 0 && this.vtContent != null && this.vtContent.getChildCount() > 0 && separador < this.vtContent.getChildCount()) {

			int campo = (separador > 0) ? (separador * 10) : separador;
			FormularioCampo formularioCampo;

			for (int max = campo + 9; campo <= max; campo++) {

				if (campo >= this.campos.length)
					break;

				formularioCampo = this.campos[campo];

				if (formularioCampo != null) {

					formularioCampo.setSeparadorLock(false);
					this.separadoresLocked.remove(formularioCampo);
				}
			}
		}

		return this;
	}

	public FormularioCampos hide(int separador) {

		// ViewGroup.getChildAt returns null for an out-of-range index, so an invalid separator
		// does nothing.
		View view = this.vtContent.getChildAt(separador);

		if (view != null) view.setVisibility(View.GONE);

		return this;
	}

	protected FormularioCampos setCurrentCampo(Integer position) {

		// A null position is stored as 0.
		this.currentPosition = (position == null) ? 0 : position;

		return this;
	}

	/**
	 * Subform rows hand the move to their subform. Otherwise the search runs forward to the end of
	 * the open separator, then wraps from that separator's start to the row before. For example,
	 * row 23 in separator 2 tries 24 to 29 and then 20 to 22. If nothing is focusable, the
	 * keyboard is hidden and focus is cleared.
	 */
	public FormularioCampos nextFocus(FormularioCampo formularioCampo) {

		if (formularioCampo != null && formularioCampo instanceof SubFormularioCampo) {
			((SubFormularioCampo) formularioCampo).subFormulario.getNextFocus((SubFormularioCampo) formularioCampo);
			return this;
		}

		if (this.campos == null || this.campos.length <= 0 || formularioCampo == null) {

			this.formulario.keyboard.hideAll();
			this.formulario.clearFocus();

			return this;
		}

		// For a row not in the array, indexOf gives -1, so the forward search starts at position
		// 0.
		int position = ArrayUtils.indexOf(this.campos, formularioCampo);
		int limiteMarcador = this.formulario.formularioSeparadores.getSeparador();

		// procura a partir do campo
		for (int campo = (position + 1), max = ((limiteMarcador * 10) + 9); campo <= max; campo++) {

			if (campo >= this.campos.length) break;

			if (this.campos[campo] != null && this.campos[campo].canGetFocus()) {

				this.focus(this.campos[campo]);

				return this;
			}
		}

		// procura do inicio pela linha do marcador
		for (int campo = (limiteMarcador * 10), max = position; campo < max; campo++) {

			if (campo >= this.campos.length) break;

			if (this.campos[campo] != null && this.campos[campo].canGetFocus()) {

				this.focus(this.campos[campo]);

				return this;
			}
		}

		this.formulario.keyboard.hideAll();
		this.formulario.clearFocus();

		return this;
	}

	public void focus(FormularioCampo formularioCampo) {

		if (formularioCampo == null)
			return;
		formularioCampo.getFocus();
	}

	public FormularioCampo getFocus() {

		if (this.campos != null && this.campos.length > 0) {

			if (this.currentPosition >= 0 && this.currentPosition < this.campos.length) {

				FormularioCampo formularioCampo = this.campos[this.currentPosition];
				return formularioCampo;
			}
		}

		return null;
	}

	/**
	 * Uses the stored currentPosition and searches only forward to the end of the open separator,
	 * without wrapping. The loop needs campo >= start, so a stored position before the separator's
	 * first row searches nothing: position 5 with separator 2 gives campo 6, below 20, and the
	 * method returns false. It also returns false for a separator outside 0 to
	 * FORMULARIO_MAXIMO_SEPARADORES-1.
	 */
	public boolean nextFocus() {

		int limiteMarcador = this.formulario.formularioSeparadores.getSeparador();

		if (this.campos == null || this.campos.length == 0 || limiteMarcador < 0 || limiteMarcador >= FORMULARIO_MAXIMO_SEPARADORES)
			return false;

		// procura a partir do campo
		for (int campo = this.currentPosition + 1, start = (limiteMarcador * 10), max = ((limiteMarcador * 10) + 9); start <= campo && campo <= max; campo++) {

			if (this.campos[campo] != null && this.campos[campo].canGetFocus()) {

				this.focus(this.campos[campo]);

				return true;
			}
		}

		this.formulario.keyboard.hideAll();
		this.formulario.clearFocus();

		return false;
	}

	public boolean isLoading() {
		return this.loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Values come from one of three sources, in order of precedence. A non-empty saved record
	 * fills each row with its stored value and review flag. Otherwise, with no plan, service types
	 * with a non-empty service plan use that plan, and all other cases use the animal's action
	 * mapping; rows with no value get onLoad instead. Otherwise the plan is used, with the mapping
	 * as a fallback. Both loading flags stay set for the whole pass.
	 */
	public FormularioCampos load() {

		this.reverCampos.clear();
		this.setLoading(true);
		this.setDadosLoading(this.formulario.formularioRegisto.hasId());

		Record dado = this.formulario.formularioRegisto.getDado();
		Record plano = this.formulario.formularioPlano.getPlano();
		boolean populateByTpAccao = false;

		FormularioCampo formularioCampo;
		Record animalTpAccao = this.formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();
        boolean user_genpro = this.formulario.user.isProject("genpro");
        boolean tipoServicos = this.formulario.formularioServicos.isTipoServicos();
        Record planoServicos = this.formulario.formularioServicos.getPlano();
        String campoNome;

        if (dado != null && dado.size() > 0) {

            // Keeps the names matching campo\d+ under rever_campos; a row is flagged for review
            // when its own name is among them.
            this.reverCampos = dado.getMatches("rever_campos", "campo\\d+");

			String campoNomeRaw;
			boolean podeRever;

			for (int campo = 0; campo < this.campos.length; campo++) {

				formularioCampo = this.campos[campo];

				if (formularioCampo == null)
					continue;
				campoNomeRaw = this.campos[campo].getCampoName();
				formularioCampo.load(dado.getOpt(campoNomeRaw));

				podeRever = this.reverCampos.contains(campoNomeRaw);
				formularioCampo.rever(podeRever);
			}

			populateByTpAccao = true;

		} else if (plano == null || plano.size() <= 0) {

			if (tipoServicos && planoServicos != null && planoServicos.size() > 0) {
				for (int campo = 0; campo < campos.length; campo++) {
					if (campos[campo] == null)
						continue;
					String valor = planoServicos.getOpt(campos[campo].getCampoName());
					if (!valor.isEmpty()) campos[campo].load(valor);
					else campos[campo].onLoad();
				}
			} else {

				// carregamento pelo tipo de acção do animal
				populateByTpAccao = (animalTpAccao.size() > 0);
				for (int campo = 0; campo < this.campos.length; campo++) {

					if (this.campos[campo] == null)
						continue;
					campoNome = animalTpAccao.get(this.campos[campo].getCampoName());
					if (campoNome != null && !campoNome.isEmpty())
						this.campos[campo].load(campoNome);
					else this.campos[campo].onLoad();
				}
			}
		} else {

			String planoValor, tpAccaoMapeamentoValor;
			String campoRaw;
			boolean planoValorEmpty;

			populateByTpAccao = true;

			for (int campo = 0; campo < this.campos.length; campo++) {

				formularioCampo = this.campos[campo];

				if (formularioCampo == null)
					continue;
				campoRaw = this.campos[campo].getCampoName();
				planoValor = plano.getOpt(campoRaw);

				tpAccaoMapeamentoValor = animalTpAccao.getOpt(campoRaw);

				// preenchimento pelo animal do genpro
				if (user_genpro && animalTpAccao.hasKey(campoRaw)) {

					formularioCampo.load(tpAccaoMapeamentoValor);
				} else {

					planoValorEmpty = planoValor.isEmpty();

					// preenchimento pelo valor mapeamento do animal quando o plano não tem valor
					if (planoValorEmpty && !tpAccaoMapeamentoValor.isEmpty()) {
						formularioCampo.load(tpAccaoMapeamentoValor);
					} else {
						// preenchimento pelo plano
						formularioCampo.load(planoValor);
					}
				}
			}
		}

		// checkManualInput runs only after every row has received its value.
		if (populateByTpAccao) {

			for (FormularioCampo campo : this.campos)
				if (campo != null)
					campo.checkManualInput();
		}

		this.setLoading(false);
		this.setDadosLoading(false);

		// Hidden when only the member is shown or for service types. Shown when formularioTp1000
		// holds an animal. Hidden for a temporary register. In any other case the info button's
		// visibility is left unchanged.
		if (this.formulario.user.apenasMostrarSocio() || this.formulario.formularioServicos.isTipoServicos())
			this.setButtonAnimalInfoVisible(false);
		else {
			if (this.formulario.formularioTp1000.isAnimal())
				this.setButtonAnimalInfoVisible(true);
			else if (this.formulario.formularioRegistoTemporario.isTemporario())
				this.setButtonAnimalInfoVisible(false);
		}

		if (this.formulario.user.apenasMostrarSocio())
			this.setButtonFotografar(false);
		else this.setButtonFotografar(true);

		// Photo counts are recomputed after the values are in place.
		this.formulario.formularioCampos.setCamposTotalFotografias();

		return this;
	}

	/**
	 * Gives every row its post-load step once load has finished.
	 */
	public void afterLoad() {

		for (FormularioCampo campo : this.campos)
			if (campo != null)
				campo.afterLoad();
	}

	/**
	 * Does nothing for service types or when there is no animal id. Re-applies the animal's
	 * mapping only to rows whose plan value is empty. Keys that do not start with "campo" or do
	 * not resolve to a row are skipped.
	 */
	public void reloadTp1000() {

		if (this.formulario.formularioServicos.isTipoServicos() || !this.formulario.formularioTp1000.hasAnimalId()) return;

		FormularioCampo formularioCampo;
		this.setLoading(true);
		this.setDadosLoading(this.formulario.formularioRegisto.hasId());
		Record tpAccaoMapeamentoAnimal = this.formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();

		String formularioCampoNome, formularioCampoValor;

		for (String campo : tpAccaoMapeamentoAnimal.getKeys()) {

			if (campo == null || campo.isEmpty() || !campo.startsWith("campo"))
				continue;

			formularioCampo = this.getCampo(campo);
			if (formularioCampo == null)
				continue;

			formularioCampoValor = tpAccaoMapeamentoAnimal.get(campo);
			formularioCampoNome = this.formulario.formularioPlano.get(campo, "");

			// verificar se o campo se encontra no plano vacinal
			// se não se encontrar, o mapeamento do animal pode preencher automaticamente
			if (formularioCampoNome.isEmpty()) {
				formularioCampo.load(formularioCampoValor);
			}
		}

		for (FormularioCampo campo : this.campos)
			if (campo != null)
				campo.checkManualInput();

		this.setLoading(false);
		this.setDadosLoading(false);
	}

	public boolean isDadosLoading() {
		return (this.dadosLoading);
	}

	public FormularioCampos setDadosLoading(boolean dadosLoading) {
		this.dadosLoading = dadosLoading;
		return this;
	}

	/**
	 * Every row runs pre-validation before any row is validated. The per-separator invalid flags
	 * start fresh on each call. A failing row marks its separator through the page index stored
	 * when the row was built, so a row on page 3 sets invalidos[3]. Each separator's error is then
	 * shown or cleared, and the result is false if any row failed.
	 */
	public boolean validar() {

		boolean valido = true;

		this.onValidation = true;

		this.formulario.formularioSeparadores.invalidos = new boolean[FORMULARIO_MAXIMO_SEPARADORES];

		// inicia as pre-validações
		for (FormularioCampo campo : this.campos)
			if (campo != null)
				campo.onPreValidation();

		for (FormularioCampo campo : this.campos) {

			if (campo != null && !campo.onValidation()) {

				valido &= false;
				this.formulario.formularioSeparadores.invalidos[campo.separador] |= true;
			}
		}

		for (int separador = 0; separador < this.formulario.formularioSeparadores.invalidos.length; separador++)
			this.formulario.formularioSeparadores.showError(separador, this.formulario.formularioSeparadores.invalidos[separador]);

		this.onValidation = false;

		return valido;
	}

	/**
	 * Null and duplicate suggesters are ignored.
	 */
	public FormularioCampos addSugereAnimais(SugerirAnimais sugereAnimais) {
		if (sugereAnimais != null && !this.sugerirAnimaisList.contains(sugereAnimais))
			this.sugerirAnimaisList.add(sugereAnimais);
		return this;
	}

	/**
	 * For each registered suggester whose row has a value the user has not confirmed, and for
	 * which formularioTp1000 finds a non-empty record, appends three lines: the field label, the
	 * row text and a blank line. Returns "" when there are none.
	 */
	public String getCamposAnimaisInvalidos() {

		String msgCamposInvalidos = "";

		FormularioCampoSugerir formularioCampoSugerir;
		FormularioCampo formularioCampo;
		String animalId;
		String campoLabel;

		for (SugerirAnimais sugereAnimais : this.sugerirAnimaisList) {

			formularioCampoSugerir = sugereAnimais.getFormularioCampoSugerir();
			formularioCampo = sugereAnimais.getFormularioCampo();

			animalId = sugereAnimais.getFormularioCampo().optValue();
			campoLabel = formularioCampo.getText();

			if (animalId != null && !animalId.isEmpty() && !formularioCampoSugerir.utilizadorValidou()) {

				Record tp1000 = this.formulario.formularioTp1000.getTp1000(animalId);

				if (tp1000 != null && tp1000.size() != 0) {

					msgCamposInvalidos += "\n" + this.formulario.getString(R.string.campo) + " " + formularioCampo.getLabelText();

					msgCamposInvalidos += "\n" + this.formulario.getString(R.string.animal) + " " + campoLabel;

					msgCamposInvalidos += "\n";
				}
			}
		}

		return msgCamposInvalidos;
	}

	/**
	 * Marks every registered suggester valid, whatever its current state.
	 */
	public void aceitarCamposComAnimaisInvalidos() {

		FormularioCampoSugerir formularioCampoSugerir;

		for (SugerirAnimais sugereAnimais : this.sugerirAnimaisList) {
			formularioCampoSugerir = sugereAnimais.getFormularioCampoSugerir();
			formularioCampoSugerir.valido(true);
		}
	}

	/**
	 * Clears every row, then hides the separators and both buttons.
	 */
	public FormularioCampos clear() {
		for (FormularioCampo formularioCampo : this.campos)
			if (formularioCampo != null)
				formularioCampo.clear();
		this.formulario.formularioSeparadores.hide();
		this.setButtonAnimalInfoVisible(false);
		this.setButtonFotografar(false);
		return this;
	}

	/**
	 * Built on the first call and cached, including an empty result, so later calls never query
	 * again. Entries with a null or empty "campo" are skipped.
	 */
	public ArrayList<String> getCamposPesquisaveis() {
		if (this.camposPesquisa == null) {
			this.camposPesquisa = new ArrayList<>();
			Records records = this.formulario.formularioFunctions.getCamposPesquisaveis();
			if (records != null && records.size() > 0)
				for (Record record : records) {
					String s = record.get("campo");
					if (s != null && !s.isEmpty())
						this.camposPesquisa.add(s);
				}
		}
		return this.camposPesquisa;
	}
}
