/*
 * A RecyclerView adapter that shows each social login choice with its icon and label in the fixed
 * item_social_login row. It reports a click, with the item and its current position, to one
 * listener.
 */
package com.dc.angry.plugin_lp_dianchu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.comm.ItemClickListener;

import java.util.List;

/**
 * The social login choices: icon and label; a click picks the choice.
 */
public class SocialLoginAdapter extends RecyclerView.Adapter<SocialLoginAdapter.Holder> {
    private final Context context;
    /**
     * The caller's list, held by reference; the caller notifies the adapter after changing it.
     */
    private final List<SocialLoginBean> items;
    private ItemClickListener itemClickListener;

    public SocialLoginAdapter(Context context, List<SocialLoginBean> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        // May be null; clicks are then ignored until setOnItemClickListener sets one.
        this.itemClickListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_social_login, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SocialLoginBean item = items.get(position);
        holder.icon.setImageResource(item.sociaIconRes);
        // The label is the bean's email field.
        holder.name.setText(item.email);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The position is read at click time and may be NO_POSITION (-1) during a pending
                // layout change.
                itemClickListener.onClick((ViewGroup) v.getParent(), v, item, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            // Both ids must exist in item_social_login, or binding fails on a null view.
            icon = itemView.findViewById(R.id.item_social_icon);
            name = itemView.findViewById(R.id.item_social_name);
        }
    }
}
