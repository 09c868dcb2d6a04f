// Stand-in for the company's web server, written from the client's side: it answers
// the app's calls from its own seeded data.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The stand-in's data, all in memory: users, the download tables (one seed file per tabela name,
 * e.g. data/criadores_user.json) and everything the app uploads. Callers hold this object's lock.
 * Seed rows may carry "_users" (usernames that see the row) and "_proj"; both are stripped on load.
 */
final class Store {
    static final ZoneId LISBOA = ZoneId.of("Europe/Lisbon");
    static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int MAX_CAMPOS = 100;

    /** Tables the client empties before loading: always served whole. */
    static final Set<String> COMPLETAS = Set.of("parametros_user", "parametros_campos_ordem",
            "parametros_sinc", "ia_stock_localizacao", "parametros_escala", "racas",
            "parametros_select_user", "nci_areas", "nci_animais", "bovinfor_motivos",
            "parametros_val_user", "ia_preco_servico");
    /** parametros_escala rows are inserted key by key, so only these keys may be sent. */
    static final List<String> ESCALA = List.of("id", "enti", "ref", "inferior", "superior",
            "resultado1", "resultado2", "user", "data_insert", "data");
    /** The criadores_user fields an uploaded exploração may set. */
    static final List<String> CRIADOR = List.of("nif", "expl", "nome", "morada", "cod_postal", "telm",
            "email", "lat", "long", "obs", "enti", "tipo_registo_producao", "tipo_registo_producao_momento",
            "tipo_registo_amostra", "tipo_contraste", "unidade_medida", "iduser_contrastador",
            "momentos_recolha", "sellavia_condicao_comercial", "data_contraste", "tipo_contraste_data",
            "cod_expl", "sellavia_nconta", "sellavia_data", "ext_codigo", "socio", "autorizados",
            "coabitante", "user");
    /** The planos_agenda fields an uploaded agendamento carries. */
    static final List<String> AGENDA = List.of("iduser", "criador", "expl", "tipo", "data_acont",
            "momento", "momentos", "data_hora_inicio", "data_hora_fim", "estado", "estado_data",
            "fora_do_intervalo", "observacoes", "tipo_contraste", "data_contraste", "momento_amostra",
            "momento_producao", "tipo_evento", "bovinfor_motivo");

    /** A user of the service. The token is derived from id and name, so it never changes. */
    static final class Utilizador {
        final int id;
        final String name, password, fullname, enti, proj, apiKey;
        final JsonObject perfil;

        Utilizador(JsonObject o, JsonObject entidade) {
            id = o.get("id").getAsInt();
            name = str(o, "name");
            password = str(o, "password");
            fullname = str(o, "fullname");
            enti = o.has("enti") ? str(o, "enti") : str(entidade, "enti");
            proj = o.has("proj") ? str(o, "proj") : str(entidade, "proj");
            apiKey = o.has("api_key") ? str(o, "api_key") : sha256("rcampo-stand-in/" + id + "/" + name).substring(0, 40);
            perfil = o.has("perfil") ? o.getAsJsonObject("perfil") : new JsonObject();
        }
    }

    /** A row of a download table; users == null means every user of the project sees it. */
    static final class Linha {
        final JsonObject campos;
        Set<String> users;
        String proj;
        boolean feito;

        Linha(JsonObject campos) {
            this.campos = campos;
        }

        LocalDateTime alterada() {
            return maior(data(str(campos, "data")), data(str(campos, "data_delete")));
        }

        boolean viva() {
            return data(str(campos, "data_delete")) == null;
        }
    }

    /** An uploaded item (record, photo, signature, backup). chave identifies a re-send. */
    static final class Registo {
        final long id;
        final int iduser;
        final String chave;
        JsonObject campos = new JsonObject();
        String ficheiro;
        String data;

        Registo(long id, int iduser, String chave) {
            this.id = id;
            this.iduser = iduser;
            this.chave = chave;
        }
    }

    /** A sync run between callstart and callback. */
    static final class Sessao {
        final String user, uniqueId;
        final LocalDateTime inicio;
        LocalDateTime fim;

        Sessao(String user, String uniqueId, LocalDateTime inicio) {
            this.user = user;
            this.uniqueId = uniqueId;
            this.inicio = inicio;
        }
    }

