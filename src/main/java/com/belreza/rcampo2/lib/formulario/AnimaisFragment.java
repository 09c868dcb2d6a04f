/*
 * Fragment that lets the user pick an animal of the current holding for the form's temporary
 * record. It searches the planos table and shows, for each animal, how many records of the form's
 * action type exist on the form's event date. onViewCreated shows a blocking progress dialog whose
 * show listener starts the first search; later searches come from typing or the filter menu,
 * cancel the previous AsyncTask, run internalPesquisa in the background, and fill the list in
 * onPostExecute. Picking an animal with records offers to replace one of them, to add another, or
 * to cancel; picking one without records sets it directly. set must be called before the view is
 * created, since nearly every method reads from the Formulario.
 */
package com.belreza.rcampo2.lib.formulario;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Especie;
import com.belreza.rcampo2.lib.animal.Raca;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;
import java.util.List;

public class AnimaisFragment extends Fragment
{
	/**
	 * Host activity that supplies the database, holding, action type and event date; it stays null
	 * until set is called.
	 */
	private Formulario formulario;
	/**
	 * Lock taken by onPostExecute, which runs on the main thread.
	 */
	private final Object objectLoading = new Object();

	private AlertsDialogList alertsDialogList;
	/**
	 * 0 limits the search to animals without a record for this event, and 1 lists the whole herd;
	 * it starts at 0.
	 */
	private int filtro;

	private TextBox textBoxPesquisa;
	private AnimaisRecyclerView animaisRecyclerView;
	private TextView textViewExistentes;
	private TextView textViewResultados;
	private ProgressDialog progressDialog;
	/**
	 * Most recent search, kept so that a new search can cancel it before starting.
	 */
	private AsyncTask<Criterio, Object, List<Animal>> asyncTask;

	public void set(Formulario formulario)
	{
		this.formulario = formulario;
	}

	/**
	 * Quotes any value as an SQL string literal through String.valueOf, so null becomes the quoted
	 * text null.
	 */
	private static String sqlText(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Lists the animal's records for this holding, action type and event date, newest first. On
	 * selection it replaces the chosen record, found by its _id, with this animal and then clears
	 * the fragment stack. Any earlier list dialog is dismissed first, so only one stays open.
	 */
	private void	mostarLista(Animal animal)
	{
		UIUtil.dismiss(alertsDialogList);

		final Animal animalSelecionado = animal;
		Records todosRegistosDoAnimal = formulario.database.query("SELECT * FROM dados WHERE criador = " + sqlText(formulario.exploracao.getNif()) + " AND expl = " + sqlText(formulario.exploracao.getMarca()) + " AND tipo = " + formulario.tipo + " AND data_acont = " + sqlText(formulario.dataAcontecimento) + " AND animal = " + sqlText(animalSelecionado.getAnimalId()) + " ORDER BY data DESC");

		final AlertsDialogList alertsDialogList = new AlertsDialogList(formulario, animalSelecionado.getIdentificacao());
		alertsDialogList.addIdFormat("{_id}");
		alertsDialogList.addTextFormat(formulario.getString(R.string.registo) + " {data}");
		alertsDialogList.setMessage(formulario.getString(R.string.escolha_qual_o_registo_que_pretende_substituir));
		alertsDialogList.addNegativeButton(formulario.getString(R.string.cancelar), new AlertsDialogInterface.OnClickListener()
		{
			@Override
			public boolean onClick(View view, int i)
			{
				UIUtil.dismiss(alertsDialogList);
				return false;
			}
		});
		alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener()
		{
			@Override
			public void onSelect(String selectedId, String selectedText, Record selectedRecord, int position)
			{
				formulario.formularioRegistoTemporario.substituirAnimalRegisto(animalSelecionado, TextUtil.toInt(selectedId));
				formulario.fragmentsManager.clear();
				UIUtil.dismiss(alertsDialogList);
			}
		});
		alertsDialogList.fetch(todosRegistosDoAnimal);
		alertsDialogList.show();

		this.alertsDialogList = alertsDialogList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.formulario_registo_temporario_animais, container, false);

