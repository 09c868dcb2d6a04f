/*
 * Builds the picker for a male parent: a chain of species, breed and male lists drawn from one SQL
 * join over creators, plans of type 1000 and breeds, plus top-menu actions. setDataParto derives a
 * minimum birth date from the birth date and the month interval; show turns it into the base WHERE
 * clause, and each list's onQuery appends the search text and wraps everything in its own grouped
 * SELECT. Occurrences are left-joined so each row can count them, and an occurrence matches only
 * if the birth date falls 265 to 295 days after it. mostrarFiltroComOcorrencias must run before
 * preLoad, which reads its flag once when building the menus.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.picklist.PickList;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttribute;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttributes;
import com.belreza.rcampo2.lib.ui.picklist.PickListTopMenu;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;

public class PickDistribuicaoEfetivo extends Pick {

	/**
	 * Restricts males to this holding's nif and marca; it is the starting filter of the first top
	 * menu, and that menu toggles back to it.
	 */
	private final String sqlFiltroExploracao;
	/**
	 * Shared FROM clause for all three lists, so the species, breed and male queries see the same
	 * joined rows; racas is matched on macho.campo21 and campo23, the same fields the create-new
	 * intent fills with the selected species and breed.
	 */
	private final String sqlFrom;
	private DateTimeLocal dataParto;
	private boolean shouldShowOcorrencias;
	/**
	 * Base WHERE clause, rebuilt on each show; show must run before any onQuery uses it.
	 */
	private String sqlFiltro;

	private final String marca;
	private final String nif;
	private final int intervaloNascimentoMinimo;
	/**
	 * Birth date moved back by intervaloNascimentoMinimo months; males born after it are hidden
	 * from the list or rejected on selection.
	 */
	private DateTimeLocal dataNascimentoMinima;

	public PickDistribuicaoEfetivo(FormularioCampo formularioCampo, int intervaloNascimentoMinimo) {
		super(formularioCampo);

		this.intervaloNascimentoMinimo = intervaloNascimentoMinimo;

		nif = formulario.exploracao.getNif();
		marca = formulario.exploracao.getMarca();

		sqlFrom =
				" criadores AS c " +
				"INNER JOIN planos AS macho ON c.nif = macho.criador AND c.expl = macho.expl AND macho.tipo = 1000 " +
				EscolherEspecies.buildSqlFilter("macho", "id_especie", formulario.especies, true) +
				" INNER JOIN racas AS raca ON raca.id_especie = macho.campo21 AND raca.n_raca = macho.campo23 ";

		sqlFiltroExploracao = " AND macho.criador = '" + nif + "' AND macho.expl = '" + marca + "' ";
	}

	/**
	 * Two instances are built from the same value so that shifting dataNascimentoMinima does not
	 * shift dataParto. With an interval of 24, the minimum is the birth date 24 months earlier.
	 */
	public void setDataParto(Object value) {
		dataParto = DateTimeLocal.instance(value);

		dataNascimentoMinima = DateTimeLocal.instance(value);
		dataNascimentoMinima.minusMonths(intervaloNascimentoMinimo);
	}

	public void mostrarFiltroComOcorrencias(boolean value) {
		this.shouldShowOcorrencias = value;
	}

	/**
	 * A LEFT JOIN keeps males without occurrences, with a count of zero. An occurrence matches
	 * when its cow equals the current animal's optSia value, its bull equals macho.campo1 with
	 * spaces removed, and the birth date lies 265 to 295 days after the occurrence date. With no
	 * birth date, 1 = 0 makes the join match nothing, so every total_ocorrencias is zero.
	 */
	private String getSqlInnerJoinOcorrencias() {
		String sql = "LEFT JOIN ocorrencias AS o ON o.vaca = '" + formulario.formularioTp1000.optSia(false) + "'" +
				" AND o.touro = REPLACE(macho.campo1, ' ', '')";

		if (null != dataParto && dataParto.hasDateTime()) {
			sql += " AND '" + dataParto.str().date() + "'" + " BETWEEN DATE(o.data_ocorrencia, '+265 day')" +
					" AND DATE(o.data_ocorrencia, '+295 day') ";
		} else {
			sql += " AND 1 = 0 ";
		}

		return sql;
	}

	@Override
	public void show() {
		// The filter is rebuilt from scratch on each call, so a changed birth date does not stack
		// clauses; only males with campo7 = 'M' are listed.
		sqlFiltro = " macho.campo7 = 'M' ";

		// Males whose campo5 is null, empty or all zeros pass, so those without a birth date stay
		// listed; the others must be born on or before the minimum date.
		if (null != dataNascimentoMinima && dataNascimentoMinima.hasDateTime()) {
			sqlFiltro +=
					" AND (campo5 IS NULL OR campo5 = '' OR campo5 = '0000-00-00' OR DATE(campo5) <= DATE('" +
							dataNascimentoMinima.str().date() + "')) ";
		}

		super.show();
	}

	public DateTimeLocal getDataParto() {
		return dataParto;
	}

	public DateTimeLocal getDataNascimentoMinima() {
		return dataNascimentoMinima;
	}

	@Override
	public void preLoad() {
		// PickLists is called on the class, and each add appends, so earlier menus and lists are
		// cleared first.
		PickLists.clear();
		PickLists.add(
				new PickListTopMenu(formulario.getString(R.string.todas))
				{
					// False while only this holding is shown; each click flips it.
					public boolean verTodos;

					@Override
					public void load(PickLists pickLists, PickList pickList) {
						// viewMenuItem may not exist yet on the first load; when it does, it is
						// relabelled with the current title.
						if (viewMenuItem != null) {
							viewMenuItem.setTitle(title);
							viewMenuItem.setTitleCondensed(titleCondensed);
							viewMenuItem.setVisible(true);
						}
					}

					@Override
					public void click(PickLists pickLists, PickList pickList) {
						verTodos = !verTodos;

						// The title names the option the next click switches to: while all
						// holdings are shown it reads propria, otherwise todas.
						if (verTodos) {
							filter = " AND 1 = 1 ";

							title = formulario.getString(R.string.propria);
							titleCondensed = formulario.getString(R.string.propria);

							Toast.makeText(pickLists, R.string.mostrar_de_todas_as_exploracoes, Toast.LENGTH_SHORT).show();
						} else {
							filter = sqlFiltroExploracao;

							title = formulario.getString(R.string.todas);
							titleCondensed = formulario.getString(R.string.todas);

							Toast.makeText(
									pickLists,
									formulario.getString(R.string.mostrar_da_propria_exploracao) +
											" " + nif + " " + marca,
									Toast.LENGTH_SHORT).show();
						}

						// Reloading the menu item applies the new title before the lists are
						// refreshed with the new filter.
						load(pickLists, pickList);
						pickLists.refresh();
					}
				}.setFilter(sqlFiltroExploracao)
		);

		// Not offered for project eexpl. Choosing it returns _id 0 and value 0;Desconhecido to the
		// caller and closes the picker without a male record.
		if (!user.isProject("eexpl")) {
			PickLists.add(
					new PickListTopMenu(formulario.getString(R.string.desconhecido), formulario.getString(R.string.desc_))
			{
				@Override
				public void click(PickLists pickLists, PickList pickList)
				{
					Bundle bundle = pickLists.getIntent().getExtras();

					bundle.putString("_id", "0");
					bundle.putString("value", "0;Desconhecido");

					pickLists.setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
					pickLists.finish();
				}
			}
			);
		}

		// Create-new is offered only for the listed projects and only when the form allows new
		// animals.
		if (user.isProject("apcrf", "contrastes", "ia") && formulario.podeCriarNovosAnimais()) {
			PickLists.add(
					new PickListTopMenu(formulario.getString(R.string.criar_novo), formulario.getString(R.string.novo))
			{
				@Override
				public void click(final PickLists pickLists, PickList pickList)
				{
					// The static listener is cleared first, so an earlier picker's checks cannot
					// apply if this click returns early.
					FormularioCriarNovoAnimal.listener = null;

					// Creating requires a minimum birth date, which exists only after setDataParto
					// was given a date; the intent below also sends it.
					if (null == dataNascimentoMinima || !dataNascimentoMinima.hasDateTime()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
						builder.setMessage(R.string.indique_uma_data_de_parto);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
						return;
					}

					// Decides whether the new male may be saved. If pais is empty, the animal is
					// accepted unless its birth date is after the minimum: with an interval of 24
					// months, a male born 20 months before the birth date compares greater and is
					// rejected with a warning. If pais has records, the animal already exists and
					// is refused with a message; a null animal with no records is refused without
					// one.
					FormularioCriarNovoAnimal.listener = new FormularioCriarNovoAnimal.Listener() {
						@Override
						public boolean podeGravar(Context context, Animal animal, Records pais) {
							if (null != animal && Database.size(pais) == 0) {
								DateTimeBase dataNascimento = animal.getDataNascimento();

								if (null != dataNascimento && dataNascimento.hasDateTime()) {
									int compare = 0;

									if (null != dataNascimentoMinima && dataNascimentoMinima.hasDateTime()) {
										compare = dataNascimento.compareTo(dataNascimentoMinima);
									}

									if (compare > 0) {
										String strDataNascimento = dataNascimento.str().date();

										String periodoCampo = new CalcularPeriodo(formulario, strDataNascimento, "AMD")
												.toString().toUpperCase();

										AlertDialog.Builder bld = new AlertDialog.Builder(context);
										bld.setTitle(R.string.atencao);
										bld.setMessage(formulario.getString(R.string.a_data_de_nascimeto_e_inferior_a_meses_de_parto, strDataNascimento, periodoCampo, String.valueOf(intervaloNascimentoMinimo), dataParto.str().date()));
										bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										bld.show();

										return false;
									}
								}

								return true;
							}

							if (Database.size(pais) > 0) {
								AlertDialog.Builder bld = new AlertDialog.Builder(context);
								bld.setTitle(R.string.atencao);
								bld.setMessage(R.string.o_animal_que_esta_a_tentar_criar_ja_existe);
								bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								bld.show();
							}

							return false;
						}
					};

					String especie = PickListAttributes.getSelected().get("id_especie");
					String raca = PickListAttributes.getSelected().get("n_raca");
					String pesquisa = pickLists.getPesquisaText();
					// Both fields must be filled on the creation form; the sex is also preset to M
					// below.
					final ArrayList<String> camposObrigatorios = new ArrayList<String>();

					camposObrigatorios.add("campo7"); // Sexo
					camposObrigatorios.add("campo6");

					Intent intent = new Intent(pickLists, FormularioCriarNovoAnimal.class);

					// For genpro forms that use all animals, the fixed values SNIF-TEMP and
					// SEXPL-TEMP are sent instead of this holding's nif and marca.
					if (formulario.user.isProject("genpro") && formulario.utilizaTodosOsAnimais()) {
						intent.putExtra("criador", "SNIF-TEMP");
						intent.putExtra("expl", "SEXPL-TEMP");
					} else {
						intent.putExtra("criador", nif);
						intent.putExtra("expl", marca);
					}

					intent.putExtra("tipo", formulario.tipo);
					intent.putExtra("campo21", especie);
					intent.putExtra("campo23", raca);
					intent.putExtra("input", pesquisa);
					intent.putExtra("animal_sexo", "M");
					intent.putExtra("formato_identificacao_animal", formulario.formularioTp1000.formatoIdentificacao.getFormato());
					intent.putStringArrayListExtra("campos_obrigatorios", camposObrigatorios);
					intent.putExtra("animal_id_campo", "campo1");
					intent.putExtra("data_nascimento_minima", dataNascimentoMinima.str().date());
					intent.putIntegerArrayListExtra("especies", formulario.especies);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					pickLists.startActivityForResult(intent, 0);
				}
			}
			);
		}

		if (shouldShowOcorrencias) {
			PickLists.add(
					new PickListTopMenu(formulario.getString(R.string.ocorrencias), formulario.getString(R.string.ocorr))
			{
				// 0 while all males are listed, 1 while only those with a matching occurrence are;
				// it alternates on each click.
				int current = 0;

				@Override
				public void click(PickLists pickLists, final PickList pickList) {
					// Without a birth date the occurrence join matches nothing, so filtering would
					// empty the list; the click is refused instead.
					if (null == dataParto || !dataParto.hasDateTime()) {
						formulario.toastLong(R.string.indique_a_data_de_parto);
						return;
					}

					current = current >= 1 ? 0 : current + 1;

					if (current == 0) {
						viewMenuItem.setTitle(formulario.getString(R.string.ocorrencias));
						viewMenuItem.setTitleCondensed(formulario.getString(R.string.ocorr));

						formulario.toastLong(R.string.a_mostrar_todos);

						setFilter("");
					} else {
						viewMenuItem.setTitle(formulario.getString(R.string.todos));
						viewMenuItem.setTitleCondensed(formulario.getString(R.string.todos));

						formulario.toastLong(R.string.com_ocorrencias);

						// A non-null o.id keeps only rows that joined at least one occurrence.
						setFilter("o.id IS NOT NULL");
					}

					load(pickLists, pickList);
					pickList.refresh();
				}
			}
			);
		}

		PickListAttribute especie = new PickListAttribute();
		especie.setTitle(formulario.getString(R.string.especie));
		especie.setListener(new PickListAttribute.Listener() {
			@Override
			public boolean podeSelecionar(Context context, String query, Record item) {
				return true;
			}

			@Override
			public String onQuery(String query, String sql) {
				// Single quotes are doubled so the search text stays inside its SQL string
				// literals; the text is matched against plain and normalised species and breed
				// names.
				if (!query.isEmpty()) {
					query = query.replace("'", "''");
					sql += " AND (raca.especie LIKE '%" + query + "%' OR raca.especie_normalizado LIKE '%" + query + "%' " +
							"OR raca.raca LIKE '%" + query + "%' OR raca.raca_normalizado LIKE '%" + query + "%' )";
				}

				// The incoming sql fragment follows sqlFiltro inside the WHERE clause; rows are
				// grouped per species, counting distinct breeds and matched occurrences.
				sql =
						"SELECT raca.id_especie, raca.especie, raca.especie_normalizado, " +
								"COUNT(DISTINCT raca.n_raca) AS total, " +
								"COUNT(DISTINCT o.id) AS total_ocorrencias " +
								"FROM " + sqlFrom + " " + getSqlInnerJoinOcorrencias() +
								"WHERE " + sqlFiltro + " " + sql + " " +
								"GROUP BY raca.id_especie, raca.especie, raca.especie_normalizado " +
								"ORDER BY raca.especie_normalizado";

				return sql;
			}
		});
		especie.setLine("{especie}");
		especie.setLine2("{total} " + formulario.getString(R.string.racas));
		especie.setKey("id_especie");
		PickLists.add(especie);

		PickListAttribute raca_ = new PickListAttribute();
		raca_.setTitle(formulario.getString(R.string.raca));
		raca_.setListener(new PickListAttribute.Listener() {
			@Override
			public boolean podeSelecionar(Context context, String query, Record item) {
				return true;
			}

			@Override
			public String onQuery(String query, String sql_) {
				if (!query.isEmpty()) {
					query = query.replace("'", "''");
					sql_ += " AND (raca.raca LIKE '%" + query + "%' OR raca.raca_normalizado " +
							" LIKE '%" + query + "%' OR macho.campo1 LIKE '%" + query + "%' " +
							"OR macho.campo4 LIKE '%" + query + "%' " +
							"OR macho.campo20 LIKE '%" + query + "%' )";
				}

				// One row per breed, counting distinct males and matched occurrences under the
				// same filters.
				sql_ =
						"SELECT raca.id_especie, raca.especie, raca.especie_normalizado, " +
								"raca.n_raca, raca.raca, raca.raca_normalizado, " +
								"COUNT(DISTINCT macho._id) AS total, COUNT(DISTINCT o.id) AS total_ocorrencias " +
								"FROM " + sqlFrom +
								getSqlInnerJoinOcorrencias() +
								"WHERE " + sqlFiltro + " " + sql_ + " " +
								"GROUP BY raca.id_especie, raca.especie, raca.especie_normalizado, " +
								"raca.n_raca, raca.raca, raca.raca_normalizado " +
								"ORDER BY raca.raca_normalizado";

				return sql_;
			}
		});
		raca_.setLine("{raca}");
		raca_.setLine2("{especie} {total} " + formulario.getString(R.string.macho_s));
		raca_.setKey("n_raca");
		PickLists.add(raca_);

		PickListAttribute campo1 = new PickListAttribute();
		campo1.setTitle(formulario.getString(R.string.progenitor));
		campo1.setListener(new PickListAttribute.Listener() {
			@Override
			public boolean podeSelecionar(Context context, String query, Record item) {
				// With a minimum date, a male is refused with a warning when its campo5 birth date
				// is later than the minimum; a male with no readable birth date is accepted.
				if (null != dataNascimentoMinima && dataNascimentoMinima.hasDateTime()) {
					if (Database.size(item) > 0) {
						DateTimeBase dataNascimento = item.getAsDateTimeLocal("campo5");

						if (null != dataNascimento && dataNascimento.hasDateTime()) {
							int compare = dataNascimento.compareTo(dataNascimentoMinima);

							if (compare > 0) {
								String strDataNascimento = dataNascimento.str().date();

								String periodoCampo = new CalcularPeriodo(formulario, strDataNascimento, "AMD")
										.toString().toUpperCase();

								AlertDialog.Builder bld = new AlertDialog.Builder(context);
								bld.setTitle(R.string.atencao);
								bld.setMessage(formulario.getString(R.string.a_data_de_nascimeto_e_inferior_a_meses_de_parto, strDataNascimento, periodoCampo, String.valueOf(intervaloNascimentoMinimo), dataParto.str().date()));
								bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								bld.show();

								return false;
							}
						}

						return true;
					}
				}

				// Without a minimum birth date any male can be selected, but without a record
				// nothing can.
				return (null == dataNascimentoMinima || !dataNascimentoMinima.hasDateTime()) && Database.size(item) > 0;
			}

			@Override
			public String onQuery(String query, String sql) {
				if (!query.isEmpty()) {
					query = query.replace("'", "''");
					sql += " AND (macho.campo1 LIKE '%" + query + "%' OR macho.campo4 LIKE '%" + query + "%' " +
							"OR macho.campo20 LIKE '%" + query + "%' )";
				}

				// The _id is prefixed with planos, so male 42 gives planos42; grouping by
				// macho._id gives one row per male with its occurrence count.
				sql =
						"SELECT 'planos' || macho._id AS _id, raca.id_especie, raca.especie, " +
								"raca.especie_normalizado, raca.n_raca, " +
								"raca.raca, raca.raca_normalizado, macho.criador, " +
								"macho.expl, c.nome as criador_nome, macho.campo1, " +
								"macho.campo4, macho.campo5, macho.campo20, COUNT(DISTINCT o.id) AS total_ocorrencias " +
								"FROM " + sqlFrom +
								getSqlInnerJoinOcorrencias() +
								"WHERE " + sqlFiltro + " " + sql + " " +
								"GROUP BY macho._id " +
								"ORDER BY macho.criador, macho.expl, macho.campo20";

				return sql;
			}
		});
		campo1.setLine("{campo20} {campo1} {campo4}");
		campo1.setLine2("{criador} {expl} " + formulario.getString(R.string.dn) + ": {campo5} {raca}");
		campo1.setKey("_id");
		PickLists.add(campo1);
	}
}
