/*
 * Abstract billing document that holds the lines available, chosen and issued for one client
 * exploracao, and drives issuing through a fixed sequence of hooks. Chosen lines are tracked
 * twice: in linhasEscolhidas for counts and totals, and in dadoIdArtigos grouped by dadoId
 * together with their extra articles. Adding and removing should go through
 * adicionarLinhaEscolhida and retirarLinhaEscolhida so both stay in step. emitir runs the caller's
 * preEmissao, then the subclass's, then emissao and both posEmissao hooks. Subclasses supply
 * fetch, the document types and the actual issuing, and Instance picks the subclass.
 */
package com.belreza.rcampo2.lib.faturacao;

import android.app.Activity;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.faturacao.sellaVia.SellaVia;
import com.belreza.rcampo2.lib.faturacao.sellaVia.SellaViaDocumento;
import com.belreza.rcampo2.lib.faturacao.models.TipoDocumento;
import com.belreza.rcampo2.lib.faturacao.models.TipoDocumentoInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

abstract public class Documento {

    protected Listener listener = null;
    protected Database database;
    protected Activity activity;
    protected Exploracao exploracao;
    /**
     * Issued lines; nothing in this class adds to it, it is only exposed through linhasEmitidas().
     */
    protected Linhas linhasEmitidas = new Linhas();
    /**
     * Candidate lines; isEmpty looks only at its Artigo count.
     */
    protected Linhas linhasParaEscolher = new Linhas();
    /**
     * Mirrors every line held in the dadoIdArtigos groups, including extra articles, so counts and
     * price totals can be read without walking the map.
     */
    protected Linhas linhasEscolhidas = new Linhas();
    protected TipoDocumentoInterface tipoDocumento;
    /**
     * Indexed by setTipoDocumento; this class never fills it.
     */
    protected List<TipoDocumentoInterface> tiposDocumentos = new ArrayList<>();
    /**
     * <dadoId, List<Linha>>
     */
    protected LinkedHashMap<String, List<Linha>> dadoIdArtigos = new LinkedHashMap<>();

    /**
     * A preEmissao returning true cancels the issue, and posEmissao receives the id that emissao
     * returned.
     */
    public interface Listener {
        boolean preEmissao();
        void posEmissao(int id);
    }

    /**
     * The database comes from the current user's session; exploracao stays null until setCliente
     * is called.
     */
    public Documento(Activity activity){
        this.activity = activity;
        database = User.instance(activity).getDatabase();
    }

    /**
     * Returns null when there is no user, the account lacks SellaVia, tipoAccao is not in
     * INSEMINACOES_ARTIFICIAIS, or SellaVia is unavailable.
     */
    public static Documento Instance(Activity activity, int tipoAccao){
        Documento documento = null;
        User user = User.instance(activity);
        if(user == null)
            return documento;

        if(user.comSellaVia()){
            // ArrayUtils.indexOf returns -1 when tipoAccao is absent, so only action types listed
            // as artificial inseminations get a document.
            if(ArrayUtils.indexOf(Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS, tipoAccao) >= 0){
                if(SellaVia.isAvailable(activity)) documento = new SellaViaDocumento(activity);
            }
        }
        return documento;
    }

    public void setCliente(String id, String nome){
        exploracao = new Exploracao(activity, id, nome);
    }

    public Exploracao getExploracao(){
        return exploracao;
    }

    /**
     * Returns 0 when either pre hook vetoes, otherwise whatever emissao returns. On the way in the
     * caller's listener runs before the subclass hook, and on the way out before posEmissao. The
     * listener stays in the field after the call.
     */
    public int emitir(Listener listener){

        this.listener = listener;

        if(listener != null){
            if(listener.preEmissao())
                return 0; // (1) CASO O PREEMISSAO RETORNE TRUE NAO EMITE
        }

        if(preEmissao())
            return 0;     // (2) CASO PREEMISSAO RETORNE TRUE NAO EMITE

        int documetoId = emissao();

        if(this.listener != null){
            this.listener.posEmissao(documetoId);
        }

        posEmissao(documetoId);
        return documetoId;
    }

    /**
     * Any index outside 0..size-1 clears the selection to null. For example, index 3 with three
     * types, or any index on an empty list, gives null.
     */
    public void setTipoDocumento(int index){
        if(index >= 0 && tiposDocumentos.size() > 0 && index < tiposDocumentos.size()){
            tipoDocumento = tiposDocumentos.get(index);
        }
        else
            tipoDocumento = null;
    }

    public TipoDocumentoInterface getTipoDocumento(){
        return tipoDocumento;
    }

