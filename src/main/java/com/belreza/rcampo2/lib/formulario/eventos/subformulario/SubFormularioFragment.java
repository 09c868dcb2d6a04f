/*
 * Shows a repeatable group of form rows inside a scroll view, where each SubFormulario is one row
 * built from the JSON array stored in the owning FormularioCampo. set must run before the view is
 * created, because onCreateView reads formularioCampo and parametroSubFormulario. onCreateView
 * rebuilds the saved rows, fills gaps by their "index", then populates and loads each row and pads
 * with blank rows up to a computed minimum. The options menu adds, deletes, toggles and saves
 * rows. Deleting rows also deletes or renumbers the matching photo records in dados_fotografias,
 * keyed by the row's position.
 */
package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubFormularioFragment extends Fragment
{
    public Formulario formulario;
    public ParametroSubFormulario parametroSubFormulario;
    public FormularioCampo formularioCampo;
    /**
     * Row order here matches the child order of listView, because both are appended and removed at
     * the same index; photo refs also embed this position.
     */
    public List<SubFormulario> subFormularios = new ArrayList<>();
    public TextView textViewTitulo;
    public LinearLayout listView;
    public JSONArray jsonArray;

    /**
     * Last focused row and field, reported by rows through setCurrentPosition and used by
     * nextFocus().
     */
    public SubFormularioCampo currentSubFormularioCampo;
    public SubFormulario currentSubFormulario;

    /**
     * True only while onCreateView builds rows, which lets podeAdicionarNovaLinha skip the row
     * limit for saved data.
     */
    public boolean onInitialize;
    public ScrollView scrollView;

    /**
     * Must be called before onCreateView; it copies the form and the field out of the parameter
     * object.
     */
    public void set(ParametroSubFormulario parametroSubFormulario)
    {
        this.parametroSubFormulario = parametroSubFormulario;
        this.formulario = parametroSubFormulario.formulario;
        this.formularioCampo = parametroSubFormulario.formularioCampo;
    }

    public void setCurrentPosition(SubFormulario subFormulario, SubFormularioCampo subFormularioCampo)
    {
        this.currentSubFormulario = subFormulario;
        this.currentSubFormularioCampo = subFormularioCampo;
    }

    /**
     * The row first tries to move focus to its own next field; only when that returns false, or
     * there is no row, does focus move on to the next row.
     */
    public void nextFocus(SubFormulario subFormulario, SubFormularioCampo subFormularioCampo)
    {
        if (subFormulario != null)
            if (subFormulario.nextFocus(subFormularioCampo))
                return;

        nextFocus(subFormulario);
    }

    /**
     * With a null row, the first row gets focus and is expanded. Otherwise the row after the given
     * one does. A row not in the list gives indexOf -1, which becomes 0, so the first row is
     * chosen. After the last row the index equals size and nothing happens.
     */
    public void nextFocus(SubFormulario subFormulario)
    {
        if (subFormulario == null && subFormularios.size() > 0)
        {
            subFormularios.get(0).nextFocus();
            subFormularios.get(0).expandir(false);
            return;
        }

        if (subFormulario != null)
        {
            int index = subFormularios.indexOf(subFormulario);
            index++;
            if (index >= 0 && index < subFormularios.size())
            {
                subFormularios.get(index).nextFocus();
                subFormularios.get(index).expandir(false);
            }
        }
    }

    public void nextFocus()
    {
        nextFocus(currentSubFormulario, currentSubFormularioCampo);
    }

    public String getCampoNome()
    {
        return parametroSubFormulario.formularioCampo.getCampoName();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        onInitialize = true;

        jsonArray = formularioCampo.optJSONArray();
        scrollView = (ScrollView) inflater.inflate(R.layout.subformulario_parent, container, false);

        textViewTitulo = scrollView.findViewById(R.id.titulo);
        textViewTitulo.setText(formularioCampo.getLabelText());
        listView = scrollView.findViewById(R.id.lista);

        // Builds one row per saved element before any row is populated. If reading an element
        // throws, jsonObject stays null and a row is still built from null.
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = null;
            try
            {
                jsonObject = jsonArray.getJSONObject(i);
                // An "index" beyond the current row count adds blank rows first. For example,
                // index 3 with one row built adds two rows, so this object becomes the fourth row
                // at position 3. These additions pass the limit check because onInitialize is
                // true.
                int index = jsonObject != null ? jsonObject.optInt("index", -1) : -1;

                //adiciona linhas em branco ate chegar ao lugar correcto onde vai ser inserido o jsonObject
                while (index >= 0 && subFormularios.size() < index)
                    adicionarNovaLinha();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The anonymous subclass routes a row's own delete back to eliminar(SubFormulario), so
            // the list, the view and the photo records change together.
            SubFormulario subFormulario = new SubFormulario(this, jsonObject)
            {
                @Override
                public void eliminar()
                {
                    SubFormularioFragment.this.eliminar(this);
                }
            };

            subFormularios.add(subFormulario);
            View inflatedMenuLayout = subFormulario.initialize(inflater, listView);
            listView.addView(inflatedMenuLayout);
        }

        //Carrega os dados depois de criar todas as linhas
        for (SubFormulario subFormulario: subFormularios)
        {
            subFormulario.populate();
            subFormulario.load();

            if (parametroSubFormulario.expandir)
                subFormulario.expandir();
        }

        // Worked cases: with expandir and minimo 2 the target is 2. Without expandir, with
        // eliminar false, minimo 1 and limite 3, the target is 3. With eliminar true and the first
        // case not met, the target is 0.
        int limitarNovasLinhas = parametroSubFormulario.expandir && parametroSubFormulario.minimo > 0 ? parametroSubFormulario.minimo : (parametroSubFormulario.eliminar == false ? Math.max(parametroSubFormulario.minimo, parametroSubFormulario.limite) : 0);
        //Adiciona linhas em branco até ao número mínimo de linhas
        for (int i = subFormularios.size(); i < limitarNovasLinhas; i++)
            adicionarNovaLinha();

        // Guarantees at least one row when the saved data is empty and the target is 0.
        if (subFormularios.size() == 0)
            adicionarNovaLinha();

        // Cleared here so that later additions obey the limit rules again.
        onInitialize = false;
        return scrollView;
    }

    /**
     * Reports whether any row holds the trimmed value, compared without case, in any of the named
     * fields. The caller's own field is skipped by reference, so a field does not match itself. A
     * null or blank value, or a null or empty name list, gives false.
     */
    public boolean find(String valor, List<String> listaCampos, SubFormularioCampo subFormularioCampo)
    {
        valor = valor != null ? valor.trim() : "";
        if (valor.isEmpty() || listaCampos == null || listaCampos.size() <= 0 )
            return false;

        for (SubFormulario subFormulario: subFormularios)
        {
            for (String nome: listaCampos)
            {
                FormularioCampo formularioCampo = subFormulario.getCampo(nome);
                if (formularioCampo != null)
                {
                    if (subFormularioCampo != null)
                    {
                        if (formularioCampo == subFormularioCampo)
                            continue;
                    }

                    String valorCampo = formularioCampo.optValue().trim();
                    if (!valorCampo.isEmpty() && valorCampo.equalsIgnoreCase(valor))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Rules, checked in order: an empty list may always grow, a list below limite may grow, and
     * anything goes during initialization. Otherwise a row is added only if the last row isFilled.
     * For example, limite 3 with 3 rows allows a fourth only once the third is filled; limite 0
     * applies the filled check to any non-empty list.
     */
    private boolean podeAdicionarNovaLinha()
    {
        boolean result = false;
        if (subFormularios.size() == 0)
            result = true;
        else if (subFormularios.size() < (parametroSubFormulario.limite))
            result = true;
        else if (onInitialize) //Pode passar validação no onInitialize, para saltar o limite se carregar um json já com novos campos
            result = true;
        else
            result = subFormularios.get(subFormularios.size() - 1).isFilled();

        if (result == false)
            return false;

        return true;
    }

    public void adicionarNovaLinha()
    {
        adicionarNovaLinha(parametroSubFormulario.expandir);
    }

    /**
     * When expandido is false, all existing rows are collapsed so only the new row is open, and
     * afterwards the view scrolls down and focuses the last row.
     */
    public void adicionarNovaLinha(boolean expandido)
    {
        if (!podeAdicionarNovaLinha())
            return;

        if (!expandido)
        {
            //fecha tudo
            for (SubFormulario subFormulario : subFormularios)
                subFormulario.collapse();
        }

        LayoutInflater inflater = getLayoutInflater();

        SubFormulario subFormulario = new SubFormulario(this)
        {
            @Override
            public void eliminar()
            {
                SubFormularioFragment.this.eliminar(this);
            }
        };

        subFormularios.add((subFormulario));
        View inflatedMenuLayout = subFormulario.initialize(inflater, listView);
        listView.addView(inflatedMenuLayout);
        // The new row is populated but not loaded, since it has no saved JSON.
        subFormulario.populate();

        // Single-field rows get a 1-based number in their label, so the fourth row reads "label
        // #4".
        if (parametroSubFormulario.isSingle())
        {
            SubFormularioCampo subFormularioCampo = subFormulario.campos.get(0);
            subFormularioCampo.setTextViewLabel(subFormularioCampo.getLabelText() + " #" + subFormularios.size());
        }

        subFormulario.expandir();

        if (expandido)
            return;

        //Faz scroll down depois do layout da nova linha
        scrollView.post(new Runnable()
        {
            public void run()
            {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                // Runs after layout, when the last row is the one just added unless the list has
                // changed in the meantime.
                subFormularios.get(subFormularios.size() -1).requestFocus();
            }
        });
    }

    /**
     * Removes every row and view, then deletes through Galeria every photo record that matches the
     * form's identifying columns and whose ref starts with the field name and a dash.
     */
    private void eliminarTodasAsLinhas()
    {
        listView.removeAllViews();
        subFormularios.clear();
        Galeria.apagarSqlFilter(formulario
                , "criador = " + quote(formulario.exploracao.optNif()) + " "
                        + "AND expl = " + quote(formulario.exploracao.optMarca()) + " "
                        + "AND tipo = " + quote(formulario.tipo) + " "
                        + "AND data_acont = " + quote(formulario.dataAcontecimento) + " "
                        + "AND animal = " + quote(formulario.getAnimalId()) + " "
                        + "AND dia_sequencia = " + quote(formulario.formularioRegisto.getDiaSequencia()) + " "
                        + "AND ref LIKE " + quote(formularioCampo.getCampoName() + "-%"));
    }

    /**
     * String.valueOf turns null into the text "null"; sqlEscapeString then wraps the value in
     * single quotes and doubles any quotes inside it.
     */
    private static String quote(Object valor)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
    }

    /**
     * Rows not in the list are ignored.
     */
    public void eliminar(SubFormulario subFormulario)
    {
        if (subFormulario == null)
            return;

        if (subFormularios.contains(subFormulario))
        {
            int index = subFormularios.indexOf(subFormulario);
            String whereGaleria =
                    "criador = " + quote(this.formulario.exploracao.optNif()) + " "
                            + "AND expl = " + quote(this.formulario.exploracao.optMarca()) + " "
                            + "AND tipo = " + quote(this.formulario.tipo) + " "
                            + "AND data_acont = " + quote(this.formulario.dataAcontecimento) + " "
                            + "AND animal = " + quote(this.formulario.getAnimalId()) + " "
                            + "AND dia_sequencia = " + quote(this.formulario.formularioRegisto.getDiaSequencia()) + " ";

            //Se o subformulario tem fotografias, elimina as do item e atualiza ref dos outros itens
            if (this.formulario.database.singleAsInt("SELECT COUNT(*) AS total FROM dados_fotografias WHERE " + whereGaleria + "AND ref LIKE " + quote(formularioCampo.getCampoName() + "-%-%")) > 0)
            {
                Galeria.apagarSqlFilter(this.formulario, whereGaleria + " AND ref LIKE " + quote(formularioCampo.getCampoName() + "-" + index + "-%"));

                //substituir ref "indice-" para todas as proximas obs
                int novoIndex = index;
                for (int i = index + 1; i < subFormularios.size(); i++)
                    this.formulario.database.query("UPDATE dados_fotografias SET ref"
                            + "=REPLACE(ref, '-" + i + "-', '-" + novoIndex++ + "-') WHERE " + whereGaleria + "AND ref LIKE " + quote(formularioCampo.getCampoName() + "-" + i + "-%"));

                // The list is shrunk only after the SQL, because the loop bound uses the old size
                // to reach every later row.
                eliminar(index);

                //Atualiza total de fotos
                this.formulario.formularioCampos.setCamposTotalFotografias();
            }
            else
                eliminar(index);
        }
    }

    /**
     * The view and the list are each bound-checked on their own, so an index past the end is
     * silently ignored.
     */
    public void eliminar(int index)
    {
        if (index < listView.getChildCount())
            listView.removeViewAt(index);

        if (index < subFormularios.size())
            subFormularios.remove(index);

        if (parametroSubFormulario.isSingle())
        {
            // In single mode focus goes to the row that now holds the index, or to the previous
            // row if the last row was deleted. For example, deleting index 2 of 3 focuses index 1.
            // Deleting index 0 moves no focus.
            if (index > 0 && subFormularios.size() > 0 && index <= subFormularios.size())
            {
                //seleciona o proximo
                int outro = index - 1;
                subFormularios.get(index >= subFormularios.size() ? outro : index).requestFocus();
            }
        }

        // Removing the last row shifts nothing, so no relabelling is needed.
        if (index == subFormularios.size())
            return;

        //atualiza indice das posteriores
        for (int i = 0; i < subFormularios.size(); i++)
        {
            SubFormulario _subFormulario = subFormularios.get(i);
            if (_subFormulario.campos.size() == 1)
            {
                FormularioCampo formularioCampo = _subFormulario.campos.get(0);
                formularioCampo.setTextViewLabel(formularioCampo.getLabelText() + " #" + (i + 1));
            }
            else
            {
                _subFormulario.onChangeTitulo();
            }

            _subFormulario.setBackground();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Enabled after the view exists so that onCreateOptionsMenu below supplies the toolbar
        // actions.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes the items already in the menu, so only this fragment's actions appear.
        menu.clear();
        inflater.inflate(R.menu.subformularios, menu);

        menu.findItem(R.id.expandir_fechar_tudo).setVisible(!parametroSubFormulario.isSingle());
        menu.findItem(R.id.expandir_fechar_tudo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Toggle rule: if any row is expanded, all rows collapse; all rows expand only
                // when every row is collapsed.
                boolean allCollapsed = true;
                for (SubFormulario subFormulario : subFormularios)
                {
                    if (subFormulario.expandido())
                    {
                        allCollapsed = false;
                        break;
                    }
                }

                for (SubFormulario subFormulario : subFormularios)
                {
                    if (allCollapsed)
                        subFormulario.expandir();
                    else
                        subFormulario.collapse();
                }

                return false;
            }
        });

        menu.findItem(R.id.eliminar_tudo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                eliminarTodasAsLinhas();
                return false;
            }
        });

        // "Delete all" is shown only when parametroSubFormulario.eliminar allows it.
        menu.findItem(R.id.eliminar_tudo).setVisible(parametroSubFormulario.eliminar);

        menu.findItem(R.id.adicionar).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // A limite of 0 or less sets no cap here. For example, limite 5 with 5 rows shows
                // a toast instead. adicionarNovaLinha can still refuse silently when the last row
                // is not filled.
                if (parametroSubFormulario.limite > 0 && subFormularios.size() >= parametroSubFormulario.limite)
                {
                    Toast.makeText(formulario, formulario.getString(R.string.nao_pode_abrir_mais_do_que_registos, parametroSubFormulario.limite), Toast.LENGTH_SHORT).show();
                    return false;
                }

                adicionarNovaLinha();
                return false;
            }
        });

       menu.findItem(R.id.gravar).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Hides the keyboard and then hands closing to the activity's back handling.
                formulario.keyboard.hideAll();

                formulario.onBackPressed();
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onDetach()
    {
        super.onDetach();
        // Tells the owning field it has lost focus once this editor goes away.
        formularioCampo.onLoseFocus();
    }

    /**
     * Clearing focus fires the focus-change listeners of the field being edited before
     * gravarEFechar reads the values.
     */
    private void clearFocus()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null)
            view.clearFocus();
    }

    /**
     * Validates every row, using &= so that rows after a failure are still validated, and collects
     * each non-null row JSON. The field is overwritten only when all rows pass; on false it keeps
     * its old value.
     */
    public boolean gravarEFechar()
    {
        boolean result = true;

        clearFocus();

        JsonArray jsonArray = new JsonArray();
        for (SubFormulario subFormulario: subFormularios)
        {
            result &= subFormulario.validar();
            JsonObject jsonObject = subFormulario.getJsonObject();
            if (jsonObject != null)
                jsonArray.add(jsonObject);
        }

        if (result==true)
            formularioCampo.set(jsonArray);

        return result;
    }
}
