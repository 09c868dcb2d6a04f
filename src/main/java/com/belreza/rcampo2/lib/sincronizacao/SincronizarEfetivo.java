/*
 * Runs either an efetivo update or a check of whether one is needed for one exploration. The work
 * happens on an AsyncTask background thread through SincronizacaoFunctions, and the Handler
 * messages it posts become dialog text, toasts and listener callbacks. sincronizar shows an
 * indeterminate progress dialog and starts the task only once that dialog is shown, also arming a
 * 20-second timer that flags the run as slow. verificar starts the task at once on the thread
 * pool, with no dialog or timer. Each entry point resets action, fase, current, total and
 * demorado, and the handler then changes them as messages arrive.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.criadores.agrupar.Agrupar;
import com.belreza.rcampo2.lib.sincronizacao.models.Efetivo;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Atualiza ou verifica o efetivo da exploração; na atualização mostra o progresso numa janela
 *
 * @usage new SincronizarEfetivo(Context).setExploracao(exploração).sincronizar
 */
public class SincronizarEfetivo extends AsyncTask<String,String,String>
{
    // 0 = sincronizar, 1 = verificar
    private int action = 0;

    /**
     * Created only by sincronizar, so it stays null during a verificar run.
     */
    private ProgressDialog progressDialog;
    private Exploracao exploracao;
    private boolean demorado;
    private DateTime starAt;
    private final Context context;
    /**
     * Stage tracked by the handler: 0 while searching, 1 once counting messages arrive, 2 after a
     * final result. It decides which text the slow-run notice rewrites.
     */
    private int fase;
    /**
     * Highest progress counts seen so far. They start at -1 until an entry point resets them to 0.
     */
    private int current = -1;
    private int total = -1;
    private boolean podeVerificarAutomaticamente;
    private boolean efetivoVerificado;
    /**
     * Handed to the efetivo update through the listener's getBack2Days().
     */
    private boolean getBack2Days;
    /**
     * Armed in the dialog's onShow and cancelled in onPostExecute.
     */
    private Timer timer;



    public SincronizarEfetivo(Context context)
    {
        this.context = context;
        // When built from a Formulario, its exploration is taken over, so callers can skip
        // setExploracao.
        if ( context instanceof Formulario )
        {
            setExploracao(((Formulario) context).exploracao);
        }
    }

    public void getBack2Days(boolean get2Days)
    {
        this.getBack2Days = get2Days;
    }



    /**
     * Perceber se deve ou não de verificar no top se é possivel ou não atualizar
     */
    public boolean verificaSePodeVerificarAutomaticamente()
    {
        // The result is also kept in the field, so podeVerificarAutomaticamente() can return it
        // later.
        podeVerificarAutomaticamente = false;

        if ( context != null && exploracao != null &&  exploracao.hasId() )
        {
            User user = User.instance(context);
            if (user.isAuthenticated() && user.isProject("genpro", "eexpl"))
            {
                DateTime efetivo = exploracao.getDataEfetivo().getDateTime();
                DateTime fpt = DateTimeLisbon.instance().getDateTime();
                if (efetivo != null)
                {
                    // Counts whole local days: a data efetivo six days before now gives 6 and
                    // false, and seven days gives 7 and true.
                    int daysWithoutVerify = Days.daysBetween(efetivo.toLocalDate(), fpt.toLocalDate()).getDays();
                    podeVerificarAutomaticamente = daysWithoutVerify >= 7;
                    return podeVerificarAutomaticamente;
                }
            }
            // Reached when the user is not authenticated, is not on the genpro/eexpl project, or
            // the exploration has no data efetivo. In each of these cases the check is allowed.
            podeVerificarAutomaticamente = true;
        }

        return podeVerificarAutomaticamente;
    }

    public boolean podeVerificarAutomaticamente()
    {
        return podeVerificarAutomaticamente;
    }

    public boolean efetivoVerificado()
    {
        return efetivoVerificado;
    }

    public SincronizarEfetivo setExploracao(String family, String explorationCode)
    {
        // Builds a new Exploracao from the current user, family and code, replacing any
        // exploration set before.
        exploracao = new Exploracao( User.instance(context),family, explorationCode);
        return this;
    }

