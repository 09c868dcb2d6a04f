package com.belreza.rcampo2.lib.formulario.grupo;

import android.content.ContentValues;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.ContrasteFrisia;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampos;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

/**
 * Elemento que pertence a qualquer grupo:<br>
 * - Grupo dos animais seleccionados<br>
 * - Grupo por classificação<br>
 * - Grupo por estado<br>
 * - Grupos criados pelo Utilizador<br>
 */
public class Item {

    /**
     * Id da TP-1000
     */
    public String tp1000Id;
    /**
     * Linha completa estruturada da Exploração TP-1000
     */
    public Record tp1000;

    public String planoId;

    /**
     * Id do dado do banco de dados de onde veio
     */
    public String dadoId;
    /**
     * Id do dado temporal durante a criação/alteração
     */
    public int dadoTempId;
    /**
     * Momento dadoTempId iniciado ou alterado
     */
    public DateTimeLocal dadoTempDataRegisto;
    /**
     * Sequência no dia em que foi registado
     */
    public int dadoDiaSequencia;
    /**
     * Se foi o último dado do dia
     */
    public boolean dadoDiaUltimo;
    /**
     * Momento atribuido ao dado (data, hora e fuso horário)
     */
    public DateTimeLocal dadoDataRegisto;
    public Contraste contraste;

    /**
     * Identificação do animal
     */
    public String animalId;

    /**
     * Texto a exibir<br>
     * Exemplo:<br>
     * "123451234563456" (número do animal)<br>
     */
    public String text;

    /**
     * guarda a ocorrência encontrada nos dados
     */
    public List<String> ocorrenciaCampo;
    private List<String> reverCampos;

    public List<GrupoUtilizador> gruposDoUtilizador;

    /**
     * Se o item é temporário
     */
    public boolean temporario;
    /**
     * Sequencia do item na lista temporária
     */
    public int temporarioSequencia;

    public Item(String text) {
        this.tp1000Id = null;
        this.animalId = null;
        this.text = text;

        // Both constructors create the lists and dates, so these are non-null after construction.
        this.gruposDoUtilizador = new ArrayList<>();
        this.ocorrenciaCampo = new ArrayList<>();
        this.reverCampos = new ArrayList<>();

        this.dadoDataRegisto = DateTimeLocal.instance(null);
        this.dadoTempDataRegisto = DateTimeLocal.instance(null);
    }

    public Item(String tp1000Id, String animalId, String text) {
        this.tp1000Id = tp1000Id;
        this.animalId = animalId;
        this.text = text;

        this.gruposDoUtilizador = new ArrayList<>();
        this.ocorrenciaCampo = new ArrayList<>();
        this.reverCampos = new ArrayList<>();

        this.dadoDataRegisto = DateTimeLocal.instance(null);
        this.dadoTempDataRegisto = DateTimeLocal.instance(null);
    }

    /**
     * @return this.dadoId como inteiro
     */
    public int getDadoIdAsInt() {
        return TextUtil.toInt(this.dadoId);
    }

    public void setTp1000(Record tp1000) {
        this.tp1000 = tp1000;
    }

    /**
     * Define as ocorrencias dos campos identificados que retornaram algo
     * @param dados Record ou ContentValues<br>
     *              se null ou objecto sem nada limpa a ocorrencia existentes
     */
    public Item setOcorrencia(Object dados) {
        this.ocorrenciaCampo.clear();
        this.reverCampos.clear();
        // Data that is neither a Record nor ContentValues is ignored, leaving both lists empty.
        if (dados != null) {
            if (dados instanceof Record) {
                Record record = (Record) dados;
                // This replaces the list object rather than filling it, so a list obtained earlier
                // from getReverCampos stays empty after the clear above.
                this.reverCampos = record.getMatches("rever_campos", "campo\\d+");
                // The break keeps only the first name in OCORRENCIAS order whose value is
                // non-empty and not "0", so ocorrenciaCampo holds at most one entry and the list
                // order decides which one wins.
                for (String nome : ContrasteFrisia.OCORRENCIAS) {
                    String valor = record.get(nome);
                    if (valor ==null || valor.isEmpty() || valor.equalsIgnoreCase("0")) continue;
                    this.ocorrenciaCampo.add(nome);
                    break;
                }
            } else if (dados instanceof ContentValues) {
                ContentValues values = (ContentValues) dados;
                this.reverCampos = StringUtil.stringMatcher(values.getAsString("rever_campos"), "campo\\d+");
                for (String nome : ContrasteFrisia.OCORRENCIAS) {
                    String valor = values.getAsString(nome);
                    if (valor ==null || valor.isEmpty() || valor.equalsIgnoreCase("0")) continue;
                    this.ocorrenciaCampo.add(nome);
                    break;
                }
            }
        }
        return this;
    }

