/*
 * Describes one picker step: its key column, title, row templates, selected value and how its SQL
 * is built. createQuery joins an equality condition for each earlier step's selection with either
 * a wrapped fixed query plus filter and text search, or a query supplied by the Listener. The
 * search text passed to createQuery is kept, and the row holder reads it for highlighting and the
 * adapter reads it when a row is picked.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.content.Context;
import android.view.ViewGroup;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class PickListAttribute {

    private String key;
    private String title;
    private String pesquisa;
    private String value;
    private String line;
    private String line2;
    private String query;
    private Listener listener;
    public ViewerListener viewerListener;
    private ArrayList<String> searchOnColumns;

    public void setViewerListener(ViewerListener viewerListener) {
        this.viewerListener = viewerListener;
    }

    public PickListAttribute setListener(Listener l) {
        listener = l;
        return this;
    }

    public Listener getListener() {
        return listener;
    }

    public PickListAttribute setLine(String line) {
        this.line = line;
        return this;
    }

    public String getLine() {
        return line;
    }

    public PickListAttribute setLine2(String line2) {
        this.line2 = line2;
        return this;
    }

    public String getLine2() {
        return line2;
    }

    /**
     * Builds an OR of LIKE conditions over the columns that are named in the line templates and
     * also present in the result. Example: with templates "{raca}" and "{especie}", both columns
     * present and search "pure breed", it returns raca LIKE '%pure%breed%' OR especie LIKE
     * '%pure%breed%'. It returns empty when the columns or the search text are missing or empty.
     */
    private String searchOnKeys(List<String> columns, String pesquisa) {
        String search = "";
        if (columns != null && columns.size() > 0 && pesquisa != null && !pesquisa.isEmpty()) {
            // The matched column list is computed on the first non-empty search and reused for the
            // life of this object.
            if (searchOnColumns == null) {
                searchOnColumns = new ArrayList<>();
                List<String> lines = new ArrayList<>();
                lines.add(line);
                lines.add(line2);
                // columns referenced as {column} placeholders in the line templates
                for (String line : lines) {
                    // The first pattern takes the text between braces and the second splits it
                    // into identifier tokens, so "{total} racas" yields only total.
                    StringUtil.Matcher m1 = new StringUtil.Matcher(line, "(?<=\\{)(.*?)(?=\\})");
                    for (String a : m1.all()) {
                        StringUtil.Matcher m2 = new StringUtil.Matcher(a, "[a-zA-Z\\d_]+");
                        for (String b : m2.all()) {
                            if (columns.contains(b)) {
                                searchOnColumns.add(b);
                           }
                       }
                    }
                }
            }
            if (searchOnColumns.size() > 0) {
                // Runs of whitespace become %, so the words match with anything between them, and
                // single quotes are doubled to fit inside SQL string literals.
                String pesquisaSql = pesquisa.replaceAll("\\s+", "%").replace("'", "''");
                for (String column : searchOnColumns) {
                    if (!search.isEmpty()) {
                        search += " OR ";
                    }
                    search += column + " LIKE '%" + pesquisaSql + "%'";
                }
            }
        }
        return search;
    }

    public String getSelected() {
        return value;
    }

    public PickListAttribute setSelected(String value) {
        this.value = value;
        return this;
    }

    public String getKey() {
        return key;
    }

    public PickListAttribute setKey(String key) {
        this.key = key;
        return this;
    }

    public PickListAttribute setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getPesquisa() {
        return pesquisa;
    }

    public boolean isPesquisa() {
        return (pesquisa != null && !pesquisa.isEmpty());
    }

    public String createQuery(String pesquisa, List<String> columns, String filter) {
        this.pesquisa = pesquisa;

        String where = "";

        // restrict by the values selected in the preceding lists
        for (PickListAttribute pickListAttribute : PickListAttributes.all()) {
            if (pickListAttribute == this) {
                break;
            }
            if (!where.isEmpty()) {
                where += " AND ";
            }
            where += pickListAttribute.getKey() + " = '" + String.valueOf(pickListAttribute.getSelected()).replace("'", "''") + "'";
        }

        if (query != null && !query.isEmpty()) {
            // WHERE 1 = 1 lets each later condition be appended with AND without checking whether
            // it is the first one.
            String sql = "SELECT * FROM (" + this.query + ") WHERE 1 = 1 ";
            if (where != null && !where.isEmpty()) {
                sql += "AND (" + where + ") ";
            }
            if (filter != null && !filter.isEmpty()) {
                sql += " AND (" + filter + ") ";
            }
            String search = searchOnKeys(columns, pesquisa);
            if (search != null && !search.isEmpty()) {
                sql += " AND (" + search + ") ";
            }
            return sql;
        }
        else {
            // With no fixed query, the Listener builds the inner SQL from the trimmed search text,
            // with spaces joined by %, and a non-null filter; the columns-based search is not
            // applied on this path. The method returns null when there is no Listener either.
            if (listener != null) {
                pesquisa = pesquisa.trim();
                pesquisa = pesquisa.replaceAll("\\s+", "%");
                if (filter == null) {
                    filter = "";
                }
                String sql = "SELECT * FROM (" + listener.onQuery(pesquisa, filter) + ") WHERE 1 = 1 ";
                if (where != null && !where.isEmpty()) {
                    sql += " AND (" + where + ") ";
                }
                return sql;
            }
        }

        return null;
    }

    /**
     * podeSelecionar can veto a row choice; onQuery returns the inner SELECT that createQuery
     * wraps.
     */
    public interface Listener {
        boolean podeSelecionar(Context context, String pesquisa, Record record);
        String onQuery(String pesquisa, String filter);
    }

    /**
     * Lets a step supply its own row holder in place of the default item layout.
     */
    public interface ViewerListener {
        PickListAdapterHolder onCreateViewHolder(PickListAdapter pickListAdapter, ViewGroup parent, int viewType);
    }
}
