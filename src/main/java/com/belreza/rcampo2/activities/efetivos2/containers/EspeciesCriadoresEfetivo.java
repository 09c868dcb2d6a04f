/*
 * Builds a container that chains four contents in the order they are added: ExploracoesEspecies,
 * Exploracoes, Grupos and finally the Efetivo animal list. The animal list is therefore reached
 * only after an exploration has been chosen. Its menu hook gives the mode item the animals label
 * and shows a long toast saying the list is grouped by explorations. It then passes the menu to
 * setMenu.
 */
package com.belreza.rcampo2.activities.efetivos2.containers;

import android.view.Menu;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.efetivos2.contents.Efetivo;
import com.belreza.rcampo2.activities.efetivos2.contents.Exploracoes;
import com.belreza.rcampo2.activities.efetivos2.contents.ExploracoesEspecies;
import com.belreza.rcampo2.activities.efetivos2.contents.Grupos;
import com.belreza.rcampo2.activities.efetivos2.core.Container;
import com.belreza.rcampo2.activities.efetivos2.core.ContainerListener;

public class EspeciesCriadoresEfetivo extends Container
{
    public EspeciesCriadoresEfetivo(AppCompatActivity appCompatActivity, ViewAnimator viewAnimator, ContainerListener containerListener)
    {
        super(appCompatActivity, viewAnimator, containerListener);
        add(new ExploracoesEspecies(appCompatActivity));
        add(new Exploracoes(appCompatActivity));
        add(new Grupos(appCompatActivity));
        add(new Efetivo(appCompatActivity));
    }

    @Override
    public void onMenuChange(Menu menu)
    {
        menu.findItem(R.id.modo).setTitle(R.string.animais);
        Toast.makeText(appCompatActivity, R.string.agrupado_por_exploracoes, Toast.LENGTH_LONG).show();
        setMenu(menu);
    }
}