    public Item setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Define como temporário
     */
    public Item setTemporario(boolean temporario) {
        this.temporario = temporario;
        return this;
    }

    /**
     * Define o temporarioSequencia
     */
    public Item setTemporarioSequencia(int temporarioSequencia) {
        this.temporarioSequencia = temporarioSequencia;
        return this;
    }

    /**
     * Obtem os títulos dos campos a rever na acção comprimida
     * @param formularioCampos ou Formulario
     * @return títulos dos campos ou vazio se nenhum
     */
    public String getReverCamposTitulos(Object formularioCampos) {
        FormularioCampos campos;
        if (formularioCampos !=null && formularioCampos instanceof Formulario) {
            campos = ((Formulario) formularioCampos).formularioCampos;
        } else if (formularioCampos !=null && formularioCampos instanceof FormularioCampos) {
            campos = (FormularioCampos) formularioCampos;
        } else {
            campos = null;
        }
        String diz = "";
        if (campos !=null) {
            List<String> campoIds = this.getReverCampos();
            if (campoIds !=null && campoIds.size()>0) {
                for (String id : campoIds) {
                    String label = campos.getCampoLabel(id);
                    if (label ==null || label.isEmpty()) continue;
                    if (!diz.isEmpty()) diz += ", ";
                    diz += label;
                }
                // The prefix is added whenever there are ids, even if every id lacked a label,
                // giving the prefix followed by a lone space. Only the labels are lowercased, not
                // the prefix.
                diz = campos.formulario.getString(R.string.rever) + " " + diz.toLowerCase();
            }
        }
        return diz;
    }

    /**
     * Obtem a lista das referências aos campos a serem revistas em todos os animis a serem editados em conjunto
     */
    public List<String> getReverCampos() {
        // This returns the stored list itself, so changes made by the caller alter this item. A
        // fresh, unstored list is returned only when the field is null.
        return this.reverCampos ==null ? new ArrayList<String>() : this.reverCampos;
    }

    /**
     * Este contraste (o momento) tem campos a rever pelo utilizador?
     */
    public boolean reverCampos() {
        return this.reverCampos!=null && this.reverCampos.size()>0;
    }

    /**
     * Tem o item pelo menos uma ocorrencia
     * @param ocorrenciaCodigo Isto: 'sem_ocorrencia' ou isto 'IN_Intensidade'
     * @return true or false
     */
    public boolean comOcorrencia(String ocorrenciaCodigo) {
        // A null or empty code always gives false.
        return this.ocorrenciaCampo != null && !this.ocorrenciaCampo.isEmpty() && ocorrenciaCodigo != null && !ocorrenciaCodigo.isEmpty() && this.ocorrenciaCampo.contains(ocorrenciaCodigo);
    }

    /**
     * O animalId deste item corresponde ao aninalId passado
     * @return true or false
     */
    public boolean isAnimalId(String animalId) {
        // The comparison ignores case. It is false when either id is null or empty.
        return this.hasAnimalId() && animalId !=null && this.animalId.equalsIgnoreCase(animalId);
    }

    /**
     * O dadoDiaSequencia deste item corresponde ao diaSequencia passado
     * @return true or false
     */
    public boolean isDiaSequencia(int diaSequencia) {
        return this.dadoDiaSequencia == diaSequencia;
    }

    /**
     * Verifica se o item tem o contraste feito nesse momento do dia
     * @param momento do contraste - se null ou EMPTY devolve true
     * @return Devolve false se não tem dadoId<br>
     * Devolve true se não tem contraste<br>
     * Devolve true se não tem o momento<br>
     * Caso contrário devolve o feito desse momento<br>
     */
    public boolean feito(ContrasteMomento momento) {
        // The order of checks matters. An empty moment returns true before dadoId is looked at, so
        // an item without a record still counts as done for a null moment, but not for a real one.
        if (momento ==null || momento== ContrasteMomento.EMPTY) {
            return true;
        } else if (!this.hasDadoId()) {
            return false;
        } else if (!this.hasContraste()) {
            return true;
        } else {
            Contraste.Momento momentoDoContraste =this.contraste.get(momento);
            if (momentoDoContraste ==null) {
                return true;
            } else {
                return momentoDoContraste.feito();
            }
        }
    }

