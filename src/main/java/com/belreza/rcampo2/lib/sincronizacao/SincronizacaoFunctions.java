/*
 * Runs one user's synchronisation with the remote web service. It handles login, a pre-flight
 * availability check, and a full run in start(). The run first receives call-start data, then
 * sends local changes (new animals, records, deletions, events, a requested plan, photos,
 * signatures, signed-record links, exploracao edits), then receives each model table and finishes
 * in callback(), or in the SellaVia listener. Each step opens with contador.start and closes with
 * contador.conclude, so progress and errors build up in one SincronizacaoContador that callback()
 * reads at the end. naoEnviarRegistosIds, primeiraSincronizacao and requestExploracoes are
 * instance state that one step fills and later steps read, so the call order inside start()
 * matters. A static cache cleaner removes local photo files that are no longer needed.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.criadores.agrupar.Coabitantes;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao.FormularioIdentificacao;
import com.belreza.rcampo2.lib.sincronizacao.core.Request;
import com.belreza.rcampo2.lib.sincronizacao.core.Steps;
import com.belreza.rcampo2.lib.sincronizacao.models.Agendamentos;
import com.belreza.rcampo2.lib.sincronizacao.models.BovinforMotivos;
import com.belreza.rcampo2.lib.sincronizacao.models.Callstart;
import com.belreza.rcampo2.lib.sincronizacao.models.SellaVia;
import com.belreza.rcampo2.lib.sincronizacao.models.Efetivo;
import com.belreza.rcampo2.lib.sincronizacao.models.Exploracoes;
import com.belreza.rcampo2.lib.sincronizacao.models.FiltroCriadores;
import com.belreza.rcampo2.lib.sincronizacao.models.NCIAnimais;
import com.belreza.rcampo2.lib.sincronizacao.models.NCIAreas;
import com.belreza.rcampo2.lib.sincronizacao.models.NovosAnimais;
import com.belreza.rcampo2.lib.sincronizacao.models.Ocorrencias;
import com.belreza.rcampo2.lib.sincronizacao.models.OpcoesSelecao;
import com.belreza.rcampo2.lib.sincronizacao.models.Parametros;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosAnimalExcluirInformacao;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosCamposOrdem;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosCriarNovoAnimal;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosDisplay;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosDisplaySumario;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosEscala;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosIdentificacaoAnimal;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosImagens;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosMapeamentoAnimal;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosPermissoes;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosPesquisa;
import com.belreza.rcampo2.lib.sincronizacao.models.ParametrosSincronizacao;
import com.belreza.rcampo2.lib.sincronizacao.models.Planos;
import com.belreza.rcampo2.lib.sincronizacao.models.PlanosEliminados;
import com.belreza.rcampo2.lib.sincronizacao.models.PlanosServicos;
import com.belreza.rcampo2.lib.sincronizacao.models.PrecosServicos;
import com.belreza.rcampo2.lib.sincronizacao.models.Racas;
import com.belreza.rcampo2.lib.sincronizacao.models.StockSemenInseminador;
import com.belreza.rcampo2.lib.sincronizacao.models.StockSemenLocalizacao;
import com.belreza.rcampo2.lib.sincronizacao.models.StockSemenMercado;
import com.belreza.rcampo2.lib.sincronizacao.models.SumariosContraste;
import com.belreza.rcampo2.lib.sincronizacao.models.TiposAccao;
import com.belreza.rcampo2.lib.sincronizacao.models.Utilizador;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.version.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class SincronizacaoFunctions {
    /**
     * Filled by enviarDados with the criador/expl pair of every record the server accepted, then
     * handed to Planos in start(), which runs later in the same run.
     */
    private final RequestExploracoes requestExploracoes = new RequestExploracoes();
    //region properties
    private final Context context;
    /**
     * When null or not authenticated, database and the auth token stay unset, and start() returns
     * before touching either.
     */
    private final User user;
    /**
     * When false, enviarFotografias and enviarAssinaturas only upload over Wi-Fi. When true, any
     * active connection is accepted.
     */
    public boolean enviarFotoPorDadosMoveis;
    //endregion
    private Database database;
    //region requests ao servidor
    private final WebServerRequest webServerRequest;

    /**
     * Both addresses are read once here, so a configuration change only takes effect in a new
     * instance.
     */
    private final String webServiceAddress;
    /**
     * Prefix for the URL written into dados_fotografias.fotografia after an upload, as
     * fotosHostAddress + "/" + server filename.
     */
    private final String fotosHostAddress;
    /**
     * Holds sinc_criador, sinc_exploracao and sinc_data_acont. verificarDataPlanoContraste reads
     * it without a null check, so requestPlano(...) must be called first. On a validation error
     * that method clears the map, and importRequestedPlano then skips the request.
     */
    private HashMap<String, String> requestPlano;
    /**
     * Optional. When unset, enviarDados creates a default one for the user.
     */
    private SincronizacaoRequest sincronizacaoRequest;
    /**
     * When true, the send steps for new animals, deleted efetivos, events, records, criadores and
     * photos each conclude with a total of 0 and send nothing. Signatures, signed-record links and
     * the plan request still run.
     */
    public boolean primeiraSincronizacao;
    /**
     * Created in the constructor around the caller's Handler. start() refuses to run if it has no
     * handler.
     */
    public SincronizacaoContador contador;
    /**
     * Ids of unsent dados rows that must be held back, or null when there are none. start() fills
     * it before any send step, and enviarDados, enviarAssinaturas and the no-argument
     * enviarFotografias read it.
     */
    public List<Integer> naoEnviarRegistosIds;
    /**
     * Limits enviarDados to the configured tipos, marks records with envio_automatico and skips
     * SellaVia.
     */
    public boolean isAutomaticMode;
    //endregion

    //region constructor
    public SincronizacaoFunctions(Context context, User user, Handler handler) {
        this.context = context;
        this.user = user;
        contador = new SincronizacaoContador(context, handler);
        // Without an authenticated user the WebServerRequest is built with a null token, so only
        // unauthenticated calls can work through it.
        String authenticationToken = null;
        if (user != null && user.isAuthenticated()) {
            database = user.getDatabase();
            authenticationToken = user.getAuthenticationToken();
            Logger.me(getClass(), "SincronizacaoFunctions", user.toString());
        }
        webServerRequest = new WebServerRequest(context, authenticationToken);
        webServiceAddress = Configuracao.getWebServiceAddress(context);
        fotosHostAddress = Configuracao.getFotosHostAddress(context);
    }
    //endregion

    public WebServerRequest getWebServerRequest() {
        return webServerRequest;
    }

    public String getWebServiceAddress() {
        return webServiceAddress;
    }

    //region requestPlano
    public void setSincronizacaoRequest(SincronizacaoRequest sincronizacaoRequest) {
        this.sincronizacaoRequest = sincronizacaoRequest;
    }

    /**
     * Fluent setter that returns this, so the plan request can be chained onto construction before
     * start() or verificarDataPlanoContraste.
     */
    public SincronizacaoFunctions requestPlano(HashMap<String, String> requestPlano) {
        this.requestPlano = requestPlano;
        return this;
    }
    //endregion

    //region login
    public static User login(Context context, String username, String password, Handler handler) {
        // Starts from a fresh, unauthenticated User. That object is returned unchanged when either
        // credential is empty or the server reply is rejected.
        User user = new User(context);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            Record r = new Record();
            r.add("user", username);
            r.add("password", password);
            String webServiceAddress = Configuracao.getWebServiceAddress(context);
            // No token is passed because none exists before login. The credentials travel in the
            // request record instead.
            WebServerRequest webServerRequest = new WebServerRequest(context, null);
            webServerRequest.set(webServiceAddress + "/login", "", r);
            Records records = webServerRequest.request();
            // A reply counts as a login only when its first record has an id above 0. A null or
            // empty reply leaves the user unauthenticated.
            if (records != null && records.size() > 0 && records.get(0).getAsInt("id") > 0) {
                Record record = records.get(0);
                int id = record.getAsInt("id");
                String name = record.get("name");
                // fullname is read with getOpt and trimmed. The other fields are read with get.
                String fullname = record.getOpt("fullname").trim();
                String enti = record.get("enti");
                String proj = record.get("proj");
                String apiKey = record.get("api_key");

                User user1 = new User(context);
                // set() stores the account locally and reports whether it is now authenticated.
                // Only then does the new User replace the unauthenticated one.
                boolean authenticated = user1.set(context, id, name, password, fullname, enti, proj, apiKey);
                if (authenticated) {
                    user = user1;
                }
            }
        }
        // The handler is optional. The message carries the returned User in obj and a group of
        // "login_success" or "login_error", decided by isAuthenticated on that returned object.
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.obj = user;
            if (user.isAuthenticated()) {
                message.getData().putString("group", "login_success");
            } else {
                message.getData().putString("group", "login_error");
            }
            handler.sendMessage(message);
        }
        return user;
    }
    //endregion

    //region ws disponivel
    public boolean isWebServiceAvailable(Handler handler) {
        // Milliseconds are dropped so that the clock comparison further down compares whole
        // seconds on both sides.
        DateTime currentDateTime = DateTimeLisbon.instance().dateTime.withMillisOfSecond(0);//ignorar ms
        // Each check below posts a "ws_unavailable" message with a user-facing text and returns
        // false at the first failure. Only a run through all of them posts "ws_available". The
        // handler is used without a null check here.
        if (!ConnectionDetector.instance(context).isConnected()) {
            Logger.me(getClass(), "isWebServiceAvailable", "sem acesso à internet 1");
            Message message = handler.obtainMessage();
            message.getData().putString("group", "ws_unavailable");
            message.getData().putString("message", context.getResources().getString(R.string.sem_ligacao_a_internet));
            handler.sendMessage(message);
            return false;
        }

        // Authenticated with the user's token and identified by unique_id and username, so the
        // server can report sync sessions that belong to this account.
        Request request = new Request(context, 1, webServiceAddress + "/status2");
        request.addHeader("Authorization", user.getAuthenticationToken());
        request.addParam("unique_id", user.getUniqueId());
        request.addParam("username", user.getUsername());

        // The status call waits up to one minute before it is treated as no response.
        request.setTimeout(1L, TimeUnit.MINUTES);
        request.submit();
        JSONObject jsonObject = request.toJSONObject("status");
        // A missing response, or a missing or empty "status" object, is reported the same way as
        // having no internet.
        if (!request.hasResponse() || jsonObject == null || jsonObject.length() == 0) {
            Logger.me(getClass(), "isWebServiceAvailable", "sem acesso à internet 2");
            Message message = handler.obtainMessage();
            message.getData().putString("group", "ws_unavailable");
            message.getData().putString("message", context.getResources().getString(R.string.sem_ligacao_a_internet));
            handler.sendMessage(message);
            return false;
        }

        // em_manutencao equal to 1 blocks the sync. If manutencao_fim parses to a date-time, it is
        // converted to local time and shown. Otherwise a generic unavailable text is used.
        if (jsonObject.optInt("em_manutencao", 0) == 1) {
            DateTimeBase dateTime = DateTimeLisbon.instance(jsonObject.optString("manutencao_fim")).toLocal();
            String message2;
            if (dateTime.hasDateTime()) {
                message2 = context.getString(R.string.o_servidor_rcampo_esta_em_manutencao2, dateTime.str().dateTime());
                message2 += "\n\n" + context.getString(R.string.por_favor_tente_mais_tarde);
            } else {
                message2 = context.getString(R.string.o_servidor_rcampo_esta_indisponivel2) + "\n\n" + context.getString(R.string.por_favor_tente_mais_tarde);
            }
            Logger.me(getClass(), "isWebServiceAvailable", "ws em manutencao:" + jsonObject.optString("manutencao_fim"));
            Message message = handler.obtainMessage();
            message.getData().putString("group", "ws_unavailable");
            message.getData().putString("message", message2);
            handler.sendMessage(message);
            return false;
        }

        // A non-empty "sinc" object means a sync is already running on another device, and this
        // one must wait.
        JSONObject sinc = request.toJSONObject("sinc");
        if (sinc != null && sinc.length() > 0) {
            // Manufacturer and model are joined with one space, and empty parts are skipped. For
            // example "Acme" and "" give "Acme". When both are empty the localised "unknown" text
            // is used.
            String[] sincDevice = new String[]{sinc.optString("manufacturer"), sinc.optString("model")};
            String sincDevice2 = "";
            for (String s : sincDevice) {
                if (s != null && !s.isEmpty()) {
                    if (!sincDevice2.isEmpty()) {
                        sincDevice2 += " ";
                    }
                    sincDevice2 += s;
                }
            }
            if (sincDevice2 == null || sincDevice2.isEmpty()) {
                sincDevice2 = context.getString(R.string.desconhecido);
            }
            // start_at is converted to local time, and only its time part is shown in the message.
            DateTimeBase startAt = DateTimeLisbon.instance(sinc.optString("start_at")).toLocal();
            String message2 = context.getString(R.string.esta_a_decorrer_uma_sincronizacao_no_equipamento2, sincDevice2, startAt.str().time());
            message2 += "\n\n" + context.getString(R.string.aguarde_que_termine);
            Logger.me(getClass(), "isWebServiceAvailable", "outra sincronizacao:" + sincDevice2);
            Message message = handler.obtainMessage();
            message.getData().putString("group", "ws_unavailable");
            message.getData().putString("message", message2);
            handler.sendMessage(message);
            return false;
        }

        // data_hora is the server clock. If it is missing or does not parse to a time after the
        // epoch, the service is treated as unavailable.
        DateTime serverDateTime = DateTimeLisbon.instance(request.toString("data_hora")).dateTime;
        serverDateTime = serverDateTime != null ? serverDateTime.withMillisOfSecond(0) : null;
        if (serverDateTime == null || serverDateTime.getMillis() <= 0) {
            Logger.me(getClass(), "isWebServiceAvailable", "webservice indisponivel");
            Message message = handler.obtainMessage();
            message.getData().putString("group", "ws_unavailable");
            message.getData().putString("message", context.getString(R.string.o_servidor_rcampo_esta_indisponivel2) + "\n\n" + context.getString(R.string.por_favor_tente_mais_tarde));
            handler.sendMessage(message);
            return false;
        }

        Logger.me(getClass(), "isWebServiceAvailable", currentDateTime + " <= WS " + serverDateTime);

        // Refuses when the device clock is ahead of the server. For example, device 10:00:05
        // against server 10:00:04 gives compareTo > 0, so the method returns false. Equal or
        // earlier device times pass.
        if (currentDateTime.compareTo(serverDateTime) > 0) {
            Message message = handler.obtainMessage();
            message.getData().putString("group", "ws_unavailable");
            message.getData().putString("message", context.getString(R.string.verifique_data_mensagem));
            handler.sendMessage(message);
            return false;
        }

        Message message = handler.obtainMessage();
        message.getData().putString("group", "ws_available");
        message.getData().putString("message", null);
        handler.sendMessage(message);
        return true;
    }
    //endregion

    //region start
    public void start() {
        // Without an authenticated user there is no database or token, so nothing can run.
        if (user == null || !user.isAuthenticated()) {
            Logger.me(getClass(), "sincronizacao", "user não existe/não autenticado");
            return;
        }
        // Every step reports through contador's handler, so a run without one is not started.
        if (contador == null || !contador.hasHandler()) {
            Logger.me(getClass(), "sincronizacao", "sem handler definido");
            return;
        }
        if (isAutomaticMode) {
            Logger.me(getClass(), "sincronizacao", "começou em automatico " + user);
        } else {
            Logger.me(getClass(), "sincronizacao", "começou " + user);
        }

        // Computed once, before any send step, so enviarDados, enviarAssinaturas and
        // enviarFotografias all hold back the same rows.
        naoEnviarRegistosIds = getNaoEnviarRegistosIds();

        // A failed call-start ends the whole run before anything is sent. The later steps and
        // callback() are not reached.
        if (!new Callstart(context, user, contador).receive()) return;
        new SqlQuery(context, user, contador).receive();
        new Utilizador(context, user, contador).receive();

        // New animals go first. setNovoAnimalCodigo can rename temporary animal codes in planos,
        // dados and dados_fotografias, so the records sent next already carry the server's codes.
        enviarNovosAnimais();

        //CLIENTE -> SERVIDOR
        enviarDados();
        new PlanosEliminados(context, user, contador).sent();
        enviarEfetivosEliminados();
        enviarEventos();
        // Safe with a null or empty map: the step is opened and concluded without a request.
        importRequestedPlano(requestPlano);
        // The private overload sends photos for all plan types and reuses the naoEnviarRegistosIds
        // computed above.
        enviarFotografias();
        enviarAssinaturas();
        // Runs after enviarAssinaturas because it only picks signatures already marked is_online
        // with a servidor_id, which that step sets.
        enviarDadosAssinados();
        enviarCriadores();

        //SERVIDOR -> CLIENTE
        new Exploracoes(context, user, contador).receive();
        new SumariosContraste(context, user, contador).receive();
        new Agendamentos(context, user, contador).receive();
        new NovosAnimais(context, user, contador).receive();
        // Receives the criador/expl pairs collected by enviarDados earlier in this run.
        new Planos(context, user, contador, requestExploracoes).receive(); //PLANOS PARA FAZER ACCOES
        new PlanosServicos(context, user, contador).receive();
        new TiposAccao(context, user, contador).receive();
        new ParametrosCamposOrdem(context, user, contador).receive();
        new FiltroCriadores(context, user, contador).receive();
        new ParametrosPermissoes(context, user, contador).receive();
        new ParametrosSincronizacao(context, user, contador).receive();
        new ParametrosDisplay(context, user, contador).receive();
        new ParametrosDisplaySumario(context, user, contador).receive();
        new ParametrosImagens(context, user, contador).receive();
        new ParametrosIdentificacaoAnimal(context, user, contador).receive();
        new ParametrosMapeamentoAnimal(context, user, contador).receive();
        new StockSemenInseminador(context, user, contador).receive();
        new StockSemenLocalizacao(context, user, contador).receive();
        new StockSemenMercado(context, user, contador).receive();
        new ParametrosPesquisa(context, user, contador).receive();
        new ParametrosEscala(context, user, contador).receive();
        new Racas(context, user, contador).receive();
        new ParametrosCriarNovoAnimal(context, user, contador).receive();
        new OpcoesSelecao(context, user, contador).receive();

        // Project-specific tables are only requested when the user belongs to that project.
        if (user.isProject("cert")) { //CERT
            new NCIAreas(context, user, contador).receive();
            new NCIAnimais(context, user, contador).receive();
        }
        if (user.isProject("contrastes")) {
            new BovinforMotivos(context, user, contador).receive();
        }
        new Parametros(context, user, contador).receive();
        new PrecosServicos(context, user, contador).receive();
        new ParametrosAnimalExcluirInformacao(context, user, contador).receive();
        new Ocorrencias(context, user, contador).receive();
        // On the SellaVia path, callback() is not called here. Every outcome of the SellaVia
        // run concludes its step and starts the "callback" step on contador instead. Automatic
        // runs never take this path.
        if (!isAutomaticMode && user.comSellaVia()) {
            if (!isAutomaticMode && user.comSellaVia()) {
                // Progress events map onto contador: onStart opens the "sellavia" step in
                // grupo_parametros, onTotal sets its total, and each onProgress adds one
                // regardless of the numbers passed.
                new SellaVia(context, new SellaVia.Listener() {
                    @Override
                    public void onSuccess() {
                        contador.conclude();//conclui a sellavia se fosse executada
                        contador.start("callback");
                    }

                    @Override
                    public void onStart() {
                        contador.start("grupo_parametros", "sellavia");
                        contador.sendDescription(context.getString(R.string.a_iniciar_sellavia_mobile_retail));
                    }

                    @Override
                    public void onTotal(int total) {
                        contador.setTotal(total);
                    }

                    @Override
                    public void onProgress(int progress, int total) {
                        contador.increment();
                    }

                    @Override
                    public void onDescription(String description) {
                        contador.sendDescription(description);
                    }

                    @Override
                    public void onError(String message) {
                        // Reported through sendError, the same channel the send steps use for
                        // problems.
                        String title = context.getResources().getString(R.string.sellavia);
                        contador.sendError(title, message);
                        contador.conclude();//conclui a sellavia se fosse executada
                        contador.start("callback");
                    }

                    @Override
                    public void onTimeout(String message) {
                        // A timeout is handled exactly like an error.
                        onError(message);
                    }

                    @Override
                    public void onFail(String message) {
                        // A failure is shown as a dialog through sendMessageAsDialog rather than
                        // through sendError.
                        String title = context.getResources().getString(R.string.sellavia);
                        contador.sendMessageAsDialog(title, message);
                        contador.conclude();//conclui a sellavia se fosse executada
                        contador.start("callback");
                    }
                }).sincronizar();
            }
        } else {
            // Without SellaVia, or in automatic mode, the run ends with callback() directly on
            // this thread.
            callback();
        }
    }

    //endregion

    public void setEnviarFotografiasPorDadosMoveis(boolean enviarFotoPorDadosMoveis) {
        this.enviarFotoPorDadosMoveis = enviarFotoPorDadosMoveis;
    }

    public void setAutomaticMode(boolean automaticMode) {
        this.isAutomaticMode = automaticMode;
    }

    //region verificarEfetivo
    public boolean verificarEfetivo(Exploracao exploracao, Handler handler) {
        // Invalid input is logged and returns false without posting anything to the handler.
        if (exploracao == null || !exploracao.hasId() || handler == null) {
            user.log(getClass(), "verificarEfetivo", "Erro");
            return false;
        }

        // Built without a listener and used only to ask the server for the exploracao's total, not
        // to receive animals.
        Steps steps = new Efetivo(context, user, exploracao, handler, null);
        steps.requestTotal();
        int total = steps.getTotal();
        // Posts "efetivo_verificado" with current 0 and the total, so the caller can show the
        // count before deciding to update.
        Message message = handler.obtainMessage();
        message.getData().putString("action", "efetivo_verificado");
        message.getData().putInt("current", 0);
        message.getData().putInt("total", total);
        handler.sendMessage(message);
        user.log(getClass(), "verificarEfetivo", exploracao.getNifMarcaExtras(context) + " " + exploracao.getDataEfetivo().str().dateTime() + " devolveu " + total);
        // Any total of 0 or more counts as a successful check. A negative total returns false.
        return total >= 0;
    }
    //endregion

    //region atualizarEfetivo
    public boolean atualizarEfetivo(Exploracao exploracao, Handler handler, Efetivo.Listener listener) {
        // Does the full receive of the exploracao's efetivo and returns its result. Progress goes
        // to the given handler and listener.
        return new Efetivo(context, user, exploracao, handler, listener).receive();
    }
    //endregion

    public Records getFotografias(Record data) {
        // Returns null when the request record is empty, without calling the server. Otherwise
        // "version" is added to the caller's record in place.
        Records records = null;
        if (Database.have(data)) {
            data.add("version", getAppVersion());
            records = webServerRequest.get(webServiceAddress + "/fotos", data);
        }

        return records;
    }

    //region enviarEfetivosEliminados
    private boolean enviarEfetivosEliminados() {
        // The step is opened even on a first sync, so the counter always shows it as concluded.
        contador.start("grupo_enviar_dados", "enviar_efectivo_eliminados");
        if (primeiraSincronizacao) {
            contador.setTotal(0);
            contador.conclude(false);
            return true;
        }

        contador.sendDescription(R.string.a_verificar_efetivos_eliminados);

        Records records = null;
        // One row per distinct criador/expl pair, so each deletion is sent once however many times
        // it was recorded.
        String query = "SELECT DISTINCT criador, expl FROM efetivos_eliminados";
        records = database.query(query);

        if (records.have()) {
            contador.sendDescription(R.string.a_eliminar_no_servidcor_efetivos_eliminados);
            // The whole batch is one request, so this step's progress is either 0 or 1.
            contador.setTotal(1);
            Record data = new Record();
            data.add("action", "post");
            // The pairs are sent as one JSON array in "dados", together with the last sync time
            // and device id.
            data.add("dados", records.toJSON().toString());
            data.add("version", getAppVersion());
            data.add("sync", user.getUltimaSincronizacao().str().dateTime());
            data.add("unique_id", AccountGeneral.getUniqueId(context));

            String address = webServiceAddress + "/tabelas";
            webServerRequest.set(address, "efetivos_eliminados", data);
            Records efetivosApagados = webServerRequest.request();

            // The server replies with the pairs it removed. Only those are deleted locally, so any
            // pair it did not confirm is sent again in the next run.
            if (efetivosApagados.have()) {
                for (Record record : efetivosApagados) {
                    String criador = record.getOpt("criador");
                    String expl = record.getOpt("expl");
                    // Both values go through quote(), which escapes and single-quotes them for the
                    // WHERE clause.
                    database.delete("efetivos_eliminados", "criador = " + quote(criador) + " AND expl = " + quote(expl));
                }

                contador.increment();
            }
        }
        return contador.conclude(false);
    }
    //endregion

    //region enviarEventos
    private boolean enviarEventos() {
        contador.start("grupo_enviar_dados", "enviar_agenda_eventos");

        if (primeiraSincronizacao) {
            contador.setTotal(0);
            contador.conclude(false);
            return true;
        }

        contador.sendDescription(R.string.a_verificar_pedidos_de_agendamentos);

        Records records = null;
        // Only events not yet confirmed by the server are sent. A confirmed row gets sincronizado
        // set and drops out of later runs.
        String query = "SELECT * FROM agendamento WHERE sincronizado = 0";
        records = database.query(query);

        if (records.have()) {
            contador.sendDescription(R.string.a_enviar_pedidos_de_agendamentos);
            int total = records.size();
            contador.setTotal(total);

            // The common request fields are built once, and only "dados" is replaced for each
            // event.
            HashMap<String, String> datas = new HashMap<>();
            datas.put("tabela", "agendamento");
            datas.put("action", "post");
            datas.put("sync", user.getUltimaSincronizacao().str().dateTime());
            datas.put("version", getAppVersion());
            datas.put("unique_id", AccountGeneral.getUniqueId(context));

            for (Record record : records) {
                JSONObject json = null;
                // Builds the payload field by field. The local agenda_momento and agenda_momentos
                // columns are sent as "momento" and "momentos".
                JSONObject jsonObject = new JSONObject();
                int localId = record.getAsInt("id");
                try {
                    jsonObject.put("iduser", user.getId());
                    jsonObject.put("criador", record.get("criador"));
                    jsonObject.put("expl", record.get("expl"));
                    jsonObject.put("tipo", record.getAsInt("tipo"));
                    jsonObject.put("data_acont", record.get("data_acont"));
                    jsonObject.put("momento", record.getAsInt("agenda_momento"));
                    jsonObject.put("momentos", record.get("agenda_momentos"));
                    jsonObject.put("data_hora_inicio", record.get("data_hora_inicio"));
                    jsonObject.put("data_hora_fim", record.get("data_hora_fim"));
                    jsonObject.put("estado", record.getAsInt("estado"));
                    jsonObject.put("estado_data", record.get("estado_data"));
                    jsonObject.put("fora_do_intervalo", record.getAsInt("fora_do_intervalo"));
                    jsonObject.put("observacoes", record.getOpt("observacoes"));
                    jsonObject.put("tipo_contraste", record.getAsInt("tipo_contraste"));
                    jsonObject.put("data_contraste", record.get("data_contraste"));
                    jsonObject.put("momento_amostra", record.getAsInt("momento_amostra"));
                    jsonObject.put("momento_producao", record.getAsInt("momento_producao"));
                    jsonObject.put("tipo_evento", record.getAsInt("tipo_evento"));
                    jsonObject.put("data", record.getOpt("data"));
                    jsonObject.put("timezone", record.getOpt("timezone"));
                    jsonObject.put("bovinfor_motivo", record.getAsInt("bovinfor_motivo"));

                    datas.put("dados", jsonObject.toString());
                    json = webServerRequest.requestJSONObject(datas, webServiceAddress + "/tabelas");
                } catch (Exception e) {
                    user.log(getClass(), "enviarEventos", e);
                }

                if (!WebServerRequest.gotError(json)) {
                    try {
                        JSONObject agendamento = json.getJSONObject("agendamento");
                        int servidor_id = agendamento.getInt("servidor_id");
                        // Only a positive servidor_id marks the event synced. The counter advances
                        // only if the local row was actually updated.
                        if (servidor_id > 0) {
                            ContentValues values = new ContentValues();
                            values.put("servidor_id", servidor_id);
                            values.put("sincronizado", true);
                            int count = database.update("agendamento", "id = " + localId, values);
                            if (count > 0) {
                                contador.increment();
                            }
                        }
                    } catch (Exception e) {
                        user.log(getClass(), "enviarEventos", e);
                    }
                }
            }
        }
        return contador.conclude(false);
    }
    //endregion

    //region enviarNovosAnimais
    private boolean enviarNovosAnimais() {
        contador.start("grupo_enviar_dados", "enviar_novos_animais");

        if (primeiraSincronizacao) {
            contador.setTotal(0);
            contador.conclude(false);
            return true;
        }
        contador.sendDescription(R.string.a_verificar_novos_animais_por_enviar);

        // Only plan rows of tipo 1000 with created_on_app 1 are sent, oldest first by data.
        Records records = database.query("SELECT * FROM planos WHERE tipo = 1000 AND created_on_app = 1 ORDER BY data");
        if (Database.have(records)) {
            int total = records.size();
            contador.setTotal(total);
            contador.sendDescription(R.string.a_enviar_novos_animais);
            for (Record data : records) {
                // criador and expl are read before fixCriadorExpl may rewrite them, so the local
                // lookups and updates below use the values stored in planos.
                String criador = data.getOpt("criador");
                String expl = data.getOpt("expl");
                String ex = data.getOpt("expl_anterior");
                data = fixCriadorExpl(user, data);
                // expl_anterior gets the same rewrite fixCriadorExpl applies to criador and expl:
                // "todas" in any case becomes "(todas)".
                if (ex.equalsIgnoreCase("todas")) {
                    data.set("expl_anterior", "(todas)");
                }
                data.add("sync", user.getUltimaSincronizacao().str().dateTime());
                data.add("version", getAppVersion());
                data.add("unique_id", AccountGeneral.getUniqueId(context));
                //region enviamos o plano
                JSONObject json = webServerRequest.post(webServiceAddress + "/animal", data);
                if (!WebServerRequest.gotError(json)) {
                    try {
                        // Only the first element of the "animal" array is read. animal_rc is the
                        // code the app sent and animal the code the server holds, and they are
                        // equal when the server kept it.
                        JSONArray jsonArray = json.getJSONArray("animal");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        ContentValues newCv = webServerRequest.toContentValues(jsonObject);
                        boolean sent = false;
                        // When the local update fails, the sent record is logged and the counter
                        // is not advanced. The row is not marked here, so it can be sent again.
                        if (novoAnimalEnviado(criador, expl, newCv.getAsString("animal_rc"), newCv.getAsString("animal"), DateTimeLisbon.instance(newCv.getAsString("data")))) {
                            sent = true;
                        } else {
                            user.log(getClass(), "enviarNovosAnimais", data.toJSON().toString());
                        }

                        if (sent) {
                            contador.increment();
                        }
                    } catch (Exception e) {
                        user.log(getClass(), "enviarNovosAnimais", e);
                    }
                }
                //endregion
            }
        }
        return contador.conclude(false);
    }
    //endregion

    //region novoAnimalEnviado
    @SuppressWarnings("SameParameterValue")
    private boolean novoAnimalEnviado(String criador, String expl, String animal_rc, String animal, DateTimeLisbon dataContraste) {
        // Any missing identifier means nothing can be matched locally, so the animal is not
        // counted as sent.
        if (!TextUtil.have(criador) || !TextUtil.have(expl) || !TextUtil.have(animal_rc) || !TextUtil.have(animal)) {
            return false;
        }

        // With the code unchanged, only the tipo 1000 plan row is marked with created_on_app 2. It
        // counts as sent if at least one row was updated.
        if (animal_rc.equalsIgnoreCase(animal)) {//não alterado no servidor
            ContentValues values = new ContentValues();
            values.put("animal", animal);
            values.put("created_on_app", 2);
            String where = "criador = " + quote(criador) + " AND expl = " + quote(expl) + " AND tipo = 1000 AND animal = " + quote(animal_rc);
            int updatedPlanos = database.update("planos", where, values);
            return updatedPlanos > 0;
        }
        // The server assigned a different code, so the local references are renamed in
        // setNovoAnimalCodigo.
        return setNovoAnimalCodigo(criador, expl, animal_rc, animal, dataContraste);

    }
    //endregion

    //region setNovoAnimalCodigo
    private boolean setNovoAnimalCodigo(String criador, String expl, String animal_rc, String animal, DateTimeLisbon dataContraste) {
        if (!TextUtil.have(criador) || !TextUtil.have(expl) || !TextUtil.have(animal_rc) || !TextUtil.have(animal)) {
            return false;
        }
        // Equal codes need no renaming, so this counts as done.
        if (animal_rc.equalsIgnoreCase(animal)) {//não alterado no servidor
            return true;
        }
        // Checks whether the server code and the temporary code each already have a tipo 1000 plan
        // row for this criador/expl. The combination decides the branch.
        boolean existAnimal1 = animalExisteNoEfetivo(criador, expl, animal);
        boolean existAnimal_rc = animalExisteNoEfetivo(criador, expl, animal_rc);
        // Both codes exist: the plan rows of the temporary code are deleted (any tipo, same
        // criador/expl), and dados and dados_fotografias rows are moved to the server code.
        if (existAnimal1 && existAnimal_rc) {
            //region codigo visual ja existe
            String where = "criador = " + quote(criador) + " AND expl = " + quote(expl) + " AND animal = " + quote(animal_rc);
            int count = database.delete("planos", where);
            boolean deleted = count >= 0;
            if (deleted) {
                ContentValues values = new ContentValues();
                values.put("animal", animal);
                // Matches on the animal code alone, so rows under any criador/expl that use the
                // temporary code are moved too.
                String where2 = "animal = " + quote(animal_rc);
                database.update("dados", where2, values);
                database.update("dados_fotografias", where2, values);
            }
            //endregion
            return deleted;
        } else if (!existAnimal1 && existAnimal_rc) {//caso normal
            ContentValues values = new ContentValues();
            values.put("animal", animal);
            values.put("created_on_app", 3);
            String where = "criador = " + quote(criador) + " AND expl = " + quote(expl) + " AND tipo = 1000 AND animal = " + quote(animal_rc);
            int updatedPlanos = database.update("planos", where, values);
            boolean updated = updatedPlanos > 0;
            if (updated) {
                ContentValues values2 = new ContentValues();
                values2.put("animal", animal);
                String where2 = "animal = " + quote(animal_rc);
                database.update("planos", where2, values2);
                database.update("dados", where2, values2);
                database.update("dados_fotografias", where2, values2);
            }
            return updated;
        }

        // When the temporary code has no plan row, nothing is changed and the animal still counts
        // as sent.
        return true;
    }
    //endregion

    //region animalExisteNoEfetivo
    @SuppressWarnings("SameParameterValue")
    private boolean animalExisteNoEfetivo(String criador, String expl, String codigoVisual) {
        if (!TextUtil.have(criador) || !TextUtil.have(expl) || !TextUtil.have(codigoVisual)) {
            return false;
        }
        String where = "criador = " + quote(criador) + " AND expl = " + quote(expl) + " AND tipo = 1000 AND animal = " + quote(codigoVisual);
        // Looks only at tipo 1000 plan rows of the given criador/expl, and relies on
        // singleAsBoolean to turn the lookup result into true or false.
        return database.singleAsBoolean("SELECT animal FROM planos WHERE " + where);
    }
    //endregion

    //region enviarDadosAssinados
    public boolean enviarDadosAssinados() {
        contador.start("grupo_enviar_dados", "enviar_dados_assinados");
        contador.sendDescription(R.string.a_verificar_registos_assinados_por_enviar);
        // Picks records already sent (status_sync 0) whose signature is uploaded (is_online 1 with
        // a servidor_id) but whose link to the signature has not been reported yet
        // (assinatura_enviada null). Oldest come first.
        String querya = "SELECT d.servidor_id AS dado_servidor_id, a.servidor_id AS assinatura_servidor_id FROM dados AS d INNER JOIN dados_assinaturas AS a ON a._id = d.assinatura_id WHERE d.status_sync = 0 AND d.assinatura_id IS NOT NULL AND d.assinatura_enviada IS NULL AND a.is_online = 1 AND a.servidor_id IS NOT NULL ORDER BY d.data";
        Cursor cursor = database.cursor(querya);
        JSONArray arrayJSON = new JSONArray();
        if (cursor != null) {
            try {
                // Each row becomes a pair of server ids. Local ids are not sent.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("dado_servidor_id", cursor.getInt(cursor.getColumnIndexOrThrow("dado_servidor_id")));
                    jsonObject.put("assinatura_servidor_id", cursor.getInt(cursor.getColumnIndexOrThrow("assinatura_servidor_id")));
                    arrayJSON.put(jsonObject);
                }
            } catch (Exception e) {
                Logger.me(getClass(), "enviarDadosAssinados", e);
            }
            cursor.close();
        }

        if (arrayJSON.length() > 0) {
            contador.setTotal(arrayJSON.length());
            contador.sendDescription(R.string.a_enviar_registos_assinados);
            // All pairs go in one request to /assinar, and the reply is expected as a JSON array.
            Request request = new Request(context, 1, webServiceAddress + "/assinar");
            request.addHeader("Authorization", user.getAuthenticationToken());
            request.addParam("dados", arrayJSON.toString());
            request.submit();
            JSONArray result = request.toJSONArray(null);
            if (result != null && result.length() > 0) {
                for (int i = 0; i < result.length(); i++) {
                    boolean enviado = false;
                    try {
                        JSONObject jsonObject = result.getJSONObject(i);
                        int dado_servidor_id = jsonObject.optInt("dado_servidor_id");
                        boolean b = jsonObject.optBoolean("result");
                        // Each reply element confirms one pair. Only a true result with a positive
                        // id stamps assinatura_enviada with the local time, which keeps that
                        // record out of the next query.
                        if (b && dado_servidor_id > 0) {
                            ContentValues values = new ContentValues();
                            values.put("assinatura_enviada", DateTimeLocal.instance().str().dateTime());
                            int updated = database.update("dados", "servidor_id = " + dado_servidor_id, values);
                            if (updated > 0) {
                                enviado = true;
                            }
                        }
                    } catch (Exception e) {
                        Logger.me(getClass(), "enviarDadosAssinados", e);
                    }
                    if (enviado) {
                        contador.increment();
                    }
                }
            }
        }
        return contador.conclude();
    }
    //endregion

    //region getNaoEnviarRegistosIds
    public List<Integer> getNaoEnviarRegistosIds() {
        List<Integer> dadosIds = null;
        int tipoId = -1;
        Records parametrosVal = null;

        // Ordered by tipo so that the obri_sinc parameters below are reloaded only when the tipo
        // changes, once per tipo.
        String queryRegistosNaoEnviar = "SELECT * FROM dados WHERE status_sync = 1 ORDER BY tipo";
        Records records = database.query(queryRegistosNaoEnviar);
        // Returns null rather than an empty list when no unsent rows exist. Callers check for null
        // before use.
        if (records != null && records.size() != 0) {
            dadosIds = new ArrayList<>();
            for (Record dado : records) {
                int id = dado.getAsInt("_id");
                int tipo = dado.getAsInt("tipo");

                // A row flagged as not sendable is held back without checking its fields.
                if (!dado.getAsBoolean("pode_enviar")) {
                    dadosIds.add(id);
                    continue;
                }

                // Reloads the required-field list only on a tipo change, or when the last load
                // returned null.
                if (tipoId != tipo || parametrosVal == null) {
                    parametrosVal = database.query("SELECT * FROM parametros_val WHERE id_param = " + tipo + " AND tipo_val = 'obri_sinc'");
                    tipoId = tipo;
                }

                for (int i = 0; parametrosVal != null && i < parametrosVal.size(); i++) {
                    Record parametroVal = parametrosVal.get(i);
                    // Parameter field names are mapped to dados column names by lowercasing and
                    // replacing "tcampo" with "campo". For example "TCAMPO5" becomes "tcampo5",
                    // then "campo5".
                    String campo = parametroVal.getOpt("campo").toLowerCase().replace("tcampo", "campo");
                    // A required field that is empty after trimming holds the whole row back.
                    // break keeps the id from being added twice. A tipo with no obri_sinc rows
                    // holds nothing back.
                    if (dado.getOpt(campo).trim().isEmpty()) {
                        dadosIds.add(id);
                        break;
                    }
                }
            }
        }
        return dadosIds;
    }
    //endregion

    //region fixCriadorExpl
    static public Record fixCriadorExpl(User user, Record data) {
        // Applies the cohabitant mapping first, then turns a literal "todas" in any case into
        // "(todas)". For example "TODAS" becomes "(todas)". Callers must use the returned record.
        data = Coabitantes.fixCriadorExpl(user, data);
        if (data.getOpt("criador").equalsIgnoreCase("todas")) {
            data.set("criador", "(todas)");
        }
        if (data.getOpt("expl").equalsIgnoreCase("todas")) {
            data.set("expl", "(todas)");
        }

        return data;
    }
    //endregion

    //region fixNifExpl
    static public Record fixNifExpl(User user, Record data) {
        // Same rewrite as fixCriadorExpl, but on the nif column used by criadores rows.
        data = Coabitantes.fixNifExpl(user, data);
        if (data.getOpt("nif").equalsIgnoreCase("todas")) {
            data.set("nif", "(todas)");
        }
        if (data.getOpt("expl").equalsIgnoreCase("todas")) {
            data.set("expl", "(todas)");
        }

        return data;
    }
    //endregion

    //region enviarDados
    @SuppressWarnings("ConstantConditions")
    public boolean enviarDados() {
        contador.start("grupo_enviar_dados", "enviar_dados");
        if (primeiraSincronizacao) {
            contador.setTotal(0);
            contador.conclude(false);
            return true;
        }
        // Stays empty in manual mode, so every record type is eligible.
        String filtroTipoAccoesAutomaticos = "";
        if (isAutomaticMode) {
            // Automatic mode sends only the action types configured for automatic sync. With none
            // configured, the step concludes with a total of 0.
            com.belreza.rcampo2.account.SincronizacaoAutomatica sincronizacaoAutomatica = new com.belreza.rcampo2.account.SincronizacaoAutomatica(user);
            ArrayList<Integer> tiposAccoesAutomaticos = sincronizacaoAutomatica.getTiposAccoesAutomaticos();
            if (tiposAccoesAutomaticos == null || tiposAccoesAutomaticos.size() == 0) {
                contador.setTotal(0);
                contador.conclude(false);
                return true;
            }

            String implodeTiposAccoesAutomaticos = ListUtil.implode(",", tiposAccoesAutomaticos);
            // For example, types [3, 7] give " AND d.tipo IN (3,7) ".
            filtroTipoAccoesAutomaticos = " AND d.tipo IN (" + implodeTiposAccoesAutomaticos + ") ";
        }

        contador.sendDescription(R.string.a_verificar_registos_por_enviar);

        // Created on demand when the caller did not supply one. It supplies both the completeness
        // clause and the warning texts below.
        if (sincronizacaoRequest == null) {
            sincronizacaoRequest = new SincronizacaoRequest(user);
        }
        // The completeness clause is written against the alias "d" used in the main query below.
        String whereSincronizacaoRequest = filtroTipoAccoesAutomaticos + sincronizacaoRequest.getSQLRegistosCompletos("d");

        //region notificar registos de contrastes por fechar
        String descricaoContrasteIncompleto = sincronizacaoRequest.getDescricaoContrasteIncompleto();
        // Contrast records still open, records to review and identifications without photos are
        // reported as errors. None of them stops the records that do qualify from being sent.
        if (descricaoContrasteIncompleto != null && !descricaoContrasteIncompleto.isEmpty()) {
            String message = context.getString(R.string.sincronizar_contraste_por_fechar) + "\n\n" + descricaoContrasteIncompleto;
            contador.sendError(context.getString(R.string.contrastes), message);
        }
        //endregion

        //region notificar registos por rever
        String descricaoRegistosPorRever = sincronizacaoRequest.getDescricaoRegistosPorRever();
        if (descricaoRegistosPorRever != null && !descricaoRegistosPorRever.isEmpty()) {
            contador.sendError(context.getString(R.string.registos_por_rever), descricaoRegistosPorRever);
        }
        //endregion

        //region notificar animais que possuam identificação, mas não possuam fotografia associada
        String message3 = FormularioIdentificacao.getIdentificacoesSemFotografiasMensagem(user);
        if (message3 != null && !message3.isEmpty()) {
            message3 = context.getString(R.string.existem_identificacoes_sem_foto) + "\n\n" + context.getString(R.string.pode_utilizar_o_filtro_sem_foto) + message3;
            String title = context.getString(R.string.identificacoes);
            contador.sendError(title, message3);
        }
        //endregion

        //region notificar registos por completar
        String descricoesRegistosNaoEnviar = "";
        // Held-back rows are excluded from the main query and summarised in a dialog. The summary
        // is grouped by type title, and each line is "data_acont expl", or criador when expl is
        // empty, with a count when there are 2 or more.
        if (naoEnviarRegistosIds != null && naoEnviarRegistosIds.size() > 0) {
            String str = ListUtil.implode(",", naoEnviarRegistosIds);
            whereSincronizacaoRequest += " AND d._id NOT IN (" + str + ") ";
            String naoEnviarRegistosQuery = "SELECT d.criador, d.expl, d.data_acont, p.titulo, COUNT(d._id) AS total FROM dados AS d LEFT JOIN parametros AS p ON p._id = d.tipo WHERE d._id IN (" + ListUtil.implode(",", naoEnviarRegistosIds) + ") GROUP BY d.criador, d.expl, d.data_acont, p.titulo ORDER BY p.titulo ASC, d.data_acont DESC";
            Records naoEnviarRegistos = database.query(naoEnviarRegistosQuery);
            String tituloAnterior = "";
            for (int i = 0; naoEnviarRegistos != null && i < naoEnviarRegistos.size(); i++) {
                Record naoEnviarRegisto = naoEnviarRegistos.get(i);
                // The title is written only when it changes, so for example rows (A, d1, E1, 1)
                // and (A, d2, no expl, C, 3) read "A\nd1 E1\nd2 C (3 registos)".
                if (!tituloAnterior.equalsIgnoreCase(naoEnviarRegisto.getOpt("titulo")) && !naoEnviarRegisto.getOpt("titulo").isEmpty()) {
                    if (!descricoesRegistosNaoEnviar.isEmpty()) {
                        descricoesRegistosNaoEnviar += "\n\n";
                    }
                    descricoesRegistosNaoEnviar += naoEnviarRegisto.getOpt("titulo");
                }
                tituloAnterior = naoEnviarRegisto.getOpt("titulo");

                if (!descricoesRegistosNaoEnviar.isEmpty()) {
                    descricoesRegistosNaoEnviar += "\n";
                }
                descricoesRegistosNaoEnviar += naoEnviarRegisto.getOpt("data_acont") + " " + (!naoEnviarRegisto.getOpt("expl").isEmpty() ? naoEnviarRegisto.getOpt("expl") : naoEnviarRegisto.getOpt("criador"));
                if (naoEnviarRegisto.getAsInt("total") >= 2) {
                    descricoesRegistosNaoEnviar += " (" + naoEnviarRegisto.getAsInt("total") + " " + context.getString(R.string.registos).toLowerCase() + ")";
                }
            }

            if (!descricoesRegistosNaoEnviar.isEmpty()) {
                descricoesRegistosNaoEnviar = "\n\n" + descricoesRegistosNaoEnviar;
            }

            contador.sendMessageAsDialog(context.getString(R.string.registos_por_completar), context.getString(R.string.existem_registos_que_nao_ser_enviados, naoEnviarRegistosIds.size()) + descricoesRegistosNaoEnviar);
        }
        //endregion

        String queryRegistos = "SELECT d.*, COUNT(df._id) AS campos_fotos_por_receber, p.titulo AS tipo_accao_nome, c.nome AS exploracaoNome FROM dados AS d LEFT JOIN parametros AS p ON d.tipo = p._id LEFT JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl LEFT JOIN dados_fotografias AS df ON d.criador = df.criador AND d.expl = df.expl AND d.tipo = df.tipo AND d.data_acont = df.data_acont AND d.animal = df.animal AND d.dia_sequencia = df.dia_sequencia AND df.ref <> 'animal' AND df.is_online = 0 WHERE d.status_sync = 1 AND IFNULL(d.rever_campos, '') = '' AND IFNULL(d.pode_enviar, 1) = 1 AND (d.tipo <> 710 OR d.data_acont <= DATE()) " + whereSincronizacaoRequest + " GROUP BY d._id ORDER BY d.tipo, d.criador, d.expl, d.data ASC";
        user.log(getClass(), "enviarDados", queryRegistos);
        Records records = database.query(queryRegistos);
        int total = Database.size(records);
        user.log(getClass(), "enviarDados", total + " registos a enviar");
        // The total is set even when it is 0, so the step shows an empty count rather than a stale
        // one.
        contador.setTotal(total);

        if (records != null && records.size() > 0) {
            // The common request fields are built once, and only "dados" is replaced for each
            // record.
            HashMap<String, String> requestdata = new HashMap<>();
            requestdata.put("tabela", "dados");
            requestdata.put("action", "post");
            requestdata.put("sync", user.getUltimaSincronizacao().str().dateTime());
            requestdata.put("version", getAppVersion());
            requestdata.put("unique_id", AccountGeneral.getUniqueId(context));
            for (Record data : records) {
                // Key values are read before fixCriadorExpl and the genpro rewrite change the
                // record, so the local updates below match the stored row.
                String dadoId = data.get("_id");
                int tipo = data.getAsInt("tipo");
                String data_acont = data.getOpt("data_acont");
                String animal = data.getOpt("animal");
                int dia_sequencia = data.getAsInt("dia_sequencia");

                int total_envios = data.getAsInt("total_envios");
                String criador = data.getOpt("criador");
                String expl = data.getOpt("expl");

                // Tells the server whether this copy was sent by the automatic sync.
                data.add("envio_automatico", isAutomaticMode ? "1" : "0");
                data = fixCriadorExpl(user, data);

                try {
                    String accaoNome = data.getOpt("tipo_accao_nome").toLowerCase();
                    String str = context.getString(R.string.a_enviar_acao_exploracao, accaoNome, data.getOpt("criador") + " " + data.getOpt("expl")).replaceAll("\\s{2,}", " ").trim();
                    contador.sendDescription(str);
                    // For genpro users, except tipo 24, data_acont is replaced by
                    // data_acont_registo in the sent copy only. The local update still uses the
                    // original data_acont.
                    if (user.isProject("genpro") && tipo != 24) {
                        data.set("data_acont", data.getOpt("data_acont_registo"));
                    }
                    requestdata.put("dados", data.toJSON().toString());

                    JSONObject json = webServerRequest.requestJSONObject(requestdata, webServiceAddress + "/tabelas");

                    // A reply without a "dados" object counts as an error. The record is skipped,
                    // stays status_sync 1 and is not added to requestExploracoes, so it is retried
                    // next run.
                    boolean gotError = WebServerRequest.gotError(json);
                    JSONObject dados = null;
                    if (json != null && json.has("dados")) {
                        dados = json.getJSONObject("dados");
                    } else {
                        gotError = true;
                    }
                    if (gotError || dados == null) {
                        continue;
                    }

                    // Counts how many times this row has been accepted by the server. status_sync
                    // 0 removes it from the next run's query.
                    total_envios++;

                    ContentValues values = new ContentValues();
                    values.put("total_envios", total_envios);
                    values.put("status_sync", 0);
                    int serverId = dados.optInt("id");
                    // servidor_id is stored only when positive, and only then are photos linked to
                    // it.
                    if (serverId > 0) {
                        values.put("servidor_id", serverId);
                    }
                    int updated = database.update("dados", "_id = " + dadoId, values);
                    if (updated > 0) {
                        contador.increment();
                        if (serverId > 0) {
                            DateTimeLocal dateTime = DateTimeLocal.instance();
                            ContentValues values2 = new ContentValues();
                            values2.put("dado_id", dadoId);
                            values2.put("servidor_id", serverId);
                            values2.put("data", dateTime.str().dateTime());
                            values2.put("timezone", dateTime.toString());
                            // AND binds tighter than OR in SQL, so this matches same-tipo photos
                            // either by dado_id or by the full natural key (criador, expl,
                            // data_acont, animal, dia_sequencia).
                            String whereDadosFotografias = "tipo = " + tipo + " AND (" +
                                    "dado_id" + " = " + dadoId +
                                    " OR " +
                                    "criador" + " = " + quote(criador) + " AND " +
                                    "expl" + " = " + quote(expl) + " AND " +
                                    "data_acont" + " = " + quote(data_acont) + " AND " +
                                    "animal" + " = " + quote(animal) + " AND " +
                                    "dia_sequencia" + " = " + dia_sequencia +
                                    ")";
                            database.update("dados_fotografias", whereDadosFotografias, values2);
                        }

                        // For ia users, a transferred animal's tipo 1000 plan rows are reset to
                        // transferido 0, matched by animal code alone.
                        if (user.isProject("ia") && data.getAsBoolean("transferido")) {
                            ContentValues values3 = new ContentValues();
                            values3.put("transferido", 0);
                            String query = "animal = " + quote(data.getOpt("animal")) + " AND " + "tipo" + " = 1000";
                            database.update("planos", query, values3);
                        }
                    }

                    // Added for every accepted record, even when the local update matched no row.
                    requestExploracoes.put(criador, expl);
                } catch (Exception e) {
                    user.log(getClass(), "enviarDados", e);
                }
            }
        }
        return contador.conclude(false);
    }
    //endregion

    //region enviarCriadores
    private boolean enviarCriadores() {
        contador.start("grupo_enviar_dados", "enviar_criadores");
        if (primeiraSincronizacao) {
            contador.setTotal(0);
            contador.conclude(false);
            return true;
        }
        // Rows with status_sync 1 or 2 are sent in insertion order.
        Records records = database.query("SELECT * FROM criadores WHERE status_sync IN (1,2) ORDER BY _id ASC");
        if (records.have()) {
            contador.sendDescription(R.string.a_enviar_novas_informacoes_de_exploracoes);
            contador.setTotal(records.size());
            HashMap<String, String> requestdata = new HashMap<>();
            requestdata.put("tabela", "criadores");
            requestdata.put("action", "post");
            requestdata.put("sync", user.getUltimaSincronizacao().str().dateTime());
            requestdata.put("version", getAppVersion());
            requestdata.put("unique_id", AccountGeneral.getUniqueId(context));
            // Built without a contador and used only for onReceive, which applies the server's
            // version of an exploracao locally.
            Exploracoes exploracoesSync = new Exploracoes(context, user, null);
            for (Record data : records) {
                data = fixNifExpl(user, data);
                data.set("user", user.getUsername());
                data.set("enti", user.getEntidade());
                // The local _id travels as "id", and the accepted-row update below uses it.
                data.set("id", data.getAsInt("_id"));
                requestdata.put("dados", data.toJSON().toString());

                JSONObject result = webServerRequest.requestJSONObject(requestdata, webServiceAddress + "/tabelas");
                // On error the row keeps its status and is retried in the next run.
                if (WebServerRequest.gotError(result)) {
                    continue;
                }

                // A plain true reply means the server took the row as is. The row is marked synced
                // and needs no further handling.
                if (result.optBoolean("criadores", false)) {
                    ContentValues values = new ContentValues();
                    values.put("status_sync", 0);
                    int updated = database.update("criadores", "_id = " + data.getAsInt("id"), values);
                    if (updated > 0) {
                        contador.increment();
                    }
                    continue;
                }

                try {
                    JSONObject criadores = result.getJSONObject("criadores");
                    // When the server returns a different nif or expl, the local row is deleted
                    // before the server's version is applied through onReceive.
                    if (!data.getOpt("nif").equals(criadores.optString("nif")) || !data.getOpt("expl").equals(criadores.optString("expl"))) {
                        database.delete("criadores", "_id = " + data.getAsInt("_id"));
                    }

                    // The row counts as sent only when onReceive reports success. Any exception
                    // leaves it uncounted.
                    if (exploracoesSync.onReceive(criadores)) {
                        contador.increment();
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return contador.conclude(false);
    }
    //endregion

    //region verificar data do plano de contraste
    public HashMap<String, String> verificarDataPlanoContraste(Handler handler) {
        String error = null;
        // requestPlano is read without a null check, so it must have been set through
        // requestPlano(...).
        String sinc_criador = requestPlano.get("sinc_criador");
        String sinc_exploracao = requestPlano.get("sinc_exploracao");
        String sinc_data_acont = requestPlano.get("sinc_data_acont");
        // Only contrastes users with a complete non-empty request are validated here. For other
        // users error stays null and the plan passes.
        if (requestPlano.size() > 0 && user.isProject("contrastes") && TextUtil.have(sinc_criador) && TextUtil.have(sinc_exploracao) && TextUtil.have(sinc_data_acont)) {
            // Local check: any tipo 710 record in the same exploracao dated after the requested
            // day minus 26 days blocks the request. The newest such date is shown.
            String query = "SELECT COUNT(*) AS total, data_acont FROM dados WHERE tipo = 710 AND data_acont > date('" + sinc_data_acont.replace("'", "''") + "', '-26 days') AND expl = '" + sinc_exploracao.replace("'", "''") + "' GROUP BY data_acont ORDER BY data_acont DESC";
            Record record = database.simple(query);
            int total = record.getAsInt("total");
            String data_acont = record.getOpt("data_acont");
            if (total != 0) {
                error = context.getString(R.string.ja_existe_um_plano, data_acont);
            } else {
                // With no local conflict, the server checks the date against the exploracao's last
                // contrast.
                Record requestdata2 = new Record();
                requestdata2.add("function", "check_if_data_contraste_is_valid");
                requestdata2.add("criador", sinc_criador);
                requestdata2.add("exploracao", sinc_exploracao);
                requestdata2.add("data_acont", sinc_data_acont);
                Records records2 = webServerRequest.get(webServiceAddress + "/bovinfor", requestdata2);
                if (records2.have()) {
                    boolean valido = records2.get(0).getAsBoolean("valido");
                    String data_ultimo_contraste = records2.get(0).get("data_ultimo_contraste");
                    int intervalo = records2.get(0).getAsInt("intervalo");
                    if (!valido) {
                        String message = context.getString(R.string.a_ultima_data_de_contraste_na_exploracao, sinc_exploracao, data_ultimo_contraste);
                        // intervalo 0 or less means the requested date is not after the last
                        // contrast. Otherwise the message states how many days have passed.
                        if (intervalo <= 0) {
                            message += "\n\n" + context.getString(R.string.a_data_introduzida_e_anterior, sinc_data_acont);
                        } else {
                            message += "\n\n" + context.getString(R.string.ate_a_data_introduzida_decorreram_dias, sinc_data_acont, intervalo);
                        }

                        error = message;
                    }
                }
            }
        } else if (requestPlano.size() > 0 && user.isProject("contrastes") && (!TextUtil.have(sinc_criador) || !TextUtil.have(sinc_exploracao))) {
            error = context.getString(R.string.a_exploracao_nao_e_valida);
        } else if (requestPlano.size() > 0 && user.isProject("contrastes") && !TextUtil.have(sinc_data_acont)) {
            error = context.getString(R.string.indique_uma_data);
        }

        // Clearing the map on error makes importRequestedPlano skip the request in start(),
        // because the map is then empty.
        if (TextUtil.have(error)) {
            requestPlano.clear();
        }
        // The handler is optional. The message carries the validity flag, the three inputs and,
        // only on error, a title and text.
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.getData().putString("group", "verificar_data_plano_contraste");
            message.getData().putBoolean("import_plano_valido", TextUtil.isEmpty(error));
            message.getData().putString("sinc_criador", sinc_criador);
            message.getData().putString("sinc_exploracao", sinc_exploracao);
            message.getData().putString("sinc_data_acont", sinc_data_acont);

            message.getData().putString("title", !TextUtil.have(error) ? null : context.getString(R.string.plano_de_contraste_invalido));
            message.getData().putString("message", error);
            handler.sendMessage(message);
        }

        // Returns the same map object, which is now empty when validation failed.
        return requestPlano;
    }
    //endregion

    //region importRequestedPlano
    public boolean importRequestedPlano(HashMap<String, String> requestPlano) {
        // The step is always opened. A null or empty map concludes it without setting a total.
        contador.start("grupo_enviar_dados", "request_plano");
        if (requestPlano != null && requestPlano.size() > 0) {
            contador.setTotal(1);
            String sinc_criador = requestPlano.get("sinc_criador");
            String sinc_exploracao = requestPlano.get("sinc_exploracao");
            String sinc_data_acont = requestPlano.get("sinc_data_acont");
            // A request missing any of the three fields is concluded without calling the server.
            if (!TextUtil.have(sinc_criador) || !TextUtil.have(sinc_exploracao) || !TextUtil.have(sinc_data_acont)) {
                return contador.conclude(false);
            }
            contador.sendDescription(R.string.a_preparar_pedido_de_plano);
            // The request fields are written into the caller's map itself, so it still holds them
            // after this call.
            requestPlano.put("tabela", "request_plano");
            requestPlano.put("action", "get");
            requestPlano.put("sync", user.getUltimaSincronizacao().str().dateTime());
            requestPlano.put("version", getAppVersion());
            requestPlano.put("unique_id", AccountGeneral.getUniqueId(context));
            JSONObject json = webServerRequest.requestJSONObject(requestPlano, webServiceAddress + "/tabelas");
            if (!WebServerRequest.gotError(json)) {
                String message = json.optString("message");
                // Only a reply message equal to "recebido" counts the request as done.
                if (message != null && message.equals("recebido")) {
                    contador.increment();
                }
            }
        }
        return contador.conclude(false);
    }
    //endregion

    //region callback
    public boolean callback() {
        // Checks the online version first, then runs the final Callback step on the same contador.
        VersionManager.fromOnline(context);
        com.belreza.rcampo2.lib.sincronizacao.models.Callback callback = new com.belreza.rcampo2.lib.sincronizacao.models.Callback(context, user, contador);
        boolean result = callback.receive();
        // Any failure, or any error recorded during the run, uploads a backup with a header line
        // followed by one line per recorded error, then shows a toast.
        if (!result || contador.getTotalErros() > 0) {
            String message = context.getString(R.string.ocorreu_um_erro_durante_a_sincronizacao) + "\n";
            List<String> erros = contador.getErros();
            if (erros != null && erros.size() > 0) {
                for (String erro : erros) {
                    message += "\n" + erro;
                }
            }
            enviarBackup(message, false);
            contador.sendMessageAsToast(context.getString(R.string.ocorreu_um_problema_durante_a_sincronizacao));
        }
        Logger.me(getClass(), "sincronizacao", "terminou");
        return result;
    }
    //endregion

    //region enviarAssinaturas
    public boolean enviarAssinaturas() {
        contador.start("grupo_enviar_dados", "enviar_assinaturas");

        // Uploads only on Wi-Fi, or on mobile data when enviarFotoPorDadosMoveis is set. Otherwise
        // the step concludes with nothing sent.
        ConnectionDetector.CurrentConnection currentConnection = ConnectionDetector.instance(context).getCurrentConnection();
        if (!currentConnection.isOnWifiConnection() && (!enviarFotoPorDadosMoveis || !currentConnection.isConnected())) {
            return contador.conclude();
        }

        contador.sendDescription(R.string.a_verificar_assinaturas_por_enviar);

        String whereCriadoresExplsNif = "";

        if (naoEnviarRegistosIds != null && naoEnviarRegistosIds.size() > 0) {
            // IFNULL turns a missing record into 0, because NULL NOT IN (...) would otherwise drop
            // signatures that have no matching record.
            whereCriadoresExplsNif += " AND IFNULL(d._id, 0) NOT IN (" + ListUtil.implode(",", naoEnviarRegistosIds) + ") ";
        }

        // The join only matches signatures that have a campo. DISTINCT removes the duplicates the
        // join can produce. Only rows flagged upload = 1 are sent, oldest first.
        String query = "SELECT DISTINCT da.* FROM dados_assinaturas AS da " + "LEFT JOIN dados AS d ON d.criador = da.criador AND d.expl = da.expl AND d.tipo = da.tipos_accao AND d.data_acont = da.data_acont AND d.animal = da.animal AND d.dia_sequencia = da.dia_sequencia AND IFNULL(da.campo, '') <> '' WHERE da.upload = 1 " + whereCriadoresExplsNif + " ORDER BY da.data";
        Records records = database.query(query);
        if (records != null && records.size() > 0) {
            contador.sendDescription(R.string.a_enviar_assinaturas);
            contador.setTotal(records.size());
            for (Record data : records) {
                int id = data.getAsInt("_id");
                data = fixCriadorExpl(user, data);
                data.add("version", getAppVersion());
                data.add("sync", user.getUltimaSincronizacao().str().dateTime());
                data.add("unique_id", AccountGeneral.getUniqueId(context));
                JSONObject result = webServerRequest.enviaAssinatura(data);
                // Any non-empty reply is taken as success. The server id and URL are stored, and
                // upload is cleared so the signature is not sent again.
                if (result != null && result.length() > 0) {
                    int servidor_id = result.optInt("id");
                    String url = result.optString("url");

                    DateTimeLocal dateTime = DateTimeLocal.instance();
                    ContentValues values = new ContentValues();
                    values.put("servidor_id", servidor_id);
                    values.put("assinatura_url", url);
                    values.put("is_online", true);
                    values.put("upload", false);
                    values.put("data", dateTime.str().dateTime());
                    values.put("timezone", dateTime.toString());

                    int updated = database.update("dados_assinaturas", "_id = " + id, values);
                    if (updated > 0) {
                        contador.increment();
                    }
                }
            }
        }
        return contador.conclude();
    }
    //endregion

    //region enviarFotografias
    public boolean enviarFotografias(boolean todosPlanos) {
        // Recomputes the held-back ids and stores them in the field before sending. This is for
        // callers outside start().
        return enviarFotografias(todosPlanos, naoEnviarRegistosIds = getNaoEnviarRegistosIds());
    }

    private boolean enviarFotografias() {
        // Used by start(): all plan types, with the ids computed at the start of the run.
        return enviarFotografias(true, naoEnviarRegistosIds);
    }

    public boolean enviarFotografias(boolean todosPlanos, List<Integer> naoEnviarRegistosIds) {
        contador.start("grupo_enviar_dados", "enviar_fotografias");

        if (primeiraSincronizacao) {
            contador.setTotal(0);
            contador.conclude(false);
            return true;
        }

        ConnectionDetector.CurrentConnection currentConnection = ConnectionDetector.instance(context).getCurrentConnection();
        // Same connection rule as signatures. With no allowed connection the upload is skipped,
        // but the cache cleanup below still runs.
        if (currentConnection.isOnWifiConnection() || (enviarFotoPorDadosMoveis && currentConnection.isConnected())) {
            contador.sendDescription(R.string.a_verificar_fotografias_por_enviar);

            // associar às fotografias o servidor_id dos registos já enviados
            Cursor cursor = database.cursor("SELECT DISTINCT d._id, d.servidor_id FROM dados AS d INNER JOIN dados_fotografias AS f ON f.dado_id = d._id WHERE d.servidor_id IS NOT NULL AND d.servidor_id > 0 AND f.servidor_id IS NULL");
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    Integer _id = cursor.getInt(0);
                    Integer servidor_id = cursor.getInt(1);

                    ContentValues values2 = new ContentValues();
                    values2.put("servidor_id", servidor_id);
                    database.update("dados_fotografias", "dado_id = " + _id, values2);
                }
                cursor.close();
            }

            String where2 = "is_online = 0 AND IFNULL(dado_temp_id, 0) = 0 AND IFNULL(sequencia, 0) = 0";
            if (!todosPlanos) {
                where2 += " AND tipo = 1000 ";
            }

            if (naoEnviarRegistosIds != null && naoEnviarRegistosIds.size() > 0) {
                // IFNULL keeps photos with no dado_id, for the same NULL NOT IN reason as with
                // signatures.
                where2 += " AND IFNULL(dado_id, 0) NOT IN (" + ListUtil.implode(",", naoEnviarRegistosIds) + ") ";
            }

            String query = "SELECT * FROM dados_fotografias WHERE " + where2 + " ORDER BY criador, expl, animal, data";
            Records records = database.query(query);
            if (records != null && records.size() > 0) {
                contador.sendDescription(R.string.a_enviar_fotografias);
                contador.setTotal(records.size());
                for (Record data : records) {
                    data = fixCriadorExpl(user, data);
                    try {
                        int id = data.getAsInt("_id");
                        String fotografia = data.getOpt("fotografia");
                        File file = data.getAsFile("fotografia");
                        // A photo whose file is missing or empty cannot be sent. It is logged and
                        // removed through Galeria.apagar.
                        if (file != null && file.isFile() && file.exists() && file.length() > 0) {
                            data.add("version", getAppVersion());
                            data.add("sync", user.getUltimaSincronizacao().str().dateTime());
                            data.add("unique_id", AccountGeneral.getUniqueId(context));
                            String filename = webServerRequest.enviaFotografia(data);
                            // A non-empty server filename means success. The row now points at
                            // fotosHostAddress + "/" + filename, for example H/a.jpg, and the
                            // local file is deleted only after the row update succeeded.
                            if (filename != null && !filename.isEmpty()) {
                                ContentValues values = new ContentValues();
                                values.put("fotografia", fotosHostAddress + "/" + filename);
                                values.put("is_temp", false);
                                values.put("is_online", 1);
                                int updated = database.update("dados_fotografias", "_id = " + id, values);
                                if (updated > 0) {
                                    Galeria.apagarFicheiro(fotografia);
                                    contador.increment();
                                }
                            }
                        } else {
                            Logger.me(getClass(), "enviarFotografia-delete", data.toJSON());
                            Galeria.apagar(database, data);
                        }
                    } catch (Exception e) {
                        Logger.me(getClass(), "enviarFotografias", e);
                    }
                }
            }
        }

        // Runs after uploads so that files uploaded in this step can be removed in the same run.
        limparCacheFotografias(user);

        return contador.conclude(false);
    }
    //endregion

    //region enviarBackup
    public boolean enviarBackup(String message, boolean apagouBD) {
        boolean success = false;
        String result = null;

        // The handler may be null, in which case the upload runs without progress messages.
        Handler handler = contador.getHandler();

        try {
            // Collects the database backup and recent log files that are zipped and uploaded
            // below.
            List<File> files = database.backupDatabaseAndLatestLogs();

            if (handler != null) {
                Message message1 = handler.obtainMessage();
                message1.getData().putString("action", "enviar");
                handler.sendMessage(message1);
            }

            Record data = new Record();
            // A null message is sent as an empty string, and apagouBD is sent as 1 or 0.
            data.add("mensagem", message != null ? message.trim() : "");
            data.add("apagou_bd", apagouBD ? 1 : 0);
            data.add("rcversion", getAppVersion());
            data.add("manufacturer", Build.MANUFACTURER);
            data.add("model", Build.MODEL);
            data.add("osversion", Build.VERSION.RELEASE);
            data.add("screen", UIUtil.getScreenResolution(context));

            data.add("version", getAppVersion());
            data.add("unique_id", AccountGeneral.getUniqueId(context));
            data.add("google_account", user.getGoogleAccount());

            // All device and app details travel as one JSON string under the single "info" field.
            Record info = new Record().add("info", data.toJSON().toString());

            result = webServerRequest.sendSplitZipFile(files, info, webServiceAddress + "/backups");
        } catch (Exception e) {
            user.error(getClass(), "enviarBackup", e);
        }

        // A non-empty reply from the split-zip upload is the only sign of success.
        success = !TextUtils.isEmpty(result);

        if (handler != null) {
            Message message1 = handler.obtainMessage();
            boolean sent = !TextUtils.isEmpty(result);
            message1.getData().putString("action", sent ? "enviado" : "erro");
            handler.sendMessage(message1);
        }

        // The backup files are always cleaned up, even after a failed upload, and cleanup errors
        // are ignored.
        try {
            database.cleanBackupDatabaseAndLatestLogs();
        } catch (Exception ignore) {
        }

        return success;
    }
    //endregion

    //region limparCacheFotografias

    /**
     * Elimina ficheiros fotograficos locais da pasta de fotografias do utilizador.
     * Verifica na base de dados os registos e os ficheiros locais.
     * Mantém os ficheiros cujo envio para o servidor ainda não foi confirmado (is_online = 0).
     *
     * @return total de bytes eliminados
     */
    public static long limparCacheFotografias(User user) {
        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "inicio");
        long size = limparCacheFotografiasInternal(user);
        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "fim");
        return size;
    }

    private static long limparCacheFotografiasInternal(User user) {
        // Without an authenticated user there is no database or photo directory, so nothing is
        // freed.
        if (user == null || !user.isAuthenticated()) {
            return 0;
        }

        long size = 0;
        String fotosHostAddress = Configuracao.getFotosHostAddress(user.getContext());
        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", fotosHostAddress);
        // The host address is needed because local paths are rewritten to it. Without it nothing
        // is deleted.
        if (fotosHostAddress != null && !fotosHostAddress.isEmpty()) {
            Database database = user.getDatabase();
            String destinyFile = user.getFileSystemUtil().getPhotosDir();
            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", destinyFile);
            if (destinyFile != null && !destinyFile.isEmpty()) {
                //region verificar cada ficheiro
                File[] files = new File(destinyFile).listFiles();
                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "verificar cada ficheiro | " + (files != null ? files.length : 0) + " files");
                for (int i = 0; i < (files != null ? files.length : 0); i++) {
                    File file = files[i];
                    if (file != null && file.isFile() && file.exists()) {
                        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", file.toString());
                        long fileSize = file.length();
                        String fileName = file.getName();
                        // Finds the row whose fotografia ends with "/" plus this file's name. Only
                        // the first matching row is examined.
                        String whereClause = "fotografia LIKE " + quote("%/" + fileName);
                        Record record = database.simple("SELECT * FROM dados_fotografias WHERE " + whereClause);
                        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", record.toString(false));

                        // A file with no matching row is deleted outright, and its size is
                        // counted.
                        if (record.size() <= 0) {//sem registo na bd
                            if (file.delete()) {
                                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "deleted");
                                size += fileSize;
                            } else {
                                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "nao eliminou");
                            }
                            continue;
                        }

                        boolean fileOnline = record.getAsBoolean("is_online");
                        if (!fileOnline) {
                            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "por enviar | not online");
                            continue;
                        }

                        // Compared lowercased and trimmed, so "HTTP..." also counts as already
                        // pointing at the server.
                        String fotografia = record.getOpt("fotografia").toLowerCase().trim();
                        if (fotografia.startsWith("http")) {
                            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "online");
                            if (file.delete()) {
                                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "deleted");
                            } else {
                                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "nao eliminou");
                                continue;
                            }
                        } else {
                            //atualizar o local para o link
                            ContentValues values = new ContentValues();
                            // The row still holds a local path. It is switched to the server URL,
                            // for example /dir/a.jpg becomes host + "/a.jpg", and the file is
                            // deleted only if that update succeeded.
                            values.put("fotografia", fotosHostAddress + "/" + file.getName());
                            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", values.toString());

                            int update = database.update("dados_fotografias", "_id = " + record.getAsInt("_id"), values);
                            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "updated: " + update);
                            boolean isUpdated = update > 0;

                            if (isUpdated && file.delete()) {
                                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "deleted");
                            } else {
                                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "nao eliminou");
                                continue;
                            }
                        }

                        // Only files actually deleted add to the freed size.
                        size += fileSize;
                    }
                }
                //endregion

                //region registos online que ainda apontam para um ficheiro local
                Records records = database.query("SELECT * FROM dados_fotografias WHERE is_online = 1 AND fotografia NOT LIKE 'http%'");
                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "verificar registos na bd | " + (records != null ? records.size() : 0) + " registos");
                for (int i = 0; i < (records != null ? records.size() : 0); i++) {
                    Record record = records.get(i);
                    String fotografia = record.getOpt("fotografia");

                    Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", record.toString(false));

                    if (fotografia != null && !fotografia.isEmpty()) {
                        File file = new File(fotografia);

                        // The size is read before deletion and is 0 when the file is missing. The
                        // row is rewritten even then, but nothing is counted.
                        long fileSize = file.length();

                        ContentValues values = new ContentValues();
                        values.put("fotografia", fotosHostAddress + "/" + StringUtil.getFilename(fotografia));
                        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", values.toString());

                        int update = database.update("dados_fotografias", "_id = " + record.getAsInt("_id"), values);
                        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "update: " + update);
                        boolean isUpdated = update > 0;

                        if (isUpdated && file.isFile() && file.exists() && file.delete()) {
                            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "deleted");
                        } else {
                            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "nao eliminou");
                            continue;
                        }

                        size += fileSize;
                    } else {
                        Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "vazio");
                    }
                }
                //endregion
            } else {
                Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "dir vazio");
            }
        } else {
            Logger.me(SincronizacaoFunctions.class, "limparCacheFotografias", "endereço vazio");
        }

        return size;
    }
    //endregion

    private static String quote(String value) {
        // Escapes and single-quotes a value for concatenated SQL, for example d'Ouro becomes
        // 'd''Ouro'. String.valueOf turns null into the text "null", so it is quoted as 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    //region getAppVersion
    public String getAppVersion() {
        // Fixed string sent as "version" and "rcversion" in the requests of this class.
        return "6.32";
    }
    //endregion

}
