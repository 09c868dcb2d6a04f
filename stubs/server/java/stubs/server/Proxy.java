// Stand-in for the company's web server, written from the client's side: it answers
// the app's calls from its own seeded data.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plain-HTTP proxy that the JVM's http.proxyHost/http.proxyPort point at, so that the app's
 * requests to a fixed address (the document service of Configuracao.getCertAddress) reach the
 * stand-in server on this machine and no socket is opened to that address. Each connection
 * carries one request: its absolute-URI request line goes to the stand-in as it came, with
 * "Connection: close", and the reply's header names go back in their usual spelling
 * ("Content-Disposition"), as a web server sends them; the JDK's server sends
 * "Content-disposition", and the JDK's HttpURLConnection looks a header name up as written.
 */
final class Proxy {

    private final ServerSocket socket;
    private final int destino;
    private final ExecutorService pool;

    /** Listens on a free port of 127.0.0.1 and hands each request to the stand-in on destino. */
    Proxy(int destino, ExecutorService pool) throws IOException {
        this.socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.destino = destino;
        this.pool = pool;
        pool.execute(this::aceitar);
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void aceitar() {
        while (!socket.isClosed()) {
            try {
                Socket cliente = socket.accept();
                pool.execute(() -> ligar(cliente));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void ligar(Socket cliente) {
        try (cliente; Socket servidor = new Socket(InetAddress.getByName("127.0.0.1"), destino)) {
            InputStream in = cliente.getInputStream();
            String pedido = cabecalho(in);
            if (pedido.isEmpty()) return;
            StringBuilder enviar = new StringBuilder();
            for (String linha : pedido.split("\r\n")) {
                String l = linha.toLowerCase();
                if (!l.startsWith("connection:") && !l.startsWith("proxy-connection:")) enviar.append(linha).append("\r\n");
            }
            enviar.append("Connection: close\r\n\r\n");
            OutputStream out = servidor.getOutputStream();
            out.write(enviar.toString().getBytes(StandardCharsets.ISO_8859_1));
            Matcher corpo = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(pedido);
            if (corpo.find()) out.write(in.readNBytes(Integer.parseInt(corpo.group(1))));
            out.flush();

            InputStream resposta = servidor.getInputStream();
            String[] linhas = cabecalho(resposta).split("\r\n");
            StringBuilder devolver = new StringBuilder(linhas[0]).append("\r\n");
            for (int i = 1; i < linhas.length; i++) devolver.append(grafia(linhas[i])).append("\r\n");
            devolver.append("\r\n");
            OutputStream paraCliente = cliente.getOutputStream();
            paraCliente.write(devolver.toString().getBytes(StandardCharsets.ISO_8859_1));
            resposta.transferTo(paraCliente);
            paraCliente.flush();
        } catch (IOException ignored) {
            // the client or the stand-in closed the connection
        }
    }

    /** The head of a request or reply, up to the blank line (not included); "" at end of stream. */
    private static String cabecalho(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, ultimos = 0;
        while ((c = in.read()) != -1) {
            b.write(c);
            ultimos = (ultimos << 8) | c;
            if (ultimos == 0x0D0A0D0A) return new String(b.toByteArray(), 0, b.size() - 4, StandardCharsets.ISO_8859_1);
        }
        return "";
    }

    /** "Content-disposition: x" becomes "Content-Disposition: x". */
    private static String grafia(String linha) {
        int i = linha.indexOf(':');
        if (i < 0) return linha;
        StringBuilder nome = new StringBuilder();
        for (String parte : linha.substring(0, i).split("-", -1)) {
            if (nome.length() > 0) nome.append('-');
            if (!parte.isEmpty()) nome.append(Character.toUpperCase(parte.charAt(0))).append(parte.substring(1));
        }
        return nome + linha.substring(i);
    }
}