    /**
     * Indicar a exploração
     */
    public SincronizarEfetivo setExploracao(Exploracao exploracao)
    {
        this.exploracao = exploracao;
        return this;
    }

    // notificar o resultado final ao form
    // caso tenho sido sincronizado
    private SincronizarEfetivoListener.OnUpdating onUpdating;

    /**
     * Gerar a construção para ir obter a lista de afetivo para atualizar também a lista de agrupamento
     */
    public SincronizarEfetivo sincronizar(SincronizarEfetivoListener.OnUpdating listener)
    {
        onUpdating = listener;
        // With a null listener nothing is reset or started; only the null is stored.
        if ( listener != null )
        {
            demorado = false;
            action  = 0;
            fase = 0;
            starAt = null;
            current = 0;
            total = 0;

            // Without an exploration that has an id, only a toast is shown and the task never
            // starts.
            if (exploracao == null || !exploracao.hasId())
            {
                Toast.makeText(context, R.string.nao_e_possivel_atualizar_o_efetivo, Toast.LENGTH_LONG).show();
            }
            else
            {
                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                // Not cancellable, so the dialog stays until a final handler message cancels it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.a_sincronizar_efetivo);
                progressDialog.setMessage(context.getString(R.string.a_procurar));
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener(){
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        starAt = new DateTime(DateTimeZone.UTC);

                        timer = new Timer();
                        // Fires once after 20 seconds from the timer thread. The demorado message
                        // is delivered through the handler, so the dialog text changes on the
                        // handler's thread rather than the timer's.
                        timer.schedule(new TimerTask(){
                            @Override
                            public void run()
                            {
                                Message msg = handler.obtainMessage();
                                Bundle bundle = msg.getData();
                                bundle.putString("action", "demorado");
                                handler.sendMessage(msg);
                            }
                        }, 20000); /* aguardar 20 segundos */

                        // Starting the task here, not before show(), means background messages
                        // find the dialog already displayed. An AsyncTask instance runs only once,
                        // so each update or check needs a new SincronizarEfetivo.
                        SincronizarEfetivo.this.execute();
                    }
                });

                progressDialog.show();
            }
        }
        return this;
    }



    // notifica somente o resultado ao form
    // se esta ou não atualizado
    private SincronizarEfetivoListener.OnChecking onChecking;

    /**
     * Verificar se é necessário efetuar uma atualização do efetivo/manada
     */
    public SincronizarEfetivo verificar(SincronizarEfetivoListener.OnChecking listener)
    {
        onChecking = listener;
        if ( listener != null )
        {
            demorado = false;
            starAt = null;
            fase = 0;
            current = 0;
            total = 0;

            // No dialog or timer exists in this mode, so no demorado message is scheduled.
            action = 1;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return this;
    }

    // fazer a sincronização em background
    @Override
    protected String doInBackground(String... strings)
    {
        User user = User.instance(context);
        // The handler goes to both the constructor and the call. Status reaches the UI only as
        // messages on it.
        SincronizacaoFunctions appSync = new SincronizacaoFunctions(context, user, handler);
        switch ( action )
        {
            case 0:
                appSync.atualizarEfetivo(exploracao, handler, new Efetivo.Listener() {
                    @Override
                    public void onFinish(Exploracao exploracao, boolean atualizado)
                    {
                        // Regrouping runs only when the update changed something, and it still
                        // runs on the background thread.
                        if ( atualizado )
                        {
                            Agrupar grupo = new Agrupar(user);
                            grupo.agrupar();
                        }
                    }

                    @Override
                    public boolean getBack2Days() {
                        return getBack2Days;
                    }

                    // Counts given here are ignored; the handler reads current and total from
                    // message bundles instead.
                    @Override
                    public void onCount(Exploracao exploracao, int current, int total) {

                    }

                    @Override
                    public void onTotal(Exploracao exploracao, int total) {

                    }
                });
                break;

            case 1:
                appSync.verificarEfetivo(exploracao, handler);
                break;
        }
        // The return value is unused; onPostExecute only stops the timer.
        return "";
    }

    @Override
    protected void onPostExecute(String s)
    {
        // Stopping the timer prevents a late demorado message after the work has ended. In a
        // verificar run the timer is null.
        if ( timer != null )
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that builds this
     * object, so that thread needs a Looper, normally the UI thread.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message mensagem)
        {
            Bundle bundle = mensagem.getData();

            String acao = bundle.getString("action", "");

            // obter a contagem da atualização
            current = Math.max(current, bundle.getInt("current", -1));
            // Keys missing from the bundle default to -1, so max keeps the earlier value. For
            // example, current 12 followed by a message without current stays 12.
            total = Math.max(total, bundle.getInt("total", -1));

            // Once the timer's message sets demorado, it stays true for the rest of the run and
            // adds the slowness notice to every later progress text.
            demorado |= acao.equalsIgnoreCase("demorado");

            String avisarDemora = "";
            if ( demorado )
            {
                avisarDemora = "\n" + context.getString(R.string.vai_demorar_mais_do_que_o_habitual);
            }

            switch ( acao )
            {
                case "efetivo_verificado":
                    fase = 2; // proximo ②

                    if ( onChecking != null )
                    {
                        // A positive total means there is something to update. With no count
                        // reported, total stays 0 and the result is false.
                        onChecking.checked(total > 0);
                        efetivoVerificado = true;
                    }
                    break;

                case "efetivo_esta_atualizado":
                    fase = 2;
                    if ( progressDialog != null )
                    {
                        progressDialog.cancel();
                    }
                    Toast.makeText(context, R.string.o_efetivo_esta_atualizado, Toast.LENGTH_SHORT).show();

                    // onChecking is tried first, else onUpdating.onNothing, so this message ends
                    // either mode.
                    if ( onChecking != null )
                    {
                        onChecking.checked(false);
                    }
                    else if ( onUpdating != null )
                    {
                        onUpdating.onNothing();
                    }
                    efetivoVerificado = true;
                    break;

                case "efetivo_atualizado":
                    fase = 2;
                    progressDialog.cancel();
                    // Partial when the highest count reported differs from the total. For example,
                    // 40 of 50 gives the partial-update toast, while 50 of 50 gives the full one.
                    if ( current != total )
                    {
                        Toast.makeText(context, R.string.a_atualizado_do_efetivo_foi_parcial, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(context, R.string.o_efetivo_foi_atualizado, Toast.LENGTH_SHORT).show();
                    }

                    if ( onUpdating != null )
                    {
                        onUpdating.onUpdated();
                    }
                    efetivoVerificado = true;
                    break;

                case "error":
                    if ( progressDialog != null )
                    {
                        progressDialog.cancel();
                    }
                    Toast.makeText(context, R.string.nao_foi_encontrado_efetivo_para_sincronizar, Toast.LENGTH_SHORT).show();
                    // For errors, onUpdating is tried before onChecking, the reverse of the
                    // up-to-date case.
                    if ( onUpdating != null )
                    {
                        onUpdating.onError();
                    }
                    else if ( onChecking != null )
                    {
                        onChecking.onError();
                    }
                    break;

                case "demorado":
                    // alterar o texto do progresso dialog
                    switch ( fase )
                    {
                        default:
                            break;

                        case 0:
                            String tentarVerificar = context.getString(R.string.a_procurar) + avisarDemora;
                            progressDialog.setMessage(tentarVerificar);
                            break;

                        case 1:
                            // Without a known total, the message stays as it was.
                            if ( total > 0 )
                            {
                                String texto = context.getString(R.string.a_atualizar_a_de_b, current, total) + avisarDemora;
                                progressDialog.setMessage(texto);
                            }
                            break;
                    }
                    break;

                case "counting":
                    // Moving to fase 1 makes a later slow-run notice show the counts instead of
                    // the searching text.
                    fase = 1; // proximo ①
                    if ( total > 0 )
                    {
                        String texto = context.getString(R.string.a_atualizar_a_de_b, current, total) + avisarDemora;
                        progressDialog.setMessage(texto);
                    }
                    break;
            }
        }
    };
}
