/*
 * Describes one display column: the SQL field it reads, the alias derived from it, its title and
 * styles, its measured width and height, and its horizontal and optional vertical sort positions.
 * It is filled either from a configuration Record or in code through chainable setters, and it
 * produces the "field AS alias" select item and the ORDER BY term that a query builder splices
 * into SQL.
 */
package com.belreza.rcampo2.lib.ui.display2;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;

public class ParametroDisplay {
    private String campo;
    private String alias;
    private String titulo = "";
    private Float width = 0F;
    private Float height = 0F;
    private String estilo = "N";
    private String tituloEstilo = "N";
    private String tipoDado = "";
    private int ordemHorizontal = 0;
    /**
     * Null means the column takes no part in vertical ordering; hasOrdemVertical checks exactly
     * this.
     */
    private Integer ordemVertical;
    private String ordemVerticalSort = "ASC";

    public ParametroDisplay(Record record) {
        // Reads the same keys that Parametro fills with defaults; tipo_dado alone is read with
        // getOpt.
        this.setCampo(record.get("campo"))
        .setWidth(record.get("tamanho"))
        .setEstilo(record.get("estilo"))
        .setTitulo(record.get("titulo"))
        .setTituloEstilo(record.get("titulo_estilo"))
        .setOrdemHorizontal(record.get("ordem"))
        .setOrdemVertical(record.get("ordem_vertical"))
        .setOrdemVerticalSort(record.get("ordem_vertical_sort"))
        .setTipoDado(record.getOpt("tipo_dado"));
    }

    public ParametroDisplay(String campo) {
        this.setCampo(campo);
    }

    public ParametroDisplay setTipoDado(String tipoDado) {
        // Normalised so that getSqlOrder can switch on it: " INT " becomes "int", and null becomes
        // empty.
        this.tipoDado = tipoDado == null ? "":tipoDado.trim().toLowerCase();
        return this;
    }

    public ParametroDisplay setCampo(String campo) {
        this.campo = campo;
        // The alias is recomputed from each new field value, so the two stay in step.
        this.setAlias(this.campo);

        return this;
    }

    private ParametroDisplay setAlias(String campo) {
        // Dots become underscores so the alias carries no dots: "tp1000.campo13" gives
        // "tp1000_campo13"; an empty field leaves the alias null.
        this.alias = TextUtil.have(campo) ? campo.replace(".", "_"):null;
        return this;
    }

    public ParametroDisplay setWidth(Float width) {
        this.width = width != null ? width:0F;
        return this;
    }

    public ParametroDisplay setWidth(String width) {
        this.width = TextUtil.toFloat(width, 0F);
        return this;
    }

    public ParametroDisplay setEstilo(String estilo) {
        this.estilo = estilo;
        return this;
    }

    public ParametroDisplay setTitulo(String titulo) {
        this.titulo = !TextUtil.have(titulo) ? "":titulo;
        return this;
    }

    public ParametroDisplay setTituloEstilo(String tituloEstilo) {
        this.tituloEstilo = tituloEstilo;
        return this;
    }

    public ParametroDisplay setOrdemHorizontal(Integer ordem) {
        this.ordemHorizontal = ordem != null ? ordem:0;
        return this;
    }

    public ParametroDisplay setOrdemHorizontal(String ordem) {
        this.ordemHorizontal = TextUtil.toInt(ordem);
        return this;
    }

    public ParametroDisplay setOrdemVertical(Integer ordemVertical) {
        this.ordemVertical = ordemVertical;
        return this;
    }

    public ParametroDisplay setOrdemVertical(String ordemVertical) {
        this.ordemVertical = TextUtil.toInteger(ordemVertical);
        return this;
    }

    public ParametroDisplay setOrdemVerticalSort(String sort) {
        // Any value other than ASC or DESC, in any case, is ignored and the previous value (ASC by
        // default) is kept; an accepted value is stored in its original case.
        if(sort != null && (sort.equalsIgnoreCase("ASC") || sort.equalsIgnoreCase("DESC")))
            this.ordemVerticalSort = sort;
        return this;
    }

    public ParametroDisplay setHeight(Float height) {
        this.height = height == null ? 0F:height;
        return this;
    }

    public boolean isValid() {
        // The alias is derived from campo, so in effect this requires a non-empty field.
        return (
            TextUtil.have(this.campo) && TextUtil.have(this.alias)
        );
    }

    public String getCampoWithAlias() {
        // Example: "tp1000.animal AS tp1000_animal"; an invalid column gives an empty string.
        return !this.isValid() ? "":(
            this.campo + " AS " + this.alias
        );
    }

    public boolean isCampo(String campo) {
        return this.campo != null && campo != null && this.campo.equalsIgnoreCase(campo);
    }

    public String getSqlOrder() {
        String sql = null;

        // Integer columns are cast so they sort numerically
        switch (this.tipoDado) {
            case "int":
                sql = "CAST(" + this.campo + " AS INTEGER)";
                break;

            case "text":
            default:
                sql = this.campo;
                break;
        }

        // Example: an "int" column tp1000.campo13 with DESC gives "CAST(tp1000.campo13 AS INTEGER)
        // DESC"; "date" and any other type fall through to the plain field name.
        return sql != null && !sql.isEmpty() && !this.ordemVerticalSort.isEmpty() ? (sql + " " + this.ordemVerticalSort):sql;
    }

    public String getAlias() {
        return this.alias;
    }

    public float getWidth() {
        return this.width != null ? this.width:0;
    }
    public float getHeight() {
        return this.height != null ? this.height:0;
    }

    public String getTitulo() {
        return this.titulo == null ? "":this.titulo;
    }

    public int getOrdemHorizontal() {
        return this.ordemHorizontal;
    }

    public boolean hasOrdemVertical() {
        return this.ordemVertical != null;
    }

    public Integer getOrdemVertical() {
        return this.ordemVertical;
    }
}
