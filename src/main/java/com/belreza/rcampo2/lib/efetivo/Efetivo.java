/*
 * Holds animals both in a flat list and in a LinkedHashMap of Integer keys to animal lists, kept
 * in insertion order.
 */
package com.belreza.rcampo2.lib.efetivo;

import com.belreza.rcampo2.lib.animal.Animal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Efetivo
{
    private List<Animal> animais = new ArrayList<>();
    private LinkedHashMap<Integer, List<Animal>> animaisPorEspecie = new LinkedHashMap<>();
}