    final JsonObject entidade;
    final JsonArray versoes;
    final List<Utilizador> users = new ArrayList<>();
    final Map<String, List<Linha>> tabelas = new HashMap<>();
    final List<Registo> dados = new ArrayList<>();
    final List<Registo> fotos = new ArrayList<>();
    /** How many of fotos came from the seed (they come first). */
    int fotosSemeadas;
    final List<Registo> assinaturas = new ArrayList<>();
    final List<Registo> backups = new ArrayList<>();
    final List<Registo> pedidosPlano = new ArrayList<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final List<Sessao> sessoes = new ArrayList<>();
    /** Uploaded file bytes by key: "fotos/<name>", "assinaturas/<name>", "backups/<id>/<name>". */
    final Map<String, byte[]> ficheiros = new HashMap<>();
    private long seq = 1000;

    /** Loads entidade.json, users.json, versions.json and every other *.json as a download table. */
    Store(Path dir) throws IOException {
        entidade = ler(dir.resolve("entidade.json")).getAsJsonObject();
        versoes = ler(dir.resolve("versions.json")).getAsJsonArray();
        for (JsonElement e : ler(dir.resolve("users.json")).getAsJsonArray()) {
            users.add(new Utilizador(e.getAsJsonObject(), entidade));
        }
        List<Path> ficheirosSemente;
        try (Stream<Path> s = Files.list(dir)) {
            ficheirosSemente = s.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (Path p : ficheirosSemente) {
            String nome = p.getFileName().toString().replace(".json", "");
            if (Set.of("entidade", "users", "versions").contains(nome)) continue;
            for (JsonElement e : ler(p).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (nome.equals("fotos")) {
                    semearFoto(dir, o);
                    continue;
                }
                Set<String> us = null;
                if (o.has("_users")) {
                    us = new HashSet<>();
                    for (JsonElement u : o.remove("_users").getAsJsonArray()) us.add(u.getAsString());
                }
                String proj = o.has("_proj") ? o.remove("_proj").getAsString() : null;
                if (!o.has("data")) o.addProperty("data", agora());
                if (o.has("id") && o.get("id").isJsonPrimitive()) seq = Math.max(seq, numLong(str(o, "id")));
                adicionar(nome, o, us, proj);
            }
        }
    }

    /**
     * A photo already on the server (data/fotos.json, not a download table): its fields, its id
     * and author's iduser, and its image data/fotos/<ficheiro>.
     */
    private void semearFoto(Path dir, JsonObject o) throws IOException {
        Registo r = new Registo(numLong(str(o, "id")), numInt(str(o, "iduser"), 0), "");
        r.ficheiro = o.remove("ficheiro").getAsString();
        r.campos = o;
        r.data = agora();
        ficheiros.put("fotos/" + r.ficheiro, Files.readAllBytes(dir.resolve("fotos").resolve(r.ficheiro)));
        fotos.add(r);
        fotosSemeadas++;
        seq = Math.max(seq, r.id);
    }

    private static JsonElement ler(Path p) throws IOException {
        return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
    }

    long novoId() {
        return ++seq;
    }

    List<Linha> tabela(String f) {
        return tabelas.computeIfAbsent(f, k -> new ArrayList<>());
    }

    Linha adicionar(String f, JsonObject campos, Set<String> users, String proj) {
        Linha l = new Linha(campos);
        l.users = users;
        l.proj = proj;
        tabela(f).add(l);
        return l;
    }

    Utilizador porToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Utilizador u : users) if (u.apiKey.equals(token)) return u;
        return null;
    }

    Utilizador porId(int id) {
        for (Utilizador u : users) if (u.id == id) return u;
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Downloads

    boolean visivel(Linha l, Utilizador u) {
        return (l.users == null || l.users.contains(u.name)) && (l.proj == null || l.proj.equalsIgnoreCase(u.proj));
    }

    /** Plans and herds follow the explorações the user sees; "(todas)" plans follow their own scope. */
    boolean exploracaoVisivel(String nif, String expl, Utilizador u) {
        if (eTodas(nif) || eTodas(expl)) return true;
        for (Linha c : tabela("criadores_user")) {
            if (c.viva() && visivel(c, u) && nif.equals(str(c.campos, "nif")) && expl.equals(str(c.campos, "expl"))) {
                return true;
            }
        }
        return false;
    }

    /** Changed after d; with no d, every live row. */
    static boolean alteradaDepois(Linha l, LocalDateTime d) {
        if (d == null) return l.viva();
        LocalDateTime a = l.alterada();
        return a != null && a.isAfter(d);
    }

    /**
     * The rows a step gets, in a stable order: the same list answers the count and every page.
     * form is the step's form (sync dates, efetivos_sync, criador/expl for "efetivo").
     */
    List<Linha> linhas(String f, Utilizador u, Map<String, String> form) {
        List<Linha> out = new ArrayList<>();
        LocalDateTime d = data(form.getOrDefault("ultima_sincronizacao", form.get("sync")));
        switch (f) {
            case "planos_user" -> {
                LocalDateTime dPlanos = data(form.getOrDefault("planos_sync", form.get("ultima_sincronizacao")));
                Map<String, LocalDateTime> efetivos = "1".equals(form.get("efetivos_sync_all"))
                        ? efetivosSync(form.get("efetivos_sync")) : Map.of();
                for (Linha l : tabela("planos_user")) {
                    String nif = str(l.campos, "criador"), expl = str(l.campos, "expl");
                    if (!visivel(l, u) || !exploracaoVisivel(nif, expl, u)) continue;
                    if (numInt(str(l.campos, "tipo"), 0) == 1000) {
                        String k = nif + "\u0000" + expl;
                        if (efetivos.containsKey(k) && alteradaDepois(l, efetivos.get(k))) out.add(l);
                    } else if (alteradaDepois(l, dPlanos)) {
                        out.add(l);
                    }
                }
            }
            case "efetivo" -> {
                String nif = form.getOrDefault("criador", ""), expl = form.getOrDefault("expl", "");
                if (exploracaoVisivel(nif, expl, u)) {
                    for (Linha l : tabela("planos_user")) {
                        if (visivel(l, u) && numInt(str(l.campos, "tipo"), 0) == 1000
                                && nif.equals(str(l.campos, "criador")) && expl.equals(str(l.campos, "expl"))
                                && alteradaDepois(l, data(form.get("sync")))) {
                            out.add(l);
                        }
                    }
                }
            }
            case "sql_query" -> {
                for (Linha l : tabela(f)) if (!l.feito && visivel(l, u)) out.add(l);
            }
            default -> {
                boolean completa = COMPLETAS.contains(f);
                for (Linha l : tabela(f)) {
                    if (visivel(l, u) && (completa ? l.viva() : alteradaDepois(l, d))) out.add(l);
                }
            }
        }
        out.removeIf(l -> !aceite(f, l.campos, u.proj));
        return out;
    }

    /** efetivos_sync = {"nif-expl":{"nif","expl","efetivo_data"}} as the client builds it. */
    private static Map<String, LocalDateTime> efetivosSync(String json) {
        Map<String, LocalDateTime> m = new HashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                m.put(str(o, "nif") + "\u0000" + str(o, "expl"), data(str(o, "efetivo_data")));
            }
        } catch (Exception ignored) {
            // no or bad efetivos_sync: no herds
        }
        return m;
    }

    /** The client-side checks: a row the client would reject is never sent. */
    static boolean aceite(String f, JsonObject o, String proj) {
        boolean ia = "ia".equalsIgnoreCase(proj);
        switch (f) {
            case "criadores_user":
                return valida(str(o, "nif")) && valida(str(o, "expl"));
            case "planos_user":
            case "efetivo": {
                if (numInt(str(o, "tipo"), 0) == 1000) {
                    return valida(str(o, "criador")) && valida(str(o, "expl"))
                            && !str(o, "animal").isEmpty() && data(str(o, "data")) != null;
                }
                return f.equals("planos_user") && numInt(str(o, "tipo"), 0) > 0 && !str(o, "criador").isEmpty()
                        && !str(o, "expl").isEmpty() && !str(o, "animal").isEmpty()
                        && data(str(o, "data")) != null && data(str(o, "data_acont")) != null;
            }
            case "ia_stock":
                return ia ? numInt(str(o, "touro_id"), 0) > 0
                        : "genpro".equalsIgnoreCase(proj) && !str(o, "sia").isEmpty();
            case "ia_stock_mercado":
                return ia ? numInt(str(o, "touro_id"), 0) > 0 : !str(o, "sia").isEmpty();
            case "parametros_animal_info":
                return str(o, "campo").toLowerCase().trim()
                        .matches("animal|criador_nome|criador|expl|socio|criador_socio|(.*\\.)?t?(campo)?0?([1-9]\\d?|100)");
            default:
                return true;
        }
    }

    /** The row as sent: its fields, never a JSON null; parametros_escala keeps only its columns. */
    static JsonObject saida(String f, Linha l) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : l.campos.entrySet()) {
            if (e.getValue().isJsonNull()) continue;
            if (f.equals("parametros_escala") && !ESCALA.contains(e.getKey())) continue;
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Uploads

    /** Finds a re-sent item by its server id, else by its device key; otherwise makes a new one. */
    Registo registo(List<Registo> lista, Utilizador u, String servidorId, String chave) {
        long sid = numLong(servidorId);
        if (sid > 0) for (Registo r : lista) if (r.iduser == u.id && r.id == sid) return r;
        for (Registo r : lista) if (r.iduser == u.id && r.chave.equals(chave)) return r;
        Registo r = new Registo(novoId(), u.id, chave);
        lista.add(r);
        return r;
    }

    /** A dados record: upsert by servidor_id, else by (unique_id, _id, data_insert). */
    Registo guardarDado(Utilizador u, String uniqueId, JsonObject d) {
        Registo r = registo(dados, u, str(d, "servidor_id"),
                uniqueId + "|" + str(d, "_id") + "|" + str(d, "data_insert"));
        String assinatura = str(r.campos, "assinatura_servidor_id");
        r.campos = d.deepCopy();
        r.campos.addProperty("servidor_id", String.valueOf(r.id));
        if (str(r.campos, "assinatura_servidor_id").isEmpty() && !assinatura.isEmpty()) {
            r.campos.addProperty("assinatura_servidor_id", assinatura);
        }
        r.data = agora();
        return r;
    }

    /** An exploração sent by the app becomes (or updates) its criadores_user row. */
    void guardarCriador(Utilizador u, JsonObject c) {
        String nif = str(c, "nif"), expl = str(c, "expl");
        if (!valida(nif) || !valida(expl)) return;
        Linha alvo = null;
        for (Linha l : tabela("criadores_user")) {
            if (nif.equals(str(l.campos, "nif")) && expl.equals(str(l.campos, "expl"))) alvo = l;
        }
        if (alvo == null) alvo = adicionar("criadores_user", new JsonObject(), new HashSet<>(), null);
        for (String k : CRIADOR) if (c.has(k) && !c.get(k).isJsonNull()) alvo.campos.addProperty(k, str(c, k));
        alvo.campos.remove("data_delete");
        alvo.campos.addProperty("data", agora());
        if (alvo.users != null) alvo.users.add(u.name);
    }

    /** An agendamento becomes a planos_agenda row (id = servidor_id); a re-send updates it. */
    long guardarAgendamento(Utilizador u, JsonObject a) {
        Linha alvo = null;
        for (Linha l : tabela("planos_agenda")) {
            boolean igual = numInt(str(l.campos, "iduser"), 0) == u.id;
            for (String k : List.of("criador", "expl", "tipo", "data_acont", "momento", "data_hora_inicio")) {
                igual &= str(l.campos, k).equals(str(a, k));
            }
            if (igual) alvo = l;
        }
        if (alvo == null) {
            JsonObject campos = new JsonObject();
            campos.addProperty("id", novoId());
            alvo = adicionar("planos_agenda", campos, new HashSet<>(Set.of(u.name)), null);
        }
        for (String k : AGENDA) if (a.has(k) && !a.get(k).isJsonNull()) alvo.campos.add(k, a.get(k).deepCopy());
        alvo.campos.addProperty("iduser", u.id);
        alvo.campos.addProperty("user_nome_pedido", u.fullname);
        alvo.campos.addProperty("data", agora());
        return numLong(str(alvo.campos, "id"));
    }

    /**
     * A requested plan (request_plano): one planos_user row of type sinc_tipo, dated
     * sinc_data_acont, for each live female of the holding's herd, seen by the user who asked.
     * A contrast (710) row also carries the holding's contrast type (campo9), its last contrast
     * (campo10) and the morning as the sample moment (campo98).
     */
    void criarPlano(Utilizador u, Map<String, String> f) {
        String nif = f.getOrDefault("sinc_criador", ""), expl = f.getOrDefault("sinc_exploracao", "");
        String dataAcont = f.getOrDefault("sinc_data_acont", "");
        int tipo = numInt(f.getOrDefault("sinc_tipo", ""), 0);
        if (tipo <= 0 || tipo == 1000 || data(dataAcont) == null || !valida(nif) || !valida(expl)
                || !exploracaoVisivel(nif, expl, u)) return;
        JsonObject criador = new JsonObject();
        for (Linha l : tabela("criadores_user")) {
            if (l.viva() && nif.equals(str(l.campos, "nif")) && expl.equals(str(l.campos, "expl"))) criador = l.campos;
        }
        List<String> planeados = new ArrayList<>();
        List<String> femeas = new ArrayList<>();
        for (Linha l : tabela("planos_user")) {
            JsonObject c = l.campos;
            if (!l.viva() || !nif.equals(str(c, "criador")) || !expl.equals(str(c, "expl"))) continue;
            int t = numInt(str(c, "tipo"), 0);
            if (t == 1000 && visivel(l, u) && "F".equals(str(c, "campo7"))) femeas.add(str(c, "animal"));
            else if (t == tipo && dia(str(c, "data_acont")).equals(dia(dataAcont))) planeados.add(str(c, "animal"));
        }
        for (String animal : femeas) {
            if (planeados.contains(animal)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("criador", nif);
            c.addProperty("expl", expl);
            c.addProperty("tipo", tipo);
            c.addProperty("animal", animal);
            c.addProperty("data_acont", dataAcont);
            c.addProperty("iduser", u.id);
            c.addProperty("user", u.name);
            c.addProperty("campo99", dataAcont);
            if (tipo == 710) {
                c.addProperty("campo9", str(criador, "tipo_contraste"));
                if (valida(str(criador, "data_contraste"))) c.addProperty("campo10", str(criador, "data_contraste"));
                c.addProperty("campo98", "1");
            }
            c.addProperty("data", agora());
            adicionar("planos_user", c, new HashSet<>(Set.of(u.name)), null);
        }
    }

    /** Marks the matching plan rows deleted (tipo ≠ 1000). */
    void eliminarPlanos(Utilizador u, JsonObject p) {
        for (Linha l : tabela("planos_user")) {
            JsonObject c = l.campos;
            int tipo = numInt(str(c, "tipo"), 0);
            if (tipo != 1000 && tipo == numInt(str(p, "tipo"), -1) && l.viva() && visivel(l, u)
                    && mesma(str(c, "criador"), str(p, "criador")) && mesma(str(c, "expl"), str(p, "expl"))
                    && dia(str(c, "data_acont")).equals(dia(str(p, "data_acont")))) {
                c.addProperty("data_delete", agora());
            }
        }
    }

    /** Marks every herd row (tipo 1000) of an exploração deleted. */
    void eliminarEfetivo(Utilizador u, String nif, String expl) {
        for (Linha l : tabela("planos_user")) {
            JsonObject c = l.campos;
            if (numInt(str(c, "tipo"), 0) == 1000 && l.viva() && visivel(l, u)
                    && nif.equals(str(c, "criador")) && expl.equals(str(c, "expl"))) {
                c.addProperty("data_delete", agora());
            }
        }
    }

    /**
     * A new animal: updates the herd row with that code, or the row already holding the same SIA
     * (campo1) under another code, whose code is then kept and the rename recorded for
     * user_criar_novo_animal; otherwise adds the row. Returns the code kept.
     */
    String guardarAnimal(Utilizador u, Map<String, String> f) {
        String nif = f.getOrDefault("criador", ""), expl = f.getOrDefault("expl", "");
        String animal = f.getOrDefault("animal", "").trim(), sia = f.getOrDefault("campo1", "").trim();
        Linha alvo = null, mesmoSia = null;
        for (Linha l : tabela("planos_user")) {
            JsonObject c = l.campos;
            if (numInt(str(c, "tipo"), 0) != 1000 || !nif.equals(str(c, "criador")) || !expl.equals(str(c, "expl"))) {
                continue;
            }
            // A deleted row with the same code is revived rather than duplicated.
            if (animal.equals(str(c, "animal"))) {
                if (alvo == null || l.viva()) alvo = l;
            } else if (l.viva() && !sia.isEmpty() && sia.equals(str(c, "campo1"))) {
                mesmoSia = l;
            }
        }
        String agora = agora();
        if (alvo == null && mesmoSia != null) {
            alvo = mesmoSia;
            JsonObject troca = new JsonObject();
            troca.addProperty("criador", nif);
            troca.addProperty("expl", expl);
            troca.addProperty("animal_rc", animal);
            troca.addProperty("animal", str(mesmoSia.campos, "animal"));
            troca.addProperty("data", agora);
            adicionar("user_criar_novo_animal", troca, new HashSet<>(Set.of(u.name)), null);
        }
        if (alvo == null) {
            JsonObject c = new JsonObject();
            c.addProperty("criador", nif);
            c.addProperty("expl", expl);
            c.addProperty("tipo", 1000);
            c.addProperty("animal", animal);
            alvo = adicionar("planos_user", c, null, null);
        }
        JsonObject c = alvo.campos;
        if (!f.getOrDefault("data_acont", "").isEmpty()) c.addProperty("data_acont", f.get("data_acont"));
        for (int i = 1; i <= MAX_CAMPOS; i++) {
            String v = f.getOrDefault("campo" + i, "").trim();
            if (v.isEmpty()) c.remove("campo" + i);
            else c.addProperty("campo" + i, v);
        }
        c.remove("data_delete");
        c.addProperty("data", agora);
        return str(c, "animal");
    }

    /** The user's last talão code: the greatest in their records (campo100 of 730-732, campo80 of 900). */
    String talao(Utilizador u) {
        String melhor = str(u.perfil, "ia_talao_ultimo_codigo");
        for (Registo r : dados) {
            if (r.iduser != u.id) continue;
            int tipo = numInt(str(r.campos, "tipo"), 0);
            String c = tipo == 900 ? str(r.campos, "campo80") : tipo >= 730 && tipo <= 732 ? str(r.campos, "campo100") : "";
            if (c.matches("\\d{9,}") && (!melhor.matches("\\d{9,}") || chaveTalao(c) > chaveTalao(melhor))) melhor = c;
        }
        return melhor;
    }

    private static long chaveTalao(String c) {
        return Long.parseLong(c.substring(0, 2)) * 100_000_000L + Long.parseLong(c.substring(c.length() - 7));
    }

    /** An open sync of this username from another device, started in the last 30 minutes. */
    JsonObject sincAberta(String username, String uniqueId) {
        JsonObject o = new JsonObject();
        LocalDateTime limite = LocalDateTime.now(LISBOA).minusMinutes(30);
        for (Sessao s : sessoes) {
            if (s.fim == null && s.user.equalsIgnoreCase(username) && !s.uniqueId.equals(uniqueId)
                    && s.inicio.isAfter(limite)) {
                JsonObject dev = devices.getOrDefault(s.uniqueId, new JsonObject());
                o.addProperty("manufacturer", str(dev, "manufacturer"));
                o.addProperty("model", str(dev, "model"));
                o.addProperty("start_at", s.inicio.format(FORMATO));
            }
        }
        return o;
    }

    /** Keeps what the app tells about its device (users, upgradeCallback). */
    void dispositivo(Utilizador u, Map<String, String> f) {
        String id = f.getOrDefault("unique_id", "");
        if (id.isEmpty()) return;
        JsonObject d = devices.computeIfAbsent(id, k -> new JsonObject());
        d.addProperty("unique_id", id);
        d.addProperty("user", u.name);
        for (String k : List.of("manufacturer", "model", "osversion", "screen", "rcversion", "google_account")) {
            if (f.containsKey(k)) d.addProperty(k, f.get(k));
        }
        d.addProperty("data", agora());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** A field as text: "" when missing or null, JSON text when nested. */
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int numInt(String s, int omissao) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return omissao;
        }
    }

    static long numLong(String s) {
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Lisbon wall-clock text "yyyy-MM-dd HH:mm:ss" (or a bare date) to a date; null if unset. */
    static LocalDateTime data(String s) {
        if (s == null || s.isBlank() || s.startsWith("0000")) return null;
        s = s.trim().replace('T', ' ');
        try {
            if (s.length() >= 19) return LocalDateTime.parse(s.substring(0, 19), FORMATO);
            if (s.length() >= 16) return LocalDateTime.parse(s.substring(0, 16) + ":00", FORMATO);
            return LocalDate.parse(s.substring(0, Math.min(10, s.length()))).atStartOfDay();
        } catch (Exception e) {
            return null;
        }
    }

    static String agora() {
        return LocalDateTime.now(LISBOA).truncatedTo(ChronoUnit.SECONDS).format(FORMATO);
    }

    static LocalDateTime maior(LocalDateTime a, LocalDateTime b) {
        return a == null ? b : b == null ? a : a.isAfter(b) ? a : b;
    }

    static String dia(String s) {
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }

    static boolean eTodas(String s) {
        return s.equalsIgnoreCase("todas") || s.equalsIgnoreCase("(todas)");
    }

    /** A real exploração key: non-empty and not "todas" (which the client rejects) nor "(todas)". */
    static boolean valida(String s) {
        return !s.isEmpty() && !eTodas(s);
    }

    /** Same criador/expl, "(todas)" and "todas" being one. */
    static boolean mesma(String a, String b) {
        return (eTodas(a) && eTodas(b)) || a.equalsIgnoreCase(b);
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
