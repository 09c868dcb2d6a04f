/*
 * Keeps an ordered list of Record rows and gives each added row a back-reference to this list,
 * which the row uses to find its own index. Null or empty rows are never added. Rows are shared
 * rather than copied, so adding a row here, or letting filter or add(Records) add it, moves its
 * parent to the new list. Sorting and removal change the row order in place, while filter and
 * transform build new Records and transform writes new Record rows.
 */
package com.belreza.rcampo2.database;

import android.text.TextUtils;

import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Classe que implementa varios registos da base de dados.
 * Mapeia una ou mais tabeles resultados da consulta individual ou multipla retornando una lista de 'Record'.
 */

public class Records implements Iterable<Record>
{
    /**
     * Row order is significant: get, indexOf, getPosition and transform positions all follow it.
     */
    private final Vector<Record> rows;

    /**
     * Starts at -1 and holds the last index requested through get, whether or not that index was
     * valid.
     */
    private int position;

    public Records()
    {
        rows = new Vector<>();
        position = -1;
    }

    /**
     * Keys the values "0", "1", … in array order, and null entries become "". An empty array gives
     * an empty record, which add then discards.
     */
    public Record cast(String[] data)
    {
        Record row = new Record();
        for (int i = 0; i < data.length; i++)
        {
            row.add(i, data[i]);
        }

        return row;
    }

    /**
     * Reassigns parent on every add, so a row that is already in another Records will then report
     * its position relative to this list.
     */
    public Records add(Record record)
    {
        if (record != null && record.size() > 0)
        {
            record.parent = this;
            rows.add(record);
        }
        return this;
    }

    /**
     * Rows are shared rather than copied, and each one is reparented to this list.
     */
    public Records add(Records records)
    {
        if (records != null && records.size() > 0)
        {
            for (Record record : records)
            {
                add(record);
            }
        }
        return this;
    }

    public Records add(String... values)
    {
        return add(cast(values));
    }

    public Records addAtPosition(int position, Record row)
    {
        // A negative position, or a null or empty row, leaves the list unchanged.
        if (position >= 0 && row != null && row.size() != 0)
        {
            // A position past the end is clamped to an append. As in add, parent is assigned
            // here.
            int pos = Math.min(position, rows.size());
            row.parent = this;
            rows.insertElementAt(row, pos);
        }
        return this;
    }

    public Records addAtFirstPosition(Record row)
    {
        return addAtPosition(0, row);
    }

    public boolean have()
    {
        return !rows.isEmpty();
    }

    public boolean isSingle()
    {
        return rows.size() == 1;
    }

    public boolean isEmpty()
    {
        return rows.isEmpty();
    }

    /**
     * Retornar o número de registos da query.
     */
    public int size()
    {
        return rows.size();
    }

    public Record getFirst()
    {
        return get(0);
    }

    public Record getLast()
    {
        // On an empty list this asks for index -1 and so returns null.
        return get(rows.size() - 1);
    }

    ///Retorna a linha numa posição
    public Record get(int position)
    {
        // Stored before the bounds check, so an invalid index is also recorded.
        this.position = position;

        if (have() && position >= 0 && position < size())
        {
            return rows.get(position);
        }
        else
        {
            return null;
        }
    }

    /**
     * Record does not override equals, so removal matches by identity. The removed row keeps its
     * parent reference, and its getPosition then returns -1.
     */
    public Records remove(Record row)
    {
        if(row != null && row.size() > 0)
        {
            rows.remove(row);
        }
        return this;
    }

    public Records remove(int position)
    {
        if(position >= 0 && position < size())
        {
            rows.remove(position);
        }
        return this;
    }

    ///Retorna a posição de uma linha
    public int indexOf(Record row)
    {
        return row != null ? rows.indexOf(row) : -1;
    }

    //Ativar funcionalidade 'for each'
    @Override
    public Iterator<Record> iterator()
    {
        return rows.iterator();
    }

    public void clear()
    {
        rows.clear();
    }

    @Override
    public String toString()
    {
        return "Total of " + size() + " row(s)";
    }

