/*
 * Keeps a static registry that groups form fields by the sub-form name they are put under, plus a
 * flat list of every registered field. Because both collections are static, they persist across
 * forms until clear is called. put accepts fields only while their form is populating, and sort
 * orders each group by field position.
 */
package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class SubFormularios
{
    /**
     * LinkedHashMap keeps the groups in order of their first put.
     */
    public static LinkedHashMap<String, List<FormularioCampo>> subformularios = new LinkedHashMap<>();
    public static List<FormularioCampo> subformularioscampos = new ArrayList<>();

    public static void clear()
    {
        subformularios.clear();
        subformularioscampos.clear();
    }

    public static boolean has(FormularioCampo formularioCampo)
    {
        return subformularioscampos.contains(formularioCampo);
    }

    //Adiciona o campo a um determinado subformulario
    public static void put(String subformularioName, FormularioCampo formularioCampo)
    {
        if (subformularioName == null || subformularioName.isEmpty())
            return;

        if (formularioCampo == null)
            return;

        //só durante o populate do formulario
        if (!formularioCampo.formulario.onPopulate)
            return;

        // Duplicates are skipped in both collections. A field put under two names ends up in both
        // groups, but its sub-form name is set to the last one.
        List<FormularioCampo> formularioCampos = subformularios.containsKey(subformularioName) ? subformularios.get(subformularioName) : new ArrayList<FormularioCampo>();
        if (!formularioCampos.contains(formularioCampo))
            formularioCampos.add(formularioCampo);

        if (!subformularioscampos.contains(formularioCampo))
            subformularioscampos.add(formularioCampo);

        subformularios.put(subformularioName, formularioCampos);
        formularioCampo.setSubFormularioNome(subformularioName);
        formularioCampo.setViewRowVisibility(2);
    }

    /**
     * Unknown names return a fresh empty list, so adding to it changes nothing in the registry.
     */
    public static List<FormularioCampo> get(String subformularioName)
    {
        if (subformularios != null && subformularios.containsKey(subformularioName))
            return subformularios.get(subformularioName);

        return new ArrayList<>();
    }

    /**
     * Collections.sort is stable, so fields with equal position keep their insertion order within
     * a group.
     */
    public static void sort()
    {
        if (subformularios == null || subformularios.size() <= 0)
            return;

        for (List<FormularioCampo> formularioCampos: subformularios.values())
        {
            Collections.sort(formularioCampos, new Comparator<FormularioCampo>()
            {
                @Override
                public int compare(FormularioCampo campo1, FormularioCampo campo2)
                {
                    if (campo1.position > campo2.position)
                        return 1;
                    else if (campo1.position < campo2.position)
                        return -1;

                    return 0;
                }
            });
        }
    }
}
