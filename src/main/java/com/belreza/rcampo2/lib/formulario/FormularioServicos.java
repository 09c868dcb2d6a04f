/*
 * Manages the service identity of a form: the label shown for it, the list of available services,
 * the current service id and the latest service plan for the form's holding and type. initialize
 * must run before getServicos or getServico can return anything, because it builds the Servicos
 * list. A new id is either the plain label or the label followed by a number taken from the first
 * group's items. Loading an empty record creates such an id and fetches a plan, while a stored
 * record supplies its own animal value. What happens after saving is read as an integer code from
 * the depois_de_gravar_servico permission.
 */
package com.belreza.rcampo2.lib.formulario;

import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.servico.Servico;
import com.belreza.rcampo2.lib.formulario.servico.Servicos;
import com.belreza.rcampo2.lib.util.TextUtil;

public class FormularioServicos
{
    private final Formulario formulario;
    private String servicoId;
    private String label;
    private boolean novoServico;
    private Servicos servicos;
    private boolean isTipoServicos;

    private Record plano;

    public FormularioServicos(Formulario formulario) {
        this.formulario = formulario;
        // Resource label by default; initialize replaces it when servico_nome is configured.
        label = formulario.getString(R.string.servico);
    }

    public void initialize()
    {
        servicos = new Servicos(formulario, formulario.tipo);
        // A null, empty or whitespace-only servico_nome keeps the resource label.
        String servicoNome = formulario.tipoAccaoPermissoes.get("servico_nome").getString();
        if(servicoNome != null){
            servicoNome = servicoNome.trim();
        }
        if(servicoNome != null && !servicoNome.isEmpty()){
            label = servicoNome;
        }
    }

    public String getLabel()
    {
        if(label != null && !label.isEmpty()){
            return label;
        }
        return "";
    }

    public Servicos getServicos(){
        return servicos;
    }

    public Servico getServico(String servicoId){
        // Returns null without asking Servicos when the list is missing or empty or the id is
        // blank.
        if(servicos == null || servicos.size() == 0 || servicoId == null || servicoId.isEmpty()){
            return null;
        }
        return servicos.getServico(servicoId);
    }

    public String getServicoDescricao(String servicoId){
        Servico servico = getServico(servicoId);
        if(servico != null && servico.hasDescricao()){
            return servico.getDescricao();
        }
        return null;
    }

    public FormularioServicos setTipoServicos(boolean tipoServicos) {
        isTipoServicos = tipoServicos;
        return this;
    }

    public boolean isTipoServicos(){
        return isTipoServicos;
    }

    public boolean depoisDeGravarAbrirNovo(){
        // The three depois_de_gravar methods test the same integer: 0 opens a new service, 1 keeps
        // the form open and 2 clears it. Any other value makes all three false.
        return formulario.tipoAccaoPermissoes.get("depois_de_gravar_servico").getInt() == 0;
    }

    public boolean depoisDeGravarManterAberto(){
        return formulario.tipoAccaoPermissoes.get("depois_de_gravar_servico").getInt() == 1;
    }

    public boolean depoisDeGravarLimparFormulario(){
        return formulario.tipoAccaoPermissoes.get("depois_de_gravar_servico").getInt() == 2;
    }

    public FormularioServicos abrirNovoServico(){

        Record record = null;

        // With the registo_unico_diario_exploracao permission, the dados row with the highest _id
        // that matches the form's record filter is reopened. Otherwise record stays null and load
        // starts a new service.
        if(formulario.tipoAccaoPermissoes.get("registo_unico_diario_exploracao").permite()){
            String sql = "SELECT * FROM dados WHERE " + formulario.formularioRegisto.buildSql() + " ORDER BY _id DESC LIMIT 1";
            record = formulario.database.simple(sql);
        }

        return load(record);
    }

    public FormularioServicos load(Record record)
    {
        String animalId = null;
        Record plano = null;

        // A null or empty record means a new service: a fresh id is built and the plan is fetched
        // (loadPlano also stores it in the field). A stored record gives its animal column as the
        // id and passes a null plan.
        if(record == null || record.size() <= 0){
            animalId = novoServicoId();
            plano = loadPlano();
        }
        else{
            animalId = record.getOpt("animal");
        }

        formulario.load(animalId,record,plano);

        return this;
    }

    public String getServicoId(){
        return  servicoId;
    }

    public String novoServicoId(){

        int codigo;

        // In single-record mode the id is fixed, as the label or else the action title, and never
        // gets a number.
        if(formulario.tipoAccaoPermissoes.get("registo_unico_diario_exploracao").permite()){

            if(label != null && !label.isEmpty()){
                return label;
            }
            return formulario.getTipoAccaoTitulo();
        }

        // The number starts at the first group's item count, rises to the largest trailing number
        // found on any item's animalId, and then goes up by one. Example: label Servico and two
        // items "Servico 3" and "Servico 7" give max(2,3,7)=7, so the id is "Servico 8". An empty
        // or missing group gives 1.
        Grupos grupos = formulario.formularioGrupos.getGrupos();

        Grupo grupo = grupos.getGrupo(0);

        if(grupo == null || grupo.size() <= 0){
            codigo = 0;
        }
        else{
            /* Ficar com o tamanho do grupo */
            codigo = grupo.size();
            /* Obter tamanho maximo de codigo dos items */
            for(Item item: grupo.getItems()){
                /* Se o item animalId tiver algum numero no final este e considerado como codigo */
                String codigoString = TextUtil.regex(item.animalId, "\\s+\\d+$");
                if(codigoString == null || codigoString.isEmpty()){
                    /* continuar para o proximo item */
                    continue;
                }
                codigo = Math.max(codigo,TextUtil.toInt(codigoString.trim()));
            }
        }

        /* Incrementar o codigo */
        codigo++;

        if(label != null && !label.isEmpty()){
            return label + " " + codigo;
        }
        else{
            return String.valueOf(codigo);
        }
    }

    public boolean hasServicoId()
    {
        return TextUtil.have(servicoId);
    }

    public Record getPlano(){
        return plano;
    }

    public Record loadPlano()
    {
        // Newest plan by data_acont for this holding (nif and marca escaped) and this form type.
        // The row is kept in plano as well as returned.
        String sql = "SELECT * FROM planos_servico"
            + " WHERE criador = " + DatabaseUtils.sqlEscapeString(formulario.exploracao.optNif())
            + " AND expl = " + DatabaseUtils.sqlEscapeString(formulario.exploracao.optMarca())
            + " AND tipo = " + formulario.tipo
            + " ORDER BY data_acont DESC LIMIT 1"
        ;

        plano = formulario.database.simple(sql);

        return plano;
    }

    public FormularioServicos load(String servicoId, Record plano)
    {
        // A blank id marks a new service, with a generated id and a freshly loaded plan. A given
        // id keeps the caller's plan, which may be null.
        if(servicoId == null || servicoId.isEmpty()){
            this.servicoId = novoServicoId();
            novoServico = true;
            this.plano = loadPlano();
        }
        else{
            this.servicoId = servicoId;
            this.plano = plano;
        }

        return this;
    }

    public FormularioServicos clear()
    {
        // Only the id and the plan are reset; label, servicos and the flags keep their values.
        servicoId = null;
        plano = null;

        return this;
    }
}