    /**
     * No rows, or a single two-column row whose first value is empty, gives "empty". A single
     * two-column row with a value gives "single <value>". Any other shape gives a count: for
     * example, 3 rows of 4 columns give "3 records with 4 columns", and a single 3-column row
     * gives "1 records with 3 columns".
     */
    public String contentDescription()
    {
        String description = null;

        if (size() == 0 || (isSingle() && getFirst().isSingle() && getFirst().getOpt(0).isEmpty()))
        {
            description = "empty";
        }
        else if (isSingle() && getFirst().isSingle() && !getFirst().getOpt(0).isEmpty())
        {
            description = "single " + getFirst().getOpt(0);
        }
        else if (isSingle() && (!isSingle() || getFirst().isSingle()))
        {
            //Do nothing....
        }
        else
        {
            description = size() + " records with " + getFirst().size() + " columns";
        }

        return description;
    }

    public Records sort(String atributo)
    {
        return sort(atributo, true);
    }

    /**
     * Values are compared as strings, so "10" sorts before "9", and a row without the field
     * compares equal to every row. A null or empty attribute returns a new empty Records instead
     * of this.
     */
    public Records sort(String atributo, boolean crescente)
    {
        if (!isEmpty() && atributo != null && !atributo.isEmpty())
        {
            final String field = atributo;
            final boolean ascendent = crescente;

            Collections.sort(rows, new Comparator<Record>()
            {
                public int compare(Record m, Record n)
                {
                    int result = 0;

                    if (m.containsKey(field) && n.containsKey(field))
                    {
                        // Descending order is produced by negating the ascending comparison.
                        result = ascendent ? m.get(field).compareTo(n.get(field)) : m.get(field).compareTo(n.get(field)) * -1;
                    }
                    return result;
                }
            });

            return this;
        }
        else
        {
            return new Records();
        }
    }

    public Records sort(Comparator<Record> comparator)
    {
        if (comparator != null)
        {
            Collections.sort(rows, comparator);
        }
        return this;
    }

    public Records transform(List<String> formatos)
    {
        return transform(formatos, null);
    }

    /**
     * Returns this unchanged when there are no rows or no formats. Otherwise, each source row
     * becomes a new row keyed "0" to "n-1", one per format, and empty formats fall back to
     * formato_default. One builder per format index is cached and reused for every row, and is
     * reset with the format, the 1-based row position and the row before each build.
     */
    public Records transform(List<String> formatos, String formato_default)
    {
        Records rows_transformadas = this;

        //Verificar se pode formatar os registos
        if (this.size() > 0 && formatos != null && formatos.size() > 0)
        {
            rows_transformadas = new Records();

            String formato;

            Record linha_formatada;

            Record row;

            List<FormatoIdentificacao.Builder> builders = new ArrayList<>();
            FormatoIdentificacao.Builder builder;
            String key;

            for (int posicao = 0; posicao < this.size(); posicao++)
            {
                row = this.get(posicao);
                linha_formatada = new Record();

                for (int k = 0; k < formatos.size(); k++)
                {
                    //Formatar dados
                    key = String.valueOf(k);

                    formato = formatos.get(k);
                    formato = formato != null && !formato.isEmpty() ? formato : formato_default;

                    //Criar um builder
                    if (builders.size() > 0 && k >= 0 && k < builders.size())
                    {
                        builder = builders.get(k);
                    }
                    else
                    {
                        builder = new FormatoIdentificacao.Builder();
                        builders.add(builder);
                    }

                    builder.setFormato(formato);
                    builder.setPosition(posicao + 1);
                    builder.setRecord(row);

                    //Adicionar o valor formatado á linha
                    linha_formatada.add(key, builder.build());
                }

                rows_transformadas.add(linha_formatada);
            }
        }

        return rows_transformadas;
    }

    public Records transform(Record formatos)
    {
        return transform(formatos, null);
    }

