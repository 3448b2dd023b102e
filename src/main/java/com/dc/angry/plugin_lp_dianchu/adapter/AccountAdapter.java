/*
 * A RecyclerView adapter over the caller's list of saved accounts, inflating the row layout passed
 * in. Each row shows an icon and the best available name. The row and its delete view report
 * through listeners that may be set at any time and are checked for null at click time.
 */
package com.dc.angry.plugin_lp_dianchu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.comm.ItemClickListener;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;

import java.util.List;

/**
 * The saved accounts: a row picks the account, its delete button removes it.
 */
public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.Holder> {
    private final Context context;
    /**
     * Held by reference, not copied; after changing it the caller must notify the adapter.
     */
    private final List<GameAccountBean> accounts;
    private final int itemLayout;
    private ItemClickListener itemClickListener;
    private OnDeleteListener deleteListener;

    public interface OnDeleteListener {
        void onDelete(int position, GameAccountBean account);
    }

    public AccountAdapter(Context context, List<GameAccountBean> accounts, int itemLayout) {
        this.context = context;
        this.accounts = accounts;
        this.itemLayout = itemLayout;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        GameAccountBean account = accounts.get(position);
        // resId must be a valid drawable resource id.
        holder.icon.setImageResource(account.resId);
        // Shows the user name, else the account, else the uid; for example, with no name and
        // account "abc" the row shows "abc".
        holder.name.setText(!TextUtils.isEmpty(account.getUser_name()) ? account.getUser_name()
                : !TextUtils.isEmpty(account.getAccount()) ? account.getAccount() : account.getUid());
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // getAdapterPosition is read at click time, so it follows moves made since
                // binding, and it may be NO_POSITION (-1) during a pending layout change.
                itemClickListener.onClick((ViewGroup) v.getParent(), v, account, holder.getAdapterPosition());
            }
        });
        holder.delete.setOnClickListener(v -> {
            if (deleteListener != null) {
                // The account is the one captured at bind, while the position is read at click
                // time.
                deleteListener.onDelete(holder.getAdapterPosition(), account);
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView delete;

        Holder(View itemView) {
            // All three ids must exist in itemLayout, or findViewById returns null and binding
            // fails.
            super(itemView);
            icon = itemView.findViewById(R.id.item_account_icon);
            name = itemView.findViewById(R.id.item_account_name);
            delete = itemView.findViewById(R.id.item_account_delete);
        }
    }
}
