/*
 * Turns an AutoCompleteTextView into a search field for creators stored in the user's database.
 * compose adds a clear icon and a tap that shows the full text in a dialog, hides the keyboard
 * when a suggestion is picked, and on each edit queries the criadores table and refreshes the
 * dropdown. The context and database are taken from the view on each compose call, and the
 * listeners use them afterwards.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

public class SincronizacaoInputCriadores {
  /**
   * Inclusive length bounds for a search term, plus the maximum number of rows fetched.
   */
  private int min = 3;
  private int max = 10;
  private int limit = 10;
  private Context context;
  private Database database;
  private Records criadores;
  private String[] options;

  public void compose(final AutoCompleteTextView textView) {
    if (textView == null) {
      return;
    }

    context = textView.getContext();
    database = User.instance(context).getDatabase();

    textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    textView.setDropDownWidth(WindowManager.LayoutParams.MATCH_PARENT);
    // The clear icon sits in the end position, which the touch handler reads back as compound
    // drawable index 2.
    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.places_ic_clear, 0);

    textView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          Drawable right = textView.getCompoundDrawables()[2];
          // A release within the icon's width of the right edge counts as a tap on it and clears
          // the text. Both branches return false so the view still handles the touch as usual.
          if (right != null && motionEvent.getX() >= (textView.getWidth() - right.getBounds().width())) {
            textView.setText("");
            return false;
          }
          // Any other release on non-empty text opens a dialog showing the full entry, which may
          // be wider than the field.
          if (!textView.getText().toString().isEmpty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.criador);
            dialog.setMessage(textView.getText().toString());
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            dialog.show();
          }
        }
        return false;
      }
    });

    textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
      }
    });

    textView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        String term = editable.toString();
        // Only terms of 3 to 10 characters are searched; e.g. "ab", or a term of 11 characters,
        // just closes the dropdown.
        if (term.length() >= min && term.length() <= max) {
          // Escape quotes so the term stays inside the SQL string literal
          String escaped = term.replace("'", "''");
          // Matches the term as a substring of nome, nif or expl and returns at most limit rows.
          String sql = "SELECT nome, nif, expl FROM criadores WHERE " +
              "nome LIKE '%" + escaped + "%' OR " +
              "nif LIKE '%" + escaped + "%' OR " +
              "expl LIKE '%" + escaped + "%' " +
              "LIMIT " + limit;
          criadores = database.query(sql);
          if (criadores.size() > 0) {
            options = new String[criadores.size()];
            for (Record criador : criadores) {
              // Each suggestion reads "nif, expl, nome", and indexOf places it at the record's
              // position in the result.
              String nCriador = criador.getOpt("nif") + ", " + criador.getOpt("expl") + ", " + criador.getOpt("nome");
              options[criadores.indexOf(criador)] = nCriador;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, options);
            textView.setThreshold(1);
            textView.setAdapter(adapter);
            textView.showDropDown();
            adapter.notifyDataSetChanged();
          } else {
            // A search with no matches closes any list left open from the previous term.
            textView.dismissDropDown();
          }
        } else {
          textView.dismissDropDown();
        }
      }
    });
  }
}
