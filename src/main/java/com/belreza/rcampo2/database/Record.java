/*
 * Holds one row as an insertion-ordered map of trimmed string keys to string values, storing null
 * or whitespace-only values as "". Every write goes through set; add is the variant that never
 * overwrites. Typed getters read the stored text back through get and return a caller-supplied
 * default when the key is missing, the value is empty or parsing fails. Positional getters depend
 * on insertion order, because getKey(i) and get(i) walk the key and value lists of the map. When a
 * Records adds this row it assigns parent, which getPosition and transform use to find the row's
 * index.
 */
package com.belreza.rcampo2.database;

import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.TalaoCodigo;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe que implementa um registo da base de dados ou local.
 * Mapeia uma tabela convertendo os valores para texto e guarda em una estrutura do tipo LinkedHashMap
 */

public class Record
{
    /**
     * Assigned by Records.add and Records.addAtPosition and never cleared, so after Records.remove
     * it still points at the old list. It stays null for a standalone record, and then getPosition
     * returns -1.
     */
    public Records parent;

    /**
     * A LinkedHashMap keeps keys in insertion order, so position-based access matches the order in
     * which columns were added.
     */
    private final LinkedHashMap<String, String> columns = new LinkedHashMap<>();

    /**
     * Uses the current column count as the key. For example, a record with keys "0", "1" and "2"
     * that has "0" removed has size 2, so the new value would go under "2", which already exists,
     * and is silently dropped.
     */
    public Record add(String value)
    {
        return add(size(), value);
    }

    public Record add(int position, String value)
    {
        return add(String.valueOf(position), value);
    }

    /**
     * Only inserts a new key and never overwrites. A null, blank or already-present key leaves the
     * record unchanged and still returns this for chaining.
     */
    public Record add(String key, String value)
    {
        key = (key != null ? key.trim() : "");
        return !key.isEmpty() && !columns.containsKey(key) ? set(key, value) : this;
    }

    public Record add(String key, int value)
    {
        return add(key, String.valueOf(value));
    }

    public Record add(String key, Float value)
    {
        return add(key, String.valueOf(value));
    }

    /**
     * Unlike get and add, the key is not trimmed here, so " id" does not match a stored "id".
     */
    public boolean containsKey(String key)
    {
        return key != null && !key.isEmpty() && columns.containsKey(key);
    }

    public boolean hasKey(String key)
    {
        return containsKey(key);
    }

    /**
     * Because set stores whitespace-only values as "", such values count as having no value here.
     */
    public boolean hasValue(String key)
    {
        boolean have = false;
        if (hasKey(key))
        {
            String value = columns.get(key);
            have = (value != null && !value.isEmpty());
        }

        return have;
    }

    public boolean have()
    {
        return size() > 0;
    }

    /**
     * Passes this row's 0-based index in its parent, or -1 without one, whereas Records.transform
     * gives the builder a 1-based position. A null build result is returned as "".
     */
    public String transform(String formato)
    {
        int position = getPosition();

        FormatoIdentificacao.Builder formatoIdentification = new FormatoIdentificacao.Builder();
        formatoIdentification.setFormato(formato);
        formatoIdentification.setRecord(this);
        formatoIdentification.setPosition(position);

        String out = formatoIdentification.build();

        return out != null && !out.isEmpty() ? out : "";
    }

    public Record remove(String key)
    {
        columns.remove(key);
        return this;
    }

    public boolean isEmpty()
    {
        return columns.isEmpty();
    }

    public String getOpt(int position)
    {
        return get(position, "");
    }

    public String getOpt(String key)
    {
        return get(key, "");
    }

    public ArrayList<Integer> optArrayListOfIntegers(String key, String separator)
    {
        return getArrayListOfIntegers(key, separator, new ArrayList<>());
    }

    /**
     * Reads through getOpt, so a missing key is handed to TextUtil as "".
     */
    public ArrayList<Integer> getArrayListOfIntegers(String key, String separator, ArrayList<Integer> out)
    {
        return TextUtil.toArrayListOfIntegers(getOpt(key), separator, out);
    }

    public TalaoCodigo getTalaoCodigo(String key)
    {
        String value = getOpt(key);
        TalaoCodigo talao = new TalaoCodigo(value);
        return talao;
    }

