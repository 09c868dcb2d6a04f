/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument, native code that Robolectric
 * does not have: its document is never opened, so startPage fails with "document is closed!").
 * Each page is a bitmap the app draws on through the page's Canvas; writeTo writes a plain PDF with
 * one page per finished page, of the page's size in points, showing that bitmap as its image.
 * Registered in robolectric.properties.
 */
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocumentDoSistema {

    private final List<Bitmap> paginas = new ArrayList<>();
    private Bitmap atual;

    /** A white page of the page's size; the canvas starts at the content area and is clipped to it. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        atual = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        atual.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(atual);
        Rect conteudo = info.getContentRect();
        canvas.clipRect(conteudo);
        canvas.translate(conteudo.left, conteudo.top);
        Constructor<PdfDocument.Page> pagina = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        pagina.setAccessible(true);
        return pagina.newInstance(canvas, info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        paginas.add(atual);
        atual = null;
    }

    /** Writes the finished pages: catalog, page tree, then a page, its contents and its image for each. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> posicoes = new ArrayList<>();
        escrever(pdf, "%PDF-1.4\n");
        StringBuilder filhos = new StringBuilder();
        for (int i = 0; i < paginas.size(); i++) filhos.append(3 + 3 * i).append(" 0 R ");
        objeto(pdf, posicoes, "<< /Type /Catalog /Pages 2 0 R >>", null);
        objeto(pdf, posicoes, "<< /Type /Pages /Kids [" + filhos + "] /Count " + paginas.size() + " >>", null);
        for (int i = 0; i < paginas.size(); i++) {
            Bitmap b = paginas.get(i);
            int w = b.getWidth(), h = b.getHeight(), n = 3 + 3 * i;
            objeto(pdf, posicoes, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (n + 1)
                    + " 0 R /Resources << /XObject << /Im0 " + (n + 2) + " 0 R >> >> >>", null);
            byte[] desenho = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            objeto(pdf, posicoes, "<< /Length " + desenho.length + " >>", desenho);
            int[] pixels = new int[w * h];
            b.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                for (int p : pixels) {
                    z.write(Color.red(p));
                    z.write(Color.green(p));
                    z.write(Color.blue(p));
                }
            }
            objeto(pdf, posicoes, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>", rgb.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder tabela = new StringBuilder("xref\n0 " + (posicoes.size() + 1) + "\n0000000000 65535 f \n");
        for (int p : posicoes) tabela.append(String.format("%010d 00000 n \n", p));
        tabela.append("trailer\n<< /Size ").append(posicoes.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        escrever(pdf, tabela.toString());
        pdf.writeTo(out);
        out.flush();
    }

    @Implementation
    protected void close() {
        paginas.clear();
        atual = null;
    }

    private static void objeto(ByteArrayOutputStream pdf, List<Integer> posicoes, String dicionario, byte[] stream) throws IOException {
        posicoes.add(pdf.size());
        escrever(pdf, (posicoes.size()) + " 0 obj\n" + dicionario + "\n");
        if (stream != null) {
            escrever(pdf, "stream\n");
            pdf.write(stream);
            escrever(pdf, "\nendstream\n");
        }
        escrever(pdf, "endobj\n");
    }

    private static void escrever(ByteArrayOutputStream pdf, String texto) throws IOException {
        pdf.write(texto.getBytes(StandardCharsets.US_ASCII));
    }
}
