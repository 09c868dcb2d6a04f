/*
 * Builds and emits a SellaVia billing document for the artificial insemination records of one
 * holding. fetch reads the local dados table joined with criadores, planos and racas. Rows that
 * already carry doc_id and doc_data go to linhasEmitidas; the rest go to linhasParaEscolher, each
 * with a day header whenever the day changes. adicionarLinhaEscolhida pairs each chosen semen line
 * with a fixed service line and records the pick in four auxiliary lists, which deveFaturar and
 * validar read. preEmissao asks for the global document number, and its button runs emissao, which
 * sends the lines through DocumentoController, stamps the sent dados rows and offers to print or
 * sync.
 */
package com.belreza.rcampo2.lib.faturacao.sellaVia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sellavia.erpretailsdk.DocumentoController;
import com.sellavia.erpretailsdk.contracts.DocumentoIdentificacao;
import com.sellavia.erpretailsdk.contracts.DocumentoLinha;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.lib.faturacao.Artigo;
import com.belreza.rcampo2.lib.faturacao.Cabecalho;
import com.belreza.rcampo2.lib.faturacao.Documento;
import com.belreza.rcampo2.lib.faturacao.Linha;
import com.belreza.rcampo2.lib.faturacao.LinhaEmitida;
import com.belreza.rcampo2.lib.faturacao.models.TipoDocumento;
import com.belreza.rcampo2.lib.faturacao.models.TipoDocumentoInterface;
import com.belreza.rcampo2.lib.formulario.servico.Servico;
import com.belreza.rcampo2.lib.formulario.servico.Servicos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.FormularioInseminacaoArtificial;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Billing document sent through the SellaVia SDK for artificial insemination records. Chosen
 * lines are also tracked by origin: 1 in semenSubCentro, 2 in semenTerceiro with Lusogenes semen
 * as a subset, plus the lines that carry extra articles.
 */
public class SellaViaDocumento extends Documento {
    /**
     * Session user, loaded in preEmissao to read the last global document number and the date it
     * was saved.
     */
    private User user;
    private List<Linha> semenSubCentro = new ArrayList<>();
    private List<Linha> semenTerceiro = new ArrayList<>();
    private List<Linha> semenLusogenes = new ArrayList<>();
    /**
     * Holds chosen semen lines (never their service lines) whose own artigosExtra list is
     * non-empty; deveFaturar treats any entry here as something to invoice.
     */
    private List<Linha> artigosExtra = new ArrayList<>();
    /**
     * Kept as a field so the positive-button listener created in preEmissao can dismiss the same
     * dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Global document number typed in the preEmissao dialog; emissao refuses to send (returns 2)
     * while it is null or empty.
     */
    private String documentoOrigem;
    /**
     * Input of the preEmissao dialog, read again when the Emitir button is pressed.
     */
    private EditText editText;
    /**
     * Controller and result of the last send; emissao resets both before each attempt, and the
     * print button reads documentoIdentificacao afterwards.
     */
    private DocumentoController documentoController;
    /**
     * Printable number built as "ndocfa.nnumer.ndocumento" from the SDK result; an empty value
     * means emission failed.
     */
    private String documentoNumero;
    private DocumentoIdentificacao documentoIdentificacao;

    /**
     * Activity and shared state (database, exploracao, line lists) are handled by Documento.
     */
    public SellaViaDocumento(Activity activity) {
        super(activity);
    }

