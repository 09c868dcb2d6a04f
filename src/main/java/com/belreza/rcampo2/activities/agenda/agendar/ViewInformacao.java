/*
 * Builds the information panel for an Agendamento: recent contrast moments, the last known
 * contrast dates, the last scheduled date, and, for a selected day, the contrast type, sample
 * moment, production moment and a milking-moment alert. The constructor creates and adds every
 * child view to the information container in a fixed order, then calls load with the agendamento's
 * day. load takes the exploracao from the calendario, fills the history lines, calls refresh for
 * the day's period texts and then sets the milking alert. refresh recomputes only the per-day
 * texts and can be called on its own for another date, but it reads the exploracao field that load
 * sets, so load must have run first. The dia field is shared and is reassigned by both methods.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda2.Agendamento;
import com.belreza.rcampo2.lib.agenda2.Dia;
import com.belreza.rcampo2.lib.agenda2.DiaPeriodo;
import com.belreza.rcampo2.lib.agenda2.UltimoContraste;
import com.belreza.rcampo2.lib.agenda2.UltimoContrasteMomento;
import com.belreza.rcampo2.lib.agenda3.Calendario;
import com.belreza.rcampo2.lib.agenda3.Contraste;
import com.belreza.rcampo2.lib.agenda3.UltimoAgendamento;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoAmostra;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoProducao;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;

import org.joda.time.DateTime;

public class ViewInformacao {

    /**
     * Container for all the views below; it is hidden whenever the date has no calendar day or the
     * day has no period.
     */
    private LinearLayout row;

    private Context context;
    private Agendamento agendamento;
    private Calendario calendario;
    /**
     * Set by load from the calendario, otherwise kept from a previous load or replaced by an empty
     * Exploracao; non-null after load.
     */
    private Exploracao exploracao;

    private LayoutInflater layoutInflater;

    private LinearLayout ultimosContrastesRCampo;
    private TextView textViewDataContrasteBovinfor;
    private TextView textViewDataContrasteRCampo;
    private TextView textViewDataUltimoAgendamento;
    private TextView textViewTipoContraste;
    private TextView textViewAmostraAnterior;
    private TextView textViewAmostraSeguinte;
    private TextView textViewProducaoSeguinte;
    private TextView textViewMomentosRecolha;
    private TextView textViewAEditar;

    private UltimoContraste ultimoContraste;
    /**
     * Calendar day for the date last passed to load or refresh; null when no date or no matching
     * day.
     */
    private Dia dia;

    public ViewInformacao(View view, Agendamento agendamento) {
        this.row = view.findViewById(R.id.information);
        this.context = view.getContext();
        this.agendamento = agendamento;
        this.calendario = agendamento.getCalendario();

        this.layoutInflater = LayoutInflater.from(context);

        TextView title = new TextView(this.context);
        title.setText(R.string.ultimo_contraste_rcampo);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        this.row.addView(title);

        // Shared by the recent-moments list and the last-scheduled line, giving each group a
        // 20-pixel bottom margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0, 0, 20);

        ultimosContrastesRCampo = new LinearLayout(this.context);
        ultimosContrastesRCampo.setOrientation(LinearLayout.VERTICAL);
        ultimosContrastesRCampo.setLayoutParams(layoutParams);
        this.row.addView(ultimosContrastesRCampo);

        // Inflating with a null root ignores the layout's own layout_* attributes, so the row's
        // default parameters apply.
        this.textViewDataContrasteBovinfor = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_calendario, null);
        this.row.addView(this.textViewDataContrasteBovinfor);

        this.textViewDataContrasteRCampo = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_calendario, null);
        this.row.addView(this.textViewDataContrasteRCampo);

        this.textViewDataUltimoAgendamento = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_calendario, null);
        this.textViewDataUltimoAgendamento.setLayoutParams(layoutParams);
        this.row.addView(this.textViewDataUltimoAgendamento);

        title = new TextView(this.context);
        title.setText(R.string.periodo_selecionado);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        this.row.addView(title);

        this.textViewTipoContraste = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_clip, null);
        this.row.addView(textViewTipoContraste);

        this.textViewAmostraAnterior = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_amostra, null);
        this.row.addView(this.textViewAmostraAnterior);

        this.textViewAmostraSeguinte = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_amostra, null);
        this.row.addView(this.textViewAmostraSeguinte);

        this.textViewProducaoSeguinte = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_producao, null);
        this.row.addView(this.textViewProducaoSeguinte);

        this.textViewMomentosRecolha = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_alerta, null);
        // Opaque red in ARGB.
        this.textViewMomentosRecolha.setTextColor(0xFFFF0000);
        this.row.addView(this.textViewMomentosRecolha);

        this.textViewAEditar = (TextView)layoutInflater.inflate(R.layout.agendamento_informacao_alerta, null);
        this.textViewAEditar.setTextColor(0xFFFF0000);
        // Shown only when the agendamento is editing an existing entry; the text is set once here
        // and load and refresh never change it.
        if (this.agendamento.getEditar() != null) {
            String a_alterar = context.getString(R.string.esta_a_alterar);
            a_alterar += "\n" + this.agendamento.getEditar().aEditarText(context);
            this.textViewAEditar.setVisibility(View.VISIBLE);
            this.textViewAEditar.setText(a_alterar);
        } else {
            this.textViewAEditar.setVisibility(View.GONE);
        }
        this.row.addView(this.textViewAEditar);

        this.load(this.agendamento.getDia().getDateTime());
    }

    /**
     * Fills the history lines for the calendario's exploracao, then, if the date has a day, the
     * period texts via refresh and the milking-moment alert.
     */
    public void load(DateTime dateTime) {
        if (this.calendario != null) {
            if (this.calendario.getExploracao() != null) {
                exploracao = this.calendario.getExploracao();
            } }
        // Guarantees a non-null exploracao for the reads below and for refresh.
        if (exploracao == null) {
            exploracao = new Exploracao();
        }
        ultimoContraste = exploracao.getUltimoContraste();

        // Reset so a date with no matching day hides the panel instead of showing the previous
        // day; the calendar is looked up by a year-month-day string.
        dia = null;
        if (dateTime != null) {
            String data = dateTime.toString("yyyy-MM-dd");
            dia = this.calendario.getDia(data);
        }

        // Early exit leaves every child view with its previous text; only the container is hidden.
        if (dateTime == null || dia == null) {
            this.row.setVisibility(View.GONE);
            return;
        }

        {
            // ultimos momentos contraste rcampo
            this.ultimosContrastesRCampo.removeAllViews();
            if (ultimoContraste != null) {
                for (UltimoContrasteMomento ultimoContrasteMomento: ultimoContraste.getUltimosMomentos()) {
                    TextView textView = (TextView) this.layoutInflater.inflate(R.layout.agendamento_informacao_producao, null);
                    textView.setText(ultimoContrasteMomento.getDescricao(this.context));
                    this.ultimosContrastesRCampo.addView(textView);
                }
            }
        }

        {
            // ultimo contraste bovinfor
            {
                // Only day number and full month name are shown, with no year.
                if (exploracao.comDataContraste()) {
                    DateTimeBase dateTimeBase = exploracao.getDataContraste();
                    this.textViewDataContrasteBovinfor.setText(this.context.getString(
                            R.string.bovinfor_data,
                            dateTimeBase.toString("d"),
                            dateTimeBase.toString("MMMM")));
                } else {
                    this.textViewDataContrasteBovinfor.setText(R.string.bovinfor_sem_data_conhecida);
                }
            }
            // ultimo contraste rcampo
            {
                String strUltimoContraste = null;
                if (this.ultimoContraste != null && this.ultimoContraste.comDataContraste()) {
                    // Same object as the ultimoContraste field assigned at the start of this call.
                    DateTimeBase dateTimeBase = exploracao.getUltimoContraste().getDataContraste();
                    strUltimoContraste = this.context.getString(
                            R.string.rcampo_data,
                            dateTimeBase.toString("d"),
                            dateTimeBase.toString("MMMM"));
                    if (this.ultimoContraste.comTipoContraste()) {
                        strUltimoContraste += " " + this.ultimoContraste.getTipoContraste().getNome();
                    }
                } else {
                    strUltimoContraste = this.context.getString(R.string.rcampo_sem_data_conhecida);
                }
                this.textViewDataContrasteRCampo.setText(strUltimoContraste);
            }
            // ultimo agendamento rcampo
            {
                UltimoAgendamento ultimoAgendamento = this.calendario.getUltimoAgendamento();
                String strUltimoAgendamento;
                // A missing last schedule and one without a contrast date both show the
                // no-known-date text.
                if (ultimoAgendamento == null || !ultimoAgendamento.comDataContraste()) {
                    strUltimoAgendamento = this.context.getString(R.string.sem_data_conhecida);
                } else {
                    strUltimoAgendamento = this.context.getString(
                            R.string.dia_de_mes,
                            ultimoAgendamento.contraste.dataContraste.toString("d"),
                            ultimoAgendamento.contraste.dataContraste.toString("MMMM"));
                    if (ultimoAgendamento.comTipoContraste()) {
                        strUltimoAgendamento += " " + ultimoAgendamento.contraste.tipoContraste.getNome();
                    }
                }
                // The result is prefixed with the scheduled label and a colon.
                this.textViewDataUltimoAgendamento.setText(this.context.getString(R.string.agendado) + ": " + strUltimoAgendamento);
            }
        }

        // refresh looks up the day again for the same date and also sets the panel's visibility
        // from the period.
        this.refresh(dateTime);

        // Without a period refresh has already hidden the panel, so the alert and the final show
        // are skipped.
        if (this.dia == null || this.dia.periodo == null) {
            return;
        }

        {

            int totalMomentosRecolha = exploracao.getTotalMomentosRecolha();

            TipoContraste tipoContraste = this.dia.periodo.tipoContraste;

            // Types with at most one moment need no alert. Otherwise a positive recorded total
            // that differs from the type's count is warned about: with 3 moments and a total of 2,
            // the count message shows 2; a total of 0 or 3 falls to the all-moments message.
            if (tipoContraste.viewMomentos().length <= 1) {

                this.textViewMomentosRecolha.setText("");
                this.textViewMomentosRecolha.setVisibility(View.GONE);

            } else if (totalMomentosRecolha > 0 && tipoContraste.viewMomentos().length != totalMomentosRecolha) {

                if (totalMomentosRecolha == 1) {
                    this.textViewMomentosRecolha.setText(R.string.sera_apenas_recolhido_um_momento_de_ordenha);
                    this.textViewMomentosRecolha.setVisibility(View.VISIBLE);
                } else if (totalMomentosRecolha > 1) {
                    this.textViewMomentosRecolha.setText(this.context.getString(R.string.serao_recolhidos_momentos_de_ordenha, totalMomentosRecolha));
                    this.textViewMomentosRecolha.setVisibility(View.VISIBLE);
                }

            } else {
                this.textViewMomentosRecolha.setText(R.string.serao_recolhidos_todos_os_momentos_de_ordenha);
                this.textViewMomentosRecolha.setVisibility(View.VISIBLE);
            }

        }

        this.row.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes the per-day lines; with no date, day or period it uses EMPTY type, ROTATIVO
     * sample, ORDENHA production and null moments, so each line shows its unknown form.
     */
    public void refresh(DateTime dateTime) {

        TipoContraste tipoContraste = TipoContraste.EMPTY;
        Contraste ultimoContrasteRCampo = this.calendario.getUltimoContraste();
        ContrasteMomento momentoAmostra = null;
        ContrasteMomento momentoProducao = null;
        TipoRegistoProducao tipoRegistoProducao = TipoRegistoProducao.ORDENHA;
        TipoRegistoAmostra tipoRegistoAmostra = TipoRegistoAmostra.ROTATIVO;

        // Read from the exploracao field set by load; refresh must not run before load.
        int tipoRegistoProducaoMomento = exploracao.getTipoRegistoProducaoMomento();

        if (dateTime != null) {
            String data = dateTime.toString("yyyy-MM-dd");
            this.dia = this.calendario.getDia(data);
            if (this.dia != null && this.dia.periodo != null) {
                DiaPeriodo diaPeriodo = this.dia.periodo;
                tipoContraste = diaPeriodo.tipoContraste;
                momentoAmostra = diaPeriodo.momentoAmostra;
                // Record types come from the calendario's exploracao; without one the defaults
                // stay.
                if (this.calendario.getExploracao() != null) {
                    tipoRegistoProducao = this.calendario.getExploracao().getTipoRegistoProducao();
                    tipoRegistoAmostra = this.calendario.getExploracao().getTipoRegistoAmostra();
                }
                momentoProducao = this.dia.periodo.momentoProducao;
            }
        }

        {
            String text = this.getTipoContrasteDescricao(this.context, tipoContraste);
            this.textViewTipoContraste.setText(text);
        }
        {
            String text = this.getAmostraAnteriorDescricao(this.context, ultimoContrasteRCampo);
            this.textViewAmostraAnterior.setText(text);
        }
        {
            String text;
            text = this.getAmostraSeguinteDescricao(this.context, tipoContraste, tipoRegistoAmostra, momentoAmostra);
            this.textViewAmostraSeguinte.setText(text);
        }
        {

            // Deferred production overrides the day's moment and is shown in red.
            if (tipoRegistoProducao == TipoRegistoProducao.DIFERIDO) {
                this.textViewProducaoSeguinte.setText(R.string.recolha_da_producao_diferida);
                this.textViewProducaoSeguinte.setTextColor(0xFFFF0000);
                this.textViewProducaoSeguinte.setVisibility(View.VISIBLE);
            } else if (tipoContraste != null
                    && tipoContraste != TipoContraste.EMPTY
                    && momentoProducao != null
                    && momentoProducao != ContrasteMomento.EMPTY) {
                String text = this.context.getString(R.string.momento_inicial_sugerido);
                // Single-moment types show just the name; otherwise a record value of 0 adds the
                // rotating label, a positive value the fixed label, and a negative value adds
                // nothing after the colon.
                if (tipoContraste.viewMomentos().length <= 1) {
                    text += ": " + momentoProducao.getNome(this.context);
                } else {
                    if (tipoRegistoProducaoMomento == 0) {
                        text += ": " + momentoProducao.getNome(this.context) + " (" + this.context.getString(R.string.rotativo) + ")";
                    } else if (tipoRegistoProducaoMomento > 0) {
                        text += ": " + momentoProducao.getNome(this.context) + " (" + this.context.getString(R.string.fixo) + ")";
                    }
                }
                this.textViewProducaoSeguinte.setText(text);
                // Copies the normal text colour back, undoing red left by an earlier deferred
                // refresh.
                this.textViewProducaoSeguinte.setTextColor(this.textViewAmostraAnterior.getCurrentTextColor());
                this.textViewProducaoSeguinte.setVisibility(View.VISIBLE);
            } else {
                this.textViewProducaoSeguinte.setText(null);
                this.textViewProducaoSeguinte.setVisibility(View.GONE);
            }
        }


        if (this.dia == null || this.dia.periodo == null) {
            this.row.setVisibility(View.GONE);
        } else {
            this.row.setVisibility(View.VISIBLE);
        }

    }

    /**
     * All three text helpers return an empty string for a null context.
     */
    private String getTipoContrasteDescricao(Context context, TipoContraste tipoContraste) {
        if (context == null) {
            return "";
        }
        if (tipoContraste == null || tipoContraste == TipoContraste.EMPTY) {
            return context.getString(R.string.tipo_de_contraste_desconhecido);
        }
        return context.getString(R.string.tipo_de_contraste) + " " + tipoContraste.getNome();
    }

    private String getAmostraAnteriorDescricao(Context context, Contraste ultimoContrasteRCampo) {
        if (context == null) {
            return "";
        }
        if (ultimoContrasteRCampo == null) {
            return context.getString(R.string.amostra_anterior_desconhecida);
        }
        return ultimoContrasteRCampo.getAmostraAnteriorDescricao(context);
    }

    private String getAmostraSeguinteDescricao(Context context, TipoContraste tipoContraste, TipoRegistoAmostra tipoRegistoAmostra, ContrasteMomento momentoAmostra) {
        if (context == null) {
            return "";
        }
        {
            String text = context.getString(R.string.recolha_da_amostra) + ": ";
            // A missing or empty sample moment short-circuits to the unknown text before the type
            // and record defaults are applied.
            if (momentoAmostra == null
                    || momentoAmostra == ContrasteMomento.EMPTY) {
                return text += context.getString(R.string.desconhecida);
            }

            if (tipoContraste == null) {
                tipoContraste = TipoContraste.EMPTY;
            }
            if (tipoRegistoAmostra == null) {
                tipoRegistoAmostra = TipoRegistoAmostra.ROTATIVO;
            }

            // Single-moment types show the moment name; PRIMEIRA shows the first-milking label
            // whatever the moment; otherwise the name is followed by the rotating label for
            // ROTATIVO, the fixed label when the record id is positive, or nothing.
            if (tipoContraste.viewMomentos().length <= 1) {
                text += momentoAmostra.getNome(context);
            } else if (tipoRegistoAmostra == TipoRegistoAmostra.PRIMEIRA) {
                text += context.getString(R.string.primeira_ordenha);
            } else {
                text += momentoAmostra.getNome(context);
                if (tipoRegistoAmostra == TipoRegistoAmostra.ROTATIVO) {
                    text += " (" + context.getString(R.string.rotativo) + ")";
                } else if (tipoRegistoAmostra.getId() > 0) {
                    text += " (" + context.getString(R.string.fixo) + ")";
                }
            }

            return text;
        }

    }

}
