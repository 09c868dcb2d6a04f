/*
 * Lets the user find an animal or a breeder's holding for one task `tipo`, then opens Formulario
 * with the chosen row. onCreate reads its parameters from the saved state or the intent, then
 * computes totals in contagemInicial. onResume calls changeTo, which rebuilds the list and calls
 * fetch; fetch decides whether short or empty search text may still query, then calls pesquisa.
 * pesquisa runs the SQL from buildSQLPesquisaPorAnimais or buildSQLPesquisaPorCriadores on an
 * AsyncTask and fills the adapter, the alphabetic list and the info text. All these steps share
 * currentTipoPesquisa, pesquisaText, filtrarComEfetivo, showAllAtStart and the totals. Typing,
 * letter selection, menu toggles and returning from animal creation all re-enter this path.
 */
package com.belreza.rcampo2.activities.tarefaProcurar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Especie;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.animal.FragmentsManager;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;
import com.belreza.rcampo2.lib.formulario.bluetooth.FormularioBluetooth;
import com.belreza.rcampo2.lib.formulario.pesquisa.TipoAccaoParametroPesquisa;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivo;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivoListener;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.alphabeticList.AlphabeticItem;
import com.belreza.rcampo2.lib.ui.alphabeticList.AlphabeticList;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;

import org.joda.time.Months;

public class TarefaProcurar extends AppCompatActivity
{
    // Widgets
    private AlphabeticList alphabeticList;
    /**
     * Column holding the alphabetic filter; changeTo shows it only while searching breeders, since
     * only breeder results are passed to alphabeticList.fetch.
     */
    private FrameLayout frameLayoutAlphabeticListColumn;
    /**
     * Search box: each text change reruns pesquisa. onActivityResult writes a value into it after
     * a new animal is saved, and in animal mode the RFID reader is obtained with this box.
     */
    public TextBox tvPesquisa;
    /**
     * tvInfo shows the empty-result message, and a tap on it creates an animal only while
     * podeTocarParaCriarAnimalNovo is true.
     */
    private TextView tvTotalResultados, tvSubtitulo, tvInfo;
    /**
     * Result list. It is hidden whenever a search returns no rows, and tvInfo is shown in its
     * place.
     */
    private RecyclerView resultados;
    private ConstraintLayout constraintLayout;
    private Keyboard keyboard;
    private MenuSideBar menuSideBar;
    /**
     * Shows AnimalFragment over the screen. onBackPressed closes it before any other back
     * handling.
     */
    private FragmentsManager fragmentsManager;

    // Options Menu
    private MenuItem menuItemFiltroComEfetivo, menuItemTipoPesquisa, menuItemCriarNovoAnimal;

    // Dados diversos
    private String pesquisaText = "";
    /**
     * showAllAtStart is set by fetch and lets pesquisa query with fewer than 3 characters.
     * getInfoText sets podeTocarParaCriarAnimalNovo. isServico is true when the task row's "tipo"
     * equals "SRV", ignoring case.
     */
    private boolean showAllAtStart, podeTocarParaCriarAnimalNovo, isServico;
    /**
     * currentTipoPesquisa holds TP_ANIMAIS or TP_CRIADORES. The three totals are filled by
     * contagemInicial and read by changeTo, fetch and getInfoText.
     */
    private int currentTipoPesquisa = TP_ANIMAIS, totalAnimais, totalCriadores, totalCriadoresComAnimais;
    /**
     * The two search modes. They are stored as plain ints under "tipo_pesquisa" in the instance
     * state.
     */
    private final static int TP_ANIMAIS = 1, TP_CRIADORES = 2;
    /**
     * When true, the breeder search keeps only holdings with at least one counted animal, and a
     * synced holding whose count drops to zero is removed. onCreate resets it to !isServico unless
     * the saved state has the key.
     */
    private boolean filtrarComEfetivo = true;
    /**
     * Lock taken while onPostExecute updates the views.
     */
    private final Object objectLoading = new Object();
    private TipoAccaoPermissoes tipoAccaoPermissoes;
    /**
     * The latest search. pesquisa cancels it before starting another, and a cancelled AsyncTask
     * does not run onPostExecute, so results for older text never reach the views.
     */
    private AsyncTask<String, Void, Records> asyncTask;
    /**
     * Supplies hasFiltro, which adds the user_filtro_criadores join, and isUnico, which enables
     * show-all and animal creation.
     */
    private CriadoresManager criadoresManager;
    /**
     * Set in onCreate before restoreInstanceState, which reads it to force breeder mode when the
     * project has no animals.
     */
    public boolean projectoComAnimais;

    // bluetooth, definir um formulário como bluetooth
    private FormularioBluetooth formularioBluetooth;

    /**
     * Tasks parameters
     */
    private int tipo;
    /**
     * Never null after restoreInstanceState. It feeds every species SQL filter and is passed on to
     * Formulario and FormularioCriarNovoAnimal.
     */
    private ArrayList<Integer> idEspecies;
    /**
     * Date passed on as "data_acont". It falls back to now when missing or without a value.
     */
    private DateTimeLocal dataAcontecimento;
    /**
     * Row of parametros whose _id is tipo. Only its "tipo" column is read here, to set isServico.
     */
    private Record tipoAccao;
    public FormatoIdentificacao formatoIdentificacao;
    /**
     * Recreated by each changeTo call. Its record list is also edited in place by
     * sincronizarEfetivo.
     */
    private TarefaProcurarAdapter tarefaProcurarAdapter;

    /*
     * Próprias da RCampo
     */
    public User user;
    private Database database;
    /**
     * Built for task tipo in onCreate. For animal searches it turns the search text into SQL
     * conditions.
     */
    private TipoAccaoParametroPesquisa tipoAccaoParametroPesquisa;

