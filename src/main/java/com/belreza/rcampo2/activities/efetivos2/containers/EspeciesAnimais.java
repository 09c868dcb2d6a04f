/*
 * Builds a container that chains three contents in the order they are added: EfetivoEspecies, then
 * Grupos, then the Efetivo animal list. Its menu hook gives the mode item the explorations label,
 * shows a long toast naming the animal list, and then hands the menu to setMenu.
 */
package com.belreza.rcampo2.activities.efetivos2.containers;

import android.view.Menu;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.efetivos2.contents.Efetivo;
import com.belreza.rcampo2.activities.efetivos2.contents.EfetivoEspecies;
import com.belreza.rcampo2.activities.efetivos2.contents.Grupos;
import com.belreza.rcampo2.activities.efetivos2.core.Container;
import com.belreza.rcampo2.activities.efetivos2.core.ContainerListener;

public class EspeciesAnimais extends Container
{
    public EspeciesAnimais(AppCompatActivity appCompatActivity, ViewAnimator viewAnimator, ContainerListener containerListener)
    {
        super(appCompatActivity, viewAnimator, containerListener);
        // The add order is the order of the content chain, so species come first and the animal
        // list last.
        add(new EfetivoEspecies(appCompatActivity));
        add(new Grupos(appCompatActivity));
        add(new Efetivo(appCompatActivity));
    }

    @Override
    public void onMenuChange(Menu menu)
    {
        menu.findItem(R.id.modo).setTitle(R.string.exploracoes);
        Toast.makeText(appCompatActivity, R.string.lista_de_animais, Toast.LENGTH_LONG).show();
        setMenu(menu);
    }
}