    /**
     * Returns false for a null line, a blank dadoId, or the same line already in its group. A new
     * dadoId creates a group, while an existing one gets the line appended. The artigosExtra are
     * added to both the group and linhasEscolhidas only when the line itself was placed, so a
     * repeated add does not duplicate them.
     */
    public boolean adicionarLinhaEscolhida(Linha linha){
        boolean posicionado = false;
        if(linha == null)
            return posicionado;

        String i = linha.getDadoId();
        if(i == null || i.isEmpty())
            return posicionado;

        List<Linha> list = dadoIdArtigos.get(i);
        if(list == null){
            list = new ArrayList<>();
            list.add(linha);
            dadoIdArtigos.put(i, list);
            posicionado = linhasEscolhidas.add(linha);
        }
        else{
            if(!list.contains(linha)){
                list.add(linha);
                posicionado = linhasEscolhidas.add(linha);
            }
        }

        if(posicionado){
            if(linha.artigosExtra != null && linha.artigosExtra.size() > 0){
                for (Artigo artigo : linha.artigosExtra) {
                    linhasEscolhidas.add(artigo);
                    list.add(artigo);
                }
            }
        }
        return posicionado;
    }

    /**
     * Removes the whole dadoId group, so every line and extra article sharing that dadoId leaves
     * linhasEscolhidas, not only the given line. Returns true for any non-null line, even one
     * never chosen or with a blank dadoId.
     */
    public boolean retirarLinhaEscolhida(Linha linha){

        if(linha == null)
            return false;

        String i = linha.getDadoId();
        if(i != null && !i.isEmpty()){

            List<Linha> list = dadoIdArtigos.get(i);
            if(list != null && list.size() > 0){
                for (Linha l : list) {
                    linhasEscolhidas.remove(l);
                }
            }
            dadoIdArtigos.remove(i);
            // This line is harmless when the group already removed the line, because Linhas.remove
            // adjusts counts only when something was actually removed.
            linhasEscolhidas.remove(linha);
        }

        return true;
    }

    public boolean linhaEscolhida(Linha linha){
        if(linha != null)
            return linhaEscolhida(linha.getDadoId());
        return false;
    }

    /**
     * A dadoId counts as chosen while its group exists, whichever line of the group was passed.
     * Keys are case-sensitive here, unlike Linha.isDadoId.
     */
    public boolean linhaEscolhida(String dadoId){
        if(dadoId != null && !dadoId.isEmpty())
            return dadoIdArtigos.containsKey(dadoId);
        return false;
    }

    /**
     * Returns the live group list, so changes to it reach dadoIdArtigos but not linhasEscolhidas.
     * Returns null for a blank or unknown dadoId.
     */
    public List<Linha> getLinhasEscolhidas(String dadoId){
        if(dadoId != null && !dadoId.isEmpty()){
            if(dadoIdArtigos.containsKey(dadoId))
                return dadoIdArtigos.get(dadoId);
        }

        return null;
    }

    /**
     * Lists the keys of dadoIdArtigos, meaning the dadoIds of the chosen groups, in the order they
     * were first chosen.
     */
    public ArrayList<String> getDadosIdsEmitidos(){
        ArrayList<String> ids = new ArrayList<>();

        if(dadoIdArtigos != null && dadoIdArtigos.size() > 0){
            for (String dadoId : dadoIdArtigos.keySet()) {
                ids.add(dadoId);
            }
        }

        return ids;
    }

    /**
     * Counts only lines whose exact runtime class is Artigo, since Linhas keys by
     * getClass().getName(). Servico or Cabecalho candidates alone still leave the document empty.
     */
    public boolean isEmpty() {
        return linhasParaEscolher.total(Artigo.class.getName()) == 0;
    }

    /**
     * Sums every chosen line, extra articles included.
     */
    public float precoTotalComIva(){
        return linhasEscolhidas.getPrecoTotalComIva();
    }

    /**
     * Returning true cancels emitir. emissao returns the issued document id, and posEmissao then
     * receives it, doing nothing by default.
     */
    abstract protected boolean preEmissao();
    abstract public int emissao();
    protected void posEmissao(int id){}

    abstract public void fetch();
    abstract public List<TipoDocumentoInterface> getTiposDocumentos();

    public Linhas linhasParaEscolher(){
        return linhasParaEscolher;
    }

    public Linhas linhasEmitidas(){
        return linhasEmitidas;
    }

    public Linhas linhasEscolhidas(){
        return linhasEscolhidas;
    }

    /**
     * Returns null when valid, otherwise the message for the first failed check: at least one
     * Artigo chosen, then a document type other than null or TipoDocumento.EMPTY.
     */
    public String validar(Context context) {
        String msg = null;
        if(linhasEscolhidas.total(Artigo.class.getName()) == 0){
            msg = context.getString(R.string.escolha_pelo_menos_um_artigo);
        }
        else{
            if(tipoDocumento == null || tipoDocumento == TipoDocumento.EMPTY){
                msg = context.getString(R.string.escolha_um_tipo_de_documento);
            }
        }

        return msg;
    }
}
