package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

/**
 * Buttons are added to the builder with null listeners and rewired in onShow. The listener's
 * boolean result then decides whether the click closes the dialog.
 */
public class AlertsDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private boolean cancelable;
    private boolean fullheight;
    /**
     * Set only in the constructor, as is fullheight, so the window always matches the parent's
     * width and wraps its content's height.
     */
    private final boolean fullwidth;

    private String positiveMessage;
    private String negativeMessage;
    private String neutralMessage;

    private AlertsDialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

    protected Context context;
    protected String title;

    // Construtor
    public AlertsDialog(Context context, Object reference) {
        super();
        this.cancelable = true;
        this.fullheight = false;
        this.fullwidth = true;

        this.context = context;
        // The title is resolved once, here, from a resource id or text.
        this.title = TextUtil.getString(context, reference);
    }

    /* -------------- SETUPS SETUPS SETUPS SETUPS SETUPS -------------*/
    // Defina se o diálogo pode ser cancelado ou não
    public AlertsDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /* -------------- BOTOES BOTOES BOTOES BOTOES BOTOES ---------------*/
    // Adiciona o botão positivo do diálogo com um texto
    public AlertsDialog addPositiveButton(int resource, AlertsDialogInterface.OnClickListener listener) {
        return addPositiveButton(context.getString(resource), listener);
    }

    // Adiciona o botão positivo do diálogo com um texto
    public AlertsDialog addPositiveButton(String text, AlertsDialogInterface.OnClickListener listener) {
        // The button appears only if this text is non-empty and the listener is non-null; build
        // checks this.
        this.positiveMessage = text;
        this.positiveListener = listener;
        return this;
    }

    // Adiciona o botão negativo do diálogo com um texto
    public AlertsDialog addNegativeButton(int resource, AlertsDialogInterface.OnClickListener listener) {
        return addNegativeButton(context.getString(resource), listener);
    }

    // Adiciona o botão negativo do diálogo com um texto
    public AlertsDialog addNegativeButton(String text, AlertsDialogInterface.OnClickListener listener) {
        this.negativeMessage = text;
        this.negativeListener = listener;
        return this;
    }

    // Adiciona o botão neutro do diálogo com um texto
    public AlertsDialog addNeutralButton(int resource, AlertsDialogInterface.OnClickListener listener) {
        return addNeutralButton(context.getString(resource), listener);
    }

    // Adiciona o botão neutro do diálogo com um texto
    public AlertsDialog addNeutralButton(String text, AlertsDialogInterface.OnClickListener listener) {
        this.neutralMessage = text;
        this.neutralListener = listener;
        return this;
    }

    /* -------------- DIALOG METHODS DIALOG METHODS DIALOG -------------*/

    // Fecha o diálogo
    public AlertsDialog dismiss() {
        UIUtil.dismiss(dialog);
        return this;
    }

    // Verifica se o diálogo está sendo exibido
    public boolean isShowing() {
        // False before the first show and after the dialog has been closed.
        return dialog != null && dialog.isShowing();
    }

    // Mostra view na área interna do diálogo
    public AlertsDialog show(View view) {

        // Fecha o AlertDialog se estiver abeto
        dismiss();

        // Check 0 - view nula - sai fora
        if (view == null) return this;

        // Cria e configura o builder
        build();

        // Check houve erro na criação do builder?
        if (builder != null) {
            // Altera o padrão de exibição do popup
            builder.setView(view);

            // Cria e exibe o alert dialog
            show();
        }
        // The null view check comes after dismiss, so passing null still closes any open dialog
        // and shows nothing.
        return this;
    }

    /* -------------- PRIVATE PRIVATE PRIVATE PRIVATE PRIVATE ----------*/

    private AlertsDialog show() {

        // Check - Builder nulo? - não pode continuar
        if (builder == null) return this;

        // Cria o AlertDialog
        dialog = builder.create();

        // Ação a ser excutada quando o AlterDialog estiver visível
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                     // getButton returns the buttons only once the dialog is
                                     // showing, which is why the wiring happens here and not at
                                     // build time.
                                     @Override
                                     public void onShow(DialogInterface dialogInterface) {
                                         AlertDialog dialog = (AlertDialog) dialogInterface;

                                         // Checa se houve ação a ser executada no botão positivo
                                         final Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                         // Replacing the button's View.OnClickListener removes the
                                         // dialog's own auto-dismiss. Each button then stays open
                                         // unless its listener returns false.
                                         if (buttonPositive != null && positiveListener != null) {
                                             buttonPositive.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     // Returning true keeps the dialog open, for example
                                                     // to keep it up after a rejected input.
                                                     if (!positiveListener.onClick(view, DialogInterface.BUTTON_POSITIVE)) {
                                                         dismiss();
                                                     }
                                                 }
                                             });
                                         }

                                         // Checa se houve ação a ser executada no botão negativo
                                         final Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                         if (buttonNegative != null && negativeListener != null) {
                                             buttonNegative.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     if (!negativeListener.onClick(view, DialogInterface.BUTTON_NEGATIVE)) {
                                                         dismiss();
                                                     }
                                                 }
                                             });
                                         }

                                         // Checa se houve ação a ser executada no botão neutro
                                         final Button buttonNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                         if (buttonNeutral != null && neutralListener != null) {
                                             buttonNeutral.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     if (!neutralListener.onClick(view, DialogInterface.BUTTON_NEUTRAL)) {
                                                         dismiss();
                                                     }
                                                 }
                                             });
                                         }
                                     }
                                 }
        );

        // Defina os parâmetros de largura e altura desejados
        Window window = dialog.getWindow();
        // The window layout is applied before show, on every newly created dialog.
        window.setLayout(fullwidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, fullheight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

        // Mostra AlertDialog
        dialog.show();
        return this;
    }

    // Configura o título e os botões do diálogo
    private AlertsDialog build() {

        // Check - contexto nulo - não pode continuar
        if (context == null) return this;

        // Check - constroi o builder e o configura
        builder = new AlertDialog.Builder(context);
        // cancelable is read here, so setCancelable has no effect on a dialog that is already
        // built.
        builder.setCancelable(cancelable);

        // Check - existe um título?
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        // Check - existe um botão positivo?
        if (positiveMessage != null && !positiveMessage.isEmpty() && positiveListener != null) {
            // The null listener is a placeholder; the real click handling is attached in onShow.
            builder.setPositiveButton(positiveMessage, null);
        }

        // Check - existe um botão negativo?
        if (negativeMessage != null && !negativeMessage.isEmpty() && negativeListener != null) {
            builder.setNegativeButton(negativeMessage, null);
        }

        // Check - existe um botão neutro?
        if (neutralMessage != null && !neutralMessage.isEmpty() && neutralListener != null) {
            builder.setNeutralButton(neutralMessage, null);
        }
        return this;
    }

    // Altera o texto de um botão do diálogo
    private AlertsDialog setButtonMessage(int which, @NonNull String message) {

        // Check - existe um botão?
        Button button = dialog != null ? dialog.getButton(which) : null;
        // Only the current dialog's button text changes. positiveMessage is not updated, so the
        // next show uses the original text again.
        if (button != null) {
            button.setText(message);
        }

        return this;
    }

    // Altera o texto do botão que esta no estado android.R.id.button1.
    public AlertsDialog setPositiveMessage(@StringRes int resource) {
        return setPositiveMessage(context.getString(resource));
    }

    // Altera o texto do botão que esta no estado android.R.id.button1.
    public AlertsDialog setPositiveMessage(@NonNull String message) {
        return setButtonMessage(DialogInterface.BUTTON_POSITIVE, message);
    }

}