    // escapa as plicas de um valor a colocar entre plicas num SQL
    private static String sqlEscape(String value) {
        // Doubles each single quote, e.g. O'Brien becomes O''Brien, so the value cannot close the
        // quoted literal it is placed in; null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Rebuilds the emitted and pending lists from the database; the chosen list is cleared too, so
     * any earlier picks are dropped.
     */
    @Override
    public void fetch() {
        // Clearing first keeps repeated fetch calls from duplicating rows and headers.
        linhasEmitidas.clear();
        linhasParaEscolher.clear();
        linhasEscolhidas.clear();

        // Produces "d.campo51,d.campo52,...,d.campo70", 20 columns; the comma is skipped when i
        // reaches 70, so there is no trailing comma before FROM.
        String camposServicos = "";
        for (int i = 51; i <= 70; i++) {
            String campo = "d.campo" + i;
            camposServicos += campo;
            if (i < 70) {
                camposServicos += ",";
            }
        }

        // Selects insemination actions of this holding (nif and mark) that have a semen code in
        // campo34 or campo35; the semen column takes campo34 when campo33 is 1, campo35 when it is
        // 2, else ''. Sorting by doc_data descending and then by data matters, because a day
        // header is only added when a row's day differs from the previous row placed in the same
        // list.
        Cursor cursor = database.cursor("SELECT" +
                " d.tipo," +
                " tp.animal," +
                " tp.campo1 AS sia," +
                " tp.campo13 AS ncasa," +
                " tp.campo20 AS nick," +
                " raca.id_especie," +
                " raca.especie," +
                " raca.raca," +
                " d._id AS dadoId," +
                " CASE d.campo33 WHEN 1 THEN d.campo34 WHEN 2 THEN d.campo35 ELSE '' END AS semen," +
                " d.campo33 AS semenOrigem," +
                " d.campo36 AS quantidade," +
                " d.campo40 AS semenCriadorSexado," +
                " d.campo44," +
                " d.doc_id," +
                " d.doc_data," +
                " d.data," +
                " d.timezone," +
                " " + camposServicos +
                " FROM dados AS d" +
                " INNER JOIN criadores AS c" +
                " ON d.criador = c.nif AND d.expl = c.expl" +
                " INNER JOIN planos AS tp" +
                " ON d.criador = tp.criador AND d.expl = tp.expl AND tp.tipo = 1000 AND d.animal = tp.animal" +
                " LEFT JOIN racas AS raca" +
                " ON tp.campo21 = raca.id_especie AND tp.campo23 = raca.n_raca" +
                " WHERE d.tipo IN (" + ListUtil.implode(", ", Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS) + ")" +
                " AND d.criador = '" + sqlEscape(exploracao.getNif()) + "'" +
                " AND d.expl = '" + sqlEscape(exploracao.getMarca()) + "'" +
                " AND (d.campo34 <> '' OR d.campo35 <> '')" +
                " ORDER BY d.doc_data DESC, d.data");
        // With a null cursor all three lists stay empty.
        if (cursor != null) {
            // Two separate day trackers, because emitted and pending rows are interleaved in the
            // cursor but end up in different lists with their own headers.
            String dataDiaSinteticoEscolher = null;
            String dataDiaSinteticoEmitido = null;
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int tipoAccao = cursor.getInt(cursor.getColumnIndex("tipo"));
                String dadoId = cursor.getString(cursor.getColumnIndex("dadoId"));
                String sia = cursor.getString(cursor.getColumnIndex("sia"));
                String nCasa = cursor.getString(cursor.getColumnIndex("ncasa"));
                String nick = cursor.getString(cursor.getColumnIndex("nick"));
                String raca = cursor.getString(cursor.getColumnIndex("raca"));
                String quantidade = cursor.getString(cursor.getColumnIndex("quantidade"));
                String semenOrigem = cursor.getString(cursor.getColumnIndex("semenOrigem"));
                String semen = cursor.getString(cursor.getColumnIndex("semen"));
                String docId = cursor.getString(cursor.getColumnIndex("doc_id"));
                String docData = cursor.getString(cursor.getColumnIndex("doc_data"));
                DateTimeLocal docDateTime = DateTimeLocal.instance(docData);
                // Insemination date is read from the current cursor row; it dates the semen line,
                // its services and the pending-list headers.
                DateTimeBase dataInseminacao = FormularioInseminacaoArtificial.getDataIa(cursor);

                Linha linha = null;

                // Looks up the semen code in the database; the code, price, VAT, identification
                // and Lusogenes flag below all come from this lookup, not from the dados row.
                SellaViaSemen semenSellavia = new SellaViaSemen(database, semen);

                // A row counts as emitted only when doc_id is present and doc_data parses to a
                // non-empty date; with either missing it becomes a pending Artigo that can be
                // chosen.
                if (docId != null && !docDateTime.isEmpty()) { // se existe doc_id e doc_data ja foi emitido
                    // modo linhaEmitida
                    linha = new LinhaEmitida();
                    ((LinhaEmitida) linha).setDocumento(docId, docDateTime);
                } else {
                    // modo normal
                    linha = new Artigo();
                }

                String codigoSemen = semenSellavia.getIdentificacao();

                // Without an identification the line keeps no name set here.
                if (!codigoSemen.isEmpty()) {
                    linha.setNome(activity.getString(R.string.semen) + " " + codigoSemen);
                }

                // Missing or non-numeric origin gives 0; adicionarLinhaEscolhida only handles
                // origins 1 and 2, so such a line can never be chosen.
                int origem = TextUtil.toInt(semenOrigem, 0);

                linha.setSemenLusogenes(semenSellavia.isSemenLusogenes);

                // The semen origin doubles as the article type that adicionarLinhaEscolhida
                // switches on.
                linha.setTipoArtigo(origem);
                linha.setDateTimeLocal(dataInseminacao);
                linha.setDadoId(dadoId);
                linha.setCodigo(semenSellavia.codigo);

                String origemName = FormularioInseminacaoArtificial.getOrigemNome(activity, origem);
                linha.setDescricao(activity.getString(R.string.origem) + " " + origemName);

                // Recipient text: the nick, then the SIA number or, failing that, the house
                // number, then "/" and the breed, e.g. nick "Mimosa", SIA "PT1", breed "Holstein"
                // gives the label followed by Mimosa PT1/Holstein.
                String subdescricao = activity.getString(R.string.recetora) + " ";

                if (nick != null && !nick.isEmpty()) {
                    subdescricao += " " + nick;
                }

                if (sia != null && !sia.isEmpty()) {
                    subdescricao += " " + sia;
                } else if (nCasa != null && !nCasa.isEmpty()) {
                    subdescricao += " " + nCasa;
                }

                if (raca != null && !raca.isEmpty()) {
                    subdescricao += "/" + raca;
                }

                // Trim removes the trailing space the label leaves when none of the parts are
                // present.
                linha.setSubdescricao(subdescricao.trim());

                // Unparseable or missing quantity becomes 0.
                float qtd = TextUtil.toFloat(quantidade, 0.0F);
                linha.setQuantidade(qtd);

                linha.setIva(semenSellavia.iva);
                linha.setPrecoUnitario(semenSellavia.preco);

                // Emitted lines are grouped by document date, pending lines by insemination date.
                if (linha instanceof LinhaEmitida) {

                    // mostrar por emitidas
                    String dataDiaSintetico = activity.getString(R.string.dia_de_mes_semana, docDateTime.toString("dd"),
                            docDateTime.toString("MMMM"), docDateTime.toString("EEEE"));

                    // Header only when the formatted day text differs, ignoring case, from the
                    // last header in this list; e.g. three rows on one day and one on the next
                    // give header, three lines, header, one line.
                    if (dataDiaSintetico != null && (dataDiaSinteticoEmitido == null || !dataDiaSinteticoEmitido.equalsIgnoreCase(dataDiaSintetico))) {
                        // cabecalho
                        Linha cabecalho = new Cabecalho();
                        cabecalho.setNome(dataDiaSintetico);
                        // Headers get article type -1, which falls outside both switches in
                        // adicionarLinhaEscolhida, so choosing a header returns false.
                        cabecalho.setTipoArtigo(-1);
                        linhasEmitidas.add(cabecalho);
                        dataDiaSinteticoEmitido = dataDiaSintetico;
                    }

                    linhasEmitidas.add(linha);

                } else {

                    // mostrar por escolher
                    String dataDiaSintetico = activity.getString(R.string.dia_de_mes_semana, dataInseminacao.toString("dd"),
                            dataInseminacao.toString("MMMM"), dataInseminacao.toString("EEEE"));

                    if (dataDiaSintetico != null && (dataDiaSinteticoEscolher == null || !dataDiaSinteticoEscolher.equalsIgnoreCase(dataDiaSintetico))) {
                        // cabecalho
                        Linha cabecalho = new Cabecalho();
                        cabecalho.setNome(dataDiaSintetico);
                        cabecalho.setTipoArtigo(-1);
                        linhasParaEscolher.add(cabecalho);
                        dataDiaSinteticoEscolher = dataDiaSintetico;
                    }

                    // Service definitions are looked up per action type, so the same campo column
                    // can map to different services for different types.
                    Servicos servicos = new Servicos(activity, tipoAccao);

                    // Scans campo51 to campo70; a column not found gives index -1 and is skipped.
                    for (int j = 51; j <= 70; j++) {
                        String campo = "campo" + j;
                        int indice = cursor.getColumnIndex(campo);
                        if (indice >= 0) {
                            String val = cursor.getString(indice);

                            // The same field value decides whether the service applies and, parsed
                            // as a float with 0 as default, becomes the service quantity.
                            if (TextUtil.toBoolean(val)) {
                                // aplica servico, se existir servico neste campo
                                Servico servico = servicos.getServico(campo);
                                if (servico != null) {
                                    Artigo linhaServico = new Artigo();

                                    String ref = servico.getReferencia();
                                    // The label prefix goes only into the description; the code
                                    // below keeps the bare reference.
                                    if (ref != null && !ref.isEmpty()) {
                                        ref = activity.getString(R.string.artigo) + " " + ref;
                                    }

                                    linhaServico.setCodigo(servico.getReferencia());
                                    linhaServico.setDadoId(dadoId);
                                    linhaServico.setNome(servico.getDescricao());
                                    linhaServico.setDescricao(ref);
                                    linhaServico.setDateTimeLocal(dataInseminacao);
                                    linhaServico.setQuantidade(TextUtil.toFloat(val, 0.0F));

                                    // colocar o servico na lista de servicos da linha correspondente
                                    List<Artigo> artigosExtra = linha.artigosExtra;
                                    artigosExtra.add(linhaServico);
                                }
                            }
                        }
                    }

                    // adicionar a linha a contruir
                    linhasParaEscolher.add(linha);
                }
            }
            // Closed only on the non-null path, after every row has been consumed.
            cursor.close();
        }
    }

