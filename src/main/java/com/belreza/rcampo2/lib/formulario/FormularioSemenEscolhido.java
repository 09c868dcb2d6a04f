/*
 * Applies the result of picking an animal in a form. It first runs the inherited set. A tp1000
 * record from the same holding, or anything that is not a tp1000 record, goes straight into the
 * form field. A tp1000 record from another holding opens a confirmation dialog, which either fills
 * the field or clears the pick.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;

public class FormularioSemenEscolhido extends PickResult
{
    public FormularioSemenEscolhido(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void set(String tp1000Id)
    {
        super.set(tp1000Id);

        // A tp1000 pick from the current holding needs no confirmation.
        if(isTp1000() && mesmaExploracao){
            setOnFormularioCampo();
            return;
        }

        if(isTp1000() && !mesmaExploracao) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Not cancellable, so the dialog closes only through one of the two buttons below.
            builder.setCancelable(false);

            builder.setTitle(R.string.atencao);


            String msg;

            // The wording follows the animal's sex. The first format argument is sia and the
            // second joins nif, marca and exploracaoNome with single spaces, for example "12 M3
            // Norte".
            if(tp1000.isMacho()){
                msg = context.getString(R.string.escolheu_o_macho_da_exploracao,sia,nif + " " + marca + " " + exploracaoNome) + "\n\n";
                msg += context.getString(R.string.tem_certeza_que_pretende_escolher_este_macho);
            }
            else if(tp1000.isFemea()){
                msg = context.getString(R.string.escolheu_a_femea_da_exploracao,sia,nif + " " + marca + " " + exploracaoNome) + "\n\n";
                msg += context.getString(R.string.tem_certeza_que_pretende_escolher_esta_femea);
            }
            else{
                msg = context.getString(R.string.escolheu_o_animal_da_exploracao,sia,nif + " " + marca + " " + exploracaoNome) + "\n\n";
                msg += context.getString(R.string.tem_certeza_que_pretende_escolher_este_animal);
            }

            builder.setMessage(msg);

            builder.setPositiveButton(R.string.escolher, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setOnFormularioCampo();
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling undoes the pick through the inherited clear before closing.
                    clear();
                    dialog.dismiss();
                }
            });

            builder.show();

            // set returns while the dialog is still open, so the field is filled later, from the
            // positive button.
            return;
        }
        else{
            // Records that are not tp1000 are applied without asking.
            setOnFormularioCampo();
        }
    }
}