    /**
     * Obtem todos os grupos do utilizador em que está este item
     * @return List<Grupo> da lista de grupos
     */
    public List<Grupo> getGruposDoUtilizador() {
        List<Grupo> grupos = new ArrayList<Grupo>();
        if (this.gruposDoUtilizador.size() > 0) {
            for (GrupoUtilizador g : this.gruposDoUtilizador) {
                grupos.add(g.grupo);
            }
        }
        return grupos;
    }

    /**
     * Adiciona o grupo do utilizador ao item, na sua aplicabilidade na ordem de acontecimento
     *  e aponta de lá para este (item)
     * @param grupo Grupo do utilizador a ser associado
     * @param sequencia da ordem de acontecimento dentro do grupo
     */
    public Item adicionaGrupoDoUtilizador(Grupo grupo, Integer sequencia) {
        // Groups that are not user groups are ignored. An existing link keeps its old sequence;
        // setGrupoDoUtilizadorSequencia changes it.
        if (grupo !=null && grupo.isGrupoDoUtilizador()) {
            if (!this.hasGrupoDoUtilizador(grupo)) {
                this.gruposDoUtilizador.add(new GrupoUtilizador(grupo, sequencia));
            }
            // The back-link to the group is added on every call, even when this item already lists
            // the group.
            grupo.add(this);
        }
        return this;
    }

