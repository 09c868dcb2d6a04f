/*
 * Builds the list of animal species a user can pick and tracks the selected ids, shown either as
 * inline checkboxes or through a selection dialog. The constructor reads the species from racas
 * and counts their planos rows with tipo 1000 and no data_saida, optionally for one criador and
 * expl. It merges species 2 and 3 into one entry with id -1 and, when apenasComAnimais is set and
 * some species has rows, drops the species that have none. Selecting -1 also selects 2 and 3, so
 * selecionadas holds the real ids that buildSqlFilter turns into an SQL IN clause. Each change
 * from the checkboxes or the dialog is reported to the Listener with the shared selecionadas list.
 */
package com.belreza.rcampo2.lib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListSelection;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class EscolherEspecies {

    private Context context;

    /**
     * One Record per entry shown, with id, text and subtext, sorted by text once built; id -1
     * stands for the merged species 2 and 3.
     */
    private Records especies = new Records();
    /**
     * getSelecionadas and the Listener receive this same list object, so holders of it see later
     * changes.
     */
    private ArrayList<Integer> selecionadas = new ArrayList<Integer>();

    private Listener listener;

    /**
     * Every checkbox created by createViewList, used to uncheck the others in single choice mode.
     */
    private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

    /**
     * The ids that the merged entry -1 stands for.
     */
    public static final int[] OVINOS_CAPRINOS = { 2, 3 };

    /**
     * The last mode passed to createViewList, read by the checkbox listeners when they fire.
     */
    private boolean multiEscolha;

    public EscolherEspecies(Context context, boolean apenasComAnimais, ArrayList<Integer> iniciaisSelecionadas) {
        this(context, apenasComAnimais, null, null, iniciaisSelecionadas);
    }

    public EscolherEspecies(Context context, String criador, String expl, ArrayList<Integer> iniciaisSelecionadas) {
        this(context, true, criador, expl, iniciaisSelecionadas);
    }

    public EscolherEspecies(Context context, boolean apenasComAnimais, String criador, String expl, ArrayList<Integer> iniciaisSelecionadas) {
        this.context = context;
        Database db = Database.instance(context);
        // The filter starts with 1=1 so each optional condition can be appended with AND; single
        // quotes in criador and expl are doubled inside the quoted literals.
        String filtroCriador = " 1=1 ";
        if (criador != null) filtroCriador = " 1=1 " + " AND criador = '" + criador.replace("'", "''") + "' ";
        if (expl != null) filtroCriador = filtroCriador + " AND expl = '" + expl.replace("'", "''") + "' ";
        Records especiesRows = db.query("SELECT DISTINCT id_especie, especie FROM racas ORDER BY id_especie");
        boolean alguemTotal = false;
        for (int i = 0; i < especiesRows.size(); i++) {
            Record especieRow = especiesRows.get(i);
            String query = "SELECT COUNT(*) AS total FROM planos WHERE " + filtroCriador + "AND tipo = 1000 AND id_especie = " + especieRow.getAsInt("id_especie") + " AND data_saida IS NULL";
            int total = db.singleAsInt(query);
            // True once any species has at least one row; while it stays false the count filter
            // below is off, so a database with no rows still lists every species.
            alguemTotal |= (total > 0);
            especieRow.set("total", total);
        }
        for (int i = 0; i < especiesRows.size(); i++) {
            Record row = especiesRows.get(i);
            Record nextRow = especiesRows.get(i + 1);
            Record especieItem = new Record();
            // Each pass adds one entry, skips a species without rows, or merges two rows into one
            // entry.
            int rowIdEspecie = row.getAsInt("id_especie");
            // Ovinos (2) e caprinos (3) consecutivos viram um único item com id -1
            if (rowIdEspecie == 2 && nextRow != null && nextRow.getAsInt("id_especie") == 3 && (!alguemTotal || !apenasComAnimais || (row.getAsInt("total") > 0 && nextRow.getAsInt("total") > 0))) {
                // Reached only when both species have rows or the count filter is off; e.g. with
                // apenasComAnimais on and totals 5 and 0, species 2 gets its own entry and 3 is
                // skipped on the next pass.
                especieItem.add("id", String.valueOf(-1));
                especieItem.add("text", row.getOpt("especie") + "/" + nextRow.getOpt("especie"));
                // The two totals are added before the text is joined, e.g. 4 and 6 give 10
                // followed by the animais string.
                especieItem.add("subtext", row.getAsInt("total") + nextRow.getAsInt("total") + " " + context.getString(R.string.animais));
                // Skips the next row, which this entry already covers.
                i++;
            } else if (alguemTotal && apenasComAnimais && row.getAsInt("total") <= 0) {
                continue;
            } else {
                especieItem.add("id", row.getOpt("id_especie"));
                especieItem.add("text", row.getOpt("especie"));
                especieItem.add("subtext", row.getAsInt("total") + " " + context.getString(R.string.animais));
            }
            especies.add(especieItem);
            // Initial selections are applied while entries are built, so an initial -1 also
            // selects 2 and 3.
            Integer idT = especieItem.getAsInteger("id");
            if (iniciaisSelecionadas != null && iniciaisSelecionadas.contains(idT)) select(idT);
        }
        especies.sort("text");
    }

    public int total() {
        return (especies != null) ? especies.size() : 0;
    }

    /**
     * True when the id is an entry's id, or when it is 2 or 3 and the merged entry -1 exists;
     * entries without an id are skipped.
     */
    public boolean contains(Integer id) {
        if (especies == null || especies.size() == 0 || id == null || id.compareTo(0) < -1) return false;
        for (Record especie : especies) {
            Integer especieId = especie.getAsInteger("id");
            if (especieId == null) continue;
            if (especieId.compareTo(id) == 0) return true;
            if (especieId.compareTo(-1) == 0 && (id.compareTo(2) == 0 || id.compareTo(3) == 0)) return true;
        }
        return false;
    }

    public boolean selecionada(Integer id) {
        if (selecionadas == null || selecionadas.size() == 0 || id == null || id.compareTo(0) < -1) return false;
        return selecionadas.contains(id);
    }

    /**
     * Picks the label by origin id: 4 gives the nin string, and any other value, null included,
     * gives sia.
     */
    public static String SiaNin(Context context, Integer idOrigem) {
        return idOrigem != null && idOrigem.compareTo(4) == 0 ? context.getString(R.string.nin) : context.getString(R.string.sia);
    }


    /**
     * The selection decides first: only 4 gives nin, 4 among two or more ids gives sia_nin, and
     * any other non-empty selection gives sia. With nothing selected the same rule applies to the
     * entries through contains(4), where the merged entry counts as one, e.g. entries -1 and 4
     * give sia_nin.
     */
    public String siaNin(Context context) {
        Integer idNin = 4;
        boolean selecionadaNin = selecionada(idNin);
        if (selecionadaNin == true && selecionadas.size() == 1) {
            return context.getString(R.string.nin);
        } else if (selecionadaNin == true && selecionadas.size() >= 2) {
            return context.getString(R.string.sia_nin);
        } else if (selecionadas != null && selecionadas.size() > 0) {
            return context.getString(R.string.sia);
        }
        boolean containsNin = contains(idNin);
        if (containsNin == true && especies.size() == 1) {
            return context.getString(R.string.nin);
        } else if (containsNin == true && especies.size() >= 2) {
            return context.getString(R.string.sia_nin);
        } else {
            return context.getString(R.string.sia);
        }
    }

    public int totalSelecionadas() {
        return (selecionadas != null) ? selecionadas.size() : 0;
    }

    public ArrayList<Integer> getSelecionadas() {
        return selecionadas;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Adds the id once; for -1 it also adds 2 and 3, e.g. selecting -1 on an empty list gives -1,
     * 2, 3.
     */
    public void select(Integer id) {
        if (id == null) return;
        if (selecionadas.contains(id) == false) selecionadas.add(id);
        if (id.compareTo(-1) == 0) {
            for (Integer ovinoCaprino : OVINOS_CAPRINOS) {
                if (selecionadas.contains(ovinoCaprino) == false) selecionadas.add(ovinoCaprino);
            }
        }
    }

    /**
     * remove(Integer) removes by value, not by index; unselecting -1 also drops 2 and 3, while
     * unselecting 2 or 3 alone leaves -1 in place.
     */
    public void unselect(Integer id) {
        if (id == null) return;
        selecionadas.remove(id);
        if (id.compareTo(-1) == 0) {
            for (Integer ovinoCaprino : OVINOS_CAPRINOS) {
                selecionadas.remove(ovinoCaprino);
            }
        }
    }

    public boolean createViewList(LinearLayout container, boolean multiEscolha) {
        // Copies the current selection because the overload below clears selecionadas before
        // reading the initial ids.
        return createViewList(container, multiEscolha, new ArrayList<Integer>(selecionadas));
    }

    /**
     * Returns true after adding a checkbox row for each entry, which needs a container and more
     * than one entry. Otherwise it adds no views, selects the first entry by text (or every entry
     * in multi choice) and returns false.
     */
    public boolean createViewList(LinearLayout container, boolean multiEscolha, ArrayList<Integer> iniciaisSelecionadas) {
        this.multiEscolha = multiEscolha;
        // Starts from an empty selection; only initial ids found among the entries are selected
        // again.
        selecionadas.clear();
        if (especies != null && especies.size() > 1 && container != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            for (final Record especie : especies) {
                final Integer idEspecie = especie.getAsInt("id");
                View checkboxItem = inflater.inflate(R.layout.alert_dialog_list_selection_item, null);
                TextView text = (TextView) checkboxItem.findViewById(R.id.text);
                text.setText(especie.get("text"));
                TextView subtext = (TextView) checkboxItem.findViewById(R.id.subtext);
                subtext.setText(especie.get("subtext"));
                subtext.setVisibility(View.VISIBLE);
                final CheckBox checkBox = (CheckBox) checkboxItem.findViewById(R.id.selected);
                checkBoxes.add(checkBox);
                // In single choice only the first matching initial id is checked, because
                // selecionadas is no longer empty after it.
                if (iniciaisSelecionadas != null && iniciaisSelecionadas.contains(idEspecie) && (multiEscolha == true || selecionadas.size() == 0)) {
                    checkBox.setChecked(true);
                    select(idEspecie);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked == true) {
                            // Checking one box in single choice unchecks the others; each of those
                            // changes fires this listener again, which unselects that id and
                            // reports it. The checked box itself is set to true again, which fires
                            // nothing.
                            if (EscolherEspecies.this.multiEscolha == false) {
                                for (CheckBox localCheckBox : checkBoxes) {
                                    localCheckBox.setChecked(buttonView == localCheckBox);
                                }
                            }
                            select(idEspecie);
                        } else if (isChecked == false) {
                            unselect(idEspecie);
                        }
                        if (listener != null) listener.onSubmit(selecionadas);
                    }
                });
                // Tapping anywhere on the row toggles the checkbox through performClick, which
                // fires the change listener.
                checkboxItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.performClick();
                    }
                });
                container.addView(checkboxItem);
            }
            return true;
        } else if (especies != null) {
            for (Record especie : especies) {
                select(especie.getAsInteger("id"));
                if (multiEscolha == false) break;
            }
        }
        return false;
    }

    public void escolher(boolean multiEscolha) {
        escolher(multiEscolha, selecionadas);
    }

    /**
     * The dialog requires at least one selection and cannot be cancelled; on submit the selection
     * is replaced by the ids parsed from the ;-separated result.
     */
    public void escolher(boolean multiEscolha, Object iniciaisSelecionadas) {
        AlertsDialogListSelection adl = new AlertsDialogListSelection(context, R.string.especies, 0, especies);
        adl.setAsMultiSelection(multiEscolha);
        adl.setCancelable(false);
        adl.setTotalRequired(1);
        adl.setListener(new AlertsDialogListSelection.Listener() {
            @Override
            public boolean shouldSelect(int position, Record record, boolean isSelected) {
                return true;
            }
            @Override
            public void onSubmit(int position, String nenhumaSelecaoText, String escolherTodosText, Record firstSelection, String selected, Records records) {
                ArrayList<Integer> selecionadasInt = TextUtil.toArrayListOfIntegers(selected, ";");
                selecionadas.clear();
                if (selecionadasInt != null) {
                    for(Integer selecionada : selecionadasInt) {
                        // Going through select means a chosen -1 also selects 2 and 3.
                        select(selecionada);
                    }
                }
                if (listener != null) listener.onSubmit(selecionadas);
            }
        });
        // iniciaisSelecionadas may be null (use the current selection), a String already in
        // ;-separated form, or an ArrayList of ids; any other type passes an empty string.
        adl.setSelected((iniciaisSelecionadas == null) ? ListUtil.implode(";", selecionadas) : iniciaisSelecionadas instanceof String ? String.valueOf(iniciaisSelecionadas) : (iniciaisSelecionadas instanceof ArrayList) ? ListUtil.implode(";", (ArrayList<Integer>) iniciaisSelecionadas) : "");
        adl.show();
    }


    /**
     * Returns an empty string when the list is null or empty or the column is empty after
     * TextUtil.trim. Otherwise only positive ids are kept, so null, 0 and -1 are skipped, and
     * ninNoFiltro puts 0 first. A table name gets a dot appended unless it already has one. E.g.
     * table p, column id_especie, ids -1, 2, 3 and ninNoFiltro false give AND p.id_especie IN
     * (2,3).
     */
    public static String buildSqlFilter(String tabelaOrigem, String coluna, ArrayList<Integer> filtroIdEspecie, boolean ninNoFiltro) {
        String sql = "";
        tabelaOrigem = TextUtil.trim(tabelaOrigem);
        coluna = TextUtil.trim(coluna);
        if (filtroIdEspecie == null || filtroIdEspecie.size() == 0 || coluna.isEmpty()) return sql;
        if (tabelaOrigem.isEmpty() == false && tabelaOrigem.contains(".") == false) {
            tabelaOrigem = tabelaOrigem + ".";
        }
        String sqlSeleciondas = "";
        if (ninNoFiltro) sqlSeleciondas = sqlSeleciondas + "0";
        for(Integer selecionada : filtroIdEspecie) {
            if (selecionada == null || selecionada.compareTo(0) <= 0) continue;
            if (sqlSeleciondas.isEmpty() == false) sqlSeleciondas = sqlSeleciondas + ",";
            sqlSeleciondas = sqlSeleciondas + selecionada;
        }
        sql = " AND " + tabelaOrigem + coluna + " IN (" + sqlSeleciondas + ") ";
        return sql;
    }

    /**
     * Receives the shared selecionadas list after every change.
     */
    public static interface Listener {
        void onSubmit(ArrayList<Integer> selecionadas);
    }

}
