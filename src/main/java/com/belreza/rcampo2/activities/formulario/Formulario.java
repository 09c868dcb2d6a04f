package com.belreza.rcampo2.activities.formulario;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.animal.FragmentsManager;
import com.belreza.rcampo2.activities.assinatura.AssinaturaDados;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.FormularioFunctions;
import com.belreza.rcampo2.lib.formulario.FormularioPlano;
import com.belreza.rcampo2.lib.formulario.FormularioRegisto;
import com.belreza.rcampo2.lib.formulario.FormularioRegistoTemporario;
import com.belreza.rcampo2.lib.formulario.FormularioRestricaoIdade;
import com.belreza.rcampo2.lib.formulario.FormularioServicos;
import com.belreza.rcampo2.lib.formulario.FormularioTp1000;
import com.belreza.rcampo2.lib.formulario.bluetooth.FormularioBluetooth;
import com.belreza.rcampo2.lib.formulario.eventos.InputAssinatura;
import com.belreza.rcampo2.lib.formulario.eventos.InputWhiteboard;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioFragment;
import com.belreza.rcampo2.lib.formulario.grupo.FormularioGrupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.pesquisa.FormularioPesquisa;
import com.belreza.rcampo2.lib.formulario.pesquisa.TipoAccaoParametroPesquisa;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.InseminacoesArtificiaisAnteriores;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAnimal;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoGaleria;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampos;
import com.belreza.rcampo2.lib.formulario.ui.FormularioNavegacao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioSeparadores;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivo;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivoListener;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.Traducoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;

/**
 * Data-entry form of one action type (tipo) for one exploração (criador, expl) on one event date
 * (data_acont). The fields, tabs and rules come from the synced parametros rows; the lib/formulario
 * helpers built here do the work and reach each other through the public fields. A record is
 * found through FormularioPesquisa, shown with load(...) and written to dados by FormularioRegisto.
 * Other screens start it with startActivity and FLAG_ACTIVITY_CLEAR_TOP, also from itself.
 */
public class Formulario extends AppCompatActivity {

    /**
     * dados, planos and parametros have the columns campo1..campo100. The form shows them in 10
     * separators (tabs) of 10 rows: separator n owns slots n*10 to n*10+9.
     */
    public static final int FORMULARIO_MAXIMO_CAMPOS = 100;
    public static final int FORMULARIO_MAXIMO_CAMPOS_POR_SEPARADOR = 10;
    public static final int FORMULARIO_MAXIMO_SEPARADORES = 10;

    // Contexto
    public User user;
    public Database database;
    public Exploracao exploracao;
    public int tipo;
    public String dataAcontecimento;
    /**
     * The data_acont extra as received. dataAcontecimento may differ from it (tipo 750 takes the
     * contraste date), and it is the date passed on when the form reopens itself.
     */
    public String dataAcontecimentoInicial;
    public ArrayList<Integer> especies;
    /** Opened from a task (via_tarefa_manual): the lists show the herd rather than the plan. */
    public boolean viaTarefa;
    /** No planos rows of this exploração, tipo and date: the lists show the herd. */
    public boolean semPlano;
    public int idAgenda;
    /**
     * Animals booked in the agenda idAgenda (its total_planeado): FormularioRegisto tells when all
     * were recorded, and with registar_antes_de_identificar they are the lists' temporary records.
     */
    public int totalPlaneado;
    /** Today is before dataAcontecimento; a contraste then only takes occurrences. */
    public boolean iniciouAntesDaDataAcontecimento;
    /** True while the helpers run initialize() and populate() respectively. */
    public boolean onInitialize, onPopulate;

    // Helpers
    public FormularioFunctions formularioFunctions;
    public FormularioTp1000 formularioTp1000;
    public FormularioPlano formularioPlano;
    public FormularioRegisto formularioRegisto;
    public FormularioRegistoTemporario formularioRegistoTemporario;
    public FormularioRestricaoIdade formularioRestricaoIdade;
    public FormularioServicos formularioServicos;
    public FormularioAnimal formularioAnimal;
    public FormularioCampoGaleria formularioCampoGaleria;
    public FormularioCampos formularioCampos;
    public FormularioSeparadores formularioSeparadores;
    public FormularioNavegacao formularioNavegacao;
    public FormularioPesquisa formularioPesquisa;
    public FormularioGrupos formularioGrupos;
    public FormularioTipoAccao formularioTipoAccao;
    public TipoAccaoPermissoes tipoAccaoPermissoes;
    public TipoAccaoParametroPesquisa tipoAccaoParametroPesquisa;
    public AssinaturaDados assinaturaDados;
    public FormularioBluetooth formularioBluetooth;
    public FragmentsManager fragmentsManager;
    public Keyboard keyboard;
    public Traducoes traducoes;
    /** Registered before the activity starts, as registerForActivityResult requires. */
    public Permissions permissions = Permissions.Instance(this);