    /**
     * Verifica se tem este grupo do utilizador
     * @return true or false
     */
    public boolean hasGrupoDoUtilizador(Grupo grupo) {
        if (this.gruposDoUtilizador.size() > 0 && grupo !=null) {
            for (GrupoUtilizador g : this.gruposDoUtilizador) {
                // Groups are matched by identity, not equals, so two distinct Grupo objects never
                // match each other.
                if (g.grupo == grupo) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Obtem o grupo do utilizador
     * @param grupo que deve ser comparado
     * @return {@code null} ou GrupoUtilizador
     */
    public GrupoUtilizador getGrupoDoUtilizador(Grupo grupo) {
        if (this.gruposDoUtilizador.size() > 0 && grupo !=null) {
            for (GrupoUtilizador g : this.gruposDoUtilizador) {
                if (g.grupo == grupo) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Obtem o grupo do utilizador e respectiva sequencia
     * @param grupo que deve ser comparado
     * @return {@code null} ou sequencia do grupo do utilizador
     */
    public Integer getSequenciaNoGrupoDoUtilizador(Grupo grupo) {
        GrupoUtilizador gu = this.getGrupoDoUtilizador(grupo);
        // This returns null both when the item is not in the group and when the link has no
        // sequence.
        return gu !=null && gu.sequencia !=null ? gu.sequencia : null;
    }

    /**
     * Remove o item deste grupo do utilizador e vice versa
     * @param grupo do Utilizador
     */
    public Item removeGrupoDoUtilizador(Grupo grupo) {
        if (grupo !=null) {
            GrupoUtilizador gu = this.getGrupoDoUtilizador(grupo);
            if (gu !=null) this.gruposDoUtilizador.remove(gu);
            // The group is asked to drop this item even when no link was found on this side.
            grupo.remove(this);
        }
        return this;
    }

    /**
     * Define os dados na forma da lista
     * @param dados (opcional) para as ocorrencias
     */
    public Item setDado(String _id, int dia_sequencia, boolean dia_ultimo, DateTimeLocal dataRegisto, Object dados) {
        this.dadoId = _id;
        this.dadoDiaSequencia = dia_sequencia;
        this.dadoDiaUltimo = dia_ultimo;
        // This keeps dadoDataRegisto non-null, which toString relies on whenever dadoId is set.
        this.dadoDataRegisto = dataRegisto ==null ? DateTimeLocal.instance(null) : dataRegisto;
        this.setOcorrencia(dados);
        return this;
    }

    /**
     * Define os dados
     */
    public Item setDado(Record dado) {
        // A null or empty record leaves every field unchanged, occurrences included, unlike the
        // other overload, which clears them.
        if (dado !=null && dado.size()>0) {
            this.dadoId = dado.get("_id");
            this.dadoDiaSequencia = dado.getAsInt("dia_sequencia");
            this.dadoDiaUltimo = dado.getAsBoolean("dia_ultimo");
            // The registration moment is read from the "timezone" column.
            this.dadoDataRegisto = dado.getAsDateTimeLocal("timezone");
            this.setOcorrencia(dado);
        }
        return this;
    }

    /**
     * Define os dados temporários
     */
    public Item setDadoTemp(int id, DateTimeLocal dataRegisto) {
        this.dadoTempId = id;
        if (dataRegisto == null) {
            this.dadoTempDataRegisto = DateTimeLocal.instance(null);
        } else {
            this.dadoTempDataRegisto = dataRegisto;
        }
        return this;
    }

    /**
     * Limpa o dado
     */
    public Item clearDado() {
        // Passing null data also empties ocorrenciaCampo and reverCampos through setOcorrencia.
        this.setDado(null, 0, false, null, null);
        this.ocorrenciaCampo.clear();
        if (this.contraste != null) {
            // The contraste object is emptied in place and stays attached, so hasContraste still
            // returns true.
            this.contraste.clear();
        }
        return this;
    }

    /**
     * Limpa o dado temporário
     */
    public Item clearDadoTemp() {
        this.dadoTempId = 0;
        // Unlike setDadoTemp, this leaves the date null, so code reading dadoTempDataRegisto after
        // a clear must handle null.
        this.dadoTempDataRegisto = null;
        return this;
    }

    /**
     * Define o planoId
     */
    public Item setPlano(String planoId) {
        this.planoId = planoId;
        return this;
    }

    /**
     * Define o contraste
     */
    public Item setContraste(Contraste contraste) {
        this.contraste = contraste;
        return this;
    }

    /**
     * Tem o item a TP-1000 com a data de saida?
     * @return TRUE ou FALSE
     */
    public boolean comDataSaida() {
        // A missing TP-1000 record is treated as having no exit date. A null from getOpt is
        // handled below.
        String data_saida =this.tp1000 !=null ? this.tp1000.getOpt("data_saida") : "";
        return !(data_saida ==null || data_saida.isEmpty());
    }

    public DateTimeLocal getDataRegisto() {
        return this.dadoDataRegisto;
    }

    public boolean hasDadoId() {
        return TextUtil.have(this.dadoId);
    }

    public boolean hasDadoTempId() {
        // Zero, the value clearDadoTemp sets, and negative ids count as no temporary record.
        return this.dadoTempId > 0;
    }

    public boolean hasPlanoId() {
        return TextUtil.have(this.planoId);
    }

    public boolean hasContraste() {
        return this.contraste !=null;
    }

    public boolean hasAnimalId() {
        return TextUtil.have(this.animalId);
    }

    /**
     * Define a sequência do grupo do utilizador no item
     * @param grupo grupo do utilizador
     * @param sequencia ordem
     * @return Esta instância
     */
    public Item setGrupoDoUtilizadorSequencia(Grupo grupo, Integer sequencia) {
        GrupoUtilizador grupoDoUtilizador = this.getGrupoDoUtilizador(grupo);
        if (grupoDoUtilizador != null) {
            // Nothing changes if this item is not linked to the group.
            grupoDoUtilizador.sequencia = sequencia;
        }
        return this;
    }

    @Override
    public String toString() {
        String msg = "";
        // The text is appended without a leading space, so it runs straight on after the animal
        // id.
        if (!(tp1000Id == null)) msg += " tp1000Id " + this.tp1000Id;
        if (!(animalId == null)) msg += " animal " + this.animalId;
        if (!(text == null)) msg += this.text;
        if (!(planoId == null)) msg += " planoId " + this.planoId;
        if (!(dadoId == null)) msg += " dadoId "
                + this.dadoId
                + "/"
                + this.dadoDiaSequencia
                + "/"
                + this.dadoDataRegisto.toString();
        return msg.trim();
    }

    /**
     * Esta classe estabelece o link para o grupo do utilizador e vice versa através da sequencia na ordem de acontecimento
     */
    public class GrupoUtilizador {

        /**
         * This is an inner class, so each link also holds a reference to the Item that created it.
         */
        public Grupo grupo;
        public Integer sequencia;

        public GrupoUtilizador(Grupo grupo, Integer sequencia) {
            this.grupo = grupo;
            this.sequencia = sequencia;
        }

    }

}