    /**
     * Works like the list version, except that output column names come from the keys of formatos
     * and the formats come from its values, in insertion order.
     */
    public Records transform(Record formatos, String formato_default)
    {
        Records rows_transformadas = this;

        //Verificar se pode formatar os registos
        if (this.size() > 0 && formatos != null && formatos.size() > 0)
        {
            rows_transformadas = new Records();

            String formato;

            Record linha_formatada;

            Record row;

            List<FormatoIdentificacao.Builder> builders = new ArrayList<>();
            FormatoIdentificacao.Builder builder;
            String key;

            for (int posicao = 0; posicao < this.size(); posicao++)
            {
                row = this.get(posicao);
                linha_formatada = new Record();

                for (int i = 0; i < formatos.size(); i++)
                {
                    //Formatar dados
                    key = formatos.getKey(i);

                    formato = formatos.get(i);
                    formato = formato != null && !formato.isEmpty() ? formato : formato_default;

                    //Criar um builder
                    if (builders.size() > 0 && i >= 0 && i < builders.size())
                    {
                        builder = builders.get(i);
                    }
                    else
                    {
                        builder = new FormatoIdentificacao.Builder();
                        builders.add(builder);
                    }

                    builder.setFormato(formato);
                    builder.setPosition(posicao + 1);
                    builder.setRecord(row);

                    //Adicionar o valor formatado á linha
                    linha_formatada.add(key, builder.build());
                }

                rows_transformadas.add(linha_formatada);
            }
        }

        return rows_transformadas;
    }

    public ArrayList<String> toArrayList(String key)
    {
        return toArrayList(key, false);
    }

    /**
     * Only rows that contain the key contribute, and missing values are read as "". With distinct
     * set, only the first occurrence of each value is kept, in row order.
     */
    public ArrayList<String> toArrayList(String key, boolean distinct)
    {
        ArrayList<String> values = new ArrayList<>();

        String value;
        key = !TextUtils.isEmpty(key) ? key : "";

        if (!key.isEmpty() && have())
        {
            for (Record row : this)
            {
                if (row.containsKey(key))
                {
                    value = row.getOpt(key);

                    if (distinct)
                    {
                        if (!values.contains(value))
                        {
                            values.add(value);
                        }
                    }
                    else
                    {
                        values.add(value);
                    }
                }
            }
        }

        return values;
    }

    public Record findOpt(String key, String key_value)
    {
        return find(key, key_value, new Record());
    }

    public Record find(String key, String key_value)
    {
        return find(key, key_value, null);
    }

    /**
     * Matching ignores case, and the first matching row wins. rec is returned when nothing matches
     * or an argument is blank, so findOpt gives an empty Record while find gives null.
     */
    public Record find(String key, String key_value, Record rec)
    {
        Record result = rec;

        if (key != null && !key.isEmpty() && key_value != null && !key_value.isEmpty() && size() > 0)
        {
            for (Record row : this)
            {
                if (row.getOpt(key).equalsIgnoreCase(key_value))
                {
                    result = row;
                    break;
                }
            }
        }

        return result;
    }

    public Records filter(String key, String key_value)
    {
        return filter(key, key_value, null, true);
    }

    /**
     * With equal set, keeps rows whose value matches exactly and case-sensitively. Otherwise,
     * keeps the rows that differ, including rows lacking the key, because getOpt reads them as "".
     * Unprojected rows are the same objects and are reparented to the result, while projected rows
     * are new records whose missing columns are stored as "".
     */
    public Records filter(String key, String key_value, String[] columns, boolean equal)
    {
        Records result = new Records();

        if (key != null && !key.isEmpty() && key_value != null && !key_value.isEmpty() && !isEmpty())
        {
            String value;
            boolean ok;

            for (Record row : rows)
            {
                ok = false;
                value = row.getOpt(key);

                if (equal && value.equals(key_value))
                {
                    ok = true;
                }
                else if (!equal && !value.equals(key_value))
                {
                    ok = true;
                }

                if (ok)
                {
                    if (columns != null && columns.length > 0)
                    {
                        Record filtered = new Record();

                        for (String column : columns)
                        {
                            filtered.add(column, row.get(column));
                        }

                        result.add(filtered);
                    }
                    else
                    {
                        result.add(row);
                    }
                }
            }
        }

        return result;
    }

    public JSONArray toJSON()
    {
        return toJSON(this);
    }

    /**
     * Serialises the argument rather than this list, and a null argument gives an empty array.
     */
    public JSONArray toJSON(Records rows)
    {
        JSONArray json = new JSONArray();

        if (rows != null)
        {
            for (Record row : rows)
            {
                json.put(row.toJSON());
            }
        }

        return json;
    }
}
