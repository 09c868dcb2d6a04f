package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import android.view.View;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subform parameter. It reads named settings from a JSON object, or positional arguments when
 * there is none (0 ids, 1 title, 2 limit, 4 eliminar, 5 expandir, 6 minimo).
 */
public class ParametroSubFormulario extends FormularioCampoParametro {

    // conteudo em JSON do parametro
    private JSONObject attributes;

    // chaves de configuração
    private static String CAMPOS = "campos";
    private static String EXPANDIR = "expandir";
    private static String ELIMINAR = "eliminar";
    private static String TITULO = "titulo";
    private static String LIMITE = "limite";
    private static String MINIMO = "minimo";

    // criar e remover registos no subformulário
    public boolean eliminar = true;

    // expandir o subformulário ao carregar o mesmo
    public boolean expandir;

    // numero total de registos que o subformulário poderá ter
    public int limite;
    public int minimo;

    // titulo do botão do subformulário
    public String titulo;

    public ParametroSubFormulario(FormularioCampo formularioCampo, String nome, Record formularioRecord, Record camposRecord) {
        super(formularioCampo, nome, formularioRecord, camposRecord);
    }

    @Override
    public void onLoad() {
        // criar uma cópia do array do valor armazenado
        JSONArray items = formularioCampo.optJSONArray();
        // Stores the value back as the array read by optJSONArray, so the field holds a JSON array
        // from load onward.
        formularioCampo.set(items);
    }

    @Override
    public void onInitialize() {
        // esconder o campo original
        formularioCampo.setCampoVisible(false);
        // estabelecer propriedades do botão
        formularioCampo.setButtonVisible(true);
        formularioCampo.setButtonDrawables(0, 0, 0, 0);
        // Starts with a count of zero records.
        formularioCampo.setButtonText("0 " + formulario.getString(R.string.registos).toLowerCase());
        // abrir o subformulário
        formularioCampo.setButtonClickListener(new View.OnClickListener() {
            // Keyboards are hidden even when the click is then ignored because there are no
            // fields.
            @Override
            public void onClick(View view) {
                // fechar teclados ao abrir um subformulário
                formulario.keyboard.hideAll();
                // não prosseguir com a abertura caso o subformulário não tenha campos
                if (!valid()) {
                    return;
                }
                // crir fragment para o subformulário
                SubFormularioFragment subFormularioFragment = new SubFormularioFragment();
                // The fragment gets this parameter as its whole configuration.
                subFormularioFragment.set(ParametroSubFormulario.this);
                // mostrar o subformulário
                formulario.fragmentsManager.show(subFormularioFragment);
            }
        });
    }

    public String[] onPopulateCampos() {

        String[] ids = null;

        // para o caso do utilizador ter passado o múltiplo parametro identificador dos campos do subformulário
        if (attributes != null && attributes.has(CAMPOS)) {
            // tentar ler como um array do Json
            try {
                // A JSON array is tried first. If that fails, a string is split on anything other
                // than letters and digits, e.g. "a1, b2;c3" gives a1, b2 and c3.
                ids = StringUtil.toStringArray(attributes.getJSONArray(CAMPOS));
            } catch (Exception ignore) { }
            // tentar ler os ids separado por um caracter que nao letras e numeros (case sensitive)
            if (ids == null) {
                try {
                    ids = attributes.optString(CAMPOS).split("[^a-zA-Z0-9]+");
                } catch (Exception ignore) { }
            }
        }

        // modo legacy para funcionar como os antigos subformularios, com apenas 1 parametro, lista com todos os ids
        if (attributes == null && ids == null) {
            // separar os ids por caracteres que não sejam letras e numeros e carregar para o formulario
            ids = argumentos.getOpt(0).split("[^a-zA-Z0-9]+");
        }

        // carregar campos válidos do subformulário
        List<Integer> separadores = new ArrayList<>();
        for (int i = 0; ids != null && ids.length > 0 && i < ids.length; i++) {
            // Unknown ids are skipped silently. Fields are stored under this field's name, which
            // is the key that getCampos() reads.
            FormularioCampo campo = formularioCampos.getCampo(ids[i]);
            // para o caso de existir o id informado, mostrar este dentro do subformulário
            if (campo != null) {
                // adicionar este campo dentro do subformulário
                SubFormularios.put(formularioCampo.getCampoName(), campo);
                // identificar tabs que podem ser apresentados para navegação do formulário
                if (!separadores.contains(campo.separador)) {
                    separadores.add(campo.separador);
                }
            }
        }

        // Called even when the list is empty. It receives each separator of the added fields only
        // once.
        formularioCampos.onSeparadoresVisibilityChange(separadores);

        return ids;
    }

