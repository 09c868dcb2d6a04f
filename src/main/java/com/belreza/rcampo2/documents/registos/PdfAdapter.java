/*
 * Lays out and writes a printable PDF of field records ("dados") of one action type for one farm,
 * for the Android print framework. The constructor fixes the file name, temp file and SQL filter.
 * onLayout fixes page attributes and loads logos, signatures, summaries and the record count, then
 * counts pages. onWrite draws each page as header, then body, then footer, and the shared x/y
 * cursor carries the drawing position between them. Records are paged by paginaMaxRegistos,
 * summary rows fill the spare lines of the penultimate page and continue on the last, and the
 * signature boxes are drawn only on the last page.
 */
package com.belreza.rcampo2.documents.registos;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.ui.display.DisplayPDF;
import com.belreza.rcampo2.lib.ui.display.DisplaySumario;
import com.belreza.rcampo2.lib.ui.display.DisplaySumarioCampo;
import com.belreza.rcampo2.lib.ui.display.DisplaySumarios;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Print adapter whose layout state lives in fields: initialize() fills them from printAttributes,
 * and header(), body() and footer() share the x/y cursor while drawing.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfAdapter extends PrintDocumentAdapter {

  private Context context;
  private User user;
  private Database database;
  private FileSystemUtil fileSystemUtil;
  private List<Integer> dadoIds;
  private File file;
  private String fileName;
  private Exploracao exploracao;
  /**
   * Action type. It selects the records, titles and images; values 700 and 1000 get special
   * handling below.
   */
  private int tipo;
  private String dataAcontecimento;
  /**
   * True when dataAcontecimento holds a date. Then the date goes into the file name and, without
   * explicit ids, into the SQL filter.
   */
  private boolean comDataAcontecimento;
  /**
   * WHERE clause built once in the constructor and reused by every query on the dados table.
   */
  private String sqlFiltro;
  /**
   * Document being drawn. onLayout creates it, and onWrite closes it and sets it to null once the
   * write ends or is cancelled.
   */
  private PdfDocument myPdfDocument;
  private PrintAttributes printAttributes;
  private DisplayPDF displayPDF;
  private DisplaySumarios displaySumarios;
  private String tipoAccaoTitulo;
  private String dataAcontecimentoRegisto;
  private Bitmap entidadeLogotipo;
  /**
   * Footer logos whose local file exists, replaced in initialize() by getFooterImagens().
   */
  private Records footerImagens = new Records();
  private Bitmap assinaturaTecnico;
  private Bitmap registoAssinatura;
  /**
   * First record of the most recent page that had data. It lets the column headers be built on
   * pages that hold only summary rows.
   */
  private Record ultimoRegisto;

  // Distâncias MINIMAS entre o ponto inicial da página e o conteúdo impresso (em pixeis)
  private float margemEsquerdaInicial;
  private float margemDireitaInicial;
  private float margemCimaInicial;
  private float margemBaixoInicial;

  // Dimensões da página e dimensões da área de impressão (em pixeis)
  private float paginaAltura; // Altura completa da página
  private float paginaLargura; // Largura completa da página
  private float conteudoAltura; // Altura da zona de impressão
  private float conteudoLargura; // Largura da zona de impressão
  private float conteudoLargura2; // Largura da zona de impressão descontando as margens

  // Posicionamento do Cursor inicial de escrita de texto no canvas a cada iteração do laço de construção das páginas
  private float x; // Posição horizontal
  private float y; // Posição vertical

  // Posições de referência
  private float center; // Centro horizontal do documento
  private float left; // Limite esquerdo do documento
  private float top; // Limite superior do documento
  private float right; // Limite direito do documento
  private float bottom; // Limite inferior do documento

  /**
   * Set by calcularTotalPaginas(). It is both the count given to the print system and the loop
   * bound in onWrite.
   */
  private int totalPaginas;
  private int totalRegistos;
  /**
   * Rows per page. This default is overwritten in calcularTotalPaginas() with 66 for portrait or
   * 42 for landscape before any page is queried.
   */
  private int paginaMaxRegistos = 28;

  private float espacamento = 14;
  private float incrementaAltura = 35;

  // Assinaturas
  private boolean imprimeAssinaturas;
  private final int finalAlturaAssinatura = 57;
  private int finalLarguraAssinatura;
  /**
   * Lines of the page budget reserved for the signature block when calcularTotalPaginas() counts
   * pages.
   */
  private int assinaturaOcupaLinhas = 8;
  private float footerEspaco;
  private float footerAltura = 25;

  /**
   * Set by getPageDados() for the page being drawn and read by body() right after.
   */
  private boolean paginaComDados = false;

  /**
   * Index of the next summary row still to print. It is reset at the start of each onWrite so that
   * a summary split across two pages continues where it stopped.
   */
  private int sumarioPosicao = 0;

  private int headerFontSize = 10;
  private int bodyFontSize = 8;
  private int footerFontSize = 7;

  /**
   * dadoIds and comDataAcontecimento must be assigned before getSQLFiltro() runs, because the
   * filter reads both. The file name must exist before getFile() can create the temp file. The
   * "apcrf" project prints record rows one point larger.
   */
  public PdfAdapter(Context context, String nif, String marca, int tipo, String dataAcontecimento, List<Integer> dadoIds) {
    imprimeAssinaturas = false;
    finalLarguraAssinatura = 75;
    footerEspaco = 2.5f;
    this.context = context;
    user = User.instance(context);
    database = user.getDatabase();
    fileSystemUtil = user.getFileSystemUtil();
    exploracao = new Exploracao(user, nif, marca);
    this.tipo = tipo;
    this.dataAcontecimento = dataAcontecimento;
    this.comDataAcontecimento = DatetimeUtil.have(dataAcontecimento);
    fileName = getFilename();
    file = getFile();
    this.dadoIds = dadoIds;
    sqlFiltro = getSQLFiltro("dados");
    if (user.isProject("apcrf")) {
      this.bodyFontSize += 1;
    }
  }

  /**
   * Builds the attributes used for layout. Without incoming attributes it uses ISO A4 in colour,
   * landscape or portrait as asked. Otherwise it copies colour mode, size and resolution. Minimum
   * margins are always replaced by the fixed ones here, in mils.
   */
  public static PrintAttributes PrintAttributes(PrintAttributes printAttributes, boolean landscape) {
    PrintAttributes.Builder builder = new PrintAttributes.Builder();
    PrintAttributes.Margins margins = new PrintAttributes.Margins(315, 0, 315, 14);
    if (printAttributes == null) {
      PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;
      mediaSize = (landscape) ? mediaSize.asLandscape() : mediaSize.asPortrait();
      builder.setMediaSize(mediaSize);
      builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
    } else {
      builder.setColorMode(printAttributes.getColorMode());
      builder.setMediaSize(printAttributes.getMediaSize());
      builder.setResolution(printAttributes.getResolution());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        int duplexMode = printAttributes.getDuplexMode();
        // Copies the duplex mode only when it contains a known mode bit and exactly one bit is
        // set, so a combined value is left at the builder default.
        if ((duplexMode & (PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE)) != 0) {
          if (Integer.bitCount(duplexMode) == 1) {
            builder.setDuplexMode(duplexMode);
          }
        }
      }
    }
    builder.setMinMargins(margins);
    return builder.build();
  }

  /**
   * Creates the temp PDF only once, and only when a file name exists. The first creation clears
   * every "pdf" file in the temp dir and then recreates this one. If creation fails it deletes any
   * partial file and returns null.
   */
  public File getFile() {
    try {
      if (file == null && fileName != null && !fileName.isEmpty() && fileSystemUtil != null) {
        fileSystemUtil.deleteFilesOnTempDir("pdf");
        file = FileUtil.deleteAndCreate(fileSystemUtil.getTempDir() + fileName + ".pdf");
      }
    } catch (Exception e) {
      Logger.me(getClass(), "getFile", e);
      FileUtil.delete(file);
      file = null;
    }
    return file;
  }

  /**
   * Opens the temp file read-write. It returns null when opening throws, for example after
   * getFile() left file null.
   */
  public ParcelFileDescriptor getParcelFileDescriptor() {
    try {
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    } catch (Exception e) {
      Logger.me(getClass(), "getParcelFileDescriptor", e);
      return null;
    }
  }

  public Context getContext() {
    return context;
  }

  /**
   * Builds the base name from the socio (when only the partner is shown) or from the NIF and
   * brand, then the type and, if present, the date, joined by "_". For example NIF "500 1", brand
   * "X-1" and tipo 5 give "5001_X1_5". The final regex strips non-word characters but keeps
   * underscores. It returns null for no farm, tipo <= 0 or tipo 1000, so no file is made.
   */
  private String getFilename() {
    if (exploracao == null || tipo <= 0 || tipo == 1000) {
      return null;
    }
    fileName = "";
    if (user.apenasMostrarSocio()) {
      String socio = exploracao.getSocio();
      if (!socio.isEmpty()) {
        fileName = socio;
      }
    } else {
      String nif = TextUtil.regexReplaceAll(exploracao.optNif(), "[^\\w]+", "", "");
      String marca = TextUtil.regexReplaceAll(exploracao.optMarca(), "[^\\w]+", "", "");
      TextUtil.regexReplaceAll(dataAcontecimento, "[^\\w]+", "", "");
      fileName = "";
      if (nif != null && !nif.isEmpty()) {
        fileName = nif;
      }
      if (marca != null && !marca.isEmpty()) {
        if (!fileName.isEmpty()) {
          fileName += "_";
        }
        fileName += marca;
      }
    }
    if (!fileName.isEmpty()) {
      fileName += "_";
    }
    fileName += tipo;
    if (comDataAcontecimento) {
      if (!fileName.isEmpty()) {
        fileName += "_";
      }
      fileName += dataAcontecimento;
    }
    fileName = fileName.replaceAll("\\W+", "");
    return fileName;
  }

  /**
   * Loads the two signature images and decides whether the signature block prints. Images taller
   * than 57 px are scaled to that height. The box width starts at 125 px and grows to the widest
   * image. It returns imprimeAssinaturas, which calcularTotalPaginas() and footer() read later.
   */
  private boolean fetchAssinaturas() {
    imprimeAssinaturas = false;
    assinaturaTecnico = null;
    registoAssinatura = null;
    finalLarguraAssinatura = 125;

    //////////////////////////
    // Assinatura do técnico //
    //////////////////////////
    String agenteCodigo = user.getCodigoAgente();
    // The technician's signature is a project logo of type 'pdf-registos-assinaturas' keyed by the
    // user's agent code.
    Record pla = database.simple("SELECT * FROM projectos_logotipos WHERE proj = '" + escapeSql(user.getProjeto()) + "' AND tipo = 'pdf-registos-assinaturas' AND ref = '" + escapeSql(agenteCodigo) + "' LIMIT 1");
    Bitmap bitmap = null;
    if (pla != null && pla.size() > 0) {
      String path = pla.get("local_file");
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inMutable = false;
      bitmap = BitmapFactory.decodeFile(path, options);
      bitmap = UIUtil.cropWhiteMargins(bitmap);
      if (bitmap != null) {
        if (bitmap.getHeight() > finalAlturaAssinatura) {
          bitmap = UIUtil.scale(bitmap, null, finalAlturaAssinatura);
        }
        finalLarguraAssinatura = Math.max(finalLarguraAssinatura, bitmap.getWidth());
        // Centres the scaled image on a canvas as wide as the signature box, so it lines up with
        // the box drawn in drawAssinaturas().
        Bitmap centeredBitmap = Bitmap.createBitmap(finalLarguraAssinatura, bitmap.getHeight(), bitmap.getConfig());
        bitmap = UIUtil.createImageInImageCenter(bitmap, centeredBitmap);
      }
      if (bitmap != null) {
        assinaturaTecnico = bitmap;
        imprimeAssinaturas = true;
      }
    } else {
      // Type 700 keeps the signature block even without a technician image, and empty signature
      // lines are drawn instead.
      if (tipo == 700) {
        imprimeAssinaturas = true;
      }
    }
    ////////////////////////////
    // Assinaturas do criador //
    ////////////////////////////
    int assinaturaId = database.singleAsInt("SELECT assinatura_id FROM dados WHERE " + sqlFiltro + " AND assinatura_id IS NOT NULL ORDER BY assinatura_id DESC LIMIT 1");
    if (assinaturaId > 0) {
      Record da = database.simple("SELECT * FROM dados_assinaturas WHERE _id = " + assinaturaId);
      if (da != null && da.size() > 0) {
        String assinatura_local = da.get("assinatura_local");
        bitmap = BitmapFactory.decodeFile(assinatura_local);
        if (bitmap != null) {
          if (bitmap.getHeight() > finalAlturaAssinatura) {
            bitmap = UIUtil.scale(bitmap, null, finalAlturaAssinatura);
          } else {
            // Only images short enough to skip scaling are padded to the box width. Scaled ones
            // instead widen the box at the next step.
            Bitmap centeredBitmap = Bitmap.createBitmap(Math.max(finalLarguraAssinatura, bitmap.getWidth()), bitmap.getHeight(), bitmap.getConfig());
            bitmap = UIUtil.createImageInImageCenter(bitmap, centeredBitmap);
          }
        }
        if (bitmap != null) {
          registoAssinatura = bitmap;
          finalLarguraAssinatura = Math.max(finalLarguraAssinatura, bitmap.getWidth());
          imprimeAssinaturas = true;
        }
      }
    }
    return imprimeAssinaturas;
  }

  @Override
  public void onStart() {
  }

  @Override
  public void onFinish() {
    super.onFinish();
  }

  /**
   * Prefers logos registered for this exact tipo and falls back to the generic
   * 'pdf-registos-footer' set when none are found. Rows whose local file does not exist are
   * dropped. It returns null only if the fallback query itself returns null.
   */
  private Records getFooterImagens() {
    Records imagens = null;
    if (tipo > 0 && tipo != 1000) {
      imagens = database.query("SELECT * FROM projectos_logotipos WHERE proj = '" + escapeSql(user.getProjeto()) + "' AND tipo = '" + tipo + "'");
    }
    if (imagens == null || imagens.size() == 0) {
      imagens = database.query("SELECT * FROM projectos_logotipos WHERE proj = '" + escapeSql(user.getProjeto()) + "' AND tipo = 'pdf-registos-footer'");
    }
    if (imagens == null) {
      return null;
    }
    Records imgs = new Records();
    for (Record img : imagens) {
      File file = img.getAsFile("local_file");
      if (FileUtil.exists(file) == false) {
        continue;
      }
      imgs.add(img);
    }
    return imgs;
  }

  /**
   * Needs printAttributes set by onLayout first. calcularTotalPaginas() must run after
   * fetchAssinaturas() and the first DisplaySumarios, because the page count reads
   * imprimeAssinaturas and the summary size.
   */
  private void initialize() {
    dataAcontecimentoRegisto = database.single("SELECT MAX(data_acont_registo) AS data_acont_registo FROM dados WHERE " + sqlFiltro);
    entidadeLogotipo = UIUtil.scale(user.getEntidadeLogotipo(), null, 65);
    tipoAccaoTitulo = database.single("SELECT titulo FROM parametros WHERE _id = " + tipo);
    footerImagens = getFooterImagens();
    fetchAssinaturas();
    displaySumarios = new DisplaySumarios(context, tipo, "registos");
    totalRegistos = database.singleAsInt("SELECT COUNT(*) AS total FROM dados WHERE " + sqlFiltro);
    //////////////////////////////////////////////////
    PrintAttributes.Margins margins = printAttributes.getMinMargins();
    PrintAttributes.MediaSize mediaSize;
    // Mils are thousandths of an inch, so dividing by 1000 and multiplying by 96 gives pixels at
    // 96 per inch. The 315 mil side margin becomes 30.24 px.
    margemEsquerdaInicial = margins.getLeftMils() / 1000f * 96;
    margemDireitaInicial = margins.getRightMils() / 1000f * 96;
    margemCimaInicial = margins.getTopMils() / 1000f * 96;
    margemBaixoInicial = margins.getBottomMils() / 1000f * 96;
    if (printAttributes.getMediaSize().isPortrait()) {
      mediaSize = printAttributes.getMediaSize().asPortrait();
    } else {
      mediaSize = printAttributes.getMediaSize().asLandscape();
    }
    // Total de páginas / contar registos
    totalPaginas = calcularTotalPaginas();
    // Dimensões da página
    paginaAltura = mediaSize.getHeightMils() / 1000f * 96;
    // For ISO A4 landscape, 11690 mils wide gives about 1122 px and 8270 mils high gives about 794
    // px.
    paginaLargura = mediaSize.getWidthMils() / 1000f * 96;
    // Dimensões da zona de impressão descontando as margens
    conteudoAltura = paginaAltura - margemCimaInicial - margemBaixoInicial;
    // conteudoLargura subtracts only the left margin, so it is the x of the right content edge. It
    // is used as the end point for lines, rectangles and right-aligned text.
    conteudoLargura = paginaLargura - margemEsquerdaInicial;
    conteudoLargura2 = paginaLargura - margemEsquerdaInicial - margemDireitaInicial;
    // Cursor inicial
    x = margemEsquerdaInicial;
    y = margemCimaInicial;
    // Limites
    center = (paginaLargura > 0) ? paginaLargura / 2 : 0;
    left = margemEsquerdaInicial;
    right = paginaLargura - margemDireitaInicial;
    top = margemCimaInicial;
    bottom = paginaAltura - margemBaixoInicial;
    // PDF
    displayPDF = new DisplayPDF(context, tipo, "registos", conteudoLargura2);
    displaySumarios = new DisplaySumarios(context, tipo, "registos");
  }

  // Escapa plicas para uso em literais SQL
  private static String escapeSql(String value) {
    return (value == null) ? null : value.replace("'", "''");
  }

  /**
   * Builds the WHERE clause on the given table, prefixed with "table." when a name is given. A
   * missing farm or a negative tipo yields " 1 = 0 ", which matches no rows. Explicit record ids
   * take precedence over the event date. Type 700 also requires campo46 > 0.
   */
  private String getSQLFiltro(String tableName) {
    if (exploracao == null || tipo < 0) {
      return " 1 = 0 ";
    }
    String table = (tableName == null) ? "" : tableName.trim();
    if (!table.isEmpty() && !table.endsWith(".")) {
      table += ".";
    }
    String filtro = " " + table + "tipo = " + tipo + " ";
    if (exploracao.hasId()) {
      filtro += " AND " + table + "criador = '" + escapeSql(exploracao.optNif()) + "' ";
      filtro += " AND " + table + "expl = '" + escapeSql(exploracao.optMarca()) + "' ";
    }
    if (dadoIds != null && dadoIds.size() > 0) {
      filtro += " AND " + table + "_id IN (" + ListUtil.implode(",", dadoIds) + ") ";
    } else if (comDataAcontecimento) {
      filtro += " AND " + table + "data_acont = '" + escapeSql(dataAcontecimento) + "' ";
    }
    if (tipo == 700) {
      filtro += " AND " + table + "campo46 > 0 ";
    }
    return filtro;
  }

  @Override
  public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
    // Any printer-supplied size, colour and resolution are kept. The landscape flag only applies
    // when the framework passes no attributes.
    printAttributes = PrintAttributes(newAttributes, true);
    initialize();
    // onWrite draws into this document and then closes and clears it; a later write without a
    // new layout starts a fresh document.
    myPdfDocument = new PrintedPdfDocument(context, printAttributes);
    if (callback == null) {
      return;
    }
    if (cancellationSignal != null && cancellationSignal.isCanceled()) {
      callback.onLayoutCancelled();
      return;
    }
    // Calcular o número de páginas do documento com base nas configurações de impressão
    if (totalPaginas <= 0) {
      callback.onLayoutFailed("Page count is zero.");
    } else {
      PrintDocumentInfo info = new PrintDocumentInfo.Builder(fileName + ".pdf")
          .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(totalPaginas).build();
      // Passing true reports that the content changed, so the framework requests a fresh write
      // after each layout.
      callback.onLayoutFinished(info, true);
    }
  }

  @Override
  public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
    sumarioPosicao = 0;
    if (myPdfDocument == null) {
      myPdfDocument = new PrintedPdfDocument(context, printAttributes);
    }
    for (int i = 1; i <= totalPaginas; i++) {
      PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder((int) paginaLargura, (int) paginaAltura, i).create();
      PdfDocument.Page page = myPdfDocument.startPage(newPage);
      // On cancel, the page already started is finished before closing, since PdfDocument expects
      // started pages to be finished.
      if (cancellationSignal.isCanceled()) {
        try {
          callback.onWriteCancelled();
          myPdfDocument.finishPage(page);
          myPdfDocument.close();
          myPdfDocument = null;
        } catch (Exception e) {
          Logger.me(getClass(), "onWrite", e);
        }
        return;
      }
      x = margemEsquerdaInicial;
      // Each page restarts the cursor 25 px below the top margin. header(), body() and footer()
      // must run in this order because each continues from the y the previous one left.
      y = margemCimaInicial + 25;
      header(page);
      body(page, i);
      footer(page, i);
      // Acabar a página
      myPdfDocument.finishPage(page);
    }
    try {
      myPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
    } catch (IOException e) {
      Logger.me(getClass(), "onWrite", e);
      callback.onWriteFailed(e.toString());
      return;
    } finally {
      myPdfDocument.close();
      myPdfDocument = null;
    }
    callback.onWriteFinished(pageRanges);
  }

  /**
   * Draws the entity name and logo, the address line, then the contact line built from the
   * non-empty NIF, phone, fax, e-mail and URL. A grey band holds the document title, followed by
   * the farm's identification line, and y is left below it for body().
   */
  private void header(PdfDocument.Page page) {
    x = margemEsquerdaInicial;
    String text;
    Canvas canvas = page.getCanvas();
    Paint paint = new Paint();
    int fontSize = headerFontSize;
    paint.setColor(0xFF000000);
    paint.setTextSize(fontSize);
    paint.setTextAlign(Paint.Align.LEFT);
    text = user.getEntidadeNome();
    canvas.drawText(text, x, y, paint);
    if (entidadeLogotipo != null) {
      paint.setFilterBitmap(true);
      // The logo is right-aligned to the content edge, with its top raised one and a half line
      // spacings above the name baseline.
      canvas.drawBitmap(entidadeLogotipo, conteudoLargura - entidadeLogotipo.getWidth(), y - (espacamento + espacamento / 2), paint);
    }
    y += 15;
    //
    text = user.getEntidadeMoradaCodigoPostal();
    paint.setTextSize(fontSize - 3);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText(text, x, y, paint);
    y += espacamento;
    //
    text = "";
    if (!user.getEntidadeNIF().isEmpty()) {
      text += " " + context.getString(R.string.nif_simples) + " " + user.getEntidadeNIF();
    }
    if (!user.getEntidadeTelefone().isEmpty()) {
      text += " " + context.getString(R.string.tlf) + " " + user.getEntidadeTelefone();
    }
    if (!user.getEntidadeFax().isEmpty()) {
      text += " " + context.getString(R.string.fax) + " " + user.getEntidadeFax();
    }
    if (!user.getEntidadeEmail().isEmpty()) {
      text += " " + context.getString(R.string.email) + " " + user.getEntidadeEmail();
    }
    if (!user.getEntidadeUrl().isEmpty()) {
      text += " " + user.getEntidadeUrl();
    }
    canvas.drawText(text, x, y, paint);
    y += incrementaAltura;
    //
    paint.setColor(Color.LTGRAY);
    // After y moves down 35 px, this fills a 25 px tall band that ends at the new y, and the title
    // baseline is placed 5 px above its bottom.
    canvas.drawRect(x, y - 25, conteudoLargura, y, paint);
    //
    paint.setTextSize(fontSize + 6);
    paint.setColor(0xFF000000);
    paint.setTypeface(Typeface.DEFAULT);
    y -= 5;
    if (user.isProject("apcrf")) {
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(context.getString(R.string.livro_genealofico_portugues_da_raca_bovina_frisia), x + 5, y, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(context.getString(R.string.classificacao_morfologica), right - 5, y, paint);
    } else {
      paint.setTextAlign(Paint.Align.CENTER);
      if (DatetimeUtil.have(dataAcontecimento)) {
        // With an event date, the title includes the latest data_acont_registo of the filtered
        // records, not the date passed in.
        canvas.drawText(context.getString(R.string.tipo_acao_em_ata, tipoAccaoTitulo, dataAcontecimentoRegisto), center, y, paint);
      } else {
        canvas.drawText(tipoAccaoTitulo, center, y, paint);
      }
    }
    //
    y += incrementaAltura;
    paint.setTextSize(fontSize);
    paint.setTextAlign(Paint.Align.LEFT);
    y -= 20;
    text = exploracao.getNifMarcaNome();
    canvas.drawText(text, x, y, paint);
  }

  /**
   * Pages are 1-based, so page 3 with 42 rows per page reads from offset 84, limit 42. Selection
   * options are converted before the rows are returned, and the paginaComDados flag is set.
   */
  private Records getPageDados(int page) {
    int limit = paginaMaxRegistos;
    int offset = 0;
    if (page > 1) {
      offset = paginaMaxRegistos * (page - 1);
    }
    Records dados = displayPDF.getDados(null, sqlFiltro, limit, offset);
    dados = displayPDF.parseOpcoesSelecao(tipo, dados);
    paginaComDados = (dados != null && dados.have());
    return dados;
  }

  /**
   * Draws the count/classifier line, the first column title, then the remaining column titles
   * turned vertical, followed by one table row per record. Each cell's position is recorded for
   * the summary rows, which are then drawn on the last page or two.
   */
  private void body(PdfDocument.Page page, final int currentPage) {
    Records dados = getPageDados(currentPage);
    if (paginaComDados) {
      ultimoRegisto = dados.get(0);
    }
    Records display = displayPDF.getDisplay(ultimoRegisto);
    // Without a display definition from the latest record, nothing is drawn in the body. A
    // document whose first page has no data therefore has empty bodies until a record is seen.
    if (Database.have(display) == false) {
      return;
    }
    String text;
    Canvas canvas = page.getCanvas();
    Paint paint = new Paint();
    float originalY;
    ////////////////////////////////////////////////////////
    if (paginaComDados) {
      displayPDF.setTableCellWidths(dados, bodyFontSize, conteudoLargura2);
    }
    //
    text = context.getString(R.string.total_de_registos, totalRegistos);
    text += " ";
    if (user.hasCodigoAgente()) {
      text += context.getString(R.string.classificador_nome, user.getCodigoAgente() + " " + user.getFullname());
    }
    paint.setColor(0xFF000000);
    paint.setTextSize(headerFontSize);
    paint.setTextAlign(Paint.Align.RIGHT);
    canvas.drawText(text, conteudoLargura, y, paint);
    //
    paint.setTextSize(bodyFontSize);
    x = margemEsquerdaInicial;
    // Column titles are drawn vertically, so the widest title sets how far down the header row
    // extends before the first record line.
    y = y + (displayPDF.getHeadersMaxWidth(display, bodyFontSize) + espacamento);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTypeface(displayPDF.getTypeface(display.get(0).get("titulo_estilo")));
    canvas.drawText(display.get(0).get("titulo"), x, y, paint);
    originalY = y;
    displayPDF.drawBorders(canvas, x - 2, y + (espacamento / 2),
        x + displayPDF.getTableCellWidth(0), y - 2 - displayPDF.getStringHeight(display.get(0).get("titulo"), bodyFontSize),
        display.get(0).get("titulo_estilo"));
    x += displayPDF.getTableCellWidth(0);
    // Rotação
    canvas.rotate(-90, 0, 0);
    float incrementX = x;
    float selYWidth = -1 * y;
    for (int i = 0; i < display.size(); i++) {
      if (i == 0) {
        continue;
      }
      Record row = display.get(i);
      Float cellWidth = displayPDF.getTableCellWidth(i);
      paint.setTypeface(displayPDF.getTypeface(row, "titulo_estilo"));
      // Each vertical title is centred in its column, with 3 px added for the text baseline
      // offset.
      canvas.drawText(row.get("titulo"), selYWidth, incrementX + (cellWidth / 2) + 3, paint);
      incrementX += cellWidth;
    }
    x = margemEsquerdaInicial;
    y = originalY + (espacamento / 2);
    // Rotating back by 90 restores normal coordinates for the table rows.
    canvas.rotate(90, 0, 0); // Matemática y = Android x, Matemática x = Android y
    canvas.drawLine(margemEsquerdaInicial, y, conteudoLargura, y, paint);
    // Linhas de registos
    y += espacamento;
    for (Record registo : dados) {
      float x0 = margemEsquerdaInicial;
      Float cellWidth;
      Float nextY = y;
      // The last record of the page gets its bottom border dropped by half a line, minus 2 px, to
      // close the table.
      if (dados.indexOf(registo) == dados.size() - 1) {
        nextY += (espacamento / 2) - 2;
      }
      Records rows = displayPDF.getDisplay(registo);
      // Linhas de campos
      for (Record row : rows) {
        paint.setTypeface(displayPDF.getTypeface(row, "estilo"));
        cellWidth = displayPDF.getTableCellWidth(rows.indexOf(row));
        Float nextX = x;
        Float nextY2 = y;
        // The first column is left-aligned at the cell start, and every other column is centred in
        // its cell.
        if (rows.indexOf(row) == 0) {
          paint.setTextAlign(Paint.Align.LEFT);
        } else {
          paint.setTextAlign(Paint.Align.CENTER);
          nextX = x + (cellWidth / 2);
        }
        canvas.drawText(row.get("valor"), nextX, nextY2, paint);
        // Store measures for print summary
        displaySumarios.setMeasures(row.getOpt("campo").replace(".", "_"), nextX, nextY2, cellWidth, espacamento, row.get("estilo"));
        displayPDF.drawBorders(canvas, x0, nextY, x0 + cellWidth, y - espacamento, row.get("estilo"));
        x0 += cellWidth;
        x += cellWidth;
      }
      // Carrega os sumários com base no registo
      displaySumarios.load(registo);
      // Prepara uma nova linha
      x = margemEsquerdaInicial;
      y += espacamento;
    }
    // Montar o sumário
    if (currentPage == (totalPaginas - 1) && paginaMaxRegistos > dados.size() && displaySumarios.have()) {
      // Na penúltima página imprime o sumário no espaço de linhas que sobra
      printSumario(canvas, 0, paginaMaxRegistos - dados.size());
    } else if (currentPage == totalPaginas && displaySumarios.have()) {
      printSumario(canvas, sumarioPosicao, displaySumarios.size());
    }
  }

  /**
   * Prints summary rows from startIndex up to, but not including, endIndex, clamped to the summary
   * size. The first pass draws titles at the current x, and the second draws values at the stored
   * column positions. The y field is read but not advanced, and sumarioPosicao records endIndex
   * for the next call.
   */
  private void printSumario(Canvas canvas, int startIndex, int endIndex) {
    if (startIndex < 0 || startIndex >= displaySumarios.size() || startIndex > endIndex || endIndex < 0) {
      return;
    }
    Paint paint = new Paint();
    float y0;
    float yFull;
    paint.setTextSize(bodyFontSize);
    y0 = y;
    paint.setTextAlign(Paint.Align.LEFT);
    for (int i = startIndex; i < endIndex && i < displaySumarios.size(); i++) {
      DisplaySumario ds = displaySumarios.get(i);
      if (i == 0) {
        // Only the very first summary row gets a framing border across the full content width and
        // an extra half-line offset.
        displayPDF.drawBorders(canvas, margemEsquerdaInicial, y0 + (espacamento / 2) - 2, conteudoLargura, y0 - (espacamento / 2) - 2, ";T");
        y0 += espacamento / 2;
      }
      canvas.drawText(ds.getTitulo(), x, y0, paint);
      y0 += espacamento;
    }
    //
    paint.setTextAlign(Paint.Align.CENTER);
    yFull = y;
    for (int i = startIndex; i < endIndex && i < displaySumarios.size(); i++) {
      if (i == 0) {
        yFull += espacamento / 2;
      }
      DisplaySumario displaySumario = displaySumarios.get(i);
      List<DisplaySumarioCampo> campos = displaySumario.getCampos();
      for (DisplaySumarioCampo campo : campos) {
        // Each value gets a border the width of its column, centred on its stored x. The first
        // row's box reaches a full line spacing up instead of half.
        displayPDF.drawBorders(canvas, campo.getX() - (campo.getWidth() / 2), yFull + (espacamento / 2) - 2, campo.getX() + (campo.getWidth() / 2), yFull - ((i != 0) ? (espacamento / 2) : espacamento) - 2, campo.getFontStyle());
        paint.setTypeface(displayPDF.getTypeface(campo.getFontStyle()));
        canvas.drawText(campo.getValor(), campo.getX(), yFull, paint);
      }
      yFull += espacamento;
    }
    sumarioPosicao = endIndex;
  }

  /**
   * Places two signature boxes, the technician's and then the creator's, at the bottom right, just
   * above the footer. Each shows its image, or a blank line when there is no image, with a label
   * below. The height of a sample text, wstr, is used as the gap unit.
   */
  private void drawAssinaturas(Canvas canvas) {
    int sizeAssinaturas = bodyFontSize - 1;
    float assinaturaY;
    float assinaturaX;
    float wstr;
    Paint paint = new Paint();
    wstr = displayPDF.getStringHeight("MedirAltura", sizeAssinaturas); // Margem
    // The top of the boxes sits three text heights plus one box height above the footer rule.
    assinaturaY = bottom - footerEspaco - footerAltura - wstr - wstr - wstr - finalAlturaAssinatura;
    // The technician's box sits two boxes and two gaps left of the right edge, and the creator's
    // box sits one box and one gap left of it.
    assinaturaX = right - wstr - finalLarguraAssinatura - wstr - finalLarguraAssinatura;
    if (assinaturaTecnico != null) {
      paint.setFilterBitmap(true);
      paint.setAntiAlias(true);
      paint.setDither(false);
      canvas.drawBitmap(assinaturaTecnico, assinaturaX, assinaturaY, paint);
    } else {
      float linhaY = assinaturaY + finalAlturaAssinatura;
      paint.setColor(Color.BLACK);
      paint.setTypeface(Typeface.DEFAULT);
      canvas.drawLine(assinaturaX, linhaY, assinaturaX + finalLarguraAssinatura, linhaY, paint);
      ///
      paint.setColor(Color.BLACK);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(sizeAssinaturas);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(context.getString(R.string.tecnico), assinaturaX + (finalLarguraAssinatura / 2), linhaY + wstr, paint);
    }
    ////////////////////////////
    assinaturaX = right - wstr - finalLarguraAssinatura;
    if (registoAssinatura != null) {
      paint.setFilterBitmap(true);
      paint.setAntiAlias(true);
      paint.setDither(false);
      canvas.drawBitmap(registoAssinatura, assinaturaX, assinaturaY, paint);
      // Moves the label baseline below the image. The else branch does the same below the drawn
      // line.
      assinaturaY += finalAlturaAssinatura + wstr;
    } else {
      assinaturaY += finalAlturaAssinatura;
      paint.setColor(Color.BLACK);
      paint.setTypeface(Typeface.DEFAULT);
      canvas.drawLine(assinaturaX, assinaturaY, assinaturaX + finalLarguraAssinatura, assinaturaY, paint);
      ///
      assinaturaY += wstr;
    }
    //////////////////////////
    paint.setColor(Color.BLACK);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(sizeAssinaturas);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(context.getString(R.string.criador), assinaturaX + finalLarguraAssinatura / 2, assinaturaY, paint);
  }

  /**
   * Draws the signature block on the last page, a rule above the footer and, except for type 700,
   * a fixed label. Footer logos follow left to right, then "page n of total" after the last logo
   * and the print date right-aligned.
   */
  private void footer(PdfDocument.Page page, int currentPage) {
    Canvas canvas = page.getCanvas();
    String text1;
    String text2;
    Paint paint;
    if (currentPage == totalPaginas) {
      if (imprimeAssinaturas) {
        drawAssinaturas(page.getCanvas());
      }
    }
    x = margemEsquerdaInicial;
    y = bottom - footerEspaco - footerAltura;
    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTypeface(Typeface.DEFAULT);
    canvas.drawLine(x, y, conteudoLargura, y, paint);
    ///
    if (tipo != 700) {
      x = margemEsquerdaInicial;
      y = bottom - (footerAltura / 2);
      paint = new Paint();
      paint.setColor(Color.BLACK);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(footerFontSize);
      paint.setTextAlign(Paint.Align.LEFT);
      text1 = "Acme Agro - Registos";
      canvas.drawText(text1, x, y, paint);
      x += displayPDF.getStringWidth(text1, footerFontSize) + 15;
      // For type 700 there is no label, so the logos start at the left margin.
      y = bottom - footerAltura;
    } else {
      x = margemEsquerdaInicial;
      y = bottom - footerAltura;
    }
    //
    if (footerImagens != null && footerImagens.size() > 0) {
      paint = new Paint();
      paint.setFilterBitmap(true);
      paint.setAntiAlias(true);
      paint.setDither(false);
      Bitmap image;
      for (Record ri : footerImagens) {
        Bitmap original = BitmapFactory.decodeFile(ri.get("local_file"));
        image = UIUtil.cropWhiteMargins(original);
        if (image == null) {
          continue;
        }
        canvas.drawBitmap(image, x, y, paint);
        // The next logo is placed after the uncropped image's width plus 10 px, so spacing follows
        // the original file size rather than the cropped bitmap.
        x += (original.getWidth() + 10);
      }
    }
    ///
    y = bottom - (footerAltura / 2);
    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(footerFontSize);
    paint.setTextAlign(Paint.Align.LEFT);
    text1 = context.getString(R.string.pagina_de_total, currentPage, totalPaginas);
    canvas.drawText(text1, x + 5, y, paint);
    // Data (alinhada à direita)
    paint.setTextAlign(Paint.Align.RIGHT);
    text2 = DateTimeLocal.instance().str().date();
    canvas.drawText(text2, right - 5, y, paint);
  }

  /**
   * Counts pages as records plus summary rows plus 8 lines when signatures print, divided by the
   * rows per page and rounded up. For example, landscape gives 42 rows, and 50 records, 3 summary
   * rows and signatures give 61 lines, which is 2 pages. With no records the answer is 1.
   */
  private int calcularTotalPaginas() {
    if (printAttributes == null || printAttributes.getMediaSize().isPortrait()) {
      paginaMaxRegistos = 66;
    } else {
      paginaMaxRegistos = 42;
    }
    int totalLinhas = displaySumarios.size();
    if (imprimeAssinaturas) {
      totalLinhas += assinaturaOcupaLinhas;
    }
    int totalLinhasImpressao = totalRegistos + totalLinhas;
    int paginas = 1;
    if (totalRegistos > 0) {
      paginas = (int) ((double) totalLinhasImpressao / (double) paginaMaxRegistos);
      if ((totalLinhasImpressao % paginaMaxRegistos) > 0) {
        paginas++;
      }
    }
    return paginas;
  }

}
