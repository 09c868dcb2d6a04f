/*
 * Registers four pick lists for choosing semen from stock, in this order: species, sexado type,
 * breed, then single ia_stock entries. Each list is a PickListAttribute whose listener turns the
 * user's search text and an incoming WHERE clause into an SQLite query over ia_stock joined to
 * racas. Every query keeps only rows with do_inseminador = 1, plus the shared _sqlFilter. The last
 * list draws its own rows with price, iva and storage locations. Users who may not hold negative
 * stock always get a quantity > 0 filter; other users get a top-menu toggle instead.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.semen.Localizacao;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.picklist.PickList;
import com.belreza.rcampo2.lib.ui.picklist.PickListAdapter;
import com.belreza.rcampo2.lib.ui.picklist.PickListAdapterHolder;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttribute;
import com.belreza.rcampo2.lib.ui.picklist.PickListTopMenu;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;

import java.util.List;

public class PickDistribuicao extends Pick {
    /**
     * Extra WHERE text appended to every list query, empty unless the end of preLoad sets it. The
     * listeners read it when a query runs, not when they are built. So assigning it after the
     * lists are registered still takes effect on their first query.
     */
    private String _sqlFilter = "";

    public PickDistribuicao(FormularioCampo formularioCampo) {
        super(formularioCampo);
    }

    @Override
    public void preLoad() {
        // Clearing here as well means the registry holds only these lists, even if preLoad is
        // called without show.
        PickLists.clear();

        // Species list: one row per species that has matching stock, keyed by id_especie.
        PickListAttribute listEspecie = new PickListAttribute();
        listEspecie.setTitle(formulario.getString(R.string.especie));
        listEspecie.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String busca, String clausula) {
                // escapa aspas simples da pesquisa antes de montar o SQL
                busca = busca.replace("'", "''");
                // A non-empty incoming clause such as X = 1 becomes X = 1 AND semen.do_inseminador
                // = 1 AND semen.quantidade > 0 when the quantity filter is set. An empty clause
                // starts directly with do_inseminador, with no leading AND.
                if (!clausula.isEmpty()) {
                    clausula += " AND ";
                }
                clausula += " semen.do_inseminador = 1 " + _sqlFilter + " ";
                // After escaping, the search must appear as a substring of the species or breed,
                // raw or normalized. For example, nel gives LIKE '%nel%' on all four columns.
                if (! busca.isEmpty()) {
                    clausula += " AND " +
                            "(raca.especie LIKE '%" + busca + "%'" +
                            " OR " +
                            "raca.especie_normalizado LIKE '%" + busca + "%'" +
                            " OR " +
                            "raca.raca LIKE '%" + busca + "%'" +
                            " OR " +
                            "raca.raca_normalizado LIKE '%" + busca + "%'" +
                            " ) ";
                }
                // Only this list appends the species restriction built from formulario.especies.
                // The text is concatenated right after the previous condition, so any condition it
                // contributes has to carry its own connector.
                clausula += EscolherEspecies.buildSqlFilter("semen", "id_especie", formulario.especies, false);
                // Groups by species, so total is the number of distinct breeds with matching
                // stock. setLine2 shows that number before the breeds label.
                return "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, COUNT(DISTINCT raca.n_raca) AS total " +
                        "FROM ia_stock AS semen INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " +
                        "WHERE " +  clausula + " GROUP BY raca.id_especie, raca.especie_normalizado ORDER BY raca.especie_normalizado";
            }
            @Override
            public boolean podeSelecionar(Context context, String text, Record itemSelecionado) {
                return true;
            }
        });
        // Brace placeholders name columns of this list's query. setKey makes id_especie the column
        // a chosen row is identified by.
        listEspecie.setLine("{especie}");
        listEspecie.setLine2("{total} " + formulario.getString(R.string.racas));
        listEspecie.setKey("id_especie");
        PickLists.add(listEspecie);

        // Sexado list: one row per species and sexado value, keyed by sexado.
        PickListAttribute listSexados = new PickListAttribute();
        listSexados.setTitle(formulario.getString(R.string.tipo_de_semen));
        listSexados.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String busca, String clausula) {
                // escapa aspas simples da pesquisa antes de montar o SQL
                busca = busca.replace("'", "''");
                if (!clausula.isEmpty()) {
                    clausula += " AND ";
                }
                // Unlike the species list, no species restriction is appended here. The search
                // term is added inline in the query below.
                clausula += " semen.do_inseminador = 1 " + _sqlFilter + " ";
                // An empty search leaves the clause as is. Otherwise the term must match breed,
                // sia, name, nick or sexado_nome, raw or normalized. Rows sort by sexado as an
                // integer, with a null sexado counting as 0.
                return "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, semen.sexado, semen.sexado_nome, COUNT(*) AS sexado_total, COUNT(DISTINCT raca.n_raca) AS total " +
                        "FROM ia_stock AS semen " +
                        "INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " +
                        "WHERE " +
                        (
                                (busca.isEmpty()) ?
                                        clausula :
                                        clausula +
                                                " AND " +
                                                "(raca.raca LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "raca.raca_normalizado  LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.sia LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nome LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nome_normalizado LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nick LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nick_normalizado LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.sexado_nome LIKE '%" + busca + "%'" +
                                                " ) "
                        ) + " GROUP BY raca.id_especie, raca.especie_normalizado, semen.sexado " +
                        " ORDER BY CAST(IFNULL(semen.sexado, 0) AS INTEGER)";
            }
            @Override
            public boolean podeSelecionar(Context context, String text, Record itemSelecionado) {
                return true;
            }
        });
        listSexados.setLine("{sexado_nome}");
        listSexados.setLine2("{especie} {total} " + formulario.getString(R.string.racas));
        // Two species sharing one sexado value give rows with the same key, since the rows are
        // grouped by both columns but keyed by sexado only.
        listSexados.setKey("sexado");
        PickLists.add(listSexados);

        // Breed list: rows are keyed by n_raca and use the same search columns as the sexado list.
        PickListAttribute listRacas = new PickListAttribute();
        listRacas.setTitle(formulario.getString(R.string.raca));
        listRacas.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String busca, String clausula) {
                // escapa aspas simples da pesquisa antes de montar o SQL
                busca = busca.replace("'", "''");
                if (!clausula.isEmpty()) {
                    clausula += " AND ";
                }
                clausula += " semen.do_inseminador = 1 " + _sqlFilter + " ";
                return "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado, COUNT(*) AS total, semen.sexado " +
                        "FROM ia_stock AS semen " +
                        "INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " +
                        "WHERE " +
                        (
                                (busca.isEmpty()) ?
                                        clausula :
                                        clausula +
                                                " AND " +
                                                "(raca.raca LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "raca.raca_normalizado  LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.sia LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nome LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nome_normalizado LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nick LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nick_normalizado LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.sexado_nome LIKE '%" + busca + "%'" +
                                                " ) "
                        ) + " GROUP BY raca.n_raca, raca.raca_normalizado, raca.id_especie, raca.especie_normalizado, semen.sexado" +
                        " ORDER BY raca.raca_normalizado";
            }
            @Override
            public boolean podeSelecionar(Context context, String text, Record itemSelecionado) {
                return true;
            }
        });
        listRacas.setLine("{raca}");
        listRacas.setLine2("{especie} {total} " + formulario.getString(R.string.semen_es));
        listRacas.setKey("n_raca");
        PickLists.add(listRacas);

        // Semen list: one row per matching ia_stock entry. The rows are drawn by a custom holder
        // instead of line templates.
        PickListAttribute listSemen = new PickListAttribute();
        listSemen.setTitle(formulario.getString(R.string.semen));
        listSemen.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String busca, String clausula) {
                // escapa aspas simples da pesquisa antes de montar o SQL
                busca = busca.replace("'", "''");
                if (!clausula.isEmpty()) {
                    clausula += " AND ";
                }
                clausula += " semen.do_inseminador = 1 " + _sqlFilter + " ";
                // There is no GROUP BY, so each ia_stock row is returned, ordered by nick. IFNULL
                // turns a missing iva into 0, which the row view then shows as '-'. The search
                // only covers sia, name and nick.
                return "SELECT semen._id, raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado, semen.sia, semen.nome, semen.nome_normalizado, semen.nick, semen.nick_normalizado, semen.quantidade, semen.sexado, semen.touro_id, semen.preco,IFNULL(semen.iva, 0) AS iva,semen.sexado_nome, semen.timezone" +
                        " FROM ia_stock AS semen" +
                        " INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca" +
                        " WHERE " +
                        (
                                (busca.isEmpty()) ?
                                        clausula :
                                        clausula +
                                                " AND " +
                                                "(" +
                                                "semen.sia LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nome LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nome_normalizado LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nick LIKE '%" + busca + "%'" +
                                                " OR " +
                                                "semen.nick_normalizado LIKE '%" + busca + "%'" +
                                                " ) "
                        ) + " ORDER BY semen.nick";
            }
            @Override
            public boolean podeSelecionar(Context context, String text, Record itemSelecionado) {
                return true;
            }
        });
        // Replaces the line/line2 templates, which this list never sets, with the
        // stock_semen_row_3 layout.
        listSemen.setViewerListener(new PickListAttribute.ViewerListener() {
            // Location lookup shared by every holder this listener creates. It is built and
            // fetched once, on the first onCreateViewHolder.
            private Localizacao localizacao;
            @Override
            public PickListAdapterHolder onCreateViewHolder(PickListAdapter adapter, ViewGroup parent, int viewType) {
                // Creation needs adapter.pickLists, which is reachable here. Every holder comes
                // from this method, so localizacao is set before any holder's addViewLocalizacao
                // reads it.
                if (localizacao == null) {
                    localizacao = new Localizacao(adapter.pickLists);
                    localizacao.fetch();
                }
                View rowView = adapter.layoutInflater.inflate(R.layout.stock_semen_row_3, parent, false);
                return new SemenHolder(adapter, rowView);
            }
            // Binds one ia_stock record to the row views. The inherited record and position fields
            // are set by fetch.
            class SemenHolder extends PickListAdapterHolder {
                private TextView textViewNickSia;
                private TextView textViewSexado;
                private TextView textViewEspecieRaca;
                private TextView textViewQuantidade;
                private TextView textViewQuantidadeData;
                private FlexboxLayout extras;
                private FlexboxLayout extras2;

                public SemenHolder(PickListAdapter adapter, View rowView) {
                    super(adapter, rowView);
                    textViewNickSia = rowView.findViewById(R.id.nick_sia);
                    textViewSexado = rowView.findViewById(R.id.sexado);
                    textViewEspecieRaca = rowView.findViewById(R.id.especie_raca);
                    textViewQuantidade = rowView.findViewById(R.id.quantidade);
                    textViewQuantidadeData = rowView.findViewById(R.id.quantidade_data);
                    extras = rowView.findViewById(R.id.extras);
                    extras2 = rowView.findViewById(R.id.extras2);
                }
                /**
                 * Joins the non-empty values of nick, sia and nome, in that order, with single
                 * spaces. For example, nick Rex, an empty sia and nome Rexus give "Rex Rexus". A
                 * null record yields an empty string.
                 */
                private String getNickSia() {
                    String[] campos = new String[]{"nick", "sia", "nome"};
                    String resultado = "";
                    for (int x = 0;x < campos.length;x ++) {
                        String campo = campos[x];
                        String tmp = (record != null) ? record.getOpt(campo) : "";
                        if (! tmp.isEmpty()) {
                            if (! resultado.isEmpty()) {
                                resultado += " ";
                            }
                            resultado += tmp;
                        }
                    }
                    return resultado;
                }
                private String getSexado() {
                    // Maps the numeric sexado to its display name through PickResult. An empty
                    // name is shown as '-'.
                    int nSexado = record.getAsInt("sexado");
                    String nomeSexado = PickResult.getSexadoNome(formulario, nSexado);
                    return nomeSexado.isEmpty() ? "-" : nomeSexado;
                }
                /**
                 * Same joining as getNickSia, over species then breed, skipping null or empty
                 * values.
                 */
                private String getEspecieRaca() {
                    String especie = record.getOpt("especie");
                    String raca = record.getOpt("raca");
                    String[] campos = new String[]{especie, raca};
                    String resultadoProcessamento = "";
                    for (int x = 0;x < campos.length;x ++) {
                        String tmp = campos[x];
                        if ((tmp != null) && (! tmp.isEmpty())) {
                            if (! resultadoProcessamento.isEmpty()) {
                                resultadoProcessamento += " ";
                            }
                            resultadoProcessamento += tmp;
                        }
                    }
                    return resultadoProcessamento;
                }
                private String getStrQuantidade() {
                    // A missing quantity defaults to 0. String.valueOf on a float keeps a decimal
                    // part, so 3 is shown as "3.0".
                    Float quantidade = record.getAsFloat("quantidade", 0f);
                    String resultadoQuantidad = String.valueOf(quantidade.floatValue());
                    return resultadoQuantidad;
                }
                private String getData() {
                    // The timezone column is parsed and converted to local time. A null or empty
                    // result shows the desconhecida string instead of a "d MMM HH:mm" date.
                    DateTimeBase dateTime = DateTimeCustom.instance(record.getOpt("timezone")).toLocal();
                    if (dateTime == null || dateTime.isEmpty()) {
                        return formulario.getString(R.string.desconhecida);
                    }
                    return dateTime.toString("d MMM HH:mm");
                }
                private String strPrecoUnitario() {
                    Float preco = record.getAsFloat("preco", 0f);
                    // Zero, negative and missing prices are all shown as '-'.
                    if (preco.compareTo(0f) <= 0) {
                        return "-";
                    }
                    return TextUtil.toEuro(preco);
                }
                public String strIva() {
                    Float iva = record.getAsFloat("iva", 0f);
                    // An iva of 0, including one that IFNULL turned from null, is shown as '-'.
                    if (iva.compareTo(0f) <= 0) {
                        return "-";
                    }
                    return TextUtil.toPercentage(iva);
                }
                public String strPrecoFinal() {
                    Float preco = record.getAsFloat("preco", 0f);
                    Float iva = record.getAsFloat("iva", 0f);
                    // iva is added as a percentage only when both values are positive. For
                    // example, preco 10 with iva 23 gives 10 + 10 × 0.23 = 12.3. A positive price
                    // with iva 0 is shown unchanged, and a price of 0 or less gives '-'.
                    if (iva.compareTo(0f) > 0 && preco.compareTo(0f) > 0) {
                        preco = preco + preco * (iva / 100f);
                    } else if (preco.compareTo(0f) <= 0) {
                        preco = null;
                    }
                    if (preco == null) {
                        return "-";
                    }
                    return TextUtil.toEuro(preco);
                }
                @Override
                public void fetch(PickListAttribute listAttribute, int position, Record record) {
                    // position and record must be stored first, because every helper called below
                    // reads this.record.
                    this.position = position;
                    this.record = record;
                    String nickSia = getNickSia();
                    this.textViewNickSia.setText(nickSia);
                    String sexado = getSexado();
                    this.textViewSexado.setText(sexado);
                    String especieRaca = getEspecieRaca();
                    this.textViewEspecieRaca.setText(especieRaca);
                    String quantidade = getStrQuantidade();
                    this.textViewQuantidade.setText(quantidade);
                    String data = getData();
                    this.textViewQuantidadeData.setText(data);
                    addViewPrecoIva();
                    addViewLocalizacao();
                }
                private void addViewPrecoIva() {
                    // Removes views from an earlier fetch so that rebinding the holder never
                    // stacks price blocks.
                    this.extras.removeAllViews();
                    // Without price display the block is GONE and takes no space, unlike the
                    // locations block, which uses INVISIBLE.
                    if (! user.mostraPrecos()) {
                        extras.setVisibility(View.GONE);
                        return;
                    }
                    View precoIva = pickListAdapter.layoutInflater.inflate(R.layout.stock_semen_preco_3, this.extras, false);
                    String precoUnitario = strPrecoUnitario();
                    TextView viewPrecoUnitario = precoIva.findViewById(R.id.preco_unitario);
                    viewPrecoUnitario.setText(precoUnitario);
                    String viewIva = strIva();
                    TextView viewIvaTxtPG = precoIva.findViewById(R.id.iva);
                    viewIvaTxtPG.setText(viewIva);
                    String precoFinal = strPrecoFinal();
                    TextView viewPrecoUnitario2 = precoIva.findViewById(R.id.preco_final);
                    viewPrecoUnitario2.setText(precoFinal);

                    this.extras.setVisibility(View.VISIBLE);
                    this.extras.addView(precoIva);
                }
                private void addViewLocalizacao() {
                    // Cleared for the same reason as extras, before locations are added again.
                    this.extras2.removeAllViews();
                    String sia = this.record.getOpt("sia");
                    final int sexado = this.record.getAsInt("sexado");
                    // Locations are looked up by sia together with sexado, so the same sia under
                    // another sexado value gets its own list.
                    List<Record> locais = localizacao.get(sia, sexado);
                    if (locais != null && locais.size() > 0) {
                        for (Record local : locais) {
                            float quantidade = local.getAsFloat("quantidade", 0f);
                            // Locations holding 0 or less are skipped, so the block can end up
                            // with no children even when locais is not empty.
                            if (quantidade <= 0f) continue;
                            View localView = pickListAdapter.layoutInflater.inflate(R.layout.stock_semen_localizacao_3, this.extras2, false);
                            String andarView = local.getOpt("andar");
                            View textAndarView = localView.findViewById(R.id.andar);
                            ((TextView)textAndarView).setText(andarView.isEmpty() ? "-" : andarView);
                            String canisterView = local.getOpt("canister");
                            View textCanisterView = localView.findViewById(R.id.canister);
                            ((TextView)textCanisterView).setText(canisterView.isEmpty() ? "-" : canisterView);
                            String quantidadeView = String.valueOf(quantidade);

                            View textQuantidadeView = localView.findViewById(R.id.quantidade);
                            ((TextView)textQuantidadeView).setText(quantidadeView);

                            this.extras2.addView(localView);
                        }
                        // INVISIBLE keeps the block's space in the row when every location was
                        // skipped.
                        this.extras2.setVisibility(this.extras2.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        this.extras2.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        listSemen.setKey("_id");
        PickLists.add(listSemen);

        // A null user, or one without negative-stock permission, gets quantity > 0 on every query
        // and no toggle. Otherwise _sqlFilter stays empty and the top menu below controls the
        // filter.
        if (user == null || (! user.permiteStockNegativo())) {
            this._sqlFilter = " AND semen.quantidade > 0 ";
        } else {
            PickLists.add(new PickListTopMenu(formulario.getString(R.string.todos)) {
                // true means only positive quantities are shown, which matches the setFilter call
                // that closes this block.
                public boolean verComQuantidade = true;
                @Override
                public void load(PickLists pickLists, PickList pickList) {
                    // The menu item is null-checked here, so the title and condensed title are
                    // only copied when it exists.
                    MenuItem menuItem = this.getViewMenuItem();
                    if (menuItem != null) {
                        menuItem.setTitle(this.getTitle());
                        menuItem.setTitleCondensed(this.getTitleCondensed());
                        menuItem.setVisible(true);
                    }
                }
                @Override
                public void click(PickLists pickLists, PickList pickList) {
                    verComQuantidade = ! verComQuantidade;
                    this.setFilter(verComQuantidade ? "semen.quantidade > 0" : "");
                    this.setTitle(verComQuantidade ? formulario.getString(R.string.todos) : formulario.getString(R.string.com_quantidades));
                    this.setTitleCondensed((verComQuantidade ? formulario.getString(R.string.todos) : formulario.getString(R.string.c_qtds)));
                    this.getViewMenuItem().setTitle(this.getTitle());
                    this.getViewMenuItem().setTitleCondensed(this.getTitleCondensed());

                    // The toast names the mode just entered. refresh runs only after the filter
                    // and both titles have been updated.
                    Toast.makeText(pickLists, verComQuantidade ? R.string.mostrar_apenas_com_quantidades : R.string.mostrar_todos, Toast.LENGTH_SHORT).show();
                    pickLists.refresh();
                }
            }.setFilter("semen.quantidade > 0"));
        }
    }
}