    public String onPopulateTitulo() {
        titulo = null;

        // para o caso do utilizador ter passado parametros nomeados, obter deste o título especificado
        if (attributes != null && attributes.has(TITULO)) {
            titulo = attributes.optString(TITULO, "");
        }

        // modo legacy para funcionar como os antigos subformularios
        if (attributes == null) {
            // titulo do subformulario
            titulo = argumentos.getOpt(1);
        }

        // definir padrao para o caso do utilizador não ter definido titulo
        if (titulo == null || titulo.trim().isEmpty()) titulo = formulario.getString(R.string.registo);

        return titulo;
    }

    public int onPopulateLimite() {
        // para o caso do utilizador ter definido valor limite de registos
        limite = 0;
        // para o caso do utilizador ter passado parametros nomeados, obter o limite de registos do subformulário
        if (attributes != null && attributes.has(LIMITE)) {
            limite = attributes.optInt(LIMITE, 0);
        }
        // modo legacy para funcionar como os antigos subformularios
        if (attributes == null) {
            limite = argumentos.getAsInteger(2, 0);
        }
        return limite;
    }

    public boolean onPopulateEliminar() {
        // para o caso do utilizador ter definido se é possível eliminar registos
        eliminar = true;
        // para o caso do utilizador ter passado parametros nomeados, obter se é possível eliminar registos do subformulário
        if (attributes != null && attributes.has(ELIMINAR)) {
            eliminar = attributes.optBoolean(ELIMINAR, true);
        }
        // modo legacy para funcionar como os antigos subformularios
        if (attributes == null) {
            eliminar = argumentos.getAsBoolean(4, true);
        }
        return eliminar;
    }

    public boolean onPopulateExpandir() {
        // para o caso do utilizador ter definido opção de expandir o subformulário
        expandir = false;
        // para o caso do utilizador ter passado parametros nomeados, obter se o subformulário deve ser expandido
        if (attributes != null && attributes.has(EXPANDIR)) {
            expandir = attributes.optBoolean(EXPANDIR, false);
        }
        // modo legacy para funcionar como os antigos subformularios
        if (attributes == null) {
            expandir = argumentos.getAsBoolean(5, false);
        }
        return expandir;
    }

    public int onPopulateMinimo() {
        // para o caso do utilizador ter definido valor minimo de registos
        minimo = 0;
        // para o caso do utilizador ter passado parametros nomeados, obter o minimo de registos do subformulário
        if (attributes != null && attributes.has(MINIMO)) {
            minimo = attributes.optInt(MINIMO, 0);
        }
        // modo legacy para funcionar como os antigos subformularios
        if (attributes == null) {
            minimo = argumentos.getAsInt(6, 0);
        }
        return minimo;
    }

    @Override
    public void onPopulate() {
        // caso não deva popular os campos associados a este parametro
        if (!formulario.onPopulate) return;
        // obter conteudo do parametro no formato json
        attributes = getJSONObject();
        // converter o considerado como lista de campos obter os campos do formulário para cada id, validar caso algum não exista no formulário
        onPopulateCampos();
        // obter titulo
        onPopulateTitulo();
        // obter o numero limite de registos para o subformulário
        onPopulateLimite();
        // obter se é possível eliminar registos do subformulário
        onPopulateEliminar();
        // expandir campos
        onPopulateExpandir();
        // minimo campos
        onPopulateMinimo();
    }

    public String getTitulo() {
        return titulo;
    }

    public List<FormularioCampo> getCampos() {
        List<FormularioCampo> campos = SubFormularios.get(formularioCampo.getCampoName());
        // Never returns null. An empty list means the subform has no fields.
        return campos != null && campos.size() > 0 ? campos : new ArrayList<>();
    }

    public int totalCampos() {
        return getCampos().size();
    }

    public boolean isSingle() {
        return totalCampos() == 1;
    }

    public boolean valid() {

        // Não existe subformulário sem campos associados
        if (getCampos().size() <=0) {
            return false;
        }
        return true;
    }
}
