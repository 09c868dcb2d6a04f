/*
 * Renders a printable action-plan listing as a PDF through Android's print framework, covering the
 * planos rows for one creator, holding, plan type and date. onLayout turns the print attributes
 * into page geometry in initialize, counts the matching rows and reports a page count. onWrite
 * then draws each page with drawPage, which runs header, body and footer in that order over a
 * shared x/y drawing cursor. Header data comes from the user and criadores tables, body rows come
 * page by page from DisplayPDF, and the footer prints the page number against the total computed
 * at layout.
 */
package com.belreza.rcampo2.documents.plano;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.documents.registos.PdfAdapter;
import com.belreza.rcampo2.lib.ui.display.DisplayPDF;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintPlano extends PrintDocumentAdapter {

    private Context context;
    /**
     * Only a starting value: calcularTotalPaginas replaces it with 67 for portrait or 44 for
     * landscape on every layout, and body uses the same value for its query offset, so page count
     * and paging stay in step.
     */
    private int paginaMaxRegistos = 43;
    private int totalPaginas = 0;
    private int totalRegistos = 0;
    private float paginaAltura;
    private float paginaLargura;
    /**
     * Content width between both side margins, used to fit table column widths; conteudoLargura
     * subtracts only the left margin and is the right end of the gray title band and of the drawn
     * rules.
     */
    private float conteudoLargura2;
    private float conteudoAltura;
    private float conteudoLargura;
    private float margemEsquerdaInicial;
    private float margemDireitaInicial;
    private float margemCimaInicial;
    private float margemBaixoInicial;
    private PrintAttributes printAttributes;
    private String expl;
    private String nif;
    private String data;
    private int tipo;
    private String tipo_titulo;
    private String pathFile;
    private String fileName;
    /**
     * Drawing cursor shared by header, body and footer; each step continues from the y the
     * previous one left, so they must run in that order, and drawPage resets both before each
     * page.
     */
    private float x;
    private float y;
    /**
     * Vertical advance per table row and spacing around the column titles; it also sets how far
     * the logo sits above the first header baseline.
     */
    private float espacamento = 14f;
    private int headerFontSize = 10;
    private int bodyFontSize = 8;
    private int footerFontSize = 7;
    private DisplayPDF displayPDF;
    /**
     * Built in onLayout, then closed and set to null at the end of every write or cancellation, so
     * onWrite creates a new one when it finds none.
     */
    private PdfDocument myPdfDocument;
    private User user;
    private Database database;
    private float center;
    private float right;
    private float left;
    private float bottom;
    private Bitmap entidade_logotipo;
    /**
     * The footer rule sits footerAltura plus footerEspaco above bottom, and the footer text
     * baseline half of footerAltura above bottom.
     */
    float footerEspaco = 2.5f;
    float footerAltura = 20f;

    /**
     * Captures the filters (holding, creator tax number, date and plan type) used by both the row
     * count and the per-page queries, and keeps only the last path segment as the document name.
     * The logo is scaled once here and reused on every page; for the apcrf project body text is
     * one size larger.
     */
    public PrintPlano(Context context, String expl, String nif, String data, int tipo, String tipo_titulo, String pathFile){
        this.context=context;
        this.expl=expl;
        this.nif=nif;
        this.data=data;
        this.tipo=tipo;
        this.tipo_titulo = tipo_titulo;
        this.pathFile=pathFile;
        this.fileName=getFileName(pathFile);
        this.user = User.instance(context);
        this.database = user.getDatabase();
        if (user.hasEntidadeLogotipo()){
            this.entidade_logotipo = UIUtil.scale(user.getEntidadeLogotipo(), null, 65);
        }
        if(user.isProject("apcrf")){
            bodyFontSize+=1;
        }
    }

    private void initialize(){
        // Uses the same four filters that body applies, so the page count matches the rows
        // actually listed.
        totalRegistos = database.singleAsInt("SELECT COUNT(*) AS total FROM planos WHERE criador = '" + nif + "' AND expl = '" + expl + "' AND tipo = " + tipo + " AND data_acont = '" + data + "'");
        PrintAttributes.Margins margins = printAttributes.getMinMargins();
        // Margins arrive in thousandths of an inch and are scaled to 96 units per inch: a 500 mil
        // margin becomes 0.5 × 96 = 48.
        margemEsquerdaInicial = (margins.getLeftMils() / 1000f) * 96;
        margemDireitaInicial = (margins.getRightMils() / 1000f) * 96;
        margemCimaInicial = (margins.getTopMils() / 1000f) * 96;
        margemBaixoInicial = (margins.getBottomMils() / 1000f) * 96;
        PrintAttributes.MediaSize mediaSize;
        if (printAttributes.getMediaSize().isPortrait())
            mediaSize = printAttributes.getMediaSize().asPortrait();
        else
            mediaSize = printAttributes.getMediaSize().asLandscape();

        // Must run after totalRegistos and printAttributes are set, because the page count depends
        // on both the row count and the orientation.
        totalPaginas = calcularTotalPaginas();
        paginaAltura = (mediaSize.getHeightMils() / 1000f) * 96;
        paginaLargura = (mediaSize.getWidthMils() / 1000f) * 96;
        conteudoAltura = paginaAltura - margemCimaInicial - margemBaixoInicial;
        conteudoLargura = paginaLargura - margemEsquerdaInicial;
        conteudoLargura2 = paginaLargura - margemEsquerdaInicial - margemDireitaInicial;
        x = margemEsquerdaInicial;
        y = margemCimaInicial;

        displayPDF=new DisplayPDF(context, tipo,"plano", conteudoLargura2, 8);
        // center is the anchor for centered text; right is the anchor for right-aligned text, just
        // inside the right margin.
        center = (paginaLargura > 0 ? paginaLargura/2f : 0);
        right = paginaLargura - margemDireitaInicial;
        left = margemEsquerdaInicial;
        // Leaves room for one line of footer-size text above the bottom margin; the sample string
        // is only measured for its height.
        bottom = paginaAltura - displayPDF.getStringHeight(
                "CalcularAlturaDesteTexto", footerFontSize) - margemBaixoInicial;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        // The adjusted attributes, not newAttributes, drive both the page geometry and the
        // PrintedPdfDocument, so the two agree.
        this.printAttributes = PdfAdapter.PrintAttributes(newAttributes, false);
        initialize();

        myPdfDocument = new PrintedPdfDocument(context, printAttributes);

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        if(totalPaginas > 0){
            PrintDocumentInfo.Builder builder =
                    new PrintDocumentInfo.Builder(fileName)
                            .setContentType(
                                    PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(totalPaginas);
            PrintDocumentInfo info = builder.build();
            // Reports the layout as changed every time, so the framework always asks for a fresh
            // write.
            callback.onLayoutFinished(info, true);
        }else{
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    /**
     * Draws every page from 1 to totalPaginas regardless of the requested pageRanges, then reports
     * ALL_PAGES as written. Each page is started, drawn and finished before the next one starts,
     * since a PdfDocument holds one open page at a time.
     */
    @Override
    public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor destination,
            final CancellationSignal cancellationSignal, final WriteResultCallback callback) {

        int pageNumber = 1;
        PdfDocument.Page page;
        PdfDocument.PageInfo pageInfo;
        // Needed when the framework writes again after an earlier write closed the document
        // without a new layout.
        if (myPdfDocument == null) {
            myPdfDocument = new PrintedPdfDocument(context, printAttributes);
        }
        while (pageNumber <= totalPaginas) {
            pageInfo = new PdfDocument.PageInfo.Builder((int)paginaLargura, (int)paginaAltura, pageNumber).create();
            page = myPdfDocument.startPage(pageInfo);
            // The check comes after startPage, so the open page is finished before the document is
            // closed.
            if (cancellationSignal.isCanceled()) {
                try {
                    callback.onWriteCancelled();
                    myPdfDocument.finishPage(page);
                    myPdfDocument.close();
                    myPdfDocument = null;
                }catch (Exception e){
                    Logger.me(getClass(), "onWrite", e);
                }
                return;
            }

            drawPage(page, pageNumber);
            myPdfDocument.finishPage(page);
            pageNumber++;
        }

        try {
            myPdfDocument.writeTo(new FileOutputStream(
                    destination.getFileDescriptor()));
        }catch (IOException e) {
            Logger.me(getClass(), "onWrite", e);
            callback.onWriteFailed(e.toString());
            return;
        }
        finally {
            // The document is closed and dropped on success and on failure alike. A later write
            // without a new onLayout starts a fresh one.
            myPdfDocument.close();
            myPdfDocument = null;
        }
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    /**
     * Resets the cursor to the left margin, 20 units below the top margin. Header and body each
     * continue from the y the previous step left; footer computes its own y from bottom.
     */
    private void drawPage(PdfDocument.Page page, int pageNumber) {
        x = margemEsquerdaInicial;
        y = margemCimaInicial + 20;
        header(page);
        body(page, pageNumber);
        footer(page, pageNumber);
    }

    /**
     * Reads entity details from the user table and the creator's details from criadores by tax
     * number and holding, closing both cursors before any drawing. It then draws the entity name
     * and three small contact lines, a gray band holding the centered plan title, and two lines
     * pairing creator fields on the left with holding and address on the right.
     */
    private void header(PdfDocument.Page page) {
        Canvas canvas = page.getCanvas();

        Cursor itemUser = database.cursor("user",null, null, null, null, "1");
        itemUser.moveToFirst();
        Cursor itemPlano = database.cursor("criadores", null, "nif='"+nif+"' AND expl='"+expl+"'",  null, null, null);
        itemPlano.moveToFirst();

        String nomeEntidade = itemUser.getString(itemUser.getColumnIndex("nome_enti"));
        String morada = context.getString(R.string.morada) + " :. " + itemUser.getString(itemUser.getColumnIndex("morada"))+", "+itemUser.getString(itemUser.getColumnIndex("cod_postal"));
        String contactos = context.getString(R.string.telf_fax_email, itemUser.getString(itemUser.getColumnIndex("telf")),
                itemUser.getString(itemUser.getColumnIndex("fax")),
                itemUser.getString(itemUser.getColumnIndex("email_enti"))
        );
        String urlNif = itemUser.getString(itemUser.getColumnIndex("url")) + "  " + context.getString(R.string.nif) + " " + itemUser.getString(itemUser.getColumnIndex("nif"));

        String tituloPlano = context.getString(R.string.plano_de_acao_em_data, tipo_titulo, data);
        String cabecalho1 = context.getString(R.string.criador) + " :: " + itemPlano.getString(itemPlano.getColumnIndex("nome"));
        String cabecalho1Sub1 = context.getString(R.string.contactos) + ": "+itemPlano.getString(itemPlano.getColumnIndex("telm"))+" "+itemPlano.getString(itemPlano.getColumnIndex("nif"));
        String cabecalho1Sub2 = context.getString(R.string.exploracao) + " :: " + itemPlano.getString(itemPlano.getColumnIndex("expl"));
        String cabecalho2Sub2 = context.getString(R.string.morada) +" :: "+itemPlano.getString(itemPlano.getColumnIndex("morada"))+", "+itemPlano.getString(itemPlano.getColumnIndex("cod_postal"));
        itemUser.close();
        itemPlano.close();

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(headerFontSize);
        paint.setTextAlign(Paint.Align.LEFT);

        if(this.entidade_logotipo != null){
            paint.setFilterBitmap(true);
            // The logo sits flush with the page's right edge. Its top is 1.5 × espacamento = 21
            // units above the first baseline, so it lines up with the entity name without pushing
            // the text down.
            canvas.drawBitmap(this.entidade_logotipo, (paginaLargura-this.entidade_logotipo.getWidth()), (y-(espacamento+(espacamento/2f))), paint);
        }

        canvas.drawText(nomeEntidade, margemEsquerdaInicial, y, paint);
        y += 10;
        paint.setTextSize(7);
        paint.setTypeface(Typeface.DEFAULT);

        canvas.drawText(morada, margemEsquerdaInicial, y, paint);
        // Lines are drawn at size 7 and advanced by their measured height at headerFontSize-3,
        // also 7 with the default size of 10, plus a 3-unit gap.
        y += displayPDF.getStringHeight(morada, headerFontSize-3)+3;

        canvas.drawText(contactos, margemEsquerdaInicial, y, paint);
        y += displayPDF.getStringHeight(contactos, headerFontSize-3)+3;

        canvas.drawText(urlNif, margemEsquerdaInicial, y, paint);
        y += displayPDF.getStringHeight(urlNif, headerFontSize-3)+3;

        paint.setColor(Color.LTGRAY);
        float rectRight = conteudoLargura;
        // Band height is the title's height at size 18 plus 8; the title baseline is then placed 6
        // units above the band's lower edge.
        float altura_linha = displayPDF.getStringHeight(tituloPlano, (headerFontSize+8))+8;
        canvas.drawRect(x, y, rectRight , (y+altura_linha), paint);

        paint.setTextSize(headerFontSize+8);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT);

        y+=(altura_linha-6);
        canvas.drawText(tituloPlano, center, y, paint);

        y += 13;
        paint.setTextSize(headerFontSize-2);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(cabecalho1, x, y, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(cabecalho1Sub2, right, y, paint);

        y += displayPDF.getStringHeight(cabecalho1, (headerFontSize-2))+3;
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(cabecalho1Sub1, x, y, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(cabecalho2Sub2, right, y, paint);
    }

    /**
     * Fetches this page's rows and writes the total-count line, adding the classifier code and
     * name when the user has one. It then draws the column titles, a rule, and one line per row
     * with each value centered in its column.
     */
    private void body(PdfDocument.Page page, int pageNumber){
        String sqlWhere = "planos.criador = '"+nif+"' AND planos.expl = '"+expl+"' AND planos.tipo = "+tipo+" AND planos.data_acont = '"+data+"' ";
        // Page n starts after (n-1) × paginaMaxRegistos rows; in portrait, with 67 per page, page
        // 3 starts at offset 134.
        int offset = (pageNumber>1 ? ((pageNumber-1)*paginaMaxRegistos) : 0);

        Records records = displayPDF.getPlano(null, sqlWhere, paginaMaxRegistos, offset);

        // With no matching rows the page keeps only its header and footer.
        if (totalRegistos <= 0) return;
        // Column titles come from the display of the first row, and column widths are then fitted
        // to this page's records, so widths can differ from page to page.
        Records listHeader = displayPDF.getDisplay(records.get(0));
        displayPDF.setTableCellWidths(records, bodyFontSize, conteudoLargura2);

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        x = margemEsquerdaInicial;
        paint.setColor(Color.BLACK);
        paint.setTextSize(bodyFontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        String textoClassificador = context.getString(R.string.total_de_registos, totalRegistos)+" ";
        if(user.hasCodigoAgente()){
            textoClassificador += context.getString(R.string.classificador_nome, user.getCodigoAgente() + " " + user.getFullname());
        }
        y += displayPDF.getStringHeight(textoClassificador, bodyFontSize)+3;
        canvas.drawText(textoClassificador, margemEsquerdaInicial, y, paint);
        y+=espacamento;

        paint.setColor(Color.BLACK);
        paint.setTextSize(headerFontSize);
        paint.setTextAlign(Paint.Align.CENTER);

        x = margemEsquerdaInicial;
        for (Record titulo : listHeader) {
            // Each column's width is looked up by the title's index in the header list, and the
            // title is centered at x plus half that width.
            Float Ncoluna = displayPDF.getTableCellWidth(listHeader.indexOf(titulo));
            paint.setTypeface(displayPDF.getTypeface(titulo, "titulo_estilo"));
            canvas.drawText(titulo.get("titulo"), x + Ncoluna / 2f, y, paint);
            x += Ncoluna;
        }

        x = margemEsquerdaInicial;
        y+=(espacamento/2);
        canvas.drawLine(x, y, conteudoLargura, y, paint);
        y+=espacamento;

        paint.setTextSize(bodyFontSize);
        for(Record obj: records){
            Records display = displayPDF.getDisplay(obj);
            for(Record dado: display){
                paint.setTypeface(displayPDF.getTypeface(dado, "estilo"));
                Float Ncoluna = displayPDF.getTableCellWidth(display.indexOf(dado));
                canvas.drawText(dado.get("valor"), x + Ncoluna / 2f, y, paint);
                x += Ncoluna;
            }
            // x goes back to the left margin after every row so each row's columns line up under
            // the titles; y advances by one row spacing.
            x = margemEsquerdaInicial;
            y+=espacamento;
        }
    }

    /**
     * Ignores the y left by body and positions everything from bottom. With the defaults, the rule
     * sits at bottom - 22.5 and the text baseline at bottom - 10. A fixed label goes on the left,
     * "page n of total" in the center and today's date on the right.
     */
    private void footer(PdfDocument.Page page, int pageNumber){
        x = margemEsquerdaInicial;
        y = bottom - footerEspaco - footerAltura;

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(footerFontSize);

        canvas.drawLine(x, y, conteudoLargura, y, paint);
        y = bottom - (footerAltura / 2);

        paint.setTextAlign(Paint.Align.LEFT);
        String WWW = "Belreza - Rcampo";
        canvas.drawText(WWW, x, y, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        String PAGINA = context.getString(R.string.pagina_de_total, pageNumber, totalPaginas);
        canvas.drawText(PAGINA, center, y, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        String DATA = DateTimeLocal.instance().str().date();
        canvas.drawText(DATA, right, y, paint);
    }

    /**
     * Returns the part after the last slash by reversing the string and cutting at the first slash
     * found: "/docs/plano.pdf" reverses to "fdp.onalp/scod/", the slash is at 9, and the result is
     * "plano.pdf". With no slash or a trailing slash, the input is kept only when it holds a dot
     * and does not end in one; otherwise the result is null. Null input returns null.
     */
    private String getFileName(String pathFile){
        if(pathFile != null) {
            String tempPathName = new StringBuilder(pathFile).reverse().toString();
            int pos = tempPathName.indexOf("/");
            if (tempPathName.indexOf("/") > 0) {
                pathFile = new StringBuilder(tempPathName.substring(0, pos)).reverse().toString();
            } else if (pathFile.length() <= 0 || tempPathName.indexOf(".") <= 0) {
                pathFile = null;
            }
        }
        return pathFile;
    }

    /**
     * Sets the rows per page: 44 for landscape, and 67 for portrait or when no attributes are set.
     * It then rounds the page count up: 150 rows in portrait give 150/67 = 2, and the remainder of
     * 16 adds a third page. Zero rows still give one page.
     */
    private int calcularTotalPaginas(){
        if(printAttributes != null && !printAttributes.getMediaSize().isPortrait()){
            paginaMaxRegistos = 44;
        }else{
            paginaMaxRegistos = 67;
        }

        int total = 1;
        if(totalRegistos > 0){
            total = (int)((double)totalRegistos/(double)paginaMaxRegistos);
            if((totalRegistos % paginaMaxRegistos) > 0) total++;
        }
        return total;
    }

}
