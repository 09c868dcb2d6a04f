package com.belreza.rcampo2.activities.efetivos2.contents;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Especie;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.efetivos2.core.Content;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;
import java.util.List;

public class Efetivo extends Content<Efetivo.Holder>
{
    /**
     * Row holder for view_efetivo; it fills linha1 to linha4 with identification, species and
     * breed, birth date and chip, and breeder.
     */
    class Holder extends Content.Holder
    {
        private final TextView textViewSexoNome;
        private final TextView textViewDataNascimento;
        private final TextView textViewIdade;
        private final TextView textViewIdentificacao;
        private final TextView textViewEspecieRaca;
        private final TextView textViewDNChip; // DN + Num Chip Eletrónico
        private final TextView textViewNifMarcaNome; // Nif + Marca + Nome entidade

        public Holder(View view)
        {
            super(view);
            textViewSexoNome = view.findViewById(R.id.sexoNome);
            textViewIdade = view.findViewById(R.id.idade);
            textViewDataNascimento = view.findViewById(R.id.dataNascimento);
            textViewIdentificacao = view.findViewById(R.id.linha1);
            textViewEspecieRaca = view.findViewById(R.id.linha2);
            textViewDNChip = view.findViewById(R.id.linha3);
            textViewNifMarcaNome = view.findViewById(R.id.linha4);
            // linha5 is hidden once here and onBind never touches it, so it stays gone for every
            // row.
            TextView textViewLinha5 = view.findViewById(R.id.linha5); textViewLinha5.setVisibility(View.GONE);
        }

        @Override
        public void onBind(int idx, Record record)
        {
            super.onBind(idx, record);

            // TextView sexo+nome
            String sexo = TextUtil.sexo(appCompatActivity, record.getOpt("campo7"));
            textViewSexoNome.setText(sexo);
            // campo5 is read as a local date-time and feeds the age, the hidden birth-date view
            // and the DN line.
            DateTimeBase nascimento = record.getAsDateTimeLocal("campo5");

            // Calculo e TextView idade
            CalcularPeriodo calcularPeriodo = new CalcularPeriodo(appCompatActivity, nascimento.str().date(), "2A1MD");
            // optPeriodo("") yields an empty string when no period can be worked out, and that
            // case shows " - " below.
            String idade = calcularPeriodo.optPeriodo("").toUpperCase();
            if(idade!=null && !idade.isEmpty())
            {
                textViewIdade.setText(idade);
            }
            else
            {
                textViewIdade.setText(" - ");
            }

            // TextView nascimento
            String stringBind = nascimento.str().date();
            textViewDataNascimento.setText(stringBind);

            // The birth date is set and then hidden; the date still reaches the user through the
            // DN line.
            textViewDataNascimento.setVisibility(View.GONE); // Caso queiramos mostrar a TextView DataNascimento, não colocar esta linha
            stringBind = record.getOpt("campo1"); // Identificação

            // Acrescentar campo4 ou, na falta deste, campo13
            String campo13 = record.getOpt("campo13");
            String campo4 = record.getOpt("campo4");

            // campo4 takes precedence over campo13. For example, campo1 "PT123" with an empty
            // campo4 and campo13 "X9" shows "PT123 X9", and only campo1 shows when both are empty.
            if(!campo4.isEmpty())
            {
                stringBind+=" " + campo4;
            }
            else if(!campo13.isEmpty())
            {
                stringBind+=" " + campo13;
            }

            // Atribuir o string montado acima à TextView
            textViewIdentificacao.setText(stringBind);
            textViewIdentificacao.setVisibility(View.VISIBLE);

            // TextView Espécie + Raça
            String especie = record.getOpt("especie");
            String raca = record.getOpt("raca");
            stringBind = especie + " " + raca;
            textViewEspecieRaca.setText(stringBind);
            textViewEspecieRaca.setVisibility(View.VISIBLE);

            // TextView Data Nascimento + Número transponder
            stringBind = nascimento.hasDateTime() ? ("DN " + nascimento.str().date()) : ("DN " + "0000-00-00");
            stringBind += " " + record.getOpt("campo2");
            textViewDNChip.setText(stringBind);
            textViewDNChip.setVisibility(View.VISIBLE);

            // TextView Nif Marca Nome
            String marca = record.getOpt("nif") + " " + record.getOpt("expl") + " " + record.getOpt("nome");
            textViewNifMarcaNome.setText(marca);
            textViewNifMarcaNome.setVisibility(View.VISIBLE);

            // Se tiver data de saída tachar a identificação
            UIUtil.strikeThruText(record.comDataSaida(), textViewIdentificacao);

            // Realçar a pesquisa dentro do Identificação, Espécie + Raça, DNchip
            UIUtil.highlight(pesquisa, textViewIdentificacao, textViewEspecieRaca, textViewDNChip);
        }
    }

