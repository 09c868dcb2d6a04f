/*
 * Holds the tp1000 animal record (a planos row with tipo 1000) tied to a form and answers
 * questions about it. load(String) looks the animal up by the form holding's nif and marca.
 * load(Record) accepts only tipo-1000 rows, caches their _id, animal and identification, and shows
 * a warning dialog when the row has an exit date. Every load starts by calling clear. Field reads
 * go through get, which normalises the field name and falls back to a default when nothing is
 * loaded. Other methods build SIA variants, map animal fields onto form fields through
 * parametros_map_animal and count the form's dados rows for the animal; initialize must run first
 * so that labels and the identification format are ready.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.DialogInterface;
import android.database.DatabaseUtils;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.util.BuildSia;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class FormularioTp1000
{
    public Formulario formulario;
    public FormatoIdentificacao formatoIdentificacao;

    private Record tp1000;
    private Record labels;
    private String id;
    private long tp1000Id;
    private String animalId;
    private String identificacao;
    private String transferidoDeCriador;
    private String transferidoDeExploracao;
    private Records parametrosMapeamentoAnimal;
    private Record mapeamento;
    /**
     * Form field names filled by the no-argument getTipoAccaoMapeamentoAnimal. It clears and
     * refills the list on each call, except on service forms, where it returns early.
     */
    private final List<String> camposMapeados = new ArrayList<String>();

    public FormularioTp1000(Formulario formulario) {
        this.formulario = formulario;
        formatoIdentificacao = new FormatoIdentificacao(formulario);
    }

    public void initialize()
    {
        // Field labels come from the single parametros row with _id 1000, read once here.
        final String sql = "SELECT * FROM parametros WHERE _id = 1000";
        labels = formulario.database.simple(sql);
        formatoIdentificacao.initialize();
    }

    /**
     * Collects distinct identifier variants for lookups, in this order: the raw animalId, then the
     * BuildSia output for it without and with a space, then campo1 and its two BuildSia forms.
     * Blank and duplicate values are skipped, so each string appears once, at its first position.
     */
    public List<String> getSias(){
        final List<String> sias = new ArrayList<String>();
        if(animalId != null && !animalId.isEmpty()){
            sias.add(animalId);
        }
        BuildSia buildSia = new BuildSia(formulario.user,false,animalId);
        String sia = buildSia.getSia();
        if(sia != null && !sia.isEmpty() && !sias.contains(sia)){
            sias.add(sia);
        }
        buildSia.adicionarEspaco(true);
        sia = buildSia.getSia();
        if(sia != null && !sia.isEmpty() && !sias.contains(sia)){
            sias.add(sia);
        }
        String campo1 = get("campo1");
        if(campo1 != null && !campo1.isEmpty() && !sias.contains(campo1)){
            sias.add(campo1);
            buildSia.setValue(campo1);
            buildSia.adicionarEspaco(false);
            sia = buildSia.getSia();
            if(sia != null && !sia.isEmpty() && !sias.contains(sia)){
                sias.add(sia);
            }
            buildSia.adicionarEspaco(true);
            sia = buildSia.getSia();
            if(sia != null && !sia.isEmpty() && !sias.contains(sia)){
                sias.add(sia);
            }
        }
        return sias;
    }

    public String getLabel(String campo)
    {
        // Gives an empty string before initialize, or when the parametros row was not found.
        if(labels != null && labels.size() > 0){
            return labels.getOpt(campo);
        }
        return "";
    }

    public Records getParametrosMapeamentoAnimal(){
        // Queried on the first call and cached for the instance, using the form's tipo at that
        // moment.
        if(parametrosMapeamentoAnimal == null){
            final String sql = "SELECT * FROM parametros_map_animal WHERE tipo = " + formulario.tipo;
            parametrosMapeamentoAnimal = formulario.database.query(sql);
        }
        return parametrosMapeamentoAnimal;
    }

    public Record getTipoAccaoMapeamentoAnimal()
    {
        mapeamento = new Record();

        // Service forms get an empty mapping, and camposMapeados is left as it was.
        if(formulario.formularioServicos.isTipoServicos()){
            return mapeamento;
        }

        camposMapeados.clear();

        parametrosMapeamentoAnimal = getParametrosMapeamentoAnimal();

        if(parametrosMapeamentoAnimal == null || parametrosMapeamentoAnimal.size() <= 0){
            return mapeamento;
        }

        mapeamento.add("animal",animalId);

        // Each parameter row copies campo_destino of the loaded animal into form field
        // campo_origem. Rows with either name blank after parseCampoNome are skipped. Values come
        // through get, so they are null when no animal is loaded.
        for(Record campoParametro: parametrosMapeamentoAnimal){
            String destino = campoParametro.get("campo_destino");
            destino = FormularioFunctionsUtil.parseCampoNome(destino);
            if(destino == null || destino.isEmpty()){
                continue;
            }
            String origem = campoParametro.get("campo_origem");
            origem = FormularioFunctionsUtil.parseCampoNome(origem);
            if(origem == null || origem.isEmpty()){
                continue;
            }
            String valor = get(destino);
            camposMapeados.add(origem);
            mapeamento.add(origem,valor);
        }

        return mapeamento;
    }

    /**
     * Builds the same mapping for any animal, looked up by holding and id. It can be limited to
     * the form fields named in campos, where a null or empty campos means every field. The result
     * is an empty Record when the animal is not found or there are no parameter rows.
     */
    public Record getTipoAccaoMapeamentoAnimal(String criadorNif, String criadorExpl, String animal, String... campos)
    {
        Record mapeamento = new Record();

        Record tp1000 = getTp1000(criadorNif,criadorExpl,animal);
        if(tp1000 == null){
            return mapeamento;
        }

        parametrosMapeamentoAnimal = getParametrosMapeamentoAnimal();

        if(parametrosMapeamentoAnimal == null || parametrosMapeamentoAnimal.size() <= 0){
            return mapeamento;
        }

        mapeamento.add("animal",tp1000.getOpt("animal"));

        for(Record campoParametro: parametrosMapeamentoAnimal){
            String origem = campoParametro.get("campo_origem");
            origem = FormularioFunctionsUtil.parseCampoNome(origem);
            if(origem == null || origem.isEmpty()){
                continue;
            }
            if(campos != null && campos.length > 0){
                if(ArrayUtils.indexOf(campos,origem) < 0){
                    continue;
                }
            }
            String destino = campoParametro.get("campo_destino");
            destino = FormularioFunctionsUtil.parseCampoNome(destino);
            String valor = tp1000.get(destino);
            mapeamento.add(origem,valor);
        }

        return mapeamento;
    }

    public String getIdentificacao()
    {
        // Computed on first use. clear and load reset it, and refetch rebuilds it.
        if(identificacao == null){
            identificacao = getIdentificacao(tp1000);
        }
        return identificacao;
    }

    public Record getTp1000(String animal)
    {
        return getTp1000(formulario.exploracao.getNif(),formulario.exploracao.getMarca(),animal);
    }

    public Record getTp1000(String criadorNif, String criadorExpl, String animal)
    {
        // Null keys or a blank animal return null without querying.
        if(criadorNif == null || criadorExpl == null || animal == null || animal.isEmpty()){
            return null;
        }

        // The INNER JOIN drops animals whose holding has no criadores row, whereas load(String)
        // keeps them through a LEFT JOIN.
        final String sql = "SELECT a.*, c.nome AS criador_nome"
            + " FROM planos AS a"
            + " INNER JOIN criadores AS c ON c.nif = a.criador AND c.expl = a.expl"
            + " WHERE a.criador = " + DatabaseUtils.sqlEscapeString(criadorNif)
            + " AND a.expl = " + DatabaseUtils.sqlEscapeString(criadorExpl)
            + " AND a.tipo = 1000"
            + " AND a.animal = " + DatabaseUtils.sqlEscapeString(animal)
            + " LIMIT 1"
        ;

        return formulario.database.simple(sql);
    }


    public String getIdentificacao(String animal)
    {
        Record record = getTp1000(animal);

        return formatoIdentificacao.build(record);
    }

    public String getIdentificacao(Record tp1000)
    {
        return formatoIdentificacao.build(tp1000);
    }

    public Record getTp1000()
    {
        return tp1000;
    }

    public boolean hasTp1000()
    {
        return tp1000 != null && tp1000.size() > 0;
    }

    public boolean isAnimal(){
        return tp1000 != null
            && tp1000.size() > 0
            && tp1000.getAsInt("tipo") == 1000
        ;
    }

    public void refetch()
    {
        // Reloads only after a record has been loaded. If the row no longer exists, the previous
        // state is kept.
        if(tp1000Id <= 0){
            return;
        }

        Record r = formulario.database.simple("SELECT * FROM planos WHERE _id = " + tp1000Id + " AND tipo = 1000");
        if(r == null || r.size() <= 0){
            return;
        }
        tp1000 = r;
        identificacao = formatoIdentificacao.build(tp1000);
    }

    public FormularioTp1000 load(Record tp1000)
    {
        // State is cleared first, so a rejected record leaves the holder empty instead of keeping
        // the previous animal.
        clear();

        // Null rows, empty rows and rows whose tipo is not 1000 are rejected.
        if (tp1000 == null || tp1000.size() <= 0 || tp1000.getAsInt("tipo") != 1000) {
            return this;
        }

        this.tp1000 = tp1000;
        this.tp1000Id = tp1000.getAsLong("_id");
        this.id = tp1000.get("_id");
        this.animalId = tp1000.get("animal");
        this.identificacao = formatoIdentificacao.build(tp1000);

        // The dialog only informs; the record stays loaded whatever the user does.
        if(tp1000.comDataSaida()){
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.atencao);
            String msg = formulario.getResources().getString(R.string.este_animal_tem_data_de_saida) + " " + tp1000.getOpt("data_saida");
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        return this;
    }

    public FormularioTp1000 load(String animalId)
    {
        Record tp1000 = null;

        if (animalId != null && !animalId.isEmpty()) {

            // The LEFT JOIN keeps the animal even when no criadores row matches, leaving the
            // criador columns null.
            String sql = "SELECT a.*, c.nome AS criador_nome, c.socio AS criador_socio, c.socio"
                + " FROM planos AS a"
                + " LEFT JOIN criadores AS c ON c.nif = a.criador AND c.expl = a.expl"
                + " WHERE a.criador = " + DatabaseUtils.sqlEscapeString(formulario.exploracao.optNif())
                + " AND a.expl = " + DatabaseUtils.sqlEscapeString(formulario.exploracao.optMarca())
                + " AND a.tipo = 1000"
                + " AND a.animal = " + DatabaseUtils.sqlEscapeString(animalId)
                + " LIMIT 1"
            ;

            tp1000 = formulario.database.simple(sql);
        }


        // A blank animalId passes null to load, which just clears the state.
        return load(tp1000);
    }

    public String optAnimalId()
    {
        return animalId != null && !animalId.isEmpty() ? animalId : "";
    }

    public String getAnimalId(){
        return animalId;
    }

    public long getTp1000Id(){
        return tp1000Id;
    }

    public boolean hasAnimalId()
    {
        return TextUtil.have(animalId);
    }

    public Animal getAnimal(){

        // tp1000Id is 0 after clear, so an Animal is built only for a loaded record.
        if(formulario == null || tp1000Id <= 0){
            return null;
        }
        return new Animal(formulario,tp1000Id);
    }

    public int getTotalRegistos()
    {
        // Counts the dados rows of the form's tipo for this animal. They are filtered by the
        // holding clause and by the action's join, which starts at dataAcontecimentoInicial.
        if(animalId == null || animalId.isEmpty()){
            return 0;
        }

        Database db = formulario.database;

        String sql = "SELECT COUNT(*) AS total"
            + " FROM dados"
            + " WHERE  1 = 1 " + formulario.buildSqlExploracao()
            + "AND tipo = " + formulario.tipo
            + " " + formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial,null)
            + "AND animal = " + DatabaseUtils.sqlEscapeString(animalId)
            ;

        return db.singleAsInt(sql);
    }

    public FormularioTp1000 clear()
    {
        tp1000 = null;
        id = null;
        tp1000Id = 0;
        animalId = null;
        identificacao = null;
        transferidoDeCriador = null;
        transferidoDeExploracao = null;
        mapeamento = null;

        return this;
    }

    /**
     * Prefers the formatted identification. Otherwise it returns the first non-empty field of
     * campo30, campo1, campo2, campo3, campo13 and animal, in that order. When every one is empty,
     * the last value read (animal) is returned, and it may be null or empty.
     */
    public String getAnimalCodigo(){

        String valor = getIdentificacao();

        if(!TextUtil.isEmpty(valor)){
            return valor;
        }

        String[] camposOrdem = new String[]{"campo30","campo1","campo2","campo3","campo13","animal"};

        for(String campo: camposOrdem){
            valor = get(campo);
            if(TextUtil.have(valor)){
                return valor;
            }
        }

        return valor;
    }

    public String get(String campo)
    {
        return get(campo,null);
    }

    public String opt(String campo)
    {
        return get(campo,"");
    }

    public String optSia(boolean usarEspaco)
    {
        String campo1 = opt("campo1");
        BuildSia buildSia = new BuildSia(formulario.user,usarEspaco,campo1);

        return buildSia.build();
    }

    public String get(String campo, String def)
    {
        campo = FormularioFunctionsUtil.parseCampoNome(campo);

        // Returns def when the normalised name is blank or no record is loaded.
        if(campo == null || campo.isEmpty() || tp1000 == null || tp1000.size() <= 0){
            return def;
        }

        return tp1000.get(campo,def);
    }

    public String getSexoId()
    {
        String sexo = get("campo7");

        sexo = TextUtil.parseSexo(sexo);

        return sexo;
    }

    public Integer getAnoNascimento()
    {
        // campo5 is split on dashes, and only a three-part value yields a year, taken from its
        // first part (a YYYY-MM-DD value gives YYYY). Any other shape returns null, and exceptions
        // are logged instead of thrown.
        String dataNasc = get("campo5");
        if(TextUtil.have(dataNasc)){
            try{
                String[] split = dataNasc.split("-");
                if(split != null && split.length == 3){
                    final String ano = split[0];
                    return TextUtil.toInteger(ano);
                }
            }
            catch (Exception e){
                Logger.me(FormularioTp1000.class,"getAnoNascimento",e);
            }
        }
        return null;
    }


    public DateTimeLocal getDataNascimento()
    {
        return DateTimeLocal.instance(get("campo5"));
    }

    public DateTimeLocal getDataUltimoParto()
    {
        return DateTimeLocal.instance(get("campo10"));
    }

    public DateTimeLocal dataNascimento()
    {

        // Unlike getDataNascimento, this converts campo5 with the record's own date accessor. When
        // nothing is loaded it falls back to an instance built from null.
        if(tp1000 != null && tp1000.size() > 0){
            return tp1000.getAsDateTimeLocal("campo5");
        }

        return DateTimeLocal.instance(null);
    }

    public boolean transferido() {
        return transferidoDeCriador != null || transferidoDeExploracao != null;
    }

    public static boolean isTp1000Campo(String campo){

        boolean result = false;

        if(campo != null && !campo.isEmpty()){
            // True when the trimmed name begins with tp1000.campo and digits, such as
            // tp1000.campo12. The pattern is anchored only at the start.
            String tp1000Campo = TextUtil.regex(campo.trim(),"^tp1000\\.campo\\d+");
            if(tp1000Campo != null && !tp1000Campo.isEmpty()){
                result = true;
            }
        }

        return result;
    }
}
