/*
 * Holds one plan entry and builds display text, ordering and search matching from it. The entry
 * keeps the producer identity (`nif`, `marca`, names), the event date, the start, end and
 * last-record times, the action type, planned and recorded counts, and contrast details. Several
 * setters replace null: `nif` and `marca` become "", the contrast fields become EMPTY, and the
 * permissions become a new object. `compareTo` orders plans by event date, then start, end and
 * `marca`. `valido` tells whether `nif`, type and date are usable.
 */
package com.belreza.rcampo2.lib.planos;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.apache.commons.lang3.ArrayUtils;

public class Plano implements Comparable<Plano>, Cloneable {

    private int idAgenda;
    private String nif;

    //Usado para saber de onde a informação foi criada (3 = Agenda)
    private int origem;

    private String criadorNome;
    private String criadorNomeNormalizado;
    private String titulo;
    /**
     * Unlike the other times this one has no initial value. `compareTo`, `strDataAcontecimento`
     * and `getDataAcontecimento` use it without a null check, so `setDataAcontecimento` must run
     * first.
     */
    private DateTimeLocal dataAcontecimento;
    private DateTimeLocal dataHoraInicio = DateTimeLocal.instance(null);
    private DateTimeLocal dataHoraFim = DateTimeLocal.instance(null);
    private DateTimeLocal dataHoraUltimoRegisto = DateTimeLocal.instance(null);
    private int tipoAccao;
    /**
     * `compareTo` calls `marca.compareTo` directly, so `setMarca` must have run, which also turns
     * null into "".
     */
    private String marca;
    private String tipoConfiguracao;
    private boolean concluido;
    private boolean camposPorRever;
    private int totalPlaneados;
    private int totalRegistos;
    private int totalPlaneadosNoEfetivo;
    private boolean podePedirTestePrenhez;
    private int totalPorSincronizar;
    private TipoContraste tipoContraste = TipoContraste.EMPTY;
    private ContrasteMomento contrasteMomento = ContrasteMomento.EMPTY;
    private TipoAccaoPermissoes tipoAccaoPermissoes = new TipoAccaoPermissoes();
    private boolean contrasteEncerrado;

    public String getCriadorNomeNormalizado() {
        return criadorNomeNormalizado;
    }

    public void setOrigem(int origem) {
        this.origem = origem;
    }

    public int getOrigem() {
        return origem;
    }

    /**
     * A null argument sorts before this plan. Each later key is consulted only when all earlier
     * keys tie.
     */
    @Override
    public int compareTo(Plano o) {
        if (o == null) {
            return 1;
        }
        int result = this.dataAcontecimento.compareTo(o.dataAcontecimento);
        if (result == 0) {
            result = this.dataHoraInicio.compareTo(o.dataHoraInicio);
            if (result == 0) {
                result = this.dataHoraFim.compareTo(o.dataHoraFim);
                if (result == 0) {
                    result = this.marca.compareTo(o.marca);
                }
            }
        }
        return result;
    }

    public void setTipoAccaoPermissoes(TipoAccaoPermissoes tipoAccaoPermissoes) {
        if (tipoAccaoPermissoes == null) {
            this.tipoAccaoPermissoes = new TipoAccaoPermissoes();
        } else {
            this.tipoAccaoPermissoes = tipoAccaoPermissoes;
        }
    }

    public TipoAccaoPermissoes getTipoAccaoPermissoes() {
        return tipoAccaoPermissoes;
    }

    public void setCamposPorRever(boolean camposPorRever) {
        this.camposPorRever = camposPorRever;
    }

    public void setConcluido(boolean concluido) {
        this.concluido = concluido;
    }

    /**
     * Pending fields to review override the stored flag, so the plan reads as not concluded until
     * they are cleared.
     */
    public boolean isConcluido() {
        if (camposPorRever) {
            return false;
        }
        return this.concluido;
    }

