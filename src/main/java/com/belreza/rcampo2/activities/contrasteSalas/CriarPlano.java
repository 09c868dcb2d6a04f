/*
 * Builds a dialog where the user picks a contrast date for one Sala on a calendar, then asks the
 * server to create the contrast plan for it. show() works out the suggested window of 26 to 33
 * days after the previous contrast, sets the calendar's default and minimum days, and wires the
 * Criar button to request(). request() checks the Sala and the date, opens a progress dialog and,
 * once that dialog is shown, runs an AsyncTask that synchronises data, imports the plan and
 * receives it back. Progress texts go from the task through the shared handler to the progress
 * dialog. onPostExecute reports the result and closes both dialogs.
 */
package com.belreza.rcampo2.activities.contrasteSalas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.criadores.agrupar.Agrupar;
import com.belreza.rcampo2.lib.sincronizacao.RequestExploracoes;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFunctions;
import com.belreza.rcampo2.lib.sincronizacao.models.Exploracoes;
import com.belreza.rcampo2.lib.sincronizacao.models.Planos;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.HashMap;
import java.util.TimeZone;

@SuppressWarnings("Annotator")
public class CriarPlano {

    private final Context context;
    /**
     * Kept as a field so onPostExecute can close the date dialog once the request finishes.
     */
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private AsyncTask<Sala, Object, Boolean> asyncTask;
    private MaterialCalendarView materialCalendarView;
    /**
     * Used only as the lock around the result handling in onPostExecute.
     */
    private final Object objectRequest = new Object();
    /**
     * Replaced by request(); the background task reads this field, not the task arguments.
     */
    private Sala sala;
    private CalendarDay dataContraste;

    public CriarPlano(Context c, Sala sala) {
        this.context = c;
        this.sala = sala;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.criar_plano);