    /**
     * Shown instead of the list when a search returns nothing and creation is allowed; tapping it
     * calls criarNovoAnimal.
     */
    private final TextView textViewInformation;
    private final LinearLayout view;
    /**
     * With a single breeder, nif and marca are fixed once in the constructor and onNext keeps
     * them.
     */
    private final CriadoresManager criadoresManager;
    private boolean grupoTodos;
    /**
     * Breeder nif and exploration mark, taken from the single breeder or from the first previous
     * selection carrying both; they are sent to the creation form.
     */
    private String nif, marca;
    /**
     * Species id taken from previous selections; creation needs it to equal the OVINOS or CAPRINOS
     * ordinal.
     */
    private Integer idEspecie;
    private MenuItem menuItemCriarNovoAnimal, menuItemTodos;

    public Efetivo(final AppCompatActivity appCompatActivity)
    {
        super(appCompatActivity);
        // Configurar titulo
        setTitle(R.string.efetivo);
        // Resultado
        recyclerView.setVisibility(View.VISIBLE);
        // Informação !
        textViewInformation = new TextView(appCompatActivity);
        textViewInformation.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textViewInformation.setGravity(Gravity.CENTER);
        textViewInformation.setVisibility(View.GONE);
        // HTML text made of the not-found message, a line break and the tap-to-create text in red,
        // rendered with Html.fromHtml.
        String s = appCompatActivity.getString(R.string.nao_foram_encontrados_resultados) + "<br><font color='#ED1C24'>" + appCompatActivity.getString(R.string.toque_aqui_para_criar_como_novo_animal) + "</font>";
        textViewInformation.setText(Html.fromHtml(s));
        textViewInformation.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                criarNovoAnimal();
            }
        });
        // View
        view = new LinearLayout(appCompatActivity);
        // A vertical layout holds both the list and the message; onFetch shows exactly one of
        // them.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(recyclerView);
        view.addView(textViewInformation);
        criadoresManager = new CriadoresManager(appCompatActivity);
        if(criadoresManager.isUnico())
        {
            nif = criadoresManager.getCriadorUnicoNif();
            marca = criadoresManager.getCriadorUnicoMarca();
        }
    }

    @Override
    public LinearLayout getView()
    {
        return view;
    }

    @Override
    public void onLoadMenuItem(Activity activity, Menu menu)
    {
        super.onLoadMenuItem(activity, menu);
        // Criar animal
        menuItemCriarNovoAnimal = menu.findItem(R.id.criar_novo_animal);
        // Either item may be missing from this menu, hence the null checks. Both listeners return
        // false.
        if(menuItemCriarNovoAnimal!=null)
        {
            menuItemCriarNovoAnimal.setVisible(podeCriarNovoAnimal());
            menuItemCriarNovoAnimal.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    criarNovoAnimal();
                    return false;
                }
            });
        }
        // Todos ?
        menuItemTodos = menu.findItem(R.id.todos);
        if(menuItemTodos!=null)
        {
            menuItemTodos.setVisible(!grupoTodos);
            menuItemTodos.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    Content content = previous.get(previous.size() - 1);
                    Record record = content.getCurrentRecords().get(0);
                    content.setSelected(record);
                    container.getContainerListener().onTotal(container, content, record.getAsInt("total"));
                    grupoTodos = true;
                    setTitle(R.string.todos_os_grupos);
                    appCompatActivity.getSupportActionBar().setTitle(title);
                    menuItemTodos.setVisible(false);
                    if(menuItemCriarNovoAnimal!=null)
                    {
                        menuItemCriarNovoAnimal.setVisible(podeCriarNovoAnimal());
                    }
                    Toast.makeText(appCompatActivity, R.string.mostrar_animais_de_todos_os_grupos, Toast.LENGTH_LONG).show();
                    container.getContainerListener().search();
                    return false;
                }
            });
        }
    }

    @Override
    public Holder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType, ViewBinderHelper binder)
    {
        View view = layoutInflater.inflate(R.layout.view_efetivo, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBack(Menu menu)
    {
        // Leaving this content hides both menu items. If the last previous content has a search,
        // its action bar is restored and it reloads with the search cleared.
        super.onBack(menu);

        // Esconder menu criar animal
        if (menuItemCriarNovoAnimal != null)
        {
            menuItemCriarNovoAnimal.setVisible(false);
        }

        // Esconder menu todos
        if (menuItemTodos!= null)
        {
            menuItemTodos.setVisible(false);
        }

        // Configurar pesquisa anterior para o actionbar
        String pesquisa = null;
        if (previous != null)
        {
            int idx = previous.size() > 0 ? previous.size() - 1 : 0;
            Content previousContent = previous.get(idx);
            if(previousContent.hasPesquisa())
            {
                previousContent.onActionBar(menu);
                // pesquisa is the local null, so this clears the previous content's search before
                // onLoad.
                previousContent.setPesquisa(pesquisa);
                previousContent.onLoad();
            }
        }
    }

    @Override
    public void onNext(List<Content> previous, Menu menu)
    {
        // Per-entry state is reset here; nif and marca survive only when there is a single
        // breeder.
        grupoTodos = false;
        idEspecie = null;
        if(!criadoresManager.isUnico())
        {
            nif = marca = null;
        }
        // Every previous content's selected record is scanned, and null or empty selections are
        // skipped.
        for(int idx = 0; previous!=null && idx < previous.size(); idx++)
        {
            Content content = previous.get(idx);
            Record record = content.getselected();
            if(record==null || record.size() <= 0)
            {
                continue;
            }
            if(!grupoTodos && record.containsKey("grupo"))
            {
                grupoTodos |= record.getOpt("grupo").equalsIgnoreCase("todos-os-grupos");
            }
            // The first record holding both nif and expl supplies the pair; later records cannot
            // replace it because nif and marca are no longer null.
            if(nif==null && marca==null && !criadoresManager.isUnico() && record.containsKey("nif") && record.containsKey("expl"))
            {
                nif = record.getOpt("nif");
                marca = record.getOpt("expl");
            }
            // idEspecie is replaced only while it is null or not positive. For example, a species
            // selection with id_especie 2 sets 2, and later selections leave it alone.
            if(idEspecie==null || idEspecie.compareTo(0)<=0)
            {
                if (record.containsKey("id_especie"))
                {
                    idEspecie = record.getAsInteger("id_especie", null);
                }
            }
        }
        // Configurar pesquisa anterior para o actionbar
        String pesquisa = null;
        String nome = null;
        if(previous!=null && previous.size() > 0)
        {
            // The last previous content supplies the search to carry over and, when it is Grupos,
            // the title.
            Content content = previous.get(previous.size()-1);
            pesquisa = content.getPesquisa();
            Record record = content.getselected();
            boolean isGrupo = content instanceof Grupos;
            if (isGrupo && !record.getOpt("grupo").equalsIgnoreCase("todos-os-grupos"))
            {
                nome = record.getOpt("grupo_nome");
            }
            else if (isGrupo && record.getOpt("grupo").equalsIgnoreCase("todos-os-grupos"))
            {
                nome = appCompatActivity.getString(R.string.todos_os_grupos);
            }
            // The search is carried over only when it is non-empty and a selected record exists;
            // otherwise it is cleared.
            if(pesquisa!=null && !pesquisa.isEmpty() && record!=null && record.size() > 0)
            {
                // A pesquisa que encontrou o grupo não se aplica aos animais
                if(isGrupo && !record.getOpt("grupo").equalsIgnoreCase("todos-os-grupos"))
                {
                    // If any whitespace-separated word of the search appears in the group name,
                    // the search is taken to have found the group and is dropped. For example,
                    // "norte 12" against the group "Rebanho Norte" matches on "norte", so the
                    // whole group is listed.
                    String[] parts = pesquisa.toLowerCase().split("\\s+");
                    boolean found = false;
                    for(String part: parts)
                    {
                        if(nome.toLowerCase().contains(part.toLowerCase()))
                        {
                            found = true;
                            break;
                        }
                    }
                    if(found)
                    {
                        pesquisa = null;
                    }
                }
            }
            else
            {
                pesquisa = null;
            }
        }
        // Nome do grupo.
        if (nome != null && !nome.isEmpty())
        {
            Toast.makeText(appCompatActivity, nome, Toast.LENGTH_LONG).show();
            setTitle(nome);
        }
        else
        {
            setTitle(R.string.efetivo);
        }

        // The search and previous list must be set before onLoad so that getRecords sees the new
        // filter and search.
        setPesquisa(pesquisa);
        setPrevious(previous);
        onActionBar(menu);
        onLoad();
    }

    @Override
    public void onFetch(Records records)
    {
        super.onFetch(records);
        int total = records!=null ? records.size() : 0;
        // The message replaces the list only when all three hold: a non-empty search, zero rows
        // and creation allowed.
        if(!optPesquisa().isEmpty() && total <= 0 && podeCriarNovoAnimal())
        {
            recyclerView.setVisibility(View.GONE);
            textViewInformation.setVisibility(View.VISIBLE);
        }
        else
        {
            textViewInformation.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private boolean podeCriarNovoAnimal()
    {
        // Every condition must hold: the user entity may create animals, all-groups mode is on,
        // nif and marca are non-empty, and the species id matches the OVINOS or CAPRINOS enum
        // ordinal.
        if(User.instance(appCompatActivity).entidadePodeCriarNovosAnimais() && grupoTodos && nif!=null && !nif.isEmpty() && marca!=null && !marca.isEmpty() && idEspecie!=null && (idEspecie.compareTo(Especie.OVINOS.ordinal())==0 || idEspecie.compareTo(Especie.CAPRINOS.ordinal())==0))
        {
            return true;
        }
        return false;
    }

    private void criarNovoAnimal()
    {
        // The form's static listener is cleared first, even when creation is refused.
        FormularioCriarNovoAnimal.listener = null;
        if(!podeCriarNovoAnimal())
        {
            return;
        }
        // The form receives the breeder, the mark, the current search as input, a one-species list
        // and campo6 as a mandatory field. It is started with CLEAR_TOP and request code 20.
        ArrayList<String> campos = new ArrayList<>();
        campos.add("campo6");
        ArrayList<Integer> especies = new ArrayList<>();
        especies.add(idEspecie);
        Intent intent = new Intent(appCompatActivity, FormularioCriarNovoAnimal.class);
        intent.putExtra("criador", nif);
        intent.putExtra("expl", marca);
        intent.putExtra("input", optPesquisa());
        intent.putIntegerArrayListExtra("especies", especies);
        intent.putExtra("campos_obrigatorios", campos);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appCompatActivity.startActivityForResult(intent, 20);
    }

    // Escapar plicas para uso dentro de literais SQL
    private static String sqlEscape(String value)
    {
        // Doubles single quotes, so O'Neil becomes O''Neil; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public Records getRecords()
    {
        // Starts from the filter built from the previous contents' selections.
        String filter = getPreviousSQLFilter();

        // Pesquisas
        String comPesquisa = sqlEscape(optPesquisaWildcard());
        String pesquisa = optPesquisa();

        // Active animals (no data_saida) match by suffix on campo1 and campo2, exactly on campo13,
        // or by substring in campo4, campo20 or the breed. For example, "12345" matches campo1
        // "PT0012345". Animals with an exit date match only on an exact campo1 or on the last 15
        // characters of campo2 against the last 15 of the raw search. Without a search only active
        // animals are listed.
        if(!comPesquisa.isEmpty())
        {
            filter += " AND (a.data_saida IS NULL AND ( a.campo1 LIKE '%" + comPesquisa + "' OR " +
                    "a.campo2 LIKE '%" + comPesquisa + "' OR "+
                    "a.campo13 = '" + comPesquisa + "' OR " +
                    "a.campo4 LIKE '%" + comPesquisa + "%' OR " +
                    "a.campo20 LIKE '%" + comPesquisa + "%' OR " +
                    "r.raca LIKE '%" + comPesquisa + "%' ) OR " +
                    "a.data_saida IS NOT NULL AND ( " +
                    "a.campo1 = '" + sqlEscape(pesquisa) + "' OR " +
                    "SUBSTR(a.campo2, -15) = '" + sqlEscape(TextUtil.right(pesquisa, 15)) + "' ) ) ";
        }
        else
        {
            filter += " AND a.data_saida IS NULL ";
        }

        // DISTINCT gives one row per animal. criadores join on nif and expl, planos are limited to
        // tipo 1000, racas join on species campo21 and breed number campo23, and rows are sorted
        // by birth date campo5 ascending.
        String sql =
                // Principal
                "SELECT DISTINCT " +
                "a._id, " +
                "c.nif, " +
                "c.expl, " +
                "c.nome, " +
                "c.nome_normalizado, " +
                "a.animal, " +
                "a.campo1, " +
                "a.campo3, " +
                "a.campo2, " +
                "a.campo13, " +
                "a.campo5, " +
                "a.campo7, " +
                "a.campo4, " +
                "r.raca, " +
                "r.especie, " +
                "a.data_saida " +


                "FROM criadores AS c " +

                "INNER JOIN planos AS a " +
                "ON a.criador = c.nif " +
                "AND a.expl = c.expl " +
                "AND a.tipo = 1000 " +

                "INNER JOIN racas AS r " +
                "ON r.id_especie = a.campo21 " +
                "AND r.n_raca = a.campo23 " +


                // Pesquisa
                "WHERE " + filter +

                // Ordenar
                "ORDER BY " +
                "a.campo5 ASC"; // Antigos primeiro (Data de nascimento)

        return database.query(sql);
    }

    @Override
    public String getSqlFilter()
    {
        // An empty filter: this content is the last in the chain, so it gives no condition to any
        // later content.
        return "";
    }
}
