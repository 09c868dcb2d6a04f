// Stand-in for the company's web server, written from the client's side: it answers
// the app's calls from its own seeded data.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A one-page PDF of text lines (Helvetica, WinAnsi), enough for the app's document download. */
final class Pdf {

    private Pdf() {
    }

    static byte[] documento(String titulo, List<String> linhas) {
        StringBuilder texto = new StringBuilder("BT /F1 16 Tf 50 800 Td (").append(escapar(titulo)).append(") Tj ET\n");
        int y = 770;
        for (String linha : linhas) {
            if (y < 40) break;
            String l = linha.length() > 95 ? linha.substring(0, 95) : linha;
            texto.append("BT /F1 10 Tf 50 ").append(y).append(" Td (").append(escapar(l)).append(") Tj ET\n");
            y -= 14;
        }
        byte[] conteudo = texto.toString().getBytes(StandardCharsets.ISO_8859_1);

        List<String> objetos = List.of(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + conteudo.length + " >>\nstream\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> posicoes = new ArrayList<>();
        escrever(out, "%PDF-1.4\n");
        for (int i = 0; i < objetos.size(); i++) {
            posicoes.add(out.size());
            escrever(out, (i + 1) + " 0 obj\n" + objetos.get(i));
            if (i == 4) {
                out.writeBytes(conteudo);
                escrever(out, "endstream");
            }
            escrever(out, "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tabela = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int p : posicoes) tabela.append(String.format("%010d 00000 n \n", p));
        tabela.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        escrever(out, tabela.toString());
        return out.toByteArray();
    }

    private static void escrever(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Escapes PDF string delimiters; characters outside Latin-1 become '?'. */
    private static String escapar(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') b.append('\\').append(c);
            else if (c < 32) b.append(' ');
            else b.append(c > 255 ? '?' : c);
        }
        return b.toString();
    }
}