    public List<String> getMatches(String key, String regex)
    {
        String values = getOpt(key);
        return StringUtil.stringMatcher(values, regex);
    }

    /**
     * Each regex match is converted with StringUtil.getAsInt, and only positive ids are kept, once
     * each, in first-seen order. For example, matches "3", "0", "3", "5" give [3, 5].
     */
    public List<Integer> getContrasteMomentosId(String key, String regex)
    {
        List<Integer> courses = new ArrayList<>();
        String values = getOpt(key);
        List<String> matches = StringUtil.stringMatcher(values, regex);

        if (matches != null && matches.size() != 0)
        {
            String values_ids;
            int id;

            for (String match : matches)
            {
                values_ids = match;
                id = StringUtil.getAsInt(values_ids);
                if (id > 0 && !courses.contains(id))
                {
                    courses.add(id);
                }
            }
        }

        return courses;
    }

    public String getTipoAccaoSexoId()
    {
        // Uses get rather than getOpt, so parseSexo receives null when the column is absent.
        final String key = "animal_sexo";
        String sexo = get(key);
        return TextUtil.parseSexo(sexo);
    }

    /**
     * The argument and the value of column "campo7" are both normalised with parseSexo and
     * compared ignoring case. An argument that normalises to "" returns false even if the column
     * is also empty.
     */
    public boolean isSexo(String sexo)
    {
        String s1 = TextUtil.parseSexo(sexo);

        if (s1.isEmpty())
        {
            return false;
        }

        String CAMPO = "campo7";

        String s2 = TextUtil.parseSexo(getOpt(CAMPO));

        return s1.equalsIgnoreCase(s2);
    }

    public boolean isMacho()
    {
        String sexo = "M";

        return isSexo(sexo);
    }

    public boolean isFemea()
    {
        String sexo = "F";

        return isSexo(sexo);
    }

    /**
     * The default applies both when the key is missing and when the stored value is "".
     */
    public String get(String key, String default_value)
    {
        String out = get(key);

        if (out == null || out.isEmpty())
        {
            out = default_value;
        }
        return out;
    }

    /**
     * Returns null only for a blank or absent key. Present values come back as stored, with
     * whitespace-only text returned as "".
     */
    public String get(String key)
    {
        key = (key != null ? key.trim() : "");

        if (!key.isEmpty() && columns.containsKey(key))
        {
            String value = columns.get(key);
            if (value != null && value.trim().isEmpty())
            {
                value = "";
            }
            return value;
        }
        else
        {
            return null;
        }
    }

    public int getPosition()
    {
        // Returns -1 when there is no parent, the parent is empty, or the parent no longer
        // contains this row.
        return parent != null && parent.size() > 0 ? parent.indexOf(this) : -1;
    }

    public Double getAsDouble(String key)
    {
        Double default_value = 0.0D;
        return getAsDouble(key, default_value);
    }

    /**
     * Parse errors are swallowed. For example, "12,5" fails Double.parseDouble and yields the
     * default.
     */
    public Double getAsDouble(String key, Double default_value)
    {
        String value = get(key);

        try
        {
            if (value != null && !value.isEmpty())
            {
                return Double.parseDouble(value);
            }
        }
        catch (Exception varError)
        {
            //Do nothing
        }
        return default_value;
    }

    public int getAsInt(int position)
    {
        return getAsInt(position, 0);
    }

    public int getAsInt(int position, int default_value)
    {
        // Resolves the position to a key first; a position past the last column gives a null key,
        // and therefore the default.
        String key = getKey(position);
        return getAsInt(key, default_value);
    }

    public int getAsInt(String key)
    {
        return getAsInt(key, 0);
    }

    public int getAsInt(String key, int default_value)
    {
        String value = get(key);
        try
        {
            if (value != null && !value.isEmpty())
            {
                return Integer.parseInt(value);
            }
        }
        catch (Exception varError)
        {
            //Do nothing
        }
        return default_value;
    }

    public long getAsLong(String key)
    {
        return getAsLong(key, 0L);
    }

    /**
     * Unlike the other numeric getters, a parse failure here is logged before the default is
     * returned.
     */
    public long getAsLong(String key, long default_value)
    {
        String value = get(key);
        try
        {
            if (value != null && !value.isEmpty())
            {
                return Long.parseLong(value);
            }
        }
        catch (Exception erro)
        {
            Logger.me(this.getClass(), "getAsLong", erro);
        }

        return default_value;
    }