    /**
     * Runs the helpers' requests on the main thread. The Bundle's "operacao" says what to do:
     * 1 leave the record to search another animal, 2 load the lists (or show their progress),
     * and, once the lists are loaded, 5 nothing more, 6 open the lists, 7 go to the position
     * "operacaoNavegarParaPosicao", 9 search ("text", or "animal" with "dado_id", "tp1000_id" and
     * "pesquisa_em_todas_as_exploracoes"), 13 run the "encerrar contraste" menu item.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            executar(msg.getData());
        }
    };

    private MenuSideBar menuSideBar;
    private Menu menu;
    private String animalInicial;
    private long tp1000IdInicial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        user = User.instance(this);
        database = user.getDatabase();
        traducoes = new Traducoes(this);
        lerExtras(getIntent().getExtras());

        setContentView(R.layout.formulario);
        // The 100 field rows share their view ids, so their saved state cannot be told apart.
        findViewById(R.id.content).setSaveFromParentEnabled(false);
        keyboard = new Keyboard(this).initialize();
        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);
        fragmentsManager = new FragmentsManager(this, null);
        formularioBluetooth = Shared.with(this).getFormularioBluetooth();

        initialize();
        setTitle(getTipoAccaoTitulo());
        setDescricao(null);
        populate();
        verificarEfetivo();
    }

    /**
     * Context of the form. Extras: criador, expl, tipo, data_acont, animal, tp1000_id, especies,
     * via_tarefa_manual, idagenda.
     */
    private void lerExtras(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        tipo = extras.getInt("tipo");
        dataAcontecimentoInicial = extras.getString("data_acont");
        viaTarefa = extras.getBoolean("via_tarefa_manual");
        idAgenda = extras.getInt("idagenda");
        especies = extras.getIntegerArrayList("especies");
        if (especies == null) {
            especies = new ArrayList<>();
        }
        animalInicial = extras.getString("animal");
        tp1000IdInicial = extras.getLong("tp1000_id");
        exploracao = new Exploracao(user, extras.getString("criador"), extras.getString("expl"));

        // getDataAcontecimento reads the exploração and the date received.
        dataAcontecimento = dataAcontecimentoInicial;
        dataAcontecimento = FormularioTipoAccao.getDataAcontecimento(this);
        DateTimeLocal hoje = DateTimeLocal.instance().onlyDate_2();
        DateTimeLocal data = DateTimeLocal.instance(dataAcontecimento).onlyDate_2();
        iniciouAntesDaDataAcontecimento = data.hasDateTime() && hoje.compareTo(data) < 0;

        SQLiteDatabase db = database.getReadableDatabase();
        semPlano = DatabaseUtils.queryNumEntries(db, "planos", "criador = ? AND expl = ? AND tipo = ? AND data_acont = ?",
                new String[]{exploracao.optNif(), exploracao.optMarca(), String.valueOf(tipo), dataAcontecimento}) == 0;
        totalPlaneado = idAgenda <= 0 ? 0 : (int) DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(CAST(total_planeado AS INTEGER)), 0) FROM agendamento WHERE servidor_id = ?", new String[]{String.valueOf(idAgenda)});
    }

    /**
     * Builds the helpers, then initializes them. Constructors only take their views, so all are
     * built first; initialize() then reads what the earlier ones prepared: parametros
     * (FormularioFunctions) before the service flag and everything else, the tp1000 labels before
     * the age rule, the field order (FormularioCampos) and the groups' field before the navigation
     * count and the action type, which looks its fields up and must be ready before populate().
     */
    private void initialize() {
        onInitialize = true;

        tipoAccaoPermissoes = new TipoAccaoPermissoes(this).initialize();
        tipoAccaoParametroPesquisa = new TipoAccaoParametroPesquisa(this).withTipo(tipo);
        assinaturaDados = new AssinaturaDados(this, exploracao, dataAcontecimento);
        assinaturaDados.fetch();

        formularioFunctions = new FormularioFunctions(this);
        formularioServicos = new FormularioServicos(this);
        formularioTp1000 = new FormularioTp1000(this);
        formularioPlano = new FormularioPlano(this);
        formularioRegisto = new FormularioRegisto(this);
        formularioRegistoTemporario = new FormularioRegistoTemporario(this);
        formularioRestricaoIdade = new FormularioRestricaoIdade(this);
        formularioCampoGaleria = new FormularioCampoGaleria(this);
        formularioCampos = new FormularioCampos(this);
        formularioSeparadores = new FormularioSeparadores(this);
        formularioAnimal = new FormularioAnimal(this);
        formularioNavegacao = new FormularioNavegacao(this);
        formularioPesquisa = new FormularioPesquisa(this);
        formularioGrupos = new FormularioGrupos(this);
        formularioTipoAccao = FormularioTipoAccao.instance(this);

        formularioFunctions.initialize();
        formularioServicos.setTipoServicos(formularioFunctions.getTipoAccaoConfiguracao().equals("SRV"));
        formularioServicos.initialize();
        formularioTp1000.initialize();
        formularioPlano.initialize();
        formularioRegisto.initialize();
        formularioRegistoTemporario.initialize();
        formularioRestricaoIdade.initialize();
        formularioCampos.initialize();
        formularioSeparadores.initialize();
        formularioGrupos.initialize();
        formularioAnimal.initialize();
        formularioPesquisa.initialize();
        formularioTipoAccao.initialize();
        formularioNavegacao.initialize();

        onInitialize = false;
    }

    /**
     * Shows the fields and starts loading the lists. The tabs come before the fields because the
     * fields hide the tabs left without visible rows; the action type comes last and may hide more
     * tabs or start the lists itself. An animal given in the extras is searched once the lists are
     * loaded, otherwise the lists open when the action type asks for it (abrir_lista), or a
     * services form opens a new serviço of the holding. When the action type registers before
     * identifying (registar_antes_de_identificar), the lists get the booking's total as temporary
     * records.
     */
    private void populate() {
        onPopulate = true;

        formularioSeparadores.populate();
        formularioCampos.populate();
        formularioNavegacao.populate();
        formularioPesquisa.populate();
        formularioTipoAccao.populate();

        if (TextUtil.have(animalInicial)) {
            formularioPesquisa.pesquisar(animalInicial, 0, tp1000IdInicial);
        } else if (tipoAccaoPermissoes.get("abrir_lista").permite()) {
            Bundle abrirLista = new Bundle();
            abrirLista.putInt("operacao", 6);
            formularioGrupos.depoisDeCarregar(abrirLista);
        } else if (formularioServicos.isTipoServicos()) {
            formularioServicos.abrirNovoServico();
        }
        if (formularioRegistoTemporario.registarAntesDeIdentificar() && totalPlaneado > 0) {
            formularioGrupos.carregar(true, null, totalPlaneado);
        } else if (!formularioGrupos.aCarregar() && !formularioGrupos.gruposCarregados()) {
            formularioTipoAccao.onPopulateCarregarListagens(true);
        }

        onPopulate = false;
    }

    /**
     * When the action type allows it, checks the exploração's herd on the server and synchronises
     * it if rows changed.
     */
    private void verificarEfetivo() {
        if (!formularioTipoAccao.podeSincronizarEfetivoNoArranque()) {
            return;
        }
        SincronizarEfetivo sincronizar = new SincronizarEfetivo(this);
        if (!sincronizar.verificaSePodeVerificarAutomaticamente()) {
            return;
        }
        sincronizar.verificar(new SincronizarEfetivoListener.OnChecking() {
            @Override
            public void checked(boolean necessitaUpdate) {
                if (necessitaUpdate) {
                    sincronizarEfetivo();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * A new set of extras reopens the form: the helpers are bound to this instance's views and
     * extras, so this one finishes and a fresh one starts with the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent reabrir = new Intent(intent);
        reabrir.setClass(this, Formulario.class);
        reabrir.setFlags(intent.getFlags() & ~(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        startActivity(reabrir);
    }

    /**
     * Bluetooth reads go to the focused view of the last screen bound to the shared reader, so the
     * form binds it again whenever it comes back. Photos taken in the gallery are counted again
     * for an open record.
     */
    @Override
    protected void onResume() {
        super.onResume();
        formularioBluetooth.with(this);
        if (formularioCampos.isVisible()) {
            formularioCampos.setCamposTotalFotografias();
            formularioCampos.setButtonFotografiaText(formularioAnimal.contarFotografias());
            formularioTipoAccao.guardarFotografias();
        }
    }

    @Override
    protected void onDestroy() {
        formularioGrupos.cancelar();
        RFID.Instance(this).stop();
        super.onDestroy();
    }

    /**
     * The items start hidden; each is handed to the action type, which shows and handles its own,
     * and the Bluetooth pair to FormularioBluetooth.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.formulario, menu);
        this.menu = menu;
        for (int i = 0; i < menu.size(); i++) {
            formularioTipoAccao.setMenuItem(menu.getItem(i));
        }
        formularioBluetooth.setMenuItens(menu.findItem(R.id.btrefresh), menu.findItem(R.id.btrefreshOff));
        return true;
    }

    /** A sub-form on top writes its rows into its field before it closes, and stays while a row fails its checks. */
    @Override
    public void onBackPressed() {
        if (fragmentsManager.getLast() instanceof SubFormularioFragment && !((SubFormularioFragment) fragmentsManager.getLast()).gravarEFechar()) {
            return;
        }
        if (fragmentsManager.close() != null) {
            return;
        }
        if (keyboard.isCustomVisible()) {
            keyboard.hideAll();
        } else if (menuSideBar.isDrawerOpen()) {
            menuSideBar.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of the screens the helpers open: 1 Bluetooth connection, 10 pick list, 20 new
     * animal, 21/22 animal edited / its photos, 42 barcode, 852 signature, 963 drawing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        boolean ok = resultCode == RESULT_OK;

        switch (requestCode) {
            case 1:
                if (ok) {
                    formularioBluetooth.setDeviceConnectionOn();
                    String equipamento = extras.getString(BluetoothConnect.HANDLER_DEVICE_KEY);
                    if (formularioBluetooth.showToastMessage) {
                        toastLong(TextUtil.have(equipamento) ? getString(R.string.ligado_a_equipamento, equipamento) : getString(R.string.bt_ligado));
                    }
                } else if (formularioBluetooth.showToastMessage) {
                    toastLong(R.string.bt_cancelado);
                }
                formularioBluetooth.toggleIcon();
                break;

            case 10:
                if (ok) {
                    FormularioCampo campo = formularioCampos.getCampo(extras.getString("campo"));
                    if (campo != null) {
                        campo.setPickResult(extras.getString("_id")).setOnFormularioCampo();
                    }
                }
                break;

            case 20:
                // "result" 0: the animal was created and joins the lists; 1: an existing one was
                // chosen instead. Either way it is searched.
                if (ok && TextUtil.have(extras.getString("animal"))) {
                    long tp1000Id = extras.getLong("_id");
                    if (extras.getInt("result") == 0 && tp1000Id > 0) {
                        formularioGrupos.adicionarNovoAnimal((int) tp1000Id);
                    }
                    formularioGrupos.setGrupoSelecionado(null);
                    formularioPesquisa.pesquisar(extras.getString("animal"), 0, extras.getBoolean("pesquisa_em_todas_as_exploracoes"), tp1000Id);
                }
                break;

            case 21:
            case 22:
                AnimalFragment animalFragment = fragmentsManager.getAnimalFragment();
                if (animalFragment != null) {
                    animalFragment.refresh();
                }
                if (requestCode == 21 && ok && formularioTp1000.hasTp1000()) {
                    formularioTp1000.refetch();
                    formularioCampos.reloadTp1000();
                    formularioAnimal.load();
                }
                break;

            case 42:
                String valor = extras.getString("barcode_value");
                if (!ok || !TextUtil.have(valor)) {
                    break;
                }
                if ("barcode_current_view".equals(extras.getString("barcode_target"))) {
                    formularioGrupos.setGrupoSelecionado(null);
                    formularioPesquisa.pesquisar(valor);
                } else {
                    FormularioCampo campo = formularioCampos.getCampo(extras.getString("barcode_target"));
                    if (campo != null) {
                        campo.set(valor);
                        formularioCampos.nextFocus(campo);
                    }
                }
                break;

            case 9001:
                // A talão was printed with no printer set up: the device chosen becomes the
                // printer. The reprint of an earlier insemination still picked goes on; the user
                // prints any other talão again.
                if (ok && TextUtil.have(extras.getString("address"))) {
                    new Impressora(this).setBluetoothDevice(extras.getString("address"));
                    if (InseminacoesArtificiaisAnteriores.inseminacaoArtificialAnteriorTalao != null) {
                        InseminacoesArtificiaisAnteriores.inseminacaoArtificialAnteriorTalao.requestNumberOfCopies(1);
                    }
                }
                break;

            case 852:
            case 963:
                if (ok) {
                    FormularioCampo campo = formularioCampos.getCampo(extras.getString("campo"));
                    FormularioCampoParametro input = campo != null ? campo.getInput() : null;
                    if (input instanceof InputAssinatura) {
                        ((InputAssinatura) input).set(extras.getString("assinatura"));
                    } else if (input instanceof InputWhiteboard) {
                        ((InputWhiteboard) input).set(extras.getString("whiteboard"));
                    }
                }
                break;
        }
    }

    private void executar(Bundle pedido) {
        int operacao = pedido.getInt("operacao");
        switch (operacao) {
            case 1:
                clear();
                formularioAnimal.requestFocus();
                return;
            case 2:
                if (formularioGrupos.aCarregar()) {
                    formularioGrupos.showProgress();
                } else {
                    formularioGrupos.carregar(true);
                }
                return;
        }

        // The lists are loaded: close their progress and find the open record in them.
        formularioGrupos.dismiss();
        formularioGrupos.load();
        formularioNavegacao.load();

        switch (operacao) {
            case 5:
                formularioTipoAccao.afterPopulateGrupos();
                break;
            case 6:
                formularioGrupos.show();
                break;
            case 7:
                formularioNavegacao.navegarParaRegisto(pedido.getInt("operacaoNavegarParaPosicao"));
                break;
            case 9:
                if (pedido.containsKey("text")) {
                    formularioPesquisa.pesquisar(pedido.getString("text"));
                } else {
                    formularioPesquisa.pesquisar(pedido.getString("animal"), pedido.getLong("dado_id"),
                            pedido.getBoolean("pesquisa_em_todas_as_exploracoes"), pedido.getLong("tp1000_id"));
                }
                break;
            case 13:
                if (menu != null) {
                    menu.performIdentifierAction(R.id.formularioMenuItemEncerrarContraste, 0);
                }
                break;
        }
    }

    /**
     * Shows a record of an animal (a planos row with tipo 1000). A null dado opens a new record,
     * or the animal's record of the day when there is one; a null plano is looked up.
     */
    public void load(Record tp1000, Record dado, Record plano) {
        formularioServicos.clear();
        formularioTp1000.load(tp1000);
        carregar(dado, plano);
    }

    /**
     * Shows a record by animal id. On a services form the id is the serviço's (a new one when
     * empty), and plano is its planos_servico row.
     */
    public void load(String animalId, Record dado, Record plano) {
        if (formularioServicos.isTipoServicos()) {
            formularioTp1000.clear();
            formularioServicos.load(animalId, plano);
        } else {
            formularioServicos.clear();
            formularioTp1000.load(animalId);
        }
        carregar(dado, plano);
    }

    /**
     * Shows a temporary record (registered before its animal is identified).
     */
    public void load(Item item) {
        keyboard.hideAll();
        formularioRegistoTemporario.load(item);
        formularioTipoAccao.afterLoad();
    }

    private void carregar(Record dado, Record plano) {
        keyboard.hideAll();
        if (formularioServicos.isTipoServicos()) {
            formularioPlano.clear();
        } else if (Database.have(plano)) {
            formularioPlano.load(plano);
        } else {
            formularioPlano.load(getAnimalId());
        }
        formularioRegisto.load(dado);
        formularioRegistoTemporario.clear();
        formularioRegistoTemporario.load(formularioRegisto.getDado(), formularioPlano.getPlano());

        formularioAnimal.load();
        formularioCampos.load();
        formularioTipoAccao.load();
        formularioGrupos.load();
        formularioSeparadores.load();
        formularioNavegacao.load();
        formularioTipoAccao.afterLoad();
    }

    /**
     * Leaves the open record: every helper drops it, the fields hide and the animal search takes
     * the focus. Photos not yet attached to a saved record are deleted. While the form is being
     * populated no record is open and the action type's menu items do not exist yet, so the
     * action type is not asked to leave one.
     */
    public void clear() {
        keyboard.hideAll();
        formularioTp1000.clear();
        formularioPlano.clear();
        formularioRegisto.clear();
        formularioRegistoTemporario.clear();
        formularioServicos.clear();
        formularioCampoGaleria.clear();
        formularioCampos.clear();
        formularioSeparadores.clear();
        formularioGrupos.clear();
        formularioNavegacao.clear();
        if (!onPopulate) {
            formularioTipoAccao.clear();
        }
        formularioAnimal.clear();
    }

    public void clearFocus() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
    }

    public String buildSqlExploracao() {
        return buildSqlExploracao(null);
    }

    public String buildSqlExploracao(String alias) {
        return buildSqlExploracao(alias, false);
    }

    /**
     * SQL condition on the form's exploração, for example " AND a.criador = '1' AND a.expl = 'X' ",
     * with a leading AND and a trailing space so it can follow "1 = 1". With todosOsAnimais, an
     * action type that uses every animal (utiliza_todos_os_animais) gets no condition.
     */
    public String buildSqlExploracao(String alias, boolean todosOsAnimais) {
        if (todosOsAnimais && utilizaTodosOsAnimais()) {
            return " ";
        }
        String prefixo = TextUtil.have(alias) ? alias + "." : "";
        return " AND " + exploracao.buildSql(prefixo + "criador", prefixo + "expl");
    }

    /**
     * The open record's animal id: the serviço id on a services form.
     */
    public String getAnimalId() {
        return formularioServicos.isTipoServicos() ? formularioServicos.getServicoId() : formularioTp1000.getAnimalId();
    }

    public String getAnimalIdentificacao() {
        return formularioServicos.isTipoServicos() ? formularioServicos.getServicoId() : formularioTp1000.getIdentificacao();
    }

    /**
     * The agenda of the plan, or else the idagenda the form was opened with; null when neither.
     */
    public Integer getAgendaId() {
        Integer agenda = formularioPlano.getAgendaId();
        if ((agenda == null || agenda <= 0) && idAgenda > 0) {
            return idAgenda;
        }
        return agenda;
    }

    public String getTipoAccaoTitulo() {
        return traducoes.get(formularioFunctions.getTipoAccaoTitulo());
    }

    /**
     * The event date, or null when there is none (empty or 0000-00-00), so queries skip it.
     */
    public String optDataAcontecimento() {
        return TextUtil.have(dataAcontecimento) && !dataAcontecimento.startsWith("0000-00-00") ? dataAcontecimento : null;
    }

    public boolean podeCriarNovosAnimais() {
        return user.entidadePodeCriarNovosAnimais() && !formularioServicos.isTipoServicos();
    }

    public boolean utilizaTodosOsAnimais() {
        return tipoAccaoPermissoes.get("utiliza_todos_os_animais").permite();
    }

    /**
     * The action bar subtitle: the exploração, followed by the description when one is given.
     */
    public void setDescricao(String descricao) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        String subtitulo = exploracao.getNifMarcaExtras(this);
        if (TextUtil.have(descricao)) {
            subtitulo = TextUtil.have(subtitulo) ? subtitulo + " - " + descricao : descricao;
        }
        actionBar.setSubtitle(subtitulo);
    }

    /**
     * Opens the card of the open record's animal over the form. Deleting that animal there leaves
     * the record, and the lists are loaded again.
     */
    public void showAnimalInfo() {
        keyboard.hideAll();
        fragmentsManager.show(formularioTp1000.getTp1000Id(), new AnimalFragment.Listener() {
            @Override
            public void onDelete(Animal animal) {
                fragmentsManager.close();
                if (animal != null && animal.getTp1000Id() == formularioTp1000.getTp1000Id()) {
                    clear();
                }
                formularioTipoAccao.onAnimalChange(false);
            }

            @Override
            public void showAnimalInfo(int id) {
                fragmentsManager.show(id, this);
            }
        });
    }

    /**
     * Synchronises the exploração's herd with the server; when it changed, the lists are loaded
     * again.
     */
    public void sincronizarEfetivo() {
        keyboard.hideAll();
        new SincronizarEfetivo(this).sincronizar(new SincronizarEfetivoListener.OnUpdating() {
            @Override
            public void onNothing() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onUpdated() {
                formularioTipoAccao.onAnimalChange(true);
            }
        });
    }

    public void toast(String texto, int duracao) {
        Toast.makeText(this, texto, duracao).show();
    }

    public void toast(int resId, int duracao) {
        toast(getString(resId), duracao);
    }

    public void toast(int resId, int duracao, boolean centrado) {
        Toast toast = Toast.makeText(this, resId, duracao);
        if (centrado) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public void toastLong(String texto) {
        toast(texto, Toast.LENGTH_LONG);
    }

    public void toastLong(int resId) {
        toast(resId, Toast.LENGTH_LONG);
    }

    public void toastCenterLong(String texto) {
        Toast toast = Toast.makeText(this, texto, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
