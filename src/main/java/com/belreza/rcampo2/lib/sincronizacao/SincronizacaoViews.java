/*
 * Builds an ordered list of four SincronizacaoView rows from an Activity's layout, and callers
 * reach each row by its index. Index 0 is record sending, 1 is criadores, 2 is planos and 3 is
 * parametrizacoes. With a null activity the list is empty.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;

import java.util.ArrayList;
import java.util.List;

public class SincronizacaoViews {

  public List<SincronizacaoView> list = new ArrayList<>();

  public static SincronizacaoViews instance(Activity activity) {
    // Passing no user means the "cert" relabel below never applies.
    return SincronizacaoViews.instance(activity, null);
  }

  public static SincronizacaoViews instance(Activity activity, User user) {
    SincronizacaoViews views = new SincronizacaoViews();

    if (activity == null) {
      return views;
    }

    // For users in the "cert" project, the criadores title text becomes receber_operadores; the
    // same TextView then becomes row 1's title.
    if (user != null && user.isProject("cert")) {
      ((TextView) activity.findViewById(R.id.criadores)).setText(R.string.receber_operadores);
    }

    views.add(new SincronizacaoView(
      (ImageView) activity.findViewById(R.id.done1),
      activity.findViewById(R.id.running1),
      (ImageView) activity.findViewById(R.id.error1),
      (TextView) activity.findViewById(R.id.envio_registos),
      (TextView) activity.findViewById(R.id.envio_registos_contador),
      (TextView) activity.findViewById(R.id.envio_registos_info)
    ));

    views.add(new SincronizacaoView(
      (ImageView) activity.findViewById(R.id.done2),
      activity.findViewById(R.id.running2),
      (ImageView) activity.findViewById(R.id.error2),
      (TextView) activity.findViewById(R.id.criadores),
      (TextView) activity.findViewById(R.id.criadores_contador),
      (TextView) activity.findViewById(R.id.criadores_info)
    ));

    views.add(new SincronizacaoView(
      (ImageView) activity.findViewById(R.id.done3),
      activity.findViewById(R.id.running3),
      (ImageView) activity.findViewById(R.id.error3),
      (TextView) activity.findViewById(R.id.planos),
      (TextView) activity.findViewById(R.id.planos_contador),
      (TextView) activity.findViewById(R.id.planos_info)
    ));

    views.add(new SincronizacaoView(
      (ImageView) activity.findViewById(R.id.done4),
      activity.findViewById(R.id.running4),
      (ImageView) activity.findViewById(R.id.error4),
      (TextView) activity.findViewById(R.id.parametrizacoes),
      (TextView) activity.findViewById(R.id.parametrizacoes_contador),
      (TextView) activity.findViewById(R.id.parametrizacoes_info)
    ));

    return views;

  }

  /**
   * Ignores null and returns this, so calls can be chained.
   */
  public SincronizacaoViews add(SincronizacaoView view) {
    if (view != null) {
      list.add(view);
    }
    return this;
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside the list, including any index when the
   * activity was null.
   */
  public SincronizacaoView get(int index) {
    return list.get(index);
  }

}