    public String getAsEuro(String key)
    {
        return TextUtil.toEuro(get(key));
    }

    public String getAsPercentage(String key)
    {
        // A missing or unparseable value is treated as 0 before it is formatted with pattern
        // "0.##" and "%" is appended.
        Float value = getAsFloat(key, 0.00F);
        String format = "0.##";
        String out = TextUtil.toFormat(value, format) + "%";
        return out;
    }

    public File getAsFile(String key)
    {
        String linhaCaminho = get(key);
        return FileUtil.toFile(linhaCaminho);
    }

    public Float getAsFloat(int position)
    {
        String key = getKey(position);
        Float default_value = null;
        return getAsFloat(key, default_value);
    }

    public Float getAsFloat(String key)
    {
        Float default_value = null;
        return getAsFloat(key, default_value);
    }

    /**
     * Reads the value directly by position rather than through getKey; the result is the same as
     * getAsFloat(int).
     */
    public Float getAsFloat(int position, Float default_value)
    {
        String value = get(position);
        try
        {
            if (value != null && !value.isEmpty())
            {
                return Float.parseFloat(value);
            }
        }
        catch (Exception varError)
        {
            //Do nothing
        }
        return default_value;
    }

    public Float getAsFloat(String key, Float default_value)
    {
        String value = get(key);
        try
        {
            if (value != null && !value.isEmpty())
            {
                return Float.parseFloat(value);
            }
        }
        catch (Exception varError)
        {
            //Do nothing
        }
        return default_value;
    }

    public Integer getAsInteger(int position)
    {
        String key = getKey(position);
        return getAsInteger(key);
    }

    public Integer getAsInteger(String key)
    {
        Integer default_value = null;
        return getAsInteger(key, default_value);
    }

    /**
     * Zero is kept, but a negative, missing or non-numeric value becomes null. For example, "-3"
     * gives null and "0" gives 0.
     */
    public Integer getIntervaloDias(String key)
    {
        Integer quantidade = getAsInteger(key);

        if (quantidade == null || quantidade.compareTo(0) < 0)
        {
            quantidade = null;
        }
        return quantidade;
    }

    public Integer getAsInteger(int position, Integer default_value)
    {
        String key = getKey(position);
        return getAsInteger(key, default_value);
    }

    public Integer getAsInteger(String key, Integer default_value)
    {
        String value = get(key);
        try
        {
            if (value != null && !value.isEmpty())
            {
                return Integer.parseInt(value);
            }
        }
        catch (Exception varError)
        {
            //Do nothing
        }
        return default_value;
    }

    public boolean getAsBoolean(String key)
    {
        return getAsBoolean(key, false);
    }

    /**
     * Only a missing key uses the default; any stored value, including "", is interpreted by
     * TextUtil.toBoolean.
     */
    public boolean getAsBoolean(String key, boolean default_value)
    {
        String value = get(key);

        return value != null ? TextUtil.toBoolean(value) : default_value;
    }

    public boolean getAsBoolean(int position)
    {
        return getAsBoolean(position, false);
    }

    public boolean getAsBoolean(int position, boolean default_value)
    {
        String value = get(position);

        return value != null ? TextUtil.toBoolean(value) : default_value;
    }

    /**
     * Builds a fresh key list on each call; a position at or past the column count returns null.
     */
    public String getKey(int position)
    {
        List<String> keys = getColumns();

        return !keys.isEmpty() && keys.size() > 0 && position < keys.size() ? keys.get(position) : null;
    }

    public String getFirst()
    {
        return get(0);
    }

    public String get(int position, String default_value)
    {
        String out = get(position);
        return out != null ? out : default_value;
    }

    /**
     * Copies all values into a new list on every call, so it costs time proportional to the column
     * count. A negative or out-of-range position returns null.
     */
    public String get(int position)
    {
        if (position < 0)
        {
            return null;
        }

        ArrayList<String> items = new ArrayList<>(columns.values());

        if (items.size() <= position)
        {
            return null;
        }
        else
        {
            return items.get(position);
        }
    }

    public Record set(String key, int value)
    {
        String v2 = String.valueOf(value);
        return set(key, v2);
    }