		//lista
		RecyclerView recyclerViewAnimais = v.findViewById(R.id.lista);
		animaisRecyclerView = new AnimaisRecyclerView(recyclerViewAnimais, new AnimaisRecyclerView.Listener()
		{
			// Holds the last selected animal so that the dialog buttons act on it.
			private Animal animal;

			@Override
			public void onSelect(int _position, Animal _animal)
			{
				animal = _animal;

				// An animal that already has records gets a choice; the button that creates a new
				// record only appears when the action type allows several records of an animal on
				// the same day.
				if(_animal.comRegisto())
				{
					AlertDialog.Builder popup = new AlertDialog.Builder(formulario);
					popup.setTitle(R.string.atencao);
					popup.setMessage(formulario.getString(R.string.o_animal_ja_tem_registos, animal.getIdentificacao()));
					popup.setPositiveButton(R.string.substituir_registo, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							mostarLista(animal);
							dialog.dismiss();
						}
					});
					if(formulario.formularioTipoAccao.permiteVariosRegistosDoAnimalNoMesmoDia)
					{
						popup.setNegativeButton(R.string.criar_novo_registo, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								formulario.formularioRegistoTemporario.criarNovoRegisto(animal);
								formulario.fragmentsManager.clear();
								dialog.dismiss();
							}
						});
					}
					popup.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					popup.show();

				}
				else
				{
					formulario.formularioRegistoTemporario.setAnimal(animal);
					formulario.fragmentsManager.clear();
				}
			}
		});

		textViewExistentes = v.findViewById(R.id.total_efetivo);
		textViewResultados = v.findViewById(R.id.total_encontrado);

		textBoxPesquisa = (TextBox) v.findViewById(R.id.pesquisar);
		textBoxPesquisa.setListener(new TextBox.Listener()
		{
			@Override
			public void onTextChange(String text)
			{
				pesquisa(text);
			}

			@Override
			public void onFocus(TextBox textBox, boolean b)
			{

			}

			@Override
			public boolean onTouch(TextBox textBox, MotionEvent motionEvent)
			{
				return false;
			}
		});

		setTotalExistentes();

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(formulario.getString(R.string.a_carregar_animais));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// The first search starts only once the dialog is showing, so the dismiss in onPostExecute
		// cannot run before the dialog is visible.
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				pesquisa();
			}
		});
		progressDialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears the host's items so that only this fragment's menu shows.
		menu.clear();

		inflater.inflate(R.menu.formulario_registo_temporario_animais, menu);

		MenuItem itemFiltrar, itemCancelar;
		itemCancelar = menu.findItem(R.id.cancelar);
		itemCancelar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				formulario.fragmentsManager.clear();
				return false;
			}
		});

		itemFiltrar = menu.findItem(R.id.filtrar);
		itemFiltrar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				// Toggles the filter. The title shows the mode the next tap switches to, while the
				// toast names the mode now active; e.g. from 0 the list becomes all animals and
				// the title reads "without record".
				if(filtro == 0)
				{
					filtro = 1;
					menuItem.setTitle(R.string.sem_registo);
					formulario.toast(R.string.todos_os_animais_do_efetivo, 0);
				}
				else
				{
					filtro = 0;
					menuItem.setTitle(R.string.todos);
					formulario.toast(R.string.animais_sem_registo, 0);
				}
				pesquisa(filtro);
				return false;
			}
		});

		User user = User.instance(getContext());
		MenuItem itemIr = menu.findItem(R.id.criar_novo_animal);
		itemIr.setVisible(user.entidadePodeCriarNovosAnimais());
		itemIr.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				//reset ao listener estático
				FormularioCriarNovoAnimal.listener = null;
				Intent intent = new Intent(getActivity(), FormularioCriarNovoAnimal.class);
				// For the genpro project, when the form uses all animals, the fixed SNIF-TEMP and
				// SEXPL-TEMP codes are sent instead of the current holding.
				if(formulario.user.isProject("genpro") && formulario.utilizaTodosOsAnimais())
				{
					intent.putExtra("criador", "SNIF-TEMP");
					intent.putExtra("expl", "SEXPL-TEMP");
				}
				else
				{
					intent.putExtra("criador", formulario.exploracao.getNif());
					intent.putExtra("expl", formulario.exploracao.getMarca());
				}
				intent.putExtra("tipo", formulario.tipo);
				intent.putIntegerArrayListExtra("especies", formulario.especies);
				intent.putExtra("formato_identificacao_animal", formulario.formularioTp1000.formatoIdentificacao.getFormato());
				intent.putExtra("animal_sexo", formulario.formularioFunctions.getTipoAccao().get("animal_sexo", ""));
				// The current search text is passed to the new-animal form as its input.
				intent.putExtra("input", textBoxPesquisa.getText().toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Request code 20 is matched in onActivityResult.
				startActivityForResult(intent, 20);

				Keyboard.hide(getActivity());

				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 20)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// A null result intent is treated as an empty bundle, so the lookups below fall
				// back to 0 and to no fields.
				Bundle bundle = (data != null) ? data.getExtras() : new Bundle();

				int result = bundle.getInt("result", 0);
				// A result of 0, which is also the value when it is missing, refreshes the herd
				// total.
				if(result == 0)
				{
					setTotalExistentes();
				}

				//procura por um dos campos
				String auxCod = "";
				// The first non-blank value, taken in this order, becomes the new search text; if
				// none is found, the search box is set to empty.
				String[] campos = new String[]{"campo1", "campo13", "campo3", "campo2"};
				for(String campo : campos)
				{
					if(bundle.containsKey(campo))
					{
						auxCod = bundle.getString(campo);
						auxCod = auxCod != null ? auxCod.trim() : "";
						if(!auxCod.isEmpty())
						{
							break;
						}
					}
				}


				textBoxPesquisa.setText(auxCod);
				textBoxPesquisa.setSelection(auxCod.length());
			}
		}
	}

	@Override
	public void onDestroyOptionsMenu()
	{
		super.onDestroyOptionsMenu();
	}

	private void pesquisa(int _filtro)
	{
		Criterio criterio = new Criterio();
		criterio.text = textBoxPesquisa.getText().toString();
		criterio.filtro = _filtro;

		pesquisa(criterio);
	}

	private void pesquisa(String _text)
	{
		Criterio criterio = new Criterio();
		criterio.text = _text;
		criterio.filtro = filtro;

		pesquisa(criterio);
	}

	private void pesquisa()
	{
		Criterio criterio = new Criterio();
		criterio.text = textBoxPesquisa.getText().toString();
		criterio.filtro = filtro;

		pesquisa(criterio);
	}

	private void pesquisa(Criterio _criterio)
	{
		// Cancelling with true interrupts the running background thread, and AsyncTask skips
		// onPostExecute for a cancelled task, so only the newest search updates the list.
		if(asyncTask != null)
		{
			asyncTask.cancel(true);
		}
		asyncTask = new AsyncTask<Criterio, Object, List<Animal>>()
		{
			private Criterio criterio;

			@Override
			protected List<Animal> doInBackground(Criterio... params)
			{
				// A missing criterion falls back to null text with filtro 0, which lists only
				// animals without a record.
				if(params != null && params.length > 0 && params[0] != null)
				{
					criterio = params[0];
				}
				else
				{
					criterio = new Criterio();
				}

				List<Animal> list = internalPesquisa(criterio);

				return list;
			}

			@Override
			protected void onPostExecute(List<Animal> result)
			{
				synchronized(objectLoading)
				{
					// result is never null here, because internalPesquisa always returns a list.
					int total = result.size();
					textViewResultados.setText(formulario.getString(R.string.total_resultados, total));

					animaisRecyclerView.fetch(result, criterio);

					UIUtil.dismiss(progressDialog);
				}
			}
		};
		asyncTask.execute(_criterio);
	}

	/**
	 * Search input: free text plus the filter mode described at filtro.
	 */
	class Criterio
	{
		String text;
		int filtro;

		boolean isEmpty()
		{
			return text == null || text.isEmpty();
		}
	}

	/**
	 * Counts the animals of type 1000 in planos for this holding that have no exit date,
	 * regardless of the search text and filter; the label is only updated when the view exists.
	 */
	private int setTotalExistentes()
	{
		int total = 0;
		total = formulario.database.singleAsInt("SELECT COUNT(a._id) AS total FROM planos AS a WHERE a.criador = " + sqlText(formulario.exploracao.getNif()) + " AND a.expl = " + sqlText(formulario.exploracao.getMarca()) + " AND a.tipo = 1000 AND a.data_saida IS NULL");
		if(textViewExistentes != null)
		{
			textViewExistentes.setText(formulario.getString(R.string.total_existentes, total));
		}
		return total;
	}

	private List<Animal> internalPesquisa(Criterio _criterio)
	{
		List<Animal> list = new ArrayList<>();


		// Each filter piece begins with AND so that it can be appended after the fixed WHERE
		// conditions.
		String where = "";
		if(_criterio != null)
		{
			// With filtro 0 only animals with no joined record remain, because the LEFT JOIN
			// yields a null d._id for them.
			if(_criterio.filtro == 0)
			{
				where += " AND d._id IS NULL";
			}
			if(!_criterio.isEmpty())
			{
				where += formulario.tipoAccaoParametroPesquisa.withPesquisa(_criterio.text).withPrefix("a").buildSqlFilter();
			}
		}

		// Returns one row per animal. The LEFT JOIN brings in that animal's records of the form's
		// type on the event date, giving their count, the latest timezone value and the highest
		// dia_sequencia; an animal without records gets a count of 0.
		String sql = "SELECT a.*, COUNT(d._id) AS total_registos, MAX(d.timezone) AS data_ultimo_registo, MAX(d.dia_sequencia) AS ultimo_dia_sequencia FROM planos AS a " +
				"LEFT JOIN dados AS d ON d.criador = a.criador AND d.expl = a.expl AND d.tipo = " + formulario.tipo + " AND d.data_acont = " + sqlText(formulario.dataAcontecimento) + " AND d.animal = a.animal " +
				"WHERE a.criador = " + sqlText(formulario.exploracao.getNif()) + " AND a.expl = " + sqlText(formulario.exploracao.getMarca()) + " AND a.tipo = 1000 " +
				where +
				" GROUP BY a._id";
		Records cursor = formulario.database.query(sql);

		if(cursor != null && cursor.size() > 0)
		{
			for(Record record : cursor)
			{
				String identificacao, sexo, racaNome;
				String animalId = record.getOpt("animal");
				String dataNascimento = record.getOpt("campo5");

				sexo = TextUtil.sexo(formulario, record.getOpt("campo7"));
				identificacao = formulario.formularioTp1000.getIdentificacao(record);

				// Falls back to unknown breed. With a known species it shows the species name,
				// plus " / breed" when the breed is also known, e.g. species A with breed B gives
				// "A / B".
				racaNome = formulario.getString(R.string.raca_desconhecida);

				DateTimeBase ultimoRegisto = record.getAsDateTimeLocal("data_ultimo_registo");
				int totalRegistos = record.getAsInt("total_registos");
				int ultimoDiaSequencia = record.getAsInt("ultimo_dia_sequencia");

				Especie especie = formulario.user.getEspecies().get(record.getOpt("campo21"));
				if(especie != null)
				{
					racaNome = especie.getNome();

					Raca raca = especie.getRacas().get(record.getOpt("campo23"));
					if(raca != null)
					{
						racaNome += " / " + raca.getNome();
					}
				}

				// The "has record" text needs both a count above 0 and a last-record time that
				// holds a date and time; otherwise "no record yet" is shown.
				String descricaoRegisto = (totalRegistos > 0 && ultimoRegisto != null && ultimoRegisto.hasDateTime()) ? formulario.getString(R.string.com_registo_momento, ultimoRegisto.str().moment(formulario)) : formulario.getString(R.string.ainda_sem_registo);

				CalcularPeriodo  idade = new CalcularPeriodo(formulario, dataNascimento, "AM");

				Animal animal = new Animal(animalId, identificacao);
				animal.setIdade(idade.toString());
				animal.setDataNascimento(dataNascimento);
				animal.setSexo(sexo);
				animal.setRaca(racaNome);
				animal.setDescricaoRegisto(descricaoRegisto);
				animal.setTp1000(record);
				animal.setTotalRegistos(totalRegistos);
				animal.setUltimoDiaSequencia(ultimoDiaSequencia);

				list.add(animal);
			}
		}

		return list;
	}
}