        //fixar a zona
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contraste_salas_criar_plano, null, false);

        //definir a mensagem
        String mensagem = context.getString(R.string.indique_a_data_de_contraste_para_criar_o_plano, sala.exploracao);
        mensagem += "\n\n";
        mensagem += context.getString(R.string.ultima_data_de_contraste);

        DateTimeBase hoje = DateTimeLocal.instance();
        DateTimeLocal dataAnteriorContraste = DateTimeLocal.instance(sala.datacontrasteanterior);
        DateTimeBase dataPossivelPlanoInicio = DateTimeLocal.instance(sala.datacontrasteanterior);
        DateTimeBase dataPossivelPlanoFim = DateTimeLocal.instance(sala.datacontrasteanterior);

        // The window is only known when the previous contrast date parses; otherwise the message
        // says the date is unknown.
        if (dataPossivelPlanoInicio.hasDateTime()) {
            mensagem += sala.datacontrasteanterior;
            // For a previous contrast on day D, the suggested window runs from D+26 to D+33.
            // PeriodoDecorator below gets the same offsets.
            dataPossivelPlanoInicio.plusDays(26);
            dataPossivelPlanoFim.plusDays(33);

            mensagem += "\n\n";
            mensagem += context.getString(R.string.proximo_intervalo_de_data_ate_data, dataPossivelPlanoInicio.str().date(), dataPossivelPlanoFim.str().date());
        } else {
            mensagem += context.getString(R.string.desconhecida);

            // With no previous date, the window start becomes today, so today is also the minimum
            // selectable day.
            dataPossivelPlanoInicio = DateTimeLocal.instance();
            dataPossivelPlanoFim = DateTimeLocal.instance(null);
        }

        ((TextView) view.findViewById(R.id.mensagem)).setText(mensagem);

        //Data defeito e minima
        CalendarDay diaCurrent;
        // Before the window opens, the calendar starts at its first day. Once today has reached or
        // passed it, the calendar starts at today. Example: with a window from D+26 to D+33 and
        // today at D+10, the default is D+26; at D+30 it is today.
        if (hoje.compareTo(dataPossivelPlanoInicio) < 0) {
            diaCurrent = dataPossivelPlanoInicio.toCalendarDay();
        } else {
            diaCurrent = hoje.toCalendarDay();
        }
        CalendarDay diaMin = dataPossivelPlanoInicio.toCalendarDay();
        dataPossivelPlanoFim.toCalendarDay();

        // Corrigir limits:
        materialCalendarView = view.findViewById(R.id.calendario);
        // Days before the window start can't be picked. No maximum is set, so days after D+33 stay
        // selectable.
        materialCalendarView.state()
                .edit()
                .setMinimumDate(diaMin)
                .commit();

        //Decorar as datas possíveis para dias do plano
        materialCalendarView.addDecorator(new SelecionadoDecorator(context));
        // Highlights the repeating allowed windows, counted from the previous contrast date.
        materialCalendarView.addDecorator(new PeriodoDecorator(context, dataAnteriorContraste, 26, 33));

        materialCalendarView.setCurrentDate(diaCurrent);
        materialCalendarView.setSelectedDate(diaCurrent);

        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.criar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selected day is stored before the request. A missing selection reaches
                // request() as null and ends in the "indique uma data" toast.
                CalendarDay calendarDay = materialCalendarView.getSelectedDate();
                dataContraste = calendarDay;
                request(sala, calendarDay);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void request(Sala sala, CalendarDay dataContraste) {
        this.sala = sala;
        this.dataContraste = dataContraste;
        // A Sala with no previous contrast date is rejected here, so the unknown-date case from
        // show() always ends in a toast. The toast branches below test the same conditions in the
        // same order and report the first one that fails.
        if (sala != null && sala.tipocontraste != null && !sala.tipocontraste.isEmpty() && sala.datacontrasteanterior != null && !sala.datacontrasteanterior.isEmpty() && this.dataContraste != null) {
            // Sala válida:
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            // The task is started from the show listener, so it only runs once the progress dialog
            // is on screen.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.a_iniciar_pedido));
            // async ao mostar:
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Criar o objeto auxiliar:
                    asyncTask = new AsyncTask<Sala, Object, Boolean>() {

                        // Both send overloads put the text under "criar_plano_message". The
                        // handler then updates the progress dialog on its own looper thread, which
                        // lets the background thread report progress.
                        private void send(int messageResId) {
                            send(context.getString(messageResId));
                        }

                        private void send(String message) {
                            Message m = handler.obtainMessage();
                            Bundle d = m.getData();
                            d.putString("criar_plano_message", message);
                            handler.sendMessage(m);
                        }

                        @Override
                        protected void onPreExecute() {
                            send(context.getString(R.string.a_iniciar_pedido));
                        }

                        @Override
                        protected Boolean doInBackground(Sala... salas) {
                            boolean success = false;
                            // The task ignores its varargs and reads the Sala and date from the
                            // enclosing fields set by request().
                            if (CriarPlano.this.sala != null) {
                                User user = User.instance(context);
                                // Steps run in a fixed order: synchronise all herds, receive the
                                // farms, update this farm's herd, then request the plan and
                                // receive it. Each step announces itself through send() first.
                                user.sincronizarTodosOsEfetivos(false);
                                // The selected CalendarDay is converted to the date-only text the
                                // server request expects.
                                String dataAcao = DateTimeLocal.instance(CriarPlano.this.dataContraste).str().date();
                                SincronizacaoFunctions synchronizationFunctions = new SincronizacaoFunctions(context, user, handler);

                                send(R.string.a_atualizar_criadores);

                                // Receber as exploracoes:
                                new Exploracoes(context, user, synchronizationFunctions.contador).receive();

                                //  FICHA DE EXPLORAÇAO
                                send(R.string.a_atualizar_efetivo);
                                // Grouping only runs when the herd update reports success; a
                                // failed update doesn't stop the plan request.
                                if (synchronizationFunctions.atualizarEfetivo(new Exploracao(user, CriarPlano.this.sala.ncontribuinte, CriarPlano.this.sala.exploracao), handler, null)) {
                                    // o efetivo foi atualizado
                                    // Agrupar os Efetivos:
                                    new Agrupar(user).agrupar();
                                }


                                send(R.string.a_criar_plano);

                                HashMap<String, String> attributes = new HashMap<>();
                                attributes.put("sinc_criador", CriarPlano.this.sala.ncontribuinte);
                                attributes.put("sinc_exploracao", CriarPlano.this.sala.exploracao);
                                attributes.put("sinc_tipo", String.valueOf(710));
                                attributes.put("sinc_data_acont", dataAcao);

                                // The plan is received only if the import succeeded. The final
                                // result is true only when both the import and the receive
                                // succeed.
                                success = synchronizationFunctions.importRequestedPlano(attributes);

                                if (success) {
                                    send(R.string.a_receber_plano);
                                    RequestExploracoes requestExploracoes = new RequestExploracoes();
                                    // The receive is limited to this one taxpayer number and farm
                                    // pair.
                                    requestExploracoes.put(CriarPlano.this.sala.ncontribuinte, CriarPlano.this.sala.exploracao);
                                    success &= new Planos(context, user, synchronizationFunctions.contador, requestExploracoes).receive();
                                }
                            }
                            return success;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Runs on the UI thread after doInBackground. It shows the outcome,
                            // calls planoCriado only on success, then closes both the date dialog
                            // and the progress dialog.
                            synchronized (objectRequest) {
                                // mostrar dialog e fechar o progressDialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.plano_de_contraste);
                                builder.setMessage(R.string.o_plano_de_contraste_foi_criado_com_sucesso);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                if (success) {
                                    builder.setMessage(R.string.o_plano_de_contraste_foi_criado_com_sucesso);
                                    // Receives the Sala and date fields as they stand when the
                                    // task ends.
                                    planoCriado(CriarPlano.this.sala, CriarPlano.this.dataContraste);
                                } else {
                                    builder.setMessage(R.string.nao_foi_possivel_criar_o_plano_de_contraste);
                                }
                                builder.show();
                                UIUtil.dismiss(alertDialog);
                                UIUtil.dismiss(progressDialog);
                            }
                        }
                    };
                    asyncTask.execute();
                }
            });
            // Cancelling the progress dialog also cancels the running task with interruption.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (asyncTask != null) {
                        asyncTask.cancel(true);
                    }
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        } else {
            // sala inválida
            if (sala == null) {
                Toast.makeText(context, R.string.indique_uma_sala_valida, Toast.LENGTH_SHORT).show();
            } else if (sala.tipocontraste == null || sala.tipocontraste.isEmpty()) {
                Toast.makeText(context, R.string.sem_tipo_de_contraste_definido, Toast.LENGTH_SHORT).show();
            } else if (sala.datacontrasteanterior == null || sala.datacontrasteanterior.isEmpty()) {
                Toast.makeText(context, R.string.sem_data_de_contraste_anterior, Toast.LENGTH_SHORT).show();
            } else if (this.dataContraste == null) {
                Toast.makeText(context, R.string.indique_uma_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Created as a field, so it binds to the looper of the thread that builds CriarPlano. It is
     * also passed to SincronizacaoFunctions, so it receives that class's messages as well as the
     * task's own texts.
     */
    private final Handler handler = new Handler() {

        // Last text shown, kept so that later count-only messages can be appended to it.
        private String message = null;

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int number_requests = b.getInt("total", 0);
            int current_request = b.getInt("current", 0);
            String str = b.getString("criar_plano_message", null);
            // A new text replaces the message only when it differs, ignoring case, from the
            // current one. A repeated text falls through to the count branch.
            if (str != null && !str.isEmpty() && (message == null || !str.equalsIgnoreCase(message))) {
                message = str;
                // Caso diferente novo valor
                progressDialog.setMessage(message);
                return;
            }
            // Messages carrying "total" and "current" turn into "text + count". For example,
            // current 3 with total 10 appends the contagem_de string filled with 3 and 10. A total
            // of 0 leaves the dialog unchanged.
            if (message != null && number_requests > 0) {
                progressDialog.setMessage(message + " " + context.getString(R.string.contagem_de, current_request, number_requests));
            }
        }
    };

    /**
     * Called on the UI thread after a successful creation. Its body is empty, so nothing happens
     * unless a subclass overrides it.
     */
    public void planoCriado(Sala sala, CalendarDay dataContraste) {
    }
}