    public Record set(String key, Integer value)
    {
        String v2 = value != null ? String.valueOf(value) : null;
        return set(key, v2);
    }

    /**
     * Overwrites any existing value. A null or blank key is ignored, and a null or whitespace-only
     * value is stored as "", which is the normalisation the getters rely on.
     */
    public Record set(String key, String value)
    {
        key = (key != null ? key.trim() : "");

        if (!key.isEmpty())
        {
            value = (value == null || value.trim().isEmpty() ? "" : value);
            columns.put(key, value);
        }

        return this;
    }

    public int size()
    {
        return columns != null ? columns.size() : 0;
    }

    /**
     * True for exactly two columns; Records.contentDescription uses this when it checks for a
     * single-value result.
     */
    public boolean isSingle()
    {
        return size() == 2;
    }

    public List<String> getColumns()
    {
        return new ArrayList<>(columns.keySet());
    }

    public List<String> getKeys()
    {
        return getColumns();
    }

    public JSONObject toJSON()
    {
        // The values are strings, so numbers appear as JSON strings.
        JSONObject json = new JSONObject(columns);
        return json;
    }

    /**
     * Any parse failure returns null, including a missing key, which is read as "".
     */
    public JSONArray toJSONArray(String key)
    {
        JSONArray array = null;

        try
        {
            String value = getOpt(key);
            array = new JSONArray(value);
        }
        catch (Exception ex)
        {
            //Do nothing
        }

        return array;
    }

    @Override
    public String toString()
    {
        return toString(true);
    }

    /**
     * With total false, returns "key=value" pairs separated by spaces in insertion order, for
     * example "id=7 nome=A".
     */
    public String toString(boolean total)
    {
        if (total)
        {
            return "Total of " + size() + " column(s)";
        }
        else
        {
            List<String> columns = getColumns();
            String key, value;

            String out = "";

            for (int i = 0; i < (columns != null ? columns.size() : 0); i++)
            {
                key = columns.get(i);
                value = getOpt(key);

                if (!out.isEmpty())
                {
                    out += " ";
                }

                out += key + "=" + value;
            }

            return out;
        }
    }

    public boolean comDataSaida()
    {
        final String saida = "data_saida";
        // getOpt already maps a missing key to "", so this is true only for a non-empty
        // "data_saida".
        String value = getOpt(saida);
        return value != null && !value.isEmpty();
    }

    public DateTimeLocal getDataNascimento()
    {
        //campo5 - Data de Nascimento
        return getAsDateTimeLocal("campo5");
    }

    public DateTimeLocal getDataUltimoParto()
    {
        //campo10 - Data do último parto
        return getAsDateTimeLocal("campo10");
    }

    public DateTimeLisbon getAsDateTimeLisbon(String key)
    {
        return DateTimeLisbon.instance(getOpt(key));
    }

    public DateTimeLocal getAsDateTimeLocal(String key)
    {
        return DateTimeLocal.instance(getOpt(key));
    }

    public DateTimeCustom getAsDateTimeCustom(String key)
    {
        return DateTimeCustom.instance(getOpt(key));
    }

    public ContrasteMomento getContrasteMomento(String key)
    {
        // A missing or non-numeric id is passed to instance as 0.
        int id = getAsInt(key, 0);
        return ContrasteMomento.instance(id);
    }

    public TipoContraste getTipoContraste(String key)
    {
        int id = getAsInt(key, 0);
        return TipoContraste.instance(id);
    }

    /**
     * Returns null when building the entity throws; the error is logged.
     */
    public UrlEncodedFormEntity toUrlEncodedFormEntity()
    {
        UrlEncodedFormEntity data = null;

        try
        {
            List<NameValuePair> linhas = toNameValuePairs();
            data = new UrlEncodedFormEntity(linhas);
        }
        catch (Exception erro)
        {
            Logger.me(this.getClass(), "urlEncodedFormEntity", erro);
        }

        return data;
    }

    /**
     * Pairs follow insertion order, and null values are sent as "".
     */
    public List<NameValuePair> toNameValuePairs()
    {
        List<NameValuePair> data = new ArrayList<>();

        for (String key : columns.keySet())
        {
            if (key != null && !key.isEmpty())
            {
                String value = columns.get(key);
                value = value != null ? value : "";
                data.add(new BasicNameValuePair(key, value));
            }
        }

        return data;
    }
}