    public void setNif(String nif) {
        this.nif = nif == null ? "" : nif;
    }

    public String getNif() {
        return this.nif;
    }

    public void setMarca(String marca) {
        this.marca = marca == null ? "" : marca;
    }

    public String getMarca() {
        return this.marca;
    }

    /**
     * The instance built from `value` is changed in place by `onlyDate_2` before it is kept.
     */
    public void setDataAcontecimento(Object value) {
        this.dataAcontecimento = DateTimeLocal.instance(value);
        this.dataAcontecimento.onlyDate_2();
    }

    public String strDataAcontecimento() {
        return this.dataAcontecimento.str().date();
    }

    public DateTimeLocal getDataAcontecimento() {
        return this.dataAcontecimento;
    }

    public void setTipoAccao(int accao) {
        this.tipoAccao = accao;
    }

    public int getTipoAccao() {
        return this.tipoAccao;
    }

    public boolean isTipo(int... tipos) {
        // Type values of 0 or below, and 1000, never match. With `tipoAccao` 5, `isTipo(3, 5)` is
        // true, while `isTipo()` with no arguments is false.
        int indexTipoAccao = (this.tipoAccao > 0 && this.tipoAccao != 1000 && tipos != null && tipos.length > 0) ? ArrayUtils.indexOf(tipos, this.tipoAccao) : -1;
        return indexTipoAccao >= 0;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public void setTipoConfiguracao(String valor) {
        this.tipoConfiguracao = valor;
    }

    public void setCriadorNome(String nome) {
        criadorNome = nome;
    }

    public void setCriadorNomeNormalizado(String valor) {
        criadorNomeNormalizado = valor;
    }

    public void setTotalPlaneados(int total) {
        this.totalPlaneados = total;
    }

    public int getTotalPlaneado() {
        return this.totalPlaneados;
    }

    public void setTotalRegistos(int total) {
        this.totalRegistos = total;
    }

    public int getTotalRegistos() {
        return this.totalRegistos;
    }

    public int getTotalPorRegistar() {
        // Clamped at zero: 10 planned and 12 recorded gives 0, while 10 planned and 4 recorded
        // gives 6.
        return Math.max(0, (this.totalPlaneados - this.totalRegistos));
    }

    public void setTotalPorSincronizar(int value) {
        this.totalPorSincronizar = value;
    }

    public void setTotalPlaneadosNoEfetivo(int value) {
        this.totalPlaneadosNoEfetivo = value;
    }

    /**
     * Any positive count enables the request, and zero or a negative count disables it.
     */
    public void podePedirTestePrenhez(int value) {
        this.podePedirTestePrenhez = value > 0;
    }

    public boolean podePedirTestePrenhez() {
        return this.podePedirTestePrenhez;
    }

    public int getTotalPlaneadosNoEfetivo() {
        return totalPlaneadosNoEfetivo;
    }

    public void setIdAgenda(int value) {
        this.idAgenda = value;
    }

    public int getIdAgenda() {
        return idAgenda;
    }

    public void setDataHoraUltimoRegisto(Object value) {
        this.dataHoraUltimoRegisto = DateTimeLocal.instance(value);
    }

    /**
     * Accepts either a `TipoContraste` or an Integer code. Any other value, null included, resets
     * the field to EMPTY.
     */
    public void setTipoContraste(Object value) {
        if (value != null && value instanceof TipoContraste) {
            this.tipoContraste = (TipoContraste) value;
        } else if (value != null && value instanceof Integer) {
            this.tipoContraste = TipoContraste.instance((Integer) value);
        } else {
            this.tipoContraste = TipoContraste.EMPTY;
        }
    }

    public TipoContraste getTipoContraste() {
        return tipoContraste;
    }

    public void setContrasteMomento(ContrasteMomento contrasteMomento) {
        if (contrasteMomento != null) {
            this.contrasteMomento = contrasteMomento;
        } else {
            this.contrasteMomento = ContrasteMomento.EMPTY;
        }
    }

    public void setContrasteEncerrado(boolean encerrado) {
        this.contrasteEncerrado = encerrado;
    }

    public void setDataHoraInicio(Object value) {
        this.dataHoraInicio = DateTimeLocal.instance(value);
    }

    public void setDataHoraFim(Object value) {
        this.dataHoraFim = DateTimeLocal.instance(value);
    }

    /**
     * Joins the date (when it holds a date/time), the trimmed title and, for milk-contrast action
     * types, the contrast name, with one space between parts that are present.
     */
    public String strTitulo() {
        String str = "";
        if (this.dataAcontecimento != null && this.dataAcontecimento.hasDateTime()) {
            str += this.dataAcontecimento.str().date();
        }
        if (this.titulo != null) {
            if (!str.isEmpty()) {
                str += " ";
            }
            str += this.titulo.trim();
        }
        //Se for um contraste leiteiro
        if (ArrayUtils.indexOf(Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS, this.tipoAccao) >= 0) {
            if (this.tipoContraste != null && this.tipoContraste != TipoContraste.EMPTY) {
                if (!str.isEmpty()) {
                    str += " ";
                }
                str += this.tipoContraste.getNome();
            }
        }
        return str;
    }

    public String strCriadorNome() {
        // Falls back to `nif` and `marca` when the normalized name is null or blank after
        // trimming.
        String str = (criadorNomeNormalizado != null) ? criadorNomeNormalizado.trim() : "";
        if (str.isEmpty()) {
            str = this.strNifMarca();
        }
        return str;
    }

    /**
     * With `nif` "123" and `marca` " A1 " the result is "123 A1". An empty `nif` yields just the
     * trimmed `marca`.
     */
    public String strNifMarca() {
        String str = (nif != null) ? nif.trim() : "";
        if (this.marca != null) {
            if (!str.isEmpty()) {
                str += " ";
            }
            str += this.marca.trim();
        }
        return str;
    }

    public String strDataUltimoRegisto(Context context) {
        // Origin 3 always shows the scheduled label, whatever last-record time is stored.
        if (origem == 3) {
            return context.getString(R.string.agendado);
        }
        if (this.dataHoraUltimoRegisto != null && this.dataHoraUltimoRegisto.hasDateTime()) {
            return this.dataHoraUltimoRegisto.str().moment(context, false, false);
        } else {
            return context.getString(R.string.por_registar);
        }
    }

    /**
     * A plan is valid only with a non-empty `nif`, a type above 0 other than 1000, and a non-null,
     * non-empty event date.
     */
    public boolean valido() {
        if (this.nif == null || this.nif.isEmpty()) {
            return false;
        }
        if (this.tipoAccao <= 0 || this.tipoAccao == 1000) {
            return false;
        }
        DateTimeBase dataAcontecimento = this.dataAcontecimento;
        return !(dataAcontecimento == null || dataAcontecimento.isEmpty());
    }

    @Override
    public String toString() {
        // Returns null when no event date has been set.
        if (dataAcontecimento != null) {
            return dataAcontecimento.str().date();
        }
        return null;
    }

    /**
     * `Object.clone` copies field references, so the copy shares its date, contrast and permission
     * objects with this plan.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * No terms match every plan. Otherwise a plan matches when any term is a case-insensitive
     * substring of `nif` plus `marca` or of the normalized name; for example, term "pt1" matches
     * `marca` "PT123".
     */
    public boolean corresponde(String[] termos_pesquisa) {
        if (termos_pesquisa == null || termos_pesquisa.length == 0) {
            return true;
        }

        String[] targets = new String[]{strNifMarca(), getCriadorNomeNormalizado()};
        for (String target : targets) {
            if (target != null && !target.isEmpty()) {
                for (String termo_pesquisa : termos_pesquisa) {
                    if (target.toLowerCase().contains(termo_pesquisa.toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


}
