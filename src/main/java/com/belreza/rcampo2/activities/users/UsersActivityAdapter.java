/*
 * Backs the users RecyclerView with a Users list supplied through fetch, binding one swipeable row
 * per user. Tapping a row or its logon action sends the user to Listener.onSelect, and the delete
 * action sends it to onDelete. Each tap also closes the swiped row. Swipe state is tracked by
 * ViewBinderHelper, keyed by the row position as a string, with only one row open at a time.
 */
package com.belreza.rcampo2.activities.users;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.users.User;
import com.belreza.rcampo2.lib.users.Users;
import com.belreza.rcampo2.lib.util.GlideMe;

public class UsersActivityAdapter extends RecyclerView.Adapter<UsersActivityAdapter.ViewHolder>
{
    private Context context;
    private LayoutInflater layoutInflater;
    private UsersActivity.Listener listener;
    private ViewBinderHelper viewBinderHelper;

    /**
     * Public, and replaced wholesale by fetch. Until the first fetch it is null and getItemCount
     * reports no rows.
     */
    public Users users;

    public UsersActivityAdapter(Context context, UsersActivity.Listener listener)
    {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        viewBinderHelper = new ViewBinderHelper();
        // Opening one row's swipe closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    public void fetch(Users users)
    {
        // A new list replaces the old one and every row is redrawn, so positions and swipe keys
        // are rebound.
        this.users = users;

        notifyDataSetChanged();
    }

    public void remove(User userAEliminar)
    {
        if (users != null && users.size() > 0 && userAEliminar != null)
        {
            // The index is looked up before removing, so notifyItemRemoved gets the old position.
            // For example, removing the third user notifies index 2. A user not in the list
            // changes nothing.
            int index = users.index(userAEliminar);
            if (index >= 0)
            {
                users.remove(userAEliminar);
                notifyItemRemoved(index);
            }
        }
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public User get(int i)
    {
        if (i >= 0 && i < users.size())
        {
            return users.get(i);
        }
        return null;
    }

    /**
     * On an empty list this asks for index -1 and gets null. onBackPressed treats that as "no user
     * left".
     */
    public User last()
    {
        return get(users.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = layoutInflater.inflate(R.layout.user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int listPosition)
    {
        holder.fetch(users.get(listPosition), listPosition);
    }

    @Override
    public int getItemCount()
    {
        return users != null ? users.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private User user;
        private int position;

        private SwipeRevealLayout swipeRevealLayout;
        private TextView textViewEliminar;
        private TextView textViewLogon;
        private LinearLayout linearLayoutUser;

        private ImageView imageViewLogotipo;
        private TextView textViewNome;
        private TextView textViewEntidade;
        private TextView textViewProjetoUsername;
        private TextView textViewUltimaSincronizacao;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // Shared by the row body and the logon action, so both select the bound user.
            View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (listener != null && user != null)
                    {
                        listener.onSelect(user);
                    }
                    viewBinderHelper.closeLayout(String.valueOf(position));
                }
            };

            swipeRevealLayout = (SwipeRevealLayout) itemView;

            linearLayoutUser = itemView.findViewById(R.id.user);
            linearLayoutUser.setOnClickListener(onClickListener);

            textViewLogon = itemView.findViewById(R.id.logon);
            textViewLogon.setOnClickListener(onClickListener);

            textViewEliminar = itemView.findViewById(R.id.eliminar);

            textViewEliminar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (listener != null && user != null)
                    {
                        listener.onDelete(user);
                    }
                    viewBinderHelper.closeLayout(String.valueOf(position));
                }
            });

            imageViewLogotipo = itemView.findViewById(R.id.logotipo);
            textViewNome = itemView.findViewById(R.id.nome);
            textViewEntidade = itemView.findViewById(R.id.entidade);
            textViewProjetoUsername = itemView.findViewById(R.id.projetoUsername);
            textViewUltimaSincronizacao = itemView.findViewById(R.id.ultimaSincronizacao);
        }

        public void fetch(User user, int position)
        {
            this.user = user;
            this.position = position;

            // The swipe state is keyed by position, so a recycled holder shows the open or closed
            // state of the position it now displays.
            viewBinderHelper.bind(swipeRevealLayout, String.valueOf(position));

            textViewNome.setText(user.getPrimeiroUltimoNome());
            textViewProjetoUsername.setText(user.getProjetoUsername());
            textViewEntidade.setText(user.getEntidadeNome());
            textViewUltimaSincronizacao.setText(user.getUltimaSincronizacao());

            GlideMe.with(context, user.entidadeLogotipo, R.drawable.logotipo, imageViewLogotipo);
        }
    }
}
