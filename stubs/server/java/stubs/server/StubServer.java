// Stand-in for the company's web server, written from the client's side: it answers
// the app's calls from its own seeded data.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.Store.Linha;
import stubs.server.Store.Registo;
import stubs.server.Store.Utilizador;

import static stubs.server.Store.FORMATO;
import static stubs.server.Store.agora;
import static stubs.server.Store.numInt;
import static stubs.server.Store.numLong;
import static stubs.server.Store.str;

/**
 * The stand-in web server on 127.0.0.1. It answers WS = [prefix]/webservice/* (prefix "" or
 * "/rcampo-bo"), [prefix]/images/* and the PDF service at /cert/webservice.php and
 * /webservice.php; the PDF service also at its fixed address, which the app
 * reaches through the JVM's HTTP proxy setting pointed at proxyPort() (see Proxy and
 * stubs.host.Start.proxyAt). Every reply is computed from the seeded data and what
 * the app has sent; JSON replies are always 200 with a JSON error body when something fails.
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private Proxy proxy;
    /** Endpoints or tabela names whose next request gets an HTTP 500 (see falhar). */
    private final List<String> falhas = Collections.synchronizedList(new ArrayList<>());

    private StubServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    /** Loads the seed files of dataDir and listens on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, Path dataDir) throws IOException {
        Store store = new Store(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, pool, store);
        http.createContext("/", server::tratar);
        http.setExecutor(pool);
        http.start();
        server.proxy = new Proxy(server.port(), pool);
        return server;
    }

    /** Starts on the port given (default 8080) with stubs/server/data, prints the base URL, runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = args.length > 1 ? Path.of(args[1]) : Path.of("stubs/server/data");
        StubServer server = start(port, dir);
        System.out.println(server.baseUrl());
        new CountDownLatch(1).await();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The port of the HTTP proxy in front of this server (see Proxy), for http.proxyPort. */
    public int proxyPort() {
        return proxy.port();
    }

    public void stop() {
        proxy.stop();
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------
    // Read access for tests

    /** A snapshot of every request received so far, in arrival order. */
    public List<Received> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    public void clearReceived() {
        received.clear();
    }

    /**
     * The records (dados) the app sent, one map per server record: the fields as sent (servidor_id
     * set to the server id) plus registo_id, registo_user, registo_data and, for files,
     * registo_ficheiro.
     */
    public List<Map<String, Object>> dados() {
        return registos(store.dados);
    }

    /** The photos the app uploaded, oldest first (the seed's are left out). */
    public List<Map<String, Object>> fotos() {
        List<Map<String, Object>> todas = registos(store.fotos);
        return todas.subList(store.fotosSemeadas, todas.size());
    }

    public List<Map<String, Object>> assinaturas() {
        return registos(store.assinaturas);
    }

    public List<Map<String, Object>> backups() {
        return registos(store.backups);
    }

    /** The plan requests (request_plano forms) received. */
    public List<Map<String, Object>> pedidosPlano() {
        return registos(store.pedidosPlano);
    }

    /** The current rows of a download table (e.g. "criadores_user", "planos_user", "planos_agenda"). */
    public List<Map<String, Object>> linhas(String tabela) {
        synchronized (store) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Linha l : store.tabela(tabela)) out.add(mapa(l.campos));
            return out;
        }
    }

    /** Uploaded bytes by key: "fotos/<name>", "assinaturas/<name>" or "backups/<id>/<name>". */
    public byte[] ficheiro(String chave) {
        synchronized (store) {
            return store.ficheiros.get(chave);
        }
    }

    /** Adds a row to a download table (e.g. a pending "sql_query"), seen by the given users or by all. */
    public void adicionar(String tabela, Map<String, ?> linha, String... users) {
        synchronized (store) {
            JsonObject o = GSON.toJsonTree(linha).getAsJsonObject();
            if (!o.has("data")) o.addProperty("data", agora());
            store.adicionar(tabela, o, users.length == 0 ? null : new HashSet<>(List.of(users)), null);
        }
    }

    /** The next request to the endpoint (e.g. "fotos") or for the tabela (e.g. "dados") fails with HTTP 500. */
    public void falhar(String endpointOuTabela) {
        falhas.add(endpointOuTabela);
    }

    /** Sets a field of a user's profile (e.g. "centro_luta_nif"; a flag as a boolean), sent on the user's next sync. */
    public void perfil(String user, String campo, Object valor) {
        synchronized (store) {
            for (Utilizador u : store.users) if (u.name.equals(user)) u.perfil.add(campo, new Gson().toJsonTree(valor));
        }
    }

    private List<Map<String, Object>> registos(List<Registo> lista) {
        synchronized (store) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Registo r : lista) {
                Map<String, Object> m = mapa(r.campos);
                m.put("registo_id", r.id);
                m.put("registo_user", r.iduser);
                if (r.ficheiro != null) m.put("registo_ficheiro", r.ficheiro);
                if (r.data != null) m.put("registo_data", r.data);
                out.add(m);
            }
            return out;
        }
    }

    private static Map<String, Object> mapa(JsonObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) continue;
            if (!v.isJsonPrimitive()) {
                m.put(e.getKey(), v.toString());
                continue;
            }
            JsonPrimitive p = v.getAsJsonPrimitive();
            if (p.isBoolean()) m.put(e.getKey(), p.getAsBoolean());
            else if (p.isNumber()) {
                double d = p.getAsDouble();
                m.put(e.getKey(), d == Math.rint(d) && !p.getAsString().contains(".") ? (Object) p.getAsLong() : d);
            } else m.put(e.getKey(), p.getAsString());
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    private void tratar(HttpExchange ex) {
        try {
            Http.Pedido p = Http.ler(ex);
            Map<String, String> files = new LinkedHashMap<>();
            p.ficheiros.forEach((k, v) -> files.put(k, v.nome()));
            received.add(new Received(p.method, p.caminhoOriginal, p.campos.get("tabela"),
                    Collections.unmodifiableMap(new LinkedHashMap<>(p.campos)), Collections.unmodifiableMap(files),
                    ex.getRequestURI().toString()));
            synchronized (store) {
                responder(ex, p);
            }
        } catch (Exception e) {
            try {
                Http.json(ex, GSON.toJson(erro(String.valueOf(e))));
            } catch (IOException ignored) {
                // the reply was already under way
            }
        } finally {
            ex.close();
        }
    }

    private void responder(HttpExchange ex, Http.Pedido p) throws IOException {
        String c = p.caminho;
        if (c.equals("/cert/webservice.php") || c.equals("/webservice.php")) {
            pdf(ex, p);
            return;
        }
        if (c.startsWith("/images/")) {
            imagem(ex, c.substring("/images/".length()));
            return;
        }
        if (!c.startsWith("/webservice/")) {
            Http.enviar(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String ep = c.substring("/webservice/".length()).replaceAll("/+$", "");
        if (falhas.remove(ep) || falhas.remove(p.get("tabela"))) {
            Http.enviar(ex, 500, "text/plain; charset=utf-8", "erro interno".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        JsonElement r;
        if (ep.equals("status2")) r = status2(p);
        else if (ep.equals("login")) r = login(p);
        else {
            Utilizador u = store.porToken(p.auth);
            if (u == null) r = erro("unauthorized");
            else r = switch (ep) {
                case "users" -> users(u, p);
                case "tabelas" -> tabelas(u, p);
                case "animal" -> animal(u, p);
                case "fotos" -> "GET".equals(p.method) ? listaFotos(p) : foto(u, p);
                case "assinatura" -> assinatura(u, p);
                case "assinar" -> assinar(u, p);
                case "version3" -> versao();
                case "status" -> estado();
                case "upgradeCallback" -> upgrade(u, p);
                case "backups" -> backup(u, p);
                case "bovinfor" -> bovinfor(u, p);
                case "bovinfor/motivostesteprenhez" -> motivosTestePrenhez(u);
                case "bovinfor/testeprenhez" -> testePrenhez(u, p);
                case "contraste/salas" -> salas(u);
                default -> erro("unknown endpoint " + ep);
            };
        }
        Http.json(ex, GSON.toJson(r));
    }

    private static JsonObject erro(String mensagem) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("message", mensagem);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        return o;
    }

    /** The server address as the app sees it (for image URLs). */
    private String base(Http.Pedido p) {
        return "http://" + (p.host != null && !p.host.isEmpty() ? p.host : "127.0.0.1:" + port()) + p.prefixo;
    }

    private static JsonElement json(String texto) {
        try {
            return JsonParser.parseString(texto);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session endpoints

    /** Availability, a sync running elsewhere, and the server time rounded up to the second. */
    private JsonObject status2(Http.Pedido p) {
        JsonObject status = new JsonObject();
        status.addProperty("em_manutencao", numInt(str(store.entidade, "em_manutencao"), 0));
        status.addProperty("manutencao_fim", str(store.entidade, "manutencao_fim"));
        JsonObject r = new JsonObject();
        r.add("status", status);
        r.add("sinc", store.sincAberta(p.get("username"), p.get("unique_id")));
        LocalDateTime agora = LocalDateTime.now(Store.LISBOA);
        LocalDateTime segundo = agora.truncatedTo(ChronoUnit.SECONDS);
        if (segundo.isBefore(agora)) segundo = segundo.plusSeconds(1);
        r.addProperty("data_hora", segundo.format(FORMATO));
        return r;
    }

    /** GET WS/status (Assistência): the maintenance flag, under "resultados". */
    private JsonObject estado() {
        JsonObject status = new JsonObject();
        status.addProperty("em_manutencao", numInt(str(store.entidade, "em_manutencao"), 0));
        status.addProperty("manutencao_fim", str(store.entidade, "manutencao_fim"));
        JsonObject r = ok();
        r.add("resultados", status);
        return r;
    }

    private JsonObject login(Http.Pedido p) {
        for (Utilizador u : store.users) {
            if (u.name.equalsIgnoreCase(p.get("user").trim()) && u.password.equals(p.get("password"))) {
                JsonObject r = ok();
                r.addProperty("id", u.id);
                r.addProperty("name", u.name);
                r.addProperty("fullname", u.fullname);
                r.addProperty("enti", u.enti);
                r.addProperty("proj", u.proj);
                r.addProperty("api_key", u.apiKey);
                return r;
            }
        }
        return erro("Utilizador ou password inválidos");
    }

    /** The user's profile: entity fields, then the user's own (booleans stay JSON booleans). */
    private JsonObject users(Utilizador u, Http.Pedido p) {
        store.dispositivo(u, p.campos);
        JsonObject o = new JsonObject();
        o.addProperty("iduser", u.id);
        o.addProperty("beta", 0);
        for (String k : List.of("nome_enti", "email_enti", "morada", "cod_postal", "nif", "telf", "fax", "url", "pais")) {
            if (store.entidade.has(k)) o.add(k, store.entidade.get(k).deepCopy());
        }
        o.addProperty("enti", u.enti);
        o.addProperty("proj", u.proj);
        o.addProperty("nome_user", u.fullname);
        for (Map.Entry<String, JsonElement> e : u.perfil.entrySet()) {
            if (!e.getValue().isJsonNull()) o.add(e.getKey(), e.getValue().deepCopy());
        }
        JsonArray lista = new JsonArray();
        lista.add(o);
        JsonObject r = ok();
        r.add("user", lista);
        return r;
    }

    private JsonElement versao() {
        JsonObject melhor = null;
        for (JsonElement e : store.versoes) {
            JsonObject v = e.getAsJsonObject();
            if (melhor == null || v.get("numero").getAsDouble() > melhor.get("numero").getAsDouble()) melhor = v;
        }
        return melhor == null ? erro("sem versões") : melhor.deepCopy();
    }

    private JsonObject upgrade(Utilizador u, Http.Pedido p) {
        store.dispositivo(u, p.campos);
        JsonObject r = new JsonObject();
        r.addProperty("result", 1);
        return r;
    }

    // ---------------------------------------------------------------------------------------
    // WS/tabelas

    private JsonObject tabelas(Utilizador u, Http.Pedido p) {
        String tabela = p.get("tabela");
        if (tabela.isEmpty()) return erro("tabela em falta");
        if ("post".equalsIgnoreCase(p.get("action"))) return envio(u, p, tabela);
        switch (tabela) {
            case "callstart": {
                for (Store.Sessao s : store.sessoes) {
                    if (s.fim == null && s.user.equals(u.name) && s.uniqueId.equals(p.get("unique_id"))) {
                        s.fim = LocalDateTime.now(Store.LISBOA);
                    }
                }
                store.sessoes.add(new Store.Sessao(u.name, p.get("unique_id"), LocalDateTime.now(Store.LISBOA)));
                JsonObject linha = new JsonObject();
                linha.addProperty("callstart", true);
                JsonArray a = new JsonArray();
                a.add(linha);
                JsonObject r = new JsonObject();
                r.add("callstart", a);
                return r;
            }
            case "callback": {
                for (Store.Sessao s : store.sessoes) {
                    if (s.fim == null && s.user.equals(u.name) && s.uniqueId.equals(p.get("unique_id"))) {
                        s.fim = LocalDateTime.now(Store.LISBOA);
                    }
                }
                JsonObject cb = new JsonObject();
                cb.addProperty("0", agora());
                cb.addProperty("ia_talao_ultimo_codigo", store.talao(u));
                JsonObject r = ok();
                r.add("callback", cb);
                return r;
            }
            case "request_plano": {
                Registo pedido = new Registo(store.novoId(), u.id, "");
                pedido.campos = GSON.toJsonTree(p.campos).getAsJsonObject();
                pedido.data = agora();
                store.pedidosPlano.add(pedido);
                store.criarPlano(u, p.campos);
                JsonObject r = ok();
                r.addProperty("message", "recebido");
                return r;
            }
            case "ws_teamviewer": {
                // The support agents: Assistência reads them with a GET, under "resultados".
                JsonArray a = new JsonArray();
                for (Linha l : store.linhas(tabela, u, p.campos)) a.add(Store.saida(tabela, l));
                JsonObject r = ok();
                r.add("resultados", a);
                return r;
            }
            default:
                break;
        }
        if (tabela.endsWith("_count")) {
            String f = tabela.substring(0, tabela.length() - "_count".length());
            List<Linha> linhas = store.linhas(f, u, p.campos);
            JsonObject c = new JsonObject();
            c.addProperty("count", linhas.size());
            LocalDateTime maior = null;
            for (Linha l : linhas) maior = Store.maior(maior, l.alterada());
            // The client skips the table when data equals its last sync. That means "unchanged"
            // only for whole tables; elsewhere (herds by their own dates, pending SQL) it is left
            // out unless newer than that sync.
            LocalDateTime d = Store.data(p.campos.getOrDefault("ultima_sincronizacao", ""));
            boolean comData = Store.COMPLETAS.contains(f) || d == null || (maior != null && maior.isAfter(d));
            if (!linhas.isEmpty() && maior != null && comData) c.addProperty("data", maior.format(FORMATO));
            JsonArray a = new JsonArray();
            a.add(c);
            JsonObject r = new JsonObject();
            r.add(tabela, a);
            return r;
        }
        List<Linha> linhas = store.linhas(tabela, u, p.campos);
        int offset = Math.max(0, numInt(p.get("offset"), 0));
        int limit = numInt(p.get("limit"), 500);
        if (limit <= 0) limit = 500;
        JsonArray a = new JsonArray();
        for (int i = offset; i < Math.min(linhas.size(), offset + limit); i++) a.add(Store.saida(tabela, linhas.get(i)));
        JsonObject r = ok();
        r.add(tabela, a);
        return r;
    }

    /** action=post: records, explorações, agendamentos, deleted plans and herds, SQL results. */
    private JsonObject envio(Utilizador u, Http.Pedido p, String tabela) {
        JsonElement dados = json(p.get("dados"));
        JsonObject r = ok();
        switch (tabela) {
            case "dados": {
                if (dados == null || !dados.isJsonObject()) return erro("dados inválidos");
                Registo d = store.guardarDado(u, p.get("unique_id"), dados.getAsJsonObject());
                JsonObject id = new JsonObject();
                id.addProperty("id", d.id);
                r.add("dados", id);
                return r;
            }
            case "criadores": {
                if (dados == null || !dados.isJsonObject()) return erro("dados inválidos");
                store.guardarCriador(u, dados.getAsJsonObject());
                r.addProperty("criadores", true);
                return r;
            }
            case "agendamento": {
                if (dados == null || !dados.isJsonObject()) return erro("dados inválidos");
                JsonObject id = new JsonObject();
                id.addProperty("servidor_id", store.guardarAgendamento(u, dados.getAsJsonObject()));
                r.add("agendamento", id);
                return r;
            }
            case "planos_eliminados": {
                if (dados == null || !dados.isJsonArray()) return erro("dados inválidos");
                for (JsonElement e : dados.getAsJsonArray()) store.eliminarPlanos(u, e.getAsJsonObject());
                return r;
            }
            case "efetivos_eliminados": {
                if (dados == null || !dados.isJsonArray()) return erro("dados inválidos");
                JsonArray feitos = new JsonArray();
                for (JsonElement e : dados.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    store.eliminarEfetivo(u, str(o, "criador"), str(o, "expl"));
                    JsonObject par = new JsonObject();
                    par.addProperty("criador", str(o, "criador"));
                    par.addProperty("expl", str(o, "expl"));
                    feitos.add(par);
                }
                r.add("efetivos_eliminados", feitos);
                return r;
            }
            case "sql_query": {
                if (dados == null || !dados.isJsonObject()) return erro("dados inválidos");
                JsonObject o = dados.getAsJsonObject();
                for (Linha l : store.tabela("sql_query")) {
                    if (!l.feito && store.visivel(l, u) && str(l.campos, "id").equals(str(o, "id"))) {
                        l.feito = true;
                        l.campos.addProperty("sql_resultado", str(o, "sql_resultado"));
                        l.campos.addProperty("resultado", str(o, "resultado"));
                        return r;
                    }
                }
                return erro("consulta desconhecida");
            }
            default:
                return erro("tabela desconhecida: " + tabela);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pregnancy tests: the motives (bovinfor_motivos) and the cows suggested for a holding

    /**
     * bovinfor?function=check_if_data_contraste_is_valid: the requested date (data_acont) against
     * the holding's last contrast (criadores_user.data_contraste). intervalo is the number of days
     * between them; the date is valid 26 days or more after the last contrast, or with none.
     */
    private JsonObject bovinfor(Utilizador u, Http.Pedido p) {
        if (!"check_if_data_contraste_is_valid".equals(p.get("function"))) return erro("função desconhecida");
        LocalDateTime pedida = Store.data(p.get("data_acont")), ultimo = null;
        if (pedida == null) return erro("data inválida");
        for (Linha l : store.tabela("criadores_user")) {
            if (l.viva() && store.visivel(l, u) && p.get("criador").equals(str(l.campos, "nif"))
                    && p.get("exploracao").equals(str(l.campos, "expl"))) {
                ultimo = Store.maior(ultimo, Store.data(str(l.campos, "data_contraste")));
            }
        }
        long intervalo = ultimo == null ? 0 : ChronoUnit.DAYS.between(ultimo.toLocalDate(), pedida.toLocalDate());
        JsonObject resultado = new JsonObject();
        resultado.addProperty("valido", ultimo == null || intervalo >= 26);
        resultado.addProperty("data_ultimo_contraste", ultimo == null ? "" : ultimo.toLocalDate().toString());
        resultado.addProperty("intervalo", intervalo);
        JsonObject r = ok();
        r.add("resultados", resultado);
        return r;
    }

    /** The motives a cow may be tested for: id, descricao (the motive's text) and condicao. */
    private JsonArray motivosTestePrenhez(Utilizador u) {
        JsonArray a = new JsonArray();
        for (Linha l : store.tabela("bovinfor_motivos")) {
            if (!l.viva() || !store.visivel(l, u)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("id", numInt(str(l.campos, "id"), 0));
            m.addProperty("descricao", str(l.campos, "text"));
            m.addProperty("condicao", str(l.campos, "condicao"));
            a.add(m);
        }
        return a;
    }

    /** The cows of the holding suggested for a test (bovinfor_testeprenhez): snirb, idmotivo, datacontraste. */
    private JsonArray testePrenhez(Utilizador u, Http.Pedido p) {
        JsonArray a = new JsonArray();
        if (!store.exploracaoVisivel(p.get("criador"), p.get("expl"), u)) return a;
        for (Linha l : store.tabela("bovinfor_testeprenhez")) {
            if (!l.viva() || !store.visivel(l, u) || !p.get("criador").equals(str(l.campos, "criador"))
                    || !p.get("expl").equals(str(l.campos, "expl"))) continue;
            JsonObject s = new JsonObject();
            s.addProperty("snirb", str(l.campos, "snirb"));
            s.addProperty("idmotivo", numInt(str(l.campos, "idmotivo"), 0));
            s.addProperty("datacontraste", str(l.campos, "datacontraste"));
            a.add(s);
        }
        return a;
    }

    /** The contrast rooms (contraste_salas) of the holdings the user sees, as the app's Sala reads them. */
    private JsonArray salas(Utilizador u) {
        JsonArray a = new JsonArray();
        for (Linha l : store.tabela("contraste_salas")) {
            if (!l.viva() || !store.visivel(l, u)
                    || !store.exploracaoVisivel(str(l.campos, "ncontribuinte"), str(l.campos, "exploracao"), u)) continue;
            JsonObject s = new JsonObject();
            for (String k : List.of("ncontribuinte", "cooperativa", "exploracao", "sanidade", "descricao",
                    "tipocontraste", "datacontrasteanterior", "datacontrasteproximo", "nome")) {
                s.addProperty(k, str(l.campos, k));
            }
            a.add(s);
        }
        return a;
    }

    // ---------------------------------------------------------------------------------------
    // Animals, photos, signatures, backups

    private JsonObject animal(Utilizador u, Http.Pedido p) {
        String animal = p.get("animal").trim();
        if (!Store.valida(p.get("criador")) || !Store.valida(p.get("expl")) || animal.isEmpty()) {
            return erro("animal inválido");
        }
        String kept = store.guardarAnimal(u, p.campos);
        JsonObject a = new JsonObject();
        a.addProperty("animal_rc", animal);
        a.addProperty("animal", kept);
        a.addProperty("data", agora());
        JsonArray lista = new JsonArray();
        lista.add(a);
        JsonObject r = ok();
        r.add("animal", lista);
        return r;
    }

    private static String seguro(String nome) {
        String s = nome.replaceAll("^.*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "ficheiro" : s;
    }

    /** One photo (file part photoStream); a re-send of the same local photo replaces it. */
    private JsonObject foto(Utilizador u, Http.Pedido p) {
        Http.Ficheiro f = p.ficheiros.get("photoStream");
        if (f == null || f.bytes().length == 0) return erro("Bad Request");
        Registo r = store.registo(store.fotos, u, "", p.get("unique_id") + "|" + p.get("_id") + "|" + p.get("fotografia"));
        if (r.ficheiro == null) r.ficheiro = r.id + "_" + seguro(f.nome());
        store.ficheiros.put("fotos/" + r.ficheiro, f.bytes());
        r.campos = GSON.toJsonTree(p.campos).getAsJsonObject();
        r.data = agora();
        JsonObject resposta = ok();
        resposta.addProperty("message", r.ficheiro);
        return resposta;
    }

    /**
     * Stored photos matching the filters given (criador, expl, tipo, animal, ref, data_acont,
     * dia_sequencia); an animal's photos (tipo 1000) are followed per animal, whatever the date.
     */
    private JsonObject listaFotos(Http.Pedido p) {
        JsonArray lista = new JsonArray();
        boolean doAnimal = numInt(p.get("tipo"), -1) == 1000;
        for (Registo r : store.fotos) {
            JsonObject c = r.campos;
            boolean igual = true;
            for (String k : List.of("criador", "expl", "animal", "ref")) {
                if (p.campos.containsKey(k)) igual &= Store.mesma(str(c, k), p.get(k));
            }
            if (p.campos.containsKey("tipo")) igual &= numInt(str(c, "tipo"), 0) == numInt(p.get("tipo"), -1);
            if (!doAnimal && p.campos.containsKey("data_acont")) igual &= Store.dia(str(c, "data_acont")).equals(Store.dia(p.get("data_acont")));
            if (!doAnimal && p.campos.containsKey("dia_sequencia")) {
                igual &= numInt(str(c, "dia_sequencia"), 0) == numInt(p.get("dia_sequencia"), 0);
            }
            if (!igual) continue;
            JsonObject o = new JsonObject();
            o.addProperty("fotografia", base(p) + "/images/fotos/" + r.ficheiro);
            for (String k : List.of("fotografia_data", "fotografia_autor", "fotografia_referencia", "ref", "criador",
                    "expl", "tipo", "animal", "data_acont", "dia_sequencia", "lat", "long")) {
                o.addProperty(k, str(c, k));
            }
            o.addProperty("iduser", r.iduser);
            lista.add(o);
        }
        JsonObject resposta = new JsonObject();
        resposta.add("resultados", lista);
        return resposta;
    }

    /** A signature: upsert by servidor_id; a metadata-only re-send keeps the earlier image. */
    private JsonObject assinatura(Utilizador u, Http.Pedido p) {
        Registo r = store.registo(store.assinaturas, u, p.get("servidor_id"),
                p.get("unique_id") + "|" + p.get("_id") + "|" + p.get("assinatura_local"));
        Http.Ficheiro f = p.ficheiros.get("stream");
        if (f != null && f.bytes().length > 0) {
            r.ficheiro = r.id + "_" + seguro(f.nome());
            store.ficheiros.put("assinaturas/" + r.ficheiro, f.bytes());
        }
        r.campos = GSON.toJsonTree(p.campos).getAsJsonObject();
        r.data = agora();
        JsonObject resposta = ok();
        resposta.addProperty("id", r.id);
        resposta.addProperty("url", r.ficheiro == null ? "" : base(p) + "/images/assinaturas/" + r.ficheiro);
        return resposta;
    }

    /** Links records to signatures; the reply is a top-level array. */
    private JsonElement assinar(Utilizador u, Http.Pedido p) {
        JsonElement pares = json(p.get("dados"));
        if (pares == null || !pares.isJsonArray()) return erro("dados inválidos");
        JsonArray out = new JsonArray();
        for (JsonElement e : pares.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            long dadoId = numLong(str(o, "dado_servidor_id")), assinaturaId = numLong(str(o, "assinatura_servidor_id"));
            Registo dado = null, assinatura = null;
            for (Registo r : store.dados) if (r.id == dadoId && r.iduser == u.id) dado = r;
            for (Registo r : store.assinaturas) if (r.id == assinaturaId && r.iduser == u.id) assinatura = r;
            if (dado != null && assinatura != null) dado.campos.addProperty("assinatura_servidor_id", String.valueOf(assinaturaId));
            JsonObject res = new JsonObject();
            res.addProperty("dado_servidor_id", dadoId);
            res.addProperty("result", dado != null && assinatura != null);
            out.add(res);
        }
        return out;
    }

    /** A backup: the info JSON plus the split zip parts (z01 … zip). */
    private JsonObject backup(Utilizador u, Http.Pedido p) {
        Registo r = new Registo(store.novoId(), u.id, "");
        JsonElement info = json(p.get("info"));
        if (info != null && info.isJsonObject()) r.campos = info.getAsJsonObject();
        else r.campos.addProperty("info", p.get("info"));
        JsonArray partes = new JsonArray();
        for (Map.Entry<String, Http.Ficheiro> e : p.ficheiros.entrySet()) {
            String nome = seguro(e.getValue().nome());
            store.ficheiros.put("backups/" + r.id + "/" + nome, e.getValue().bytes());
            partes.add(e.getKey() + ":" + nome);
        }
        r.campos.add("partes", partes);
        r.data = agora();
        store.backups.add(r);
        JsonObject resposta = ok();
        resposta.addProperty("message", String.valueOf(r.id));
        return resposta;
    }

    /** GET/POST of an uploaded photo or signature image, no auth. */
    private void imagem(HttpExchange ex, String chave) throws IOException {
        byte[] b = chave.startsWith("fotos/") || chave.startsWith("assinaturas/") ? store.ficheiros.get(chave) : null;
        if (b == null) {
            Http.enviar(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String c = chave.toLowerCase();
        String tipo = c.endsWith(".png") ? "image/png" : c.endsWith(".jpg") || c.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        Http.enviar(ex, 200, tipo, b, null);
    }

    /**
     * The document service: the record with server id campo_dado_id owned by
     * campo_user_id, as a PDF titled by tipo (plus data-documento for "rs"). No auth; api ignored.
     */
    private void pdf(HttpExchange ex, Http.Pedido p) throws IOException {
        long id = numLong(p.get("campo_dado_id"));
        int userId = numInt(p.get("campo_user_id"), -1);
        String tipo = p.get("tipo").trim();
        Registo dado = null;
        for (Registo r : store.dados) if (r.id == id && r.iduser == userId) dado = r;
        if (dado == null || tipo.isEmpty()) {
            Http.enviar(ex, 404, "text/plain; charset=utf-8", "documento desconhecido".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String titulo = tipo;
        if (p.campos.containsKey("rs") && !p.get("data-documento").isEmpty()) titulo += " - " + p.get("data-documento");
        List<String> linhas = new ArrayList<>();
        Utilizador dono = store.porId(userId);
        linhas.add("Registo " + id + (dono != null ? " - " + dono.fullname : ""));
        linhas.add("");
        for (Map.Entry<String, JsonElement> e : dado.campos.entrySet()) {
            String v = str(dado.campos, e.getKey());
            if (!v.isEmpty()) linhas.add(e.getKey() + ": " + v);
        }
        byte[] b = Pdf.documento(titulo, linhas);
        String nome = seguro(tipo) + "_" + id + ".pdf";
        Http.enviar(ex, 200, "application/pdf", b, Map.of("Content-Disposition", "attachment; filename=\"" + nome + "\""));
    }
}