    /**
     * Rebuilds the offered types on each call and, as a side effect, sets the current
     * tipoDocumento.
     */
    @Override
    public List<TipoDocumentoInterface> getTiposDocumentos() {
        tiposDocumentos.clear();
        tiposDocumentos.add(TipoDocumento.EMPTY);

        int condicaoComergialId = exploracao.getCondicaoComercialId();
        // Outside commercial condition 179, invoice and invoice-receipt are offered with
        // invoice-receipt preselected; under 179 the talonario is added and nothing is
        // preselected, so validar rejects the document until a type is picked.
        if (condicaoComergialId != 179) {
            tiposDocumentos.add(SellaViaTipoDocumento.FATURA);
            tiposDocumentos.add(SellaViaTipoDocumento.FATURA_RECIBO);
            tipoDocumento = SellaViaTipoDocumento.FATURA_RECIBO;
        } else {
            tiposDocumentos.add(SellaViaTipoDocumento.FATURA);
            tiposDocumentos.add(SellaViaTipoDocumento.FATURA_RECIBO);
            tiposDocumentos.add(SellaViaTipoDocumento.TALONARIO);
            tipoDocumento = TipoDocumento.EMPTY;
        }
        return tiposDocumentos;
    }

    /**
     * Under condition 179, third-party semen alone needs no invoice: e.g. with one origin-2 line
     * and no sub-centre or extra lines this returns false, so validar allows only the talonario.
     * In every other condition any chosen semen or extra article returns true.
     */
    public boolean deveFaturar() {
        int condicaoComergialId = exploracao.getCondicaoComercialId();
        if (condicaoComergialId == 179) {
            if (semenSubCentro.size() > 0 || artigosExtra.size() > 0) {
                return true;
            }
        } else {
            if (semenSubCentro.size() > 0 || semenTerceiro.size() > 0 || artigosExtra.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Auxiliary lists are touched only when the base class actually removed the line; remove on a
     * list that lacks it leaves that list unchanged.
     */
    @Override
    public boolean retirarLinhaEscolhida(Linha linha) {
        boolean retirado = super.retirarLinhaEscolhida(linha);
        if (retirado) {
            // retirar a linha das listas auxiliares
            semenSubCentro.remove(linha);
            semenTerceiro.remove(linha);
            semenLusogenes.remove(linha);
            artigosExtra.remove(linha);
        }
        return retirado;
    }

    /**
     * Returns true only when the base class accepts both the semen line (or its clone) and the
     * paired service line; null input or an origin other than 1 or 2 returns false.
     */
    @Override
    public boolean adicionarLinhaEscolhida(Linha linha) {
        if (linha != null) {
            int tipoArtigo = linha.getTipoArtigo();
            String dadoId = linha.getDadoId();
            // The date must be non-null, because every service subdescription formats it.
            DateTimeBase dateTimeBase = linha.getDateTimeLocal();

            int condicaoComergialId = exploracao.getCondicaoComercialId();
            if (condicaoComergialId == 179) {
                Linha servico = new com.belreza.rcampo2.lib.faturacao.Servico();
                servico.setDadoId(dadoId);
                servico.setDateTimeLocal(dateTimeBase);
                servico.setQuantidade(1.0F);
                servico.setCodigo("3210010"); // servico fixo
                servico.setNome("Serviço: I Artificial - Avença I");
                servico.setDescricao("Serviço 3210010");
                servico.setSubdescricao("Data " + dateTimeBase.str().dateTime());

                switch (tipoArtigo) {
                    case 1:
                        // The semen line is added before its service, so the two sit next to each
                        // other in linhasEscolhidas with the same dadoId, which emissao relies on.
                        if (super.adicionarLinhaEscolhida(linha)) {
                            if (super.adicionarLinhaEscolhida(servico)) {
                                // adicionar a lista de semen de subcentro
                                semenSubCentro.add(linha);

                                // adicionar os artigos extra
                                List<Artigo> artigosExtra = linha.artigosExtra;
                                if (artigosExtra != null && artigosExtra.size() > 0) {
                                    this.artigosExtra.add(linha);
                                }

                                return true;
                            }
                        }
                        break;
                    // Third-party semen flagged as Lusogenes gets the Avença II code instead;
                    // other third-party semen keeps Avença I.
                    case 2:
                        // semen Lusogenes usa o servico Avenca II
                        if (linha.isSemenLusogenes()) {
                            servico.setCodigo("3210011"); // servico fixo
                            servico.setNome("Serviço: I Artificial - Avença II");
                            servico.setDescricao("Serviço 3210011");
                            servico.setSubdescricao("Data " + dateTimeBase.str().dateTime());
                        }

                        if (super.adicionarLinhaEscolhida(linha)) {
                            if (super.adicionarLinhaEscolhida(servico)) {
                                // adicionar a lista de semen de terceiros
                                semenTerceiro.add(linha);

                                // Lusogenes lines are kept in semenLusogenes as well as in
                                // semenTerceiro.
                                if (linha.isSemenLusogenes()) {
                                    // adicionar a lista de semen Lusogenes
                                    semenLusogenes.add(linha);
                                }

                                // adicionar os artigos extra
                                List<Artigo> artigosExtra = linha.artigosExtra;
                                if (artigosExtra != null && artigosExtra.size() > 0) {
                                    this.artigosExtra.add(linha);
                                }

                                return true;
                            }
                        }
                        break;
                }
            } else {
                switch (tipoArtigo) {
                    case 1:
                        // se eh o primeiro servico do subcentro usa o codigo do AP Inicial
                        // no caso contratio usa o AP Seguinte
                        Linha servico = new com.belreza.rcampo2.lib.faturacao.Servico();
                        servico.setDadoId(dadoId);
                        servico.setDateTimeLocal(dateTimeBase);
                        servico.setQuantidade(1.0F);
                        // Ap Inicial is used only when no semen has been chosen yet; e.g. picking
                        // an origin-1 line first gives 3210001, and any later pick of either
                        // origin gives 3210002. Once retirarLinhaEscolhida has emptied both lists,
                        // the next pick gets Ap Inicial again.
                        if (semenSubCentro.size() == 0 && semenTerceiro.size() == 0) {
                            // servico fixo na linha do ap inicial
                            // codigo de artigo no sellavia: 3210001
                            servico.setCodigo("3210001");
                            servico.setNome("Serviço: I Artificial - Ap Inicial");
                            servico.setDescricao("Serviço 3210001");
                            servico.setSubdescricao("Data " + dateTimeBase.str().dateTime());
                        } else {
                            // servico fixo na linha do ap seguinte
                            // codigo de artigo no sellavia: 3210002
                            servico.setCodigo("3210002");
                            servico.setNome("Serviço: I Artificial - Ap Seguinte");
                            servico.setDescricao("Serviço 3210002");
                            servico.setSubdescricao("Data " + dateTimeBase.str().dateTime());
                        }

                        // The && short-circuits: the service is only offered when the semen line
                        // was accepted.
                        if (super.adicionarLinhaEscolhida(linha) && super.adicionarLinhaEscolhida(servico)) {
                            // adicionar a lista de semen de subcentro
                            semenSubCentro.add(linha);

                            // adicionar os artigos extra
                            List<Artigo> artigosExtra = linha.artigosExtra;
                            if (artigosExtra != null && artigosExtra.size() > 0) {
                                this.artigosExtra.add(linha);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        // para este tipo de artigo usa uma copia da linha
                        // sem codigo, preco e iva
                        Linha armazem = linha.getClone();
                        armazem.setCodigo("");
                        armazem.setPrecoUnitario(0.0F);
                        armazem.setIva(0.0F);

                        // se eh o primeiro servico do subcentro usa o codigo do AP Inicial
                        // no caso contratio usa o AP Seguinte
                        Linha servicoImportador = new com.belreza.rcampo2.lib.faturacao.Servico();
                        servicoImportador.setDadoId(dadoId);
                        servicoImportador.setDateTimeLocal(dateTimeBase);
                        servicoImportador.setQuantidade(1.0F);
                        // Same first-pick rule as for origin 1, checked against both lists.
                        if (semenSubCentro.size() == 0 && semenTerceiro.size() == 0) {
                            // servico fixo na linha do ap inicial
                            // codigo de artigo no sellavia: 3210001
                            servicoImportador.setCodigo("3210001"); // servico fixo
                            servicoImportador.setNome("Serviço: I Artificial - Ap Inicial");
                            servicoImportador.setDescricao("Serviço 3210001");
                            servicoImportador.setSubdescricao("Data " + dateTimeBase.str().dateTime());
                        } else {
                            // servico fixo na linha do ap seguinte
                            // codigo de artigo no sellavia: 3210002
                            servicoImportador.setCodigo("3210002"); // servico fixo
                            servicoImportador.setNome("Serviço: I Artificial - Ap Seguinte");
                            servicoImportador.setDescricao("Serviço 3210002");
                            servicoImportador.setSubdescricao("Data " + dateTimeBase.str().dateTime());
                        }

                        // The clone sits directly before servicoImportador with the same dadoId;
                        // if hasCodigo is false for it, emissao uses the clone's name and
                        // description as the free text of that service line.
                        if (super.adicionarLinhaEscolhida(armazem) && super.adicionarLinhaEscolhida(servicoImportador)) {
                            // adicionar a lista de semen de terceiros
                            semenTerceiro.add(linha);

                            // adicionar os artigos extra
                            List<Artigo> artigosExtra = linha.artigosExtra;
                            if (artigosExtra != null && artigosExtra.size() > 0) {
                                this.artigosExtra.add(linha);
                            }

                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first error message found, or null when emission may go ahead.
     */
    @Override
    public String validar(Context context) {
        String msg = super.validar(context);
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }

        // A client without a SellaVia account number can never be emitted, whatever the lines.
        String clienteSellaviaNConta = exploracao.getSellaviaNConta();
        if (clienteSellaviaNConta == null || clienteSellaviaNConta.isEmpty()) {
            return activity.getString(R.string.este_cliente_nao_tem_codigo_nconta);
        }

        // The talonario is accepted only when nothing needs invoicing, and invoice or
        // invoice-receipt only when something does; the EMPTY type passes these three checks.
        boolean deveFaturar = deveFaturar();
        if (tipoDocumento == SellaViaTipoDocumento.TALONARIO && deveFaturar) {
            return activity.getString(R.string.nao_pode_emitir_como_talonario);
        }

        if (tipoDocumento == SellaViaTipoDocumento.FATURA && !deveFaturar) {
            return activity.getString(R.string.nao_pode_emitir_como_fatura);
        }

        if (tipoDocumento == SellaViaTipoDocumento.FATURA_RECIBO && !deveFaturar) {
            return activity.getString(R.string.nao_pode_emitir_como_fatura_recibo);
        }

        return null;
    }

    /**
     * Returns true once the dialog is shown; the actual emission runs later, from the Emitir
     * button, or never if the user cancels.
     */
    @Override
    protected boolean preEmissao() {
        user = User.instance(activity);

        String documentoGlobal = user.getSessionManager().getString("cg_n_doc_global");
        DateTimeBase documentoGlobalAgora = user.getSessionManager().getDateTimeLocal("cg_n_doc_global_data");
        DateTimeLocal now = DateTimeLocal.instance();
        // Today's date goes through onlyDate_2 before the comparison, the same call emissao uses
        // when saving the date.
        now.onlyDate_2();

        // se a data for no passado, mostra a caixa de dialogo, mas sem valor por default
        // se a data for de hoje mostra o ultimo valor introduzido
        if (!documentoGlobalAgora.hasDateTime() || documentoGlobalAgora.compareTo(now) >= 0) {
            documentoOrigem = documentoGlobal;
        } else {
            documentoOrigem = "";
        }

        // Caixa de dialogo
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.numero_do_documento_global);

        editText = new EditText(activity);
        if (documentoOrigem != null && !documentoOrigem.isEmpty()) {
            editText.setText(documentoOrigem);
            editText.setSelection(documentoOrigem.length());
        }

        builder.setView(editText);

        // Cancel only closes the dialog; no emission or listener call follows.
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // The dialog is shown before getButton, and the listener is set on the button itself, so
        // an empty input keeps the dialog open with an error instead of closing it.
        alertDialog = builder.create();
        alertDialog.show();

        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setText(R.string.emitir);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentoOrigem = editText.getText().toString();

                // On a non-empty number: close the dialog, emit, notify the external listener,
                // then run this document's own posEmissao with the same result.
                if (documentoOrigem != null && !documentoOrigem.isEmpty()) {

                    UIUtil.dismiss(alertDialog);
                    editText.setError(null);

                    int emitido = emissao();
                    if (listener != null) {
                        listener.posEmissao(emitido);
                    }
                    posEmissao(emitido);
                } else {
                    editText.setError(activity.getString(R.string.obrigatorio));
                }
            }
        });
        return true;
    }

    /**
     * Returns 1 when SellaVia confirms the document and the dados rows are stamped, 2 on any
     * failure.
     */
    @Override
    public int emissao() {
        // Limpar caches
        documentoController = null;
        documentoIdentificacao = null;
        documentoNumero = null;

        String clienteSellaviaNConta = exploracao.getSellaviaNConta();

        // Nothing is sent unless linhasEscolhidas has at least one line counted under Artigo's
        // class name, the client has an account number and a global number was entered.
        if (linhasEscolhidas.total(Artigo.class.getName()) == 0
                || clienteSellaviaNConta == null || clienteSellaviaNConta.isEmpty()
                || documentoOrigem == null || documentoOrigem.isEmpty()) {

            return 2;
        }

        final User user = User.instance(activity);

        // Codigo conta
        String nconta = clienteSellaviaNConta;

        // Numero do documento global
        String ndocOrigem = documentoOrigem;

        // Tipo de Documento
        int ndocfa = tipoDocumento.getCodigo(user);

        // Documento a enviar para o SellaVia
        com.sellavia.erpretailsdk.contracts.Documento doc = new com.sellavia.erpretailsdk.contracts.Documento();
        doc.nconta = nconta;
        doc.ndocfa = ndocfa;
        doc.ndocOrigem = ndocOrigem;
        doc.linhas = new ArrayList<>();

        Linha linhaCabecalho = null;

        List<String> dadosIds = new ArrayList<>();
        // Lines with a code become document lines; a line without a code is held as the header for
        // the next line. Its name and description replace that line's free text only when both
        // share the dadoId, e.g. clone (no code, dado 7) then service 3210001 (dado 7) give one
        // document line, 3210001, whose text comes from the clone.
        for (Linha linha : linhasEscolhidas.getList()) {
            if (linha.hasCodigo()) {

                DocumentoLinha linhaDoc = new DocumentoLinha();

                linhaDoc.nartigo = linha.getCodigo();
                linhaDoc.nome = linha.getNome(); // nome artigo
                linhaDoc.textolivre = linha.getDescricao();
                linhaDoc.qtd1 = linha.getQuantidade();

                String dadoId = linha.getDadoId();
                // Coded lines without a dadoId are left out of the document.
                if (dadoId != null && !dadoId.isEmpty()) {

                    // linha anterior era o cabecalho do servico
                    // e temos de juntar ao artigo como identificacao
                    if (linhaCabecalho != null && linhaCabecalho.isDadoId(dadoId)) {
                        linhaDoc.textolivre = linhaCabecalho.getNomeDescricao();
                        linhaCabecalho = null;
                    }

                    // adiciona ao documento
                    doc.linhas.add(linhaDoc);

                    // adiciona o dado para marcar
                    if (!dadosIds.contains(dadoId)) {
                        dadosIds.add(dadoId);
                    }
                }

            } else {
                // linha sem codigo, serve de cabecalho da linha seguinte
                linhaCabecalho = linha;
            }
        }

        // Enviar IAs para o central gest
        try {
            // Any exception from the SDK is shown in an error dialog and returns 2; the global
            // number is then not saved.
            final ContentResolver contentResolver = activity.getContentResolver();
            documentoController = new DocumentoController();
            documentoIdentificacao = documentoController.sendDocumento(contentResolver, doc);
            // E.g. ndocfa 1, nnumer 25, ndocumento 301 gives "1.25.301".
            documentoNumero = String.format(Locale.getDefault(), "%d.%d.%d", documentoIdentificacao.ndocfa, documentoIdentificacao.nnumer, documentoIdentificacao.ndocumento);

            // guarda o numero de documento global
            user.getSessionManager().put("cg_n_doc_global", documentoOrigem);
            user.getSessionManager().put("cg_n_doc_global_data", DateTimeLocal.instance().onlyDate_2().str().date());
        } catch (Exception e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.erro);
            builder.setMessage(e.getMessage());
            builder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return 2;
        }

        // Finalmente se sucedeu
        if (documentoNumero != null && !documentoNumero.isEmpty()
                && documentoIdentificacao != null
                && documentoIdentificacao.ndocfa > 0
                && documentoIdentificacao.nnumer > 0
                && documentoIdentificacao.ndocumento > 0) {

            ContentValues values = new ContentValues();
            // Writing doc_id and doc_data makes the next fetch list these rows among the emitted
            // lines; status_sync is also set.
            values.put("doc_id", documentoIdentificacao.mbfaccbid); // ligar ao id do documento que vai ficar ligado ao dados
            values.put("doc_numero", documentoNumero);
            values.put("doc_data", DateTimeLocal.instance().toString());
            values.put("status_sync", Boolean.TRUE);
            user.getDatabase().update("dados", "_id IN (" + ListUtil.implode(", ", dadosIds) + ")", values);

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.documento_emitido);
            builder.setMessage(R.string.pretende_abrir_o_documento_no_sellavia_para_imprimir);
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Print hands mbfaccbid to the SellaVia print dialog through an intent action; without
            // an id only a toast is shown.
            builder.setPositiveButton(R.string.imprimir, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (documentoIdentificacao != null
                            && documentoIdentificacao.mbfaccbid != null && !documentoIdentificacao.mbfaccbid.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setAction("com.sellavia.retail.PRINT_DOCUMENT_DIALOG");
                        intent.putExtra("MBFACCBID", documentoIdentificacao.mbfaccbid);
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, R.string.nao_foi_possivel_abrir_documento_codigo_em_falta, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            // Sync opens Sincronizacao with FLAG_ACTIVITY_CLEAR_TOP and finishes the current
            // activity.
            builder.setNeutralButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(activity, Sincronizacao.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
            builder.show();
            return 1;
        }

        // Reached when the send returned without throwing but the identification failed the checks
        // above.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.erro);
        builder.setMessage(R.string.nao_foi_possivel_emitir_o_documento);
        builder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
        return 2;
    }
}
