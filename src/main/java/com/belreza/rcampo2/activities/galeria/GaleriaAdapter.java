/*
 * Shows a gallery's photo records as a list of images with a caption and a delete button. Each
 * record is a Record with keys such as "fotografia" (the file), "fotografia_data" and "is_online".
 * Callers feed it through the two add methods. The Records version merges a batch into the
 * newest-first order and drops duplicates; the Record version puts one new photo on top. Every
 * change to the list is followed by a RecyclerView notification and galeria.updateDescricao.
 * Deleting goes through Galeria.apagar, and the row is removed only when that returns true.
 */
package com.belreza.rcampo2.activities.galeria;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.RequestAnimalFotografias;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeStr;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class GaleriaAdapter extends RecyclerView.Adapter<GaleriaAdapter.Holder> {

    private Galeria galeria;
    private User user;
    private LayoutInflater inflater;
    private String dir;
    /**
     * Starts empty; add(Records) may replace it with the caller's own Records object, which later
     * adds and removals then change.
     */
    private Records fotografias = new Records();

    public GaleriaAdapter(Galeria g) {
        galeria = g;
        inflater = LayoutInflater.from(galeria);
        user = User.instance(galeria);
        dir = user.getFileSystemUtil().getPhotosDir();
    }

    @Override
    public int getItemCount() {
        return Database.size(fotografias);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.galeria_fotografia, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(fotografias.get(position));
    }

    /**
     * Merges the given photos into the list, ordered by photo date, newest first.
     */
    public boolean add(Records recs) {
        // A null or empty batch clears the whole list rather than being ignored.
        if(recs == null || recs.size() <= 0) {
            fotografias = new Records();
            notifyDataSetChanged();
            galeria.updateDescricao();
            return true;
        }

        // When nothing is shown yet, the batch is adopted as given, with no duplicate check and no
        // sorting, so its own order is kept.
        if(fotografias == null || fotografias.size() <= 0) {
            fotografias = recs;
            notifyDataSetChanged();
            galeria.updateDescricao();
            return true;
        }

        // Drop photos without a path or already in the list
        List<Integer> idx = new ArrayList<Integer>();
        // Scanning from the end collects indices in descending order, so removing them one by one
        // never shifts an index still to be removed; for example, dropping 1 and 3 removes 3
        // first. The removal changes the caller's recs object.
        for (int i = recs.size() - 1; i >= 0; i--) {
            String path = recs.get(i).<String>get("fotografia");
            // A photo counts as a duplicate when its "fotografia" path is already in the current
            // list.
            if(path == null || path.isEmpty() || fotografias.filter("fotografia", path).have()) {
                idx.add(i);
            }
        }
        for (Integer position : idx) {
            recs.remove(position.intValue());
        }

        // Each photo goes before the first listed photo with an earlier date; photos with no date,
        // or older than every dated one, are appended. Listed items without a date are passed
        // over: with A at 10:00, B undated and C at 08:00, a photo at 09:00 lands between B and C,
        // at index 2.
        for (int i = 0; i < recs.size(); i++) {
            DateTime dateTime = recs.get(i).getAsDateTimeLocal("fotografia_data").getDateTime();
            boolean added = false;
            if(dateTime != null) {
                for (int j = 0; j < fotografias.size(); j++) {
                    DateTime dateTimeTmp = fotografias.get(j).getAsDateTimeLocal("fotografia_data").getDateTime();
                    if(dateTimeTmp != null && dateTimeTmp.isBefore(dateTime)) {
                        fotografias.addAtPosition(j, recs.get(i));
                        // Notifying after each insertion keeps the RecyclerView's positions in
                        // step with every addAtPosition.
                        notifyItemInserted(j);
                        added = true;
                        break;
                    }
                }
            }
            if(!added) {
                fotografias.add(recs.get(i));
                notifyItemInserted(fotografias.size()-1);
            }
        }

        galeria.updateDescricao();
        return true;
    }

    public void add(Record rec) {
        if(rec == null || rec.size() == 0) return;
        // The single photo always goes on top regardless of its date, and the list scrolls there
        // so that it is visible.
        fotografias.addAtFirstPosition(rec);
        notifyItemInserted(0);
        galeria.lista.smoothScrollToPosition(0);
        galeria.updateDescricao();
    }

    public class Holder extends RecyclerView.ViewHolder {

        private Record fotografia;
        private int id;
        private ImageView photo;
        private ImageButton delete;
        private LinearLayout descricao;
        private TextView title;
        private TextView time;

        public Holder(View view) {
            super(view);
            this.photo = view.findViewById(R.id.photo);
            this.delete = view.findViewById(R.id.delete);
            this.descricao = view.findViewById(R.id.descricao);
            this.title = view.findViewById(R.id.title);
            this.time = view.findViewById(R.id.time);
            this.delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(galeria);
                    builder.setTitle(R.string.formulario_galeria_eliminar_fotografia_title);
                    builder.setMessage(R.string.formulario_galeria_eliminar_fotografia_message);

                    builder.setPositiveButton(R.string.formulario_galeria_eliminar_fotografia_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The index is looked up when Yes is pressed, not taken from the bind
                            // position, because earlier inserts or removals may have moved this
                            // record.
                            int position = fotografias.indexOf(fotografia);
                            // If deletion fails, the row stays and the list is not changed.
                            if(!Galeria.apagar(galeria, fotografia)) {
                                Toast.makeText(galeria, R.string.formulario_galeria_removido_erro, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(galeria, R.string.formulario_galeria_removido, Toast.LENGTH_SHORT).show();
                            fotografias.remove(position);
                            notifyItemRemoved(position);
                            galeria.updateDescricao();
                        }
                    });

                    builder.setNegativeButton(R.string.formulario_galeria_eliminar_fotografia_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            return;
                        }
                    });

                    builder.show();
                }
            });
        }

        public void bind(Record record) {
            this.fotografia = record;
            this.id = this.fotografia.getAsInt("_id");

            String ficheiro = this.fotografia.<String>get("fotografia");
            String autor = this.fotografia.<String>get("fotografia_autor");
            // Only photos not yet online can be deleted
            boolean podeApagar = this.fotografia.hasKey("is_online") ? !this.fotografia.getAsBoolean("is_online") : false;
            String valor = this.fotografia.<String>get("fotografia_data");
            // Used below: values of at most 10 characters, such as a bare date, or values with a
            // 00:00:00 time are shown with date() instead of moment().
            int length = valor != null ? valor.length() : 0;
            // Show only the date when no time of day is stored
            boolean soData = length == 0 || length <= 10 || valor.contains("00:00:00");
            DateTimeBase dataHora = this.fotografia.getAsDateTimeLocal("fotografia_data");
            // valor, which held the photo date, now holds the record's "ref" value.
            valor = this.fotografia.getOpt("ref");
            int iduser = this.fotografia.getAsInt("iduser");
            String referencia = this.fotografia.getOpt("fotografia_referencia");
            // An empty stored reference is replaced by one built from the user id and the photo
            // date.
            if(referencia.isEmpty()) referencia = Galeria.buildReferencia(iduser, dataHora);

            String descricao = "";
            // The "Ref.:" part appears only when ref is non-empty, is not "animal" in any letter
            // case, and a reference exists; for example, ref "animal" with an author leaves only
            // the author as title.
            if(valor != null && !valor.isEmpty()) {
                if (!valor.equalsIgnoreCase("animal") && !referencia.isEmpty()) {
                    descricao += "Ref.: " + referencia;
                }
            }
            if(autor != null && !autor.isEmpty()) {
                if (!descricao.isEmpty()) descricao += " ";
                descricao += autor;
            }
            // The caption block stays visible when there is either text or a date; the title and
            // the time are then each shown or hidden on their own.
            if(descricao != null && !descricao.isEmpty() ||  dataHora.hasDateTime()){
                this.descricao.setVisibility(View.VISIBLE);
            } else {
                this.descricao.setVisibility(View.GONE);
            }
            if(descricao != null && !descricao.isEmpty()) {
                this.title.setText(descricao);
                this.title.setVisibility(View.VISIBLE);
            } else {
                this.title.setVisibility(View.GONE);
            }
            if(dataHora.hasDateTime()) {
                DateTimeStr dt = dataHora.str();
                this.time.setText(soData ? dt.date() : dt.moment(galeria));
                this.time.setVisibility(View.VISIBLE);
            } else {
                this.time.setVisibility(View.GONE);
            }
            // Every visibility is set on each bind because recycled holders keep the state of
            // their previous record.
            this.delete.setVisibility(podeApagar ? View.VISIBLE : View.GONE);
            RequestAnimalFotografias.load(this.photo, ficheiro);
        }
    }

}