    /**
     * Clique num animal para avançar para o formulário
     *
     * @param position
     * @param record
     */
    public void abrirFormulario(final int position, final Record record)
    {
        // Hidden first, because this method either shows a dialog or leaves the screen.
        keyboard.hideAll();

        // Pesquisa por animais: verificar a restrição da idade
        if (currentTipoPesquisa == TP_ANIMAIS)
        {
            // Campo Data animal do plano (idade animal)
            DateTimeBase dataAnimal = record.getAsDateTimeLocal("campo5");

            // Data atual
            DateTimeBase dataAtual = DateTimeLocal.instance();

            // Temos idade?
            Integer idadeAnimalEmMeses = dataAnimal.hasDateTime() ? Months.monthsBetween(dataAnimal.getDateTime().toLocalDate(),
                    dataAtual.getDateTime().toLocalDate()).getMonths() : null;

            // Idade mínima e máxima da tarefa?
            Integer idadeMinEmMeses = tipoAccaoPermissoes.get("idade_min").getInteger();
            // Both limits are in months. A limit that is null or not above 0 is ignored by the
            // checks below. monthsBetween counts only whole months, so an animal one day short of
            // 6 months old counts as 5.
            Integer idadeMaxEmMeses = tipoAccaoPermissoes.get("idade_max").getInteger();

            // Mensagem de restrição
            String message = null;

            // Restrição da idade mínima?
            if (idadeMinEmMeses != null && idadeMinEmMeses.compareTo(0) > 0 && idadeAnimalEmMeses != null && idadeAnimalEmMeses.compareTo(idadeMinEmMeses) < 0)
            {
                // Calcular período
                String periodo1 = new CalcularPeriodo(this, dataAnimal.str().date(), dataAtual.str().date(), "AMD").optPeriodo();
                // The age limit as a period: the start date is today minus idadeMinEmMeses months.
                // It is built from a date string, so the subtraction acts on an object separate
                // from dataAtual, which the messages still use.
                DateTimeBase dataMinima = DateTimeLocal.instance(dataAtual.str().date());
                dataMinima.minusMonths(idadeMinEmMeses);
                String dataMinimaStr = dataMinima.str().date();
                String periodo2 = new CalcularPeriodo(this, dataMinimaStr, dataAtual.str().date(), "AMD").optPeriodo();

                // Mensagem
                message = getString(R.string.este_animal_tem_idade_ate_a_data, idadeAnimalEmMeses, periodo1,
                        dataAnimal.str().date(), "data atual", dataAtual.str().date());
                // The second paragraph states the minimum age both in months and as the period
                // computed above.
                message += "\n\n" + getString(R.string.so_pode_registar_dados_em_animais_com_idade_minima, idadeMinEmMeses, periodo2);
            }
            // Restrição da idade máxima? Apenas se a restrição da mínima não se aplicar
            else if (idadeMaxEmMeses != null && idadeMaxEmMeses.compareTo(0) > 0 && idadeAnimalEmMeses != null && idadeAnimalEmMeses.compareTo(idadeMaxEmMeses) > 0)
            {
                // Calcular período
                String periodo1 = new CalcularPeriodo(this, dataAnimal.str().date(), dataAtual.str().date(), "AMD").optPeriodo();
                // Same calculation as the minimum case, but subtracting idadeMaxEmMeses. The
                // variable keeps the name dataMinima.
                DateTimeBase dataMinima = DateTimeLocal.instance(dataAtual.str().date());
                dataMinima.minusMonths(idadeMaxEmMeses);
                String dataMinimaStr = dataMinima.str().date();
                String periodo2 = new CalcularPeriodo(this, dataMinimaStr, dataAtual.str().date(), "AMD").optPeriodo();

                // Mensagem
                message = getString(R.string.este_animal_tem_idade_ate_a_data, idadeAnimalEmMeses, periodo1,
                        dataAnimal.str().date(), "data atual", dataAtual.str().date());
                // Only reached when the minimum check did not apply, so at most one restriction is
                // reported.
                message += "\n\n" + getString(R.string.so_pode_registar_dados_em_animais_com_idade_maxima, idadeMaxEmMeses, periodo2);
            }

            // Exibir mensagem?
            if (message != null && !message.isEmpty())
            {
                // Título
                String title = tipoAccaoPermissoes.getTitulo();

                // Ou título predefinido
                if (title == null || title.isEmpty())
                {
                    // Título
                    title = getString(R.string.restricao_da_idade);
                }

                // Dialog de restrição da idade
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog closes only through a button. Either way the
                // method has already returned without opening the form.
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                // Lets the user look at the blocked animal. mostrarInformacaoAnimal shows nothing
                // unless the record has a positive tp1000Id.
                builder.setNeutralButton(R.string.informacao_animal, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mostrarInformacaoAnimal(position, record);
                        dialog.dismiss();
                    }
                });
                builder.show();

                // Sair imediato
                return;
            }
        }

        // Guardar no perfil a tarefa a efectuar
        user.setUltimoTipoAccaoId(tipo);

        // Guardar no perfil as espécies a utilizar
        user.setUltimasEspecies(idEspecies);

        // Both SQL builders alias c.nif and c.expl as criador_nif and criador_expl, so the breeder
        // extras exist in either mode.
        Intent intent = new Intent(this, Formulario.class);
        intent.putExtra("criador", record.getOpt("criador_nif"));         // nif do criador
        intent.putExtra("expl", record.getOpt("criador_expl"));           // código da exploração na associação
        intent.putExtra("tipo", tipo);                                    // Tarefa
        // Sent as a date-only string.
        intent.putExtra("data_acont", dataAcontecimento.str().date());
        intent.putExtra("animal", record.getOpt("animal"));               // nome do animal
        // Breeder rows select no _id column, so only animal rows send their id, and breeder rows
        // send 0.
        intent.putExtra("tp1000_id", currentTipoPesquisa == TP_ANIMAIS ? record.getAsLong("_id") : 0L);             // ID do animal (de planos)
        intent.putIntegerArrayListExtra("especies", idEspecies);          // especies
        intent.putExtra("via_tarefa_manual", true);                       // entrada manual

        // Iniciar o formulário
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // Evita acumulação de activities
        // CLEAR_TOP plus finish removes this screen, so going back from Formulario does not return
        // to the search.
        startActivity(intent);
        finish();
    }

    /**
     * @param position          Posição do adaptador
     * @param record
     */
    public void sincronizarEfetivo(final int position, final Record record)
    {
        // Hidden before the sync starts, since the sync UI may appear over the screen.
        keyboard.hideAll();

        // Syncs the holding of the tapped row. All three outcomes below run the same uiUpdate,
        // which rereads the local database whether or not the sync changed anything.
        SincronizarEfetivo sincronizar = new SincronizarEfetivo(this);
        sincronizar.setExploracao(record.getOpt("criador_nif"), record.getOpt("criador_expl"));
        sincronizar.sincronizar(new SincronizarEfetivoListener.OnUpdating() {
            // Recounts the holding's animals with the same species and sex filter as the breeder
            // search, so the number in the row matches the one used by HAVING total_animais.
            private void uiUpdate()
            {
                // Filtro de espécies e sexo do animal
                String sqlFilterAnimalSexo = EscolherEspecies.buildSqlFilter("a", "id_especie", idEspecies, true) + tipoAccaoPermissoes.get("animal_sexo").sqlFilterAnimalSexo("a", "campo7");

                // Obter informação do criador
                Record criador = database.simple("SELECT c.nif, c.expl, c.efetivo_data_verificado, " +
                        "(SELECT COUNT(*) FROM planos AS a WHERE a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL " + sqlFilterAnimalSexo + ") AS total_animais " +
                        "FROM criadores AS c WHERE c.nif = '" + record.getOpt("criador_nif") + "' AND c.expl = '" + record.getOpt("criador_expl") + "'");
                // total_animais counts planos rows with tipo 1000, no data_saida, and the filtered
                // species and sex.
                int total = criador.getAsInt("total_animais");
                String dataAtualizado = criador.getOpt("efetivo_data_verificado");

                // Remover o criador do resultado da pesquisa se a informação do efetivo evidenciar que já não tem animais
                Records records = tarefaProcurarAdapter.getRecords();

                // Posição atual do registo na lista (a lista pode ter mudado entretanto)
                int posicaoAtual = -1;
                // Finds the row by object identity (==), because the list may have been reloaded
                // while the sync ran.
                for (int i = 0; i < records.size(); i++)
                {
                    if (records.get(i) == record)
                    {
                        posicaoAtual = i;
                        break;
                    }
                }
                // The record is gone when a later search or a changeTo has replaced the list, and
                // then nothing is updated.
                if (posicaoAtual < 0)
                {
                    return;
                }

                // Remover
                if (filtrarComEfetivo && total <= 0)
                {
                    // Same rule as the query's HAVING: with the filter on, a holding with 0
                    // animals leaves the list. For example, total 0 with filtrarComEfetivo true
                    // removes the row.
                    records.remove(posicaoAtual);
                    tarefaProcurarAdapter.notifyItemRemoved(posicaoAtual);
                }
                // Atualizar
                else
                {
                    // Obter registo do adaptador
                    Record oldRecord = records.get(posicaoAtual);

                    // Atualizar
                    oldRecord.set("total_animais", total);
                    // Changes the existing object in place, so the adapter keeps the same instance
                    // and only that row is redrawn.
                    oldRecord.set("efetivo_data_verificado", dataAtualizado);

                    // Atualizar registo na lista
                    tarefaProcurarAdapter.notifyItemChanged(posicaoAtual);
                }
            }

            @Override
            public void onError()
            {
                uiUpdate();
            }

            @Override
            public void onUpdated()
            {
                uiUpdate();
            }

            @Override
            public void onNothing()
            {
                uiUpdate();
            }
        });
    }

    /**
     * Mostra a informação do animal ao toque longo
     *
     * @param position      Posição do adaptador
     * @param record
     */
    public void mostrarInformacaoAnimal(final int position, final Record record)
    {
        // Obter o id do animal
        keyboard.hideAll();
        // Only the animal query selects a._id AS tp1000Id. With a value of 0 or below, the method
        // returns without showing anything.
        int id = record.getAsInt("tp1000Id");
        if (id <= 0)
        {
            return;
        }

        // Mostar informação do animal
        fragmentsManager.show(id, new AnimalFragment.Listener() {
            // After a delete, the fragment closes and the search reruns, so the deleted animal
            // drops out of the results.
            @Override
            public void onDelete(Animal animal)
            {
                // Fechar
                fragmentsManager.close();

                // Atualizar pesquisa
                pesquisa();
            }

            // Opens a linked animal and reuses this same listener, so deletes made from that
            // fragment still refresh the search.
            @Override
            public void showAnimalInfo(int id)
            {
                // Mostar informação do animal
                fragmentsManager.show(id, this);
            }
        });
    }

    /**
     * Guarda valores na rotação
     *
     * @param savedInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // These keys match the ones restoreInstanceState reads. "especies", "tipo" and
        // "data_acont" are also the intent extra names, so one reader handles both sources.
        savedInstanceState.putIntegerArrayList("especies", idEspecies);
        savedInstanceState.putInt("tipo", tipo);
        savedInstanceState.putString("data_acont", dataAcontecimento.str().date());
        savedInstanceState.putInt("tipo_pesquisa", currentTipoPesquisa);
        savedInstanceState.putString("textViewPesquisa", pesquisaText);
        // onCreate checks whether this key is present to decide between the saved value and the
        // !isServico default.
        savedInstanceState.putBoolean("filtrar_efetivo", filtrarComEfetivo);

        // Default
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Restaurar variáveis alteradas na rotação ou inicializar
     *
     * @param savedInstanceState
     */
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        // An empty or missing saved state means a first start, so the intent extras are used
        // instead.
        Bundle b = savedInstanceState;
        if (b == null || b.size() == 0)
        {
            b = getIntent().getExtras();
        }

        // Reset before reading, so the text is "" when neither source provides one.
        this.pesquisaText = "";

        if (b != null)
        {
            this.idEspecies = b.getIntegerArrayList("especies");
            // Defaults to 0 when the key is absent. tipo then selects the permissions, parameters
            // and SQL filters.
            this.tipo = b.getInt("tipo");
            this.dataAcontecimento = DateTimeLocal.instance(b.getString("data_acont"));
            // Defaults keep a first start in animal mode, with the holding filter on and no search
            // text.
            this.currentTipoPesquisa = b.getInt("tipo_pesquisa", TP_ANIMAIS);
            this.pesquisaText = b.getString("textViewPesquisa", "");
            this.filtrarComEfetivo = b.getBoolean("filtrar_efetivo", true);
        }

        // Tivemos possibilidade de inicializar?
        if (this.idEspecies == null)
        {
            // Guarantees a non-null list for the SQL filters and the extras passed on later.
            this.idEspecies = new ArrayList<>();
        }

        // Se não vier definir, usar a data atual
        if (this.dataAcontecimento == null || !this.dataAcontecimento.hasDateTime())
        {
            // An event date that is missing or has no value becomes the current date and time.
            this.dataAcontecimento = DateTimeLocal.instance();
        }

        // Projecto sem animais é CRIADORES
        if (!projectoComAnimais && currentTipoPesquisa == TP_ANIMAIS)
        {
            // Depends on projectoComAnimais, which onCreate sets before calling this method.
            currentTipoPesquisa = TP_CRIADORES;
        }

        // Formato de identificação
        this.formatoIdentificacao = new FormatoIdentificacao(this);
        // Prepares the identification format for the current task tipo.
        this.formatoIdentificacao.with(tipo).getFormato();
    }

    /**
     * Actividade criada
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Tema
        setTheme(R.style.RCampo_SplashWithActionBar);

        // Default
        super.onCreate(savedInstanceState);

        // User, BD
        user = User.instance(this);

        // Projecto com animais
        projectoComAnimais = user.projectoComAnimais();

        // Base de Dados
        database = user.getDatabase();

        // Inicializar
        restoreInstanceState(savedInstanceState);

        // Interface gráfica
        setContentView(R.layout.tarefa_procurar);

        // Widgets
        tvPesquisa = (TextBox) findViewById(R.id.pesquisa);
        // The views are looked up only after setContentView, which follows restoreInstanceState,
        // so the state is ready before any listener can fire.
        tvTotalResultados = (TextView) findViewById(R.id.total_resultados);
        tvSubtitulo = (TextView) findViewById(R.id.subtitulo);
        resultados = (RecyclerView) findViewById(R.id.resultados);
        tvInfo = (TextView) findViewById(R.id.info);
        // The tap does nothing unless the last getInfoText call allowed animal creation.
        tvInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Não pode criar novo animal
                if (!podeTocarParaCriarAnimalNovo)
                {
                    return;
                }

                // Criar novo animal
                criarNovoAnimal();
            }
        });
        // The views used by changeTo and pesquisa must exist before onResume calls changeTo.
        frameLayoutAlphabeticListColumn = (FrameLayout) findViewById(R.id.lista_alfabetica_column);
        alphabeticList = (AlphabeticList) findViewById(R.id.lista_alfabetica);
        constraintLayout = (ConstraintLayout) findViewById(R.id.conteudo);

        // Teclado personalizado (custom keyboard)
        keyboard = new Keyboard(this).initialize();

        // Incluir menu visual
        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The side menu fragment comes from the layout. onBackPressed closes it when open.
        menuSideBar.initialize(this);

        // Fragmentos
        fragmentsManager = new FragmentsManager(this, null);

        // Código da tarefa que está na BD
        int accaoId = tipo;

        // Permissões da tarefa
        tipoAccaoPermissoes = new TipoAccaoPermissoes(this, accaoId).initialize();

        // Criadores manager
        this.criadoresManager = new CriadoresManager(this);

        // Formulário bluetooth
        this.formularioBluetooth = Shared.with(this).getFormularioBluetooth();

        // Pesquisa de parâmetros
        tipoAccaoParametroPesquisa = new TipoAccaoParametroPesquisa(this).withTipo(accaoId);

        // Record da query
        tipoAccao = database.simple("SELECT * FROM parametros WHERE _id = " + accaoId);

        // A tarefa é um serviço?
        isServico = tipoAccao.getOpt("tipo").equalsIgnoreCase("SRV");

        // Efectivo
        if (savedInstanceState == null || !savedInstanceState.containsKey("filtrar_efetivo"))
        {
            // A service task starts with every holding shown. Otherwise only holdings with animals
            // are shown. A value saved on rotation takes priority.
            filtrarComEfetivo = !isServico;
        }

        // Contagem de criadores e animais
        contagemInicial();

        // Evento da pesquisa
        tvPesquisa.setListener(new TextBox.Listener()
        {
            @Override
            public void onFocus(TextBox textBox, boolean focused)
            {
                // Nothing
            }

            @Override
            public boolean onTouch(TextBox textBox, MotionEvent motionEvent)
            {
                // Animal mode uses the custom keyboard and breeder mode the standard one, matching
                // changeTo, which enables RFID only in animal mode.
                if (currentTipoPesquisa == TP_ANIMAIS)
                {
                    // Mostrar teclado personalizado
                    keyboard.showCustom(textBox);
                    return true;
                }
                else
                {
                    // Mostrar teclado
                    keyboard.show(textBox);
                    return false;
                }
            }

            @Override
            public void onTextChange(String text)
            {
                // Trimmed, so text that is only whitespace counts as empty. Each change calls
                // pesquisa, which cancels the previous search.
                pesquisaText = TextUtil.trim(text);

                // Limpar lista alfabética se não existir texto
                if (pesquisaText.isEmpty())
                {
                    // Clearing the box also clears the letter selection, so an old letter filter
                    // does not stay applied.
                    alphabeticList.clear();
                }

                // Pesquisar
                pesquisa();
            }
        });

        // Lista alfabética
        this.alphabeticList.setListener(new AlphabeticList.Listener()
        {
            @Override
            public void onSelect(AlphabeticItem alphabeticItem)
            {
                // A null item still reruns the search, now without a letter filter.
                if (alphabeticItem != null)
                {
                    // String
                    String message = TarefaProcurar.this.getString(R.string.a_filtrar_por_letra, alphabeticItem.letter());

                    // Informação ao utilizador
                    Toast.makeText(TarefaProcurar.this, message, Toast.LENGTH_SHORT).show();
                }

                // Pesquisar
                pesquisa();
            }
        });

        // Utilizador apenas consegue selecionar pela tag 'socio'?
        boolean apenasMostrarSocio = user.apenasMostrarSocio();
        // The alphabetic list indexes the same column the breeder query sorts by: c.socio for
        // socio-only users, c.nome_normalizado otherwise.
        if (apenasMostrarSocio)
        {
            this.alphabeticList.setSqlFields("criador_socio", "c.socio");
        }
        else
        {
            this.alphabeticList.setSqlFields("nome_normalizado", "c.nome_normalizado");
        }
    }

    /**
     * Contagem de criadores e animais
     */
    private void contagemInicial()
    {
        // Filtros
        String sqlJoin = criadoresManager.hasFiltro() ? "INNER JOIN user_filtro_criadores AS uc ON uc.criador = c.nif AND uc.expl = c.expl " : "";
        // Applies only the species filter. Unlike the searches, the animal_sexo filter is not
        // included in these totals.
        String sqlAnimaisFilter = EscolherEspecies.buildSqlFilter("a", "id_especie", idEspecies, true);
        // Applies the same holding restrictions as the searches, for task tipo.
        String filter = buildSqlFilter();

        // SQL
        String sql = "SELECT c._id, (SELECT COUNT(*) FROM planos AS a WHERE a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL " + sqlAnimaisFilter + ") AS total FROM criadores AS c " + sqlJoin + "WHERE 1=1 " + filter;

        // Criador
        Records result = database.query(sql);

        // Inicializar
        totalCriadores = 0;
        // Reset before counting, because onActivityResult calls this again after an animal is
        // created.
        totalAnimais = 0;
        totalCriadoresComAnimais = 0;

        // Apurar total de animais
        if (result != null && result.size() != 0)
        {
            // One row per holding. For example, totals of 4, 0 and 2 give totalCriadores 3,
            // totalAnimais 6 and totalCriadoresComAnimais 2.
            for (Record record : result)
            {
                totalCriadores++;

                if (record.getAsInt("total") <= 0)
                {
                    // Holdings without animals count only toward totalCriadores.
                    continue;
                }

                totalAnimais += record.getAsInt("total");
                totalCriadoresComAnimais++;
            }
        }
    }

    /**
     * Permissões
     */
    @Override
    protected void onResume()
    {
        // Alterar
        changeTo(currentTipoPesquisa);

        // Default
        super.onResume();
    }

    /**
     * Destruído
     */
    @Override
    protected void onDestroy()
    {
        // RFID
        RFID rfid = RFID.Instance(this);
        // Stops the RFID reader that changeTo may have enabled for animal mode.
        rfid.stop();

        // Default
        super.onDestroy();
    }

    /**
     * @param tipoPesquisa
     */
    private void changeTo(int tipoPesquisa)
    {
        // Ajustar pesquisa
        this.currentTipoPesquisa = tipoPesquisa;

        // Alterar texto
        int id = 0;

        // Pesquisar por
        switch (this.currentTipoPesquisa)
        {
            // Animal mode hides the letter column and shows the total animal count.
            case TP_ANIMAIS:
                frameLayoutAlphabeticListColumn.setVisibility(View.GONE);
                id = R.string.procurar_animais;
                tvSubtitulo.setText(getString(R.string.total_existentes, totalAnimais));
                tvPesquisa.setHint(R.string.pesquisar_por_sia_ou_nome);

                // Activar RFID apenas na pesquisa por animais
                RFID rfid = RFID.Instance(tvPesquisa);
                // RFID reading is turned on only in this mode, using the search box.
                rfid.setEnable(true);
                break;

            case TP_CRIADORES:
                frameLayoutAlphabeticListColumn.setVisibility(View.VISIBLE);
                id = R.string.procurar_criadores;
                tvSubtitulo.setText(getString(R.string.total_existentes, totalCriadores));
                tvPesquisa.setHint(R.string.pesquisar_por_nif_exploracao_ou_nome);

                // Desligar RFID
                rfid = RFID.Instance(this);
                // Breeder mode turns RFID off, since breeder search has no tag input.
                rfid.setEnable(false);
                break;
        }

        // Adaptar títulos
        String title = user.getString(this, id);
        // The title comes through user.getString, which receives the activity and the resource id.
        setTitle(title);

        // RecyclerView
        resultados.setItemAnimator(new DefaultItemAnimator());
        resultados.setLayoutManager(new LinearLayoutManager(this));
        // Each mode switch gets a new, empty adapter, so rows from the other mode never mix with
        // the new ones.
        tarefaProcurarAdapter = new TarefaProcurarAdapter(this);
        resultados.setAdapter(tarefaProcurarAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        // Old dividers are removed first, because changeTo runs on every onResume and would
        // otherwise add another divider each time.
        while (resultados.getItemDecorationCount() > 0)
        {
            resultados.removeItemDecorationAt(0);
        }
        resultados.addItemDecoration(dividerItemDecoration);
        // Starts in the empty state until the pesquisa triggered by fetch posts its results.
        resultados.setVisibility(View.GONE);
        tvInfo.setText(R.string.nao_foram_encontrados_resultados);
        tvInfo.setVisibility(View.VISIBLE);

        // Limpar lista alfabética
        alphabeticList.clear();

        // Pesquisar
        fetch();
    }

    /**
     * Pesquisa por animais
     *
     * @return
     */
    private String buildSQLPesquisaPorAnimais()
    {
        // Dados
        String pesquisa = pesquisaText;

        // Adicionar à query SQL a restrição de parâmetros?
        String sqlFilterParametros = tipoAccaoParametroPesquisa.withPesquisa(pesquisa).withPrefix("a").comDataSaida(true).buildSqlFilter();
        // An empty parameter filter becomes " 1 = 0 ", so the query returns no animals. Otherwise
        // the filter follows a condition that is always true.
        String sqlParametros = sqlFilterParametros != null && !sqlFilterParametros.isEmpty() ? " 1 = 1 " + sqlFilterParametros : " 1 = 0 ";

        // Adicionar
        String sqlFilterAnimalSexo = tipoAccaoPermissoes.get("animal_sexo").sqlFilterAnimalSexo("a", "campo7") +
                EscolherEspecies.buildSqlFilter("a", "id_especie", idEspecies, true);

        // Filtros
        String sqlJoin = criadoresManager.hasFiltro() ? " INNER JOIN user_filtro_criadores AS uc ON uc.criador = c.nif AND uc.expl = c.expl " : "";
        // buildSqlFilter returns text beginning with " AND", which is why it is appended directly
        // after sqlParametros.
        String sqlCriadoresFilter = buildSqlFilter();

        // SQL
        String sql = "SELECT" +
                " c.nif as criador_nif," +
                " c.expl as criador_expl," +
                " c.nome_normalizado as criador_nome," +
                " c.socio as criador_socio," +
                " c.autorizados as criador_autorizados," +
                " c.coabitante_nome," +
                " a._id as tp1000Id," +
                " a.*" +
                " FROM criadores AS c " +
                sqlJoin +
                "INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 " + sqlFilterAnimalSexo +
                " WHERE " + sqlParametros + sqlCriadoresFilter +
                " ORDER BY a.campo1 ASC";

        // Resultado
        return sql;
    }

    /**
     * @return
     */
    private String buildSqlFilter()
    {
        // Filtrar criador
        String sql = "";

        // Listed task codes restrict holdings by the prefix of c.expl. Every other code gets only
        // the c.todas clause. For example, 620 gives " AND (c.expl LIKE 'AB/%' OR c.expl LIKE
        // 'PRODI/%')  AND c.todas IN (0,1) ".
        switch (this.tipo)
        {
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
            case 617:
            case 618:
            case 630:
            case 631:
            case 632:
            case 633:
            case 634:
                // Codes 610 to 618 and 630 to 634 need the expl prefix "NCI/".
                sql += " AND c.expl LIKE 'NCI/%' ";
                // 633 and 634 also need the holding to appear in nci_animais.
                if (ListUtil.in(this.tipo, 633, 634))
                {
                    sql += " AND c.expl IN (SELECT DISTINCT expl FROM nci_animais) ";
                }
                break;
            case 620:
            case 621:
                // The two prefixes are in parentheses so the OR stays inside this one AND
                // condition.
                sql += " AND (c.expl LIKE 'AB/%' OR c.expl LIKE 'PRODI/%') ";
                break;
            case 619:
                sql += " AND c.expl LIKE 'GlobalGAP/%' ";
                break;
        }

        // Filtrar pelo campo 'todas'
        sql += " AND c.todas IN (0,1) ";

        // Ok
        return sql;
    }

    /**
     * Pesquisa por criadores
     *
     * @return
     */
    private String buildSQLPesquisaPorCriadores()
    {
        // String de pesquisa
        String pesquisa = pesquisaText;

        // Adicionar
        String sqlFilterAnimalSexo = tipoAccaoPermissoes.get("animal_sexo").sqlFilterAnimalSexo("a", "campo7") +
                EscolherEspecies.buildSqlFilter("a", "id_especie", idEspecies, true);
        // Socio-only users search and sort by c.socio alone.
        boolean apenasMostrarSocio = user.apenasMostrarSocio();

        // WHERE
        String sqlTipoPesquisa = "1 = 1";

        // Apenas mostrar os criadores que têm a tag 'socio' preenchida?
        if (apenasMostrarSocio)
        {
            // Holdings with an empty socio are excluded for these users.
            sqlTipoPesquisa += " AND c.socio<>'' ";
        }

        // Pesquisar pelo texto introduzido
        if (!pesquisa.isEmpty())
        {
            // Espaços como wildcard e plicas escapadas para o literal SQL
            pesquisa = pesquisa.replaceAll("\\s+","%").replace("'", "''");

            // Pesquisar por socio
            if (apenasMostrarSocio)
            {
                sqlTipoPesquisa += " AND c.socio LIKE '%" + pesquisa + "%' ";
            }
            // Pesquisar por nif OU exploração OU nome OU nome_norm OU ext_codigo OU cod_expl
            else
            {
                // Each run of spaces became %, so "joao silva" matches any value containing
                // "joao", then anything, then "silva". Single quotes were doubled for the SQL
                // literal.
                String sqlPesquisa =
                        "c.expl LIKE '%" + pesquisa + "%' OR " +
                        "c.nome LIKE '%" + pesquisa + "%' OR " +
                        "c.nome_normalizado LIKE '%" + pesquisa + "%'";

                // Adicionar NIF?
                if (StringUtil.isNumeric(pesquisaText))
                {
                    // The numeric check and the NIF match use the untransformed text pesquisaText,
                    // not the changed pesquisa.
                    sqlPesquisa += " OR c.nif LIKE '%" + pesquisaText + "%'";
                }
                sqlPesquisa += " OR c.ext_codigo LIKE '%" + pesquisa + "%'";
                sqlPesquisa += " OR c.cod_expl LIKE '%" + pesquisa + "%'";
                // The OR alternatives are in parentheses so they combine with the earlier AND
                // conditions as one condition.
                sqlTipoPesquisa += " AND (" + sqlPesquisa + ") ";
            }
        }

        // Lista alfabética
        sqlTipoPesquisa += alphabeticList.buildSqlFilter();

        // Existe mais algum filtro?
        sqlTipoPesquisa += buildSqlFilter();

        // Filtros
        String sqlJoin = criadoresManager.hasFiltro() ? " INNER JOIN user_filtro_criadores AS uc ON uc.criador = c.nif AND uc.expl = c.expl " : "";

        // Query SQL
        String sql =
                "SELECT" +
                        " c.nif AS criador_nif," +
                        " c.expl AS criador_expl," +
                        " c.ext_codigo," +
                        " c.nome_normalizado AS criador_nome," +
                        " c.nome_normalizado," +
                        " c.socio AS criador_socio," +
                        " c.autorizados AS criador_autorizados," +
                        " c.efetivo_data_verificado," +
                        " c.obs," +
                        " c.coabitante_nome," +
                        " (SELECT COUNT(*) FROM planos AS a WHERE a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL " + sqlFilterAnimalSexo + ") AS total_animais" +
                        " FROM criadores AS c " +
                        sqlJoin +
                        "WHERE " + sqlTipoPesquisa +
                        " GROUP BY c.nif, c.expl, c.nome_normalizado, c.nome_normalizado, c.efetivo_data_verificado" +
                        " HAVING total_animais >= " + (filtrarComEfetivo ? "1" : "0") + " ";
        // HAVING total_animais >= 0 keeps every holding, while >= 1 drops those without counted
        // animals. The sort column matches the field set on alphabeticList in onCreate.
        sql += apenasMostrarSocio ? "ORDER BY c.socio ASC" : "ORDER BY c.nome ASC";

        // Ok
        return sql;
    }

    /**
     * Pesquisar
     */
    public void pesquisa()
    {
        // Se existir uma task activa, abortar
        if (asyncTask != null)
        {
            // The query of the cancelled task may still run in the background, but its results are
            // dropped.
            asyncTask.cancel(true);
        }

        // Task
        asyncTask = new AsyncTask<String, Void, Records>()
        {
            // Reads the fields when it runs, not when it is created. Text shorter than 3
            // characters, such as "ab", yields an empty Records unless showAllAtStart is set.
            @Override
            protected Records doInBackground(String... strings)
            {
                // Pesquisar?
                if (showAllAtStart || (pesquisaText != null && pesquisaText.length() >= 3))
                {
                    // SQL
                    String sql = null;

                    // Pesquisar por
                    switch (currentTipoPesquisa)
                    {
                        case TP_ANIMAIS:
                            sql = buildSQLPesquisaPorAnimais();
                            break;

                        case TP_CRIADORES:
                            sql = buildSQLPesquisaPorCriadores();
                            break;
                    }

                    // Resultados
                    Records result = database.query(sql);

                    // Ok
                    if (result != null && result.size() > 0)
                    {
                        // A null or empty result falls through to a new empty Records, so
                        // onPostExecute never gets null.
                        return result;
                    }
                }

                // Fim
                return new Records();
            }

            @Override
            protected void onPostExecute(Records result)
            {
                // Runs on the UI thread. It warns about short text whenever show-all is off, and
                // that includes empty text.
                synchronized (objectLoading)
                {
                    // Informação ao utilizador quando o texto da pesquisa é curto demais
                    if (!showAllAtStart && (pesquisaText == null || pesquisaText.length() < 3))
                    {
                        // Informação ao utilizador
                        Toast.makeText(TarefaProcurar.this, TarefaProcurar.this.getString(R.string.pesquise_pelo_menos_por_digitos, 3), Toast.LENGTH_SHORT).show();
                    }

                    // Total de resultados
                    int totalResultados = result.size();
                    // The count shown is the number of rows returned, not the totals from
                    // contagemInicial.
                    tvTotalResultados.setText(getString(R.string.total_resultados, totalResultados));

                    // Fetch
                    tarefaProcurarAdapter.fetch(result);

                    // Algum resultado?
                    if (totalResultados > 0) {
                        tvInfo.setVisibility(View.GONE);
                        resultados.setVisibility(View.VISIBLE);

                    } else {
                        resultados.setVisibility(View.GONE);
                        // getInfoText checks the adapter's row count and sets the creation flag,
                        // so it must run after tarefaProcurarAdapter.fetch.
                        tvInfo.setText(getInfoText());
                        tvInfo.setVisibility(View.VISIBLE);
                    }

                    // Filtro Alfabético
                    if (currentTipoPesquisa == TP_CRIADORES)
                    {
                        // Only breeder results fill the alphabetic list.
                        alphabeticList.fetch(result);
                    }
                }
            }
        };

        // Executar task
        asyncTask.execute();
    }

    /**
     * Texto de informação para a view TextView
     *
     * @return
     */
    public Spanned getInfoText()
    {
        // Não pode tocar para criar um novo animal
        podeTocarParaCriarAnimalNovo = false;

        // Mensagem final
        String infoMessage = getString(R.string.nao_foram_encontrados_resultados);

        // Pesquisar por
        switch (currentTipoPesquisa)
        {
            // In animal mode the message depends on the total count, then on whether text was
            // entered, then on whether any rows came back.
            case TP_ANIMAIS:
                // Total de animais
                if (totalAnimais <= 0)
                {
                    // Não existem animais para mostrar
                    infoMessage = getString(R.string.nao_existem_animais_para_mostrar);

                }
                // Sem texto de pesquisa
                else if (pesquisaText == null || pesquisaText.isEmpty())
                {
                    // Informar sobre a pesquisa
                    infoMessage = getString(R.string.pesquise_pelo_menos_por_3_digitos);
                }
                // Sem resultados de pesquisa
                else if (tarefaProcurarAdapter.getRecords().size() <= 0)
                {
                    // Pode criar um novo animal?
                    if (podeCriarNovoAnimal())
                    {
                        // Pode criar novo de animal
                        podeTocarParaCriarAnimalNovo = true;

                        // Mensagem
                        infoMessage += "<br><font color='#ED1C24'>" + getString(R.string.toque_aqui_para_criar_como_novo_animal) + "</font>";
                    }
                }
                // Example: totalAnimais 10, text "xyz" and no rows, with podeCriarNovoAnimal true,
                // gives the no-results line plus a red line, and tapping tvInfo then opens the
                // creation form.
                break;

            // In breeder mode the no-results text stays as is when search text exists, and no
            // creation offer is made.
            case TP_CRIADORES:
                // Total de criadores
                if (totalCriadores <= 0)
                {
                    // Não existem exploraçãoes para mostrar
                    infoMessage = user.getString(this, R.string.nao_existem_exploracoes_para_mostrar);
                }
                // Sem texto de pesquisa
                else if (pesquisaText == null || pesquisaText.isEmpty())
                {
                    // Informar sobre a pesquisa
                    infoMessage = getString(R.string.pesquise_pelo_menos_por_3_digitos);
                }
                // The message may hold a font tag, so it is passed through Html.fromHtml.
                break;
        }

        // Formatar para HTML
        Spanned info = Html.fromHtml(infoMessage);

        // Ok
        return info;
    }

    /**
     * Fetch criadores
     */
    private void fetch()
    {
        // Pesquisar logo de início?
        boolean showAllAtStart = false;

        // Pesquisar por
        switch (currentTipoPesquisa)
        {
            // A local variable shadows the field, and each case copies it into the field before
            // pesquisa reads it.
            case TP_ANIMAIS:
                // Mostrar todos se existir apenas um criador ou até 5000 animais
                showAllAtStart = criadoresManager.isUnico() || (this.totalAnimais >= 0 && this.totalAnimais <= 5000);

                // Ajustar
                this.showAllAtStart = showAllAtStart;
                // In animal mode, show-all holds with a single breeder or with at most 5000
                // animals.
                break;

            case TP_CRIADORES:
                // Se apenas um criador válido
                if (criadoresManager.isUnico())
                {
                    // A single breeder always shows everything.
                    showAllAtStart = true;
                }
                else if (filtrarComEfetivo && this.totalCriadoresComAnimais >= 0 && this.totalCriadoresComAnimais <= 5000)
                {
                    // With the filter on, the count of holdings with animals is checked first.
                    showAllAtStart = true;
                }
                else if (this.totalCriadores >= 0 && this.totalCriadores <= 5000)
                {
                    // Also reached when the filter is on but more than 5000 holdings have animals.
                    // For example, 6000 with animals and 4000 in total still gives true here.
                    showAllAtStart = true;
                }

                // Ajustar
                this.showAllAtStart = showAllAtStart;
                break;
        }

        // Pesquisar
        pesquisa();
    }

    /*
     * ************************************************************************************************
     * Geters and setters
     * ************************************************************************************************
     */

    public int getCurrentTipoPesquisa()
    {
        return currentTipoPesquisa;
    }

    /**
     * Read by optionMenuFiltroComEfetivoUpdate and optionsMenuUpdate.
     */
    public boolean pesquisaPorAnimais()
    {
        return currentTipoPesquisa == TP_ANIMAIS;
    }

    public boolean pesquisaPorCriadores()
    {
        return currentTipoPesquisa == TP_CRIADORES;
    }

    public String getCurrentPesquisaText()
    {
        return pesquisaText;
    }

    /*
     * ************************************************************************************************
     * OPTIONS MENU
     * ************************************************************************************************
     */

    /**
     * Option menu
     */
    private void optionMenuFiltroComEfetivoUpdate()
    {
        // Called before the menu exists, through optionsMenuUpdate, so a missing item is skipped.
        if (menuItemFiltroComEfetivo == null)
        {
            return;
        }

        // Alterar
        menuItemFiltroComEfetivo.setTitle(filtrarComEfetivo ? R.string.ver_todos : R.string.com_animais);
        // The title names the action a tap will perform: while filtering it offers to show all.
        menuItemFiltroComEfetivo.setTitleCondensed(getString(filtrarComEfetivo ? R.string.todos : R.string.com_animais));

        // Toast
        if (pesquisaPorCriadores())
        {
            // Mensagem
            String mensagem = user.getString(this, filtrarComEfetivo ? R.string.ver_apenas_criadores_com_animais : R.string.ver_todos_os_criadores);

            // Actualizado
            Toast.makeText(TarefaProcurar.this, mensagem, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OptionMenu cria
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // MenuInflater
        getMenuInflater().inflate(R.menu.tarefa_procurar, menu);

        // Filtrar com efetivo (ver todos)
        menuItemFiltroComEfetivo = menu.findItem(R.id.filtrar_criador_com_animais);
        // The toggle calls fetch rather than changeTo, so the adapter is kept. fetch recomputes
        // showAllAtStart, which depends on the filter in breeder mode.
        menuItemFiltroComEfetivo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Efetivo
                filtrarComEfetivo = !filtrarComEfetivo;

                // Actualizado
                optionMenuFiltroComEfetivoUpdate();

                // Pesquisar
                fetch();

                // Returning true marks the click as handled.
                return true;
            }
        });

        // Procurar por animais
        menuItemTipoPesquisa = menu.findItem(R.id.procurar_por_animais);
        // Swaps the mode, updates the menu items, then rebuilds the list and RFID state in
        // changeTo.
        menuItemTipoPesquisa.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Ocultar teclado virtual personalizado
                keyboard.hideAll();

                // Alterar pesquisa
                currentTipoPesquisa = currentTipoPesquisa == TP_ANIMAIS ? TP_CRIADORES : TP_ANIMAIS;

                // Actualizado
                optionsMenuUpdate();

                // Alterar variável para a pesquisa
                changeTo(currentTipoPesquisa);

                // Returning false lets the click continue to the activity's normal menu handling.
                return false;
            }
        });

        // Menu Bluetooth
        if (formularioBluetooth != null)
        {
            // Recuperar menu items
            MenuItem mnBtrefresh = menu.findItem(R.id.btrefresh);
            // Both refresh items are handed to formularioBluetooth, which switches between them.
            MenuItem mnBtrefreshOff = menu.findItem(R.id.btrefreshOff);

            // Ligar
            formularioBluetooth.with(this).setMenuItens(mnBtrefresh, mnBtrefreshOff);
        }

        // Criar um novo animal
        menuItemCriarNovoAnimal = menu.findItem(R.id.criar_novo_animal);
        // Goes through criarNovoAnimal, which checks permission again before opening the form.
        menuItemCriarNovoAnimal.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                criarNovoAnimal();

                return false;
            }
        });

        // Mostrar todos os itens de menu
        optionsMenuUpdate();

        // Returning true shows the inflated menu.
        return true;
    }

    /**
     * OptionsMenu update
     */
    private void optionsMenuUpdate()
    {
        // Mostrar apenas no caso da pesquisa se criadores
        if (menuItemFiltroComEfetivo != null)
        {
            // The holding filter is shown only in breeder mode in projects with animals.
            menuItemFiltroComEfetivo.setVisible(pesquisaPorCriadores() && projectoComAnimais);
        }
        // Refreshes the filter title, and in breeder mode also shows the filter toast.
        optionMenuFiltroComEfetivoUpdate();

        // Primeiro item?
        if (menuItemTipoPesquisa != null && currentTipoPesquisa == TP_CRIADORES)
        {
            // In breeder mode the switch offers animal search.
            menuItemTipoPesquisa.setTitle(R.string.procurar_por_animais);
            menuItemTipoPesquisa.setTitleCondensed(getString(R.string.proc_animais));
        }
        // Segundo item?
        if (menuItemTipoPesquisa != null && currentTipoPesquisa == TP_ANIMAIS)
        {
            // In animal mode the switch offers breeder search.
            menuItemTipoPesquisa.setTitle(R.string.procurar_criadores);
            menuItemTipoPesquisa.setTitleCondensed(getString(R.string.proc_criadores));
        }
        // Apenas se o projeto possuir animais
        if (menuItemTipoPesquisa != null)
        {
            // The mode switch is hidden for service tasks, projects without animals and socio-only
            // users.
            menuItemTipoPesquisa.setVisible(!isServico && projectoComAnimais && !user.apenasMostrarSocio());
        }
        // Actualizar
        if (this.formularioBluetooth != null)
        {
            // Bluetooth controls show only in animal mode.
            this.formularioBluetooth.setVisibility(currentTipoPesquisa == TP_ANIMAIS);
        }
        // Criar um novo animal
        if (menuItemCriarNovoAnimal != null)
        {
            // Recomputed here, because mode and criadoresManager decide whether creation is
            // possible.
            menuItemCriarNovoAnimal.setVisible(podeCriarNovoAnimal());
        }
    }

    /**
     * @return
     */
    private boolean podeCriarNovoAnimal()
    {
        // All conditions must hold: the entity allows it, the mode is animal search, there is a
        // single breeder, and the species list holds the ordinal of Especie.OVINOS or
        // Especie.CAPRINOS.
        return user.entidadePodeCriarNovosAnimais() && currentTipoPesquisa == TP_ANIMAIS && criadoresManager.isUnico() && idEspecies != null && (idEspecies.contains(Especie.OVINOS.ordinal()) || idEspecies.contains(Especie.CAPRINOS.ordinal()));
    }

    /**
     * Criar um novo animal
     */
    private void criarNovoAnimal()
    {
        // Reset
        FormularioCriarNovoAnimal.listener = null;

        // Permissão
        if (!podeCriarNovoAnimal())
        {
            // The listener is cleared before this check, so it is reset even when creation is
            // refused.
            return;
        }

        // FormatoIdentificacao
        FormatoIdentificacao formatoIdentificacao = new FormatoIdentificacao(this);
        // Only the task is set here. getFormato supplies the extra below.
        formatoIdentificacao.with(tipo);

        // Sexo do animal
        Record r = database.simple("SELECT animal_sexo FROM parametros WHERE _id = " + tipo + " LIMIT 1");

        // Criar um novo animal
        Intent intent = new Intent(this, FormularioCriarNovoAnimal.class);
        // The new animal belongs to the single breeder, which podeCriarNovoAnimal requires.
        intent.putExtra("criador", criadoresManager.getCriadorUnicoNif());
        intent.putExtra("expl", criadoresManager.getCriadorUnicoMarca());
        intent.putExtra("tipo", tipo);
        // The current search text is passed on to the creation form.
        intent.putExtra("input", tvPesquisa.getText().toString());     // Text ao ser definido no formulário de criação de um animal novo
        intent.putIntegerArrayListExtra("especies", idEspecies);       // espécies a utilizar
        intent.putExtra("formato_identificacao_animal", formatoIdentificacao.getFormato());
        // Uses "" when the parameter row has no animal_sexo.
        intent.putExtra("animal_sexo", r.get("animal_sexo", ""));

        // Iniciar o formulário
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // Evita acumulação de activities

        // Iniciar com requestcode
        startActivityForResult(intent, 20);
    }

    /**
     * Clica no botão de retroceder do dispositivo
     */
    @Override
    public void onBackPressed()
    {
        // Tem fragmentos?
        AnimalFragment animalFragment = (AnimalFragment) fragmentsManager.close();
        // An open animal fragment is closed first, and that consumes the back press.
        if (animalFragment != null)
        {
            return;
        }

        // Teclado virtual customizável
        if (keyboard.isCustomVisible())
        {
            // Ocultar teclado virtual customizável
            keyboard.hideAll();
        }
        // Menu visual aberto?
        else if (menuSideBar.isDrawerOpen())
        {
            // Fechar menu visual
            menuSideBar.closeDrawer();
        }
        // Comportamento predefinido
        else
        {
            // Leaves the screen only after the fragment, custom keyboard and side menu are all
            // closed.
            super.onBackPressed();
        }
    }

    /**
     * Dados obtidos
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Default
        super.onActivityResult(requestCode, resultCode, data);

        // Extras
        Bundle extras = data != null ? data.getExtras() : null;

        // Dispositivo bluetooth
        String deviceInfo = "";

        // RequestCode
        switch (requestCode)
        {
            // Request 1 is the Bluetooth connection. Nothing happens without formularioBluetooth.
            case 1:
                if (formularioBluetooth != null)
                {
                    // Ligado a um dispositivo bluetooth
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // Any exception while reporting the connection shows the cancel message
                        // instead.
                        try
                        {
                            // Broadcast com informação do dispositivo
                            if (formularioBluetooth.showToastMessage)
                            {
                                // Dados obtidos
                                if (extras != null)
                                {
                                    // If the device name is empty, the plain "connected" message
                                    // is shown.
                                    deviceInfo = extras.getString(BluetoothConnect.HANDLER_DEVICE_KEY);
                                    if (deviceInfo != null && !deviceInfo.isEmpty())
                                    {
                                        String message = getString(R.string.ligado_a_equipamento, deviceInfo);
                                        Toast.makeText(TarefaProcurar.this, message, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.bt_ligado, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            // Activar menu do bluetooth
                            formularioBluetooth.setDeviceConnectionOn();
                        }
                        catch (Exception e)
                        {
                            if (formularioBluetooth.showToastMessage)
                            {
                                Toast.makeText(TarefaProcurar.this, R.string.bt_cancelado, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        if (formularioBluetooth.showToastMessage)
                        {
                            Toast.makeText(TarefaProcurar.this, R.string.bt_cancelado, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Alterar item do menu consoante o dispositivo esteja ou não ligado
                    formularioBluetooth.toggleIcon();
                }
                break;

            // Request 20 comes from criarNovoAnimal. A successful save with extras recounts the
            // totals and refreshes the subtitle with the new animal count.
            case 20:
                // Se sim, actualizar o ecrã do formulário (apenas depois de gravar com sucesso)
                if (resultCode == Activity.RESULT_OK && extras != null && extras.size() > 0) {

                    // Atualizar criador
                    contagemInicial();

                    // Set total
                    tvSubtitulo.setText(getString(R.string.total_existentes, totalAnimais));

                    // Obter valor para atualizar pesquisa
                    String value = "";
                    // Takes the first non-empty value among campo1, campo13, campo2 and campo3, in
                    // that order. Setting it in the box fires onTextChange, which reruns the
                    // search. If all are empty, the box is cleared.
                    String[] propertyNames = new String[]{"campo1", "campo13", "campo2", "campo3"};
                    for (String propertyName : propertyNames) {
                        value = extras.getString(propertyName, "");
                        if (value != null && !value.isEmpty()) {
                            break;
                        }
                    }

                    // Preencher variável
                    tvPesquisa.setText(value);

                    // Cursor no fim
                    tvPesquisa.setSelection(value.length());
                }
                break;

            // Requests 21 and 22 refresh the animal fragment, if one is shown.
            case 21:
            case 22:
                {
                    // Actualizar registo
                    AnimalFragment animalFragment = fragmentsManager.getAnimalFragment();
                    if (animalFragment != null)
                    {
                        animalFragment.refresh();
                    }
                }
                break;
        }
    }
}
