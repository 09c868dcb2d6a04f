// Stand-in for the company's web server, written from the client's side: it answers
// the app's calls from its own seeded data.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request decoding and reply writing, as the app's four HTTP stacks need them. */
final class Http {

    private Http() {
    }

    /** A file part of a multipart request. */
    record Ficheiro(String nome, byte[] bytes) {
    }

    /** A decoded request. caminho has the optional "/rcampo-bo" prefix removed. */
    static final class Pedido {
        String method;
        String caminhoOriginal;
        String caminho;
        String prefixo = "";
        String auth;
        String host;
        final Map<String, String> campos = new LinkedHashMap<>();
        final Map<String, Ficheiro> ficheiros = new LinkedHashMap<>();

        String get(String k) {
            return campos.getOrDefault(k, "");
        }
    }

    /**
     * Reads the whole request. The query is UTF-8; a urlencoded body uses its charset parameter
     * or ISO-8859-1 (HttpClient's UrlEncodedFormEntity); multipart text parts are UTF-8.
     */
    static Pedido ler(HttpExchange ex) throws IOException {
        Pedido p = new Pedido();
        p.method = ex.getRequestMethod();
        p.caminhoOriginal = ex.getRequestURI().getRawPath();
        p.caminho = p.caminhoOriginal.replaceAll("/{2,}", "/");
        if (p.caminho.startsWith("/rcampo-bo/")) {
            p.prefixo = "/rcampo-bo";
            p.caminho = p.caminho.substring(p.prefixo.length());
        }
        p.auth = ex.getRequestHeaders().getFirst("Authorization");
        p.host = ex.getRequestHeaders().getFirst("Host");
        urlencoded(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p.campos);

        byte[] corpo = ex.getRequestBody().readAllBytes();
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        tipo = tipo == null ? "" : tipo;
        if (tipo.toLowerCase().startsWith("multipart/form-data")) {
            String fronteira = parametro(tipo, "boundary");
            if (fronteira != null) multipart(corpo, fronteira, p);
        } else if (corpo.length > 0) {
            String cs = parametro(tipo, "charset");
            Charset charset = StandardCharsets.ISO_8859_1;
            try {
                if (cs != null) charset = Charset.forName(cs);
            } catch (Exception ignored) {
                // unknown charset: keep Latin-1
            }
            urlencoded(new String(corpo, StandardCharsets.ISO_8859_1), charset, p.campos);
        }
        return p;
    }

    /** A parameter of a header value such as 'multipart/form-data; boundary=xyz'. */
    static String parametro(String valor, String nome) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + nome + "=(\"[^\"]*\"|[^;\\s]*)").matcher(valor);
        if (!m.find()) return null;
        String v = m.group(1);
        return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    static void urlencoded(String texto, Charset charset, Map<String, String> out) {
        if (texto == null || texto.isEmpty()) return;
        for (String par : texto.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            try {
                out.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
            } catch (IllegalArgumentException e) {
                out.put(k, v);
            }
        }
    }

    /** Splits a multipart/form-data body into text fields (UTF-8) and file parts. */
    static void multipart(byte[] corpo, String fronteira, Pedido p) {
        byte[] delim = ("--" + fronteira).getBytes(StandardCharsets.ISO_8859_1);
        byte[] fimCabecalho = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(corpo, delim, 0);
        while (pos >= 0) {
            int inicio = pos + delim.length;
            if (inicio + 1 < corpo.length && corpo[inicio] == '-' && corpo[inicio + 1] == '-') break;
            inicio += 2;
            int seguinte = indexOf(corpo, delim, inicio);
            if (seguinte < 0) break;
            int fim = Math.max(inicio, seguinte - 2);
            int cab = indexOf(corpo, fimCabecalho, inicio);
            if (cab >= 0 && cab < fim) {
                String cabecalhos = new String(corpo, inicio, cab - inicio, StandardCharsets.UTF_8);
                byte[] conteudo = Arrays.copyOfRange(corpo, cab + 4, Math.max(cab + 4, fim));
                Matcher nome = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(cabecalhos);
                Matcher ficheiro = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"").matcher(cabecalhos);
                if (nome.find()) {
                    if (ficheiro.find()) p.ficheiros.put(nome.group(1), new Ficheiro(ficheiro.group(1), conteudo));
                    else p.campos.put(nome.group(1), new String(conteudo, StandardCharsets.UTF_8));
                }
            }
            pos = seguinte;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int de) {
        outer:
        for (int i = Math.max(0, de); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Every JSON reply: 200, UTF-8, exact Content-Length. */
    static void json(HttpExchange ex, String corpo) throws IOException {
        enviar(ex, 200, "application/json; charset=utf-8", corpo.getBytes(StandardCharsets.UTF_8), null);
    }

    static void enviar(HttpExchange ex, int status, String tipo, byte[] corpo, Map<String, String> extra)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        if (extra != null) extra.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean semCorpo = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, semCorpo ? -1 : corpo.length == 0 ? -1 : corpo.length);
        if (!semCorpo && corpo.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(corpo);
            }
        }
    }
}
