/*
 * Keeps saved SqlManagerQuery items newest-first for the query RecyclerView. New queries are
 * pushed to the head of a LinkedList and announced at position 0. Each row shows the query text
 * and a relative time, and a tap passes the row's query to the shared SqlManager.Listener.
 */
package com.belreza.rcampo2.activities.manutencao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.sqlManager.SqlManager;
import com.belreza.rcampo2.lib.sqlManager.SqlManagerQuery;

import java.util.LinkedList;

public class SQLManagerAdapter extends RecyclerView.Adapter<SQLManagerAdapter.Holder>
{
    private Context context;
    private LinkedList<SqlManagerQuery> queryList = new LinkedList<>();
    private LayoutInflater layoutInflater;
    private SqlManager.Listener listener;

    public SQLManagerAdapter(Context context, SqlManager.Listener listener)
    {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void add(SqlManagerQuery sqlManagerQuery)
    {
        // Duplicates are found with LinkedList.contains, which means by SqlManagerQuery.equals.
        if (sqlManagerQuery != null && !queryList.contains(sqlManagerQuery))
        {
            // push inserts at the head, so the new row is at index 0, matching
            // notifyItemInserted(0).
            queryList.push(sqlManagerQuery);
            notifyItemInserted(0);
        }
    }

    /**
     * Holder is an inner class so it can use the adapter's listener and context.
     */
    public class Holder extends RecyclerView.ViewHolder
    {
        private TextView query;
        private TextView moment;
        private SqlManagerQuery sqlManagerQuery;

        public Holder(View itemView)
        {
            super(itemView);

            // The click listener goes on the inner row view, not on the whole item view.
            View view = itemView.findViewById(R.id.row);

            query = (TextView) view.findViewById(R.id.query);
            moment = (TextView) view.findViewById(R.id.moment);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (listener != null)
                    {
                        // The field is read at click time, so a recycled holder reports the query
                        // from its latest bind.
                        listener.onSelect(sqlManagerQuery);
                    }
                }
            });
        }

        public void bind(SqlManagerQuery sqlManagerQuery)
        {
            this.sqlManagerQuery = sqlManagerQuery;

            query.setText(sqlManagerQuery.query);
            moment.setText(sqlManagerQuery.dateTime.str().moment(context, true));
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches row views itself.
        return new Holder(layoutInflater.inflate(R.layout.sql_manager_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(queryList.get(position));
    }

    @Override
    public int getItemCount()
    {
        return queryList != null ? queryList.size() : 0;
    }
}
