/*
 * Sets up a two-step picker over the racas table, species first and then breed, and starts the
 * PickLists activity for a result. Both steps limit rows with a species filter built once in the
 * constructor from the given ids. The breed step's query lists every matching breed, and
 * createQuery then narrows it to the species chosen in the first step through the id_especie
 * condition.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;

import java.util.ArrayList;

public class PickListRacas {

    private AppCompatActivity appCompatActivity;
    private String sqlFilterEspecies;
    private ArrayList<Integer> idEspecies;

    public PickListRacas(AppCompatActivity appCompatActivity, ArrayList<Integer> idEspecies) {
        this.appCompatActivity = appCompatActivity;
        this.idEspecies = idEspecies;
        this.sqlFilterEspecies = EscolherEspecies.buildSqlFilter(null, "id_especie", idEspecies, false);
    }

    public void show(int requestCode) {

        PickLists.clear();

        PickListAttribute pickListAttributeEspecie = new PickListAttribute();
        pickListAttributeEspecie.setTitle(appCompatActivity.getString(R.string.escolha_a_especie));
        pickListAttributeEspecie.setListener(new PickListAttribute.Listener() {
            @Override
            public boolean podeSelecionar(Context context, String pesquisa, Record record) {
                return true;
            }
            @Override
            public String onQuery(String pesquisa, String filter) {
                String where = "1 = 1";
                if (pesquisa != null && !pesquisa.isEmpty()) {
                    where += " AND especie LIKE '%" + pesquisa.replaceAll("\\s+", pesquisa).replace("'", "''") + "%' ";
                }
                where += sqlFilterEspecies;
                // Grouping by id_especie and especie_normalizado gives one row per species, with
                // its breed count in total, which line2 shows.
                String query = "SELECT id_especie, especie, especie_normalizado, COUNT(*) AS total FROM racas WHERE " + where + " GROUP BY id_especie, especie_normalizado" +
                               " ORDER BY especie_normalizado ASC";
                return query;
            }
        });
        // Each row shows the species name, then the breed count followed by a label.
        pickListAttributeEspecie.setLine("{especie}");
        pickListAttributeEspecie.setLine2("{total} " + appCompatActivity.getString(R.string.racas));
        // id_especie is the value stored on selection; in the breed step it becomes id_especie =
        // '...'.
        pickListAttributeEspecie.setKey("id_especie");
        PickLists.add(pickListAttributeEspecie);

        PickListAttribute pickListAttributeRaca = new PickListAttribute();
        pickListAttributeRaca.setTitle(appCompatActivity.getString(R.string.escolha_a_raca));
        pickListAttributeRaca.setListener(new PickListAttribute.Listener() {
            @Override
            public boolean podeSelecionar(Context context, String pesquisa, Record record) {
                return true;
            }
            @Override
            public String onQuery(String pesquisa, String filter) {
                String where = "1 = 1";
                if (pesquisa != null && !pesquisa.isEmpty()) {
                    // The search matches species or breed, in original or normalized form, with
                    // spaces turned into % and quotes doubled. For example, "pure breed" gives
                    // raca LIKE '%pure%breed%'.
                    pesquisa = pesquisa.replaceAll("\\s+", "%").replace("'", "''");
                    where += " AND (" +
                            "especie LIKE '%" + pesquisa + "%' OR " +
                            "especie_normalizado LIKE '%" + pesquisa + "%' OR " +
                            "raca LIKE '%" + pesquisa + "%' OR " +
                            "raca_normalizado LIKE '%" + pesquisa + "%')" +
                            " ";
                }
                where += sqlFilterEspecies;
                // id_especie is selected so the outer condition from the first step can filter on
                // it.
                String query = "SELECT id_especie, especie, especie_normalizado, n_raca, raca, raca_normalizado FROM racas WHERE " + where + " ORDER BY raca_normalizado ASC";
                return query;
            }
        });
        pickListAttributeRaca.setLine("{raca}");
        pickListAttributeRaca.setLine2("{especie}");
        // n_raca is the value stored when a breed is chosen.
        pickListAttributeRaca.setKey("n_raca");
        PickLists.add(pickListAttributeRaca);

        Intent intent = new Intent(appCompatActivity, PickLists.class);
        // The calling activity receives the picker's result in onActivityResult under this
        // requestCode.
        appCompatActivity.startActivityForResult(intent, requestCode);
    }
}
