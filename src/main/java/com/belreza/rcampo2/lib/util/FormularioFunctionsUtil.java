package com.belreza.rcampo2.lib.util;

import com.belreza.rcampo2.activities.formulario.Formulario;

public class FormularioFunctionsUtil {

    /**
     * Returns one of the fixed names, or "campoN" with N from 1 to FORMULARIO_MAXIMO_CAMPOS,
     * otherwise null. Long and Float values are truncated to int, and other types give null.
     * Example: "f.tcampo05" becomes "tcampo05", then "campo05", then "campo5". The input "3" gives
     * "campo3".
     */
    public static String parseCampoNome(Object nome)
    {
        // 0. Verifica se é nulo
        if(nome==null) return null;

        // 0. Garante o tipo string
        String str = null;
        try {
            if (nome instanceof String) str = (String.valueOf(nome));
            else if (nome instanceof Long) str = (String.valueOf(((Long) nome).intValue()));
            else if (nome instanceof Integer) str = (String.valueOf(nome));
            else if (nome instanceof Float) str = (String.valueOf(((Float) nome).intValue()));
        }catch (Exception e){}
        if(str==null || str.isEmpty()) return null;

        // Passa para lower case e trim
        str = str.trim().toLowerCase();
        String s = "";

        // 1. Verifica se o nome é de um dos campos fixos
        final String[] camposFixos = {
                "animal",
                "criador_nome",
                "criador",
                "expl",
                "socio",
                "criador_socio"
        };
        for(int i=0; i<camposFixos.length; i++){
            if(str.equals(camposFixos[i])) return str;
        }

        // 2. Retira o texto até o '.'
        s = TextUtil.regex(str , ".+\\.");
        if(s==null || s.isEmpty()) s=str;
        else s = str.replace(s ,"");
        s = s.replace("tcampo","campo");

        // 3. Garante o prefixo 'campo' e valida o formato campoN
        s = s.contains("campo") ? s : "campo"+s;
        // Removes only one leading zero. The final toInt drops any further ones.
        s = s.replace("campo0", "campo");
        String padrao = TextUtil.regex(s ,"\\Acampo\\d+\\Z");

        if(padrao==null || padrao.isEmpty()) return null;
        else if(1<=TextUtil.toInt(padrao.replace("campo" ,""))
                && TextUtil.toInt(padrao.replace("campo" ,""))<= Formulario.FORMULARIO_MAXIMO_CAMPOS) return "campo" + TextUtil.toInt(padrao.replace("campo" ,""));
        else return null;
    }
}
