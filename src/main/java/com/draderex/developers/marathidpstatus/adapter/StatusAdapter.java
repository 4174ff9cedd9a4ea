/*
 * Lists status texts in a RecyclerView with one expandable text row per item. Tapping a row opens
 * StatusDisplayActivity with the whole list and the tapped position. Creating and binding rows are
 * handed off to createHolder and bindStatus.
 */
package com.draderex.developers.marathidpstatus.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderex.developers.marathidpstatus.ExpandableTextView;
import com.draderex.developers.marathidpstatus.R;
import com.draderex.developers.marathidpstatus.StatusDisplayActivity;
import com.draderex.developers.marathidpstatus.model.StatusItem;

import java.util.ArrayList;

public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list by reference.
     */
    private ArrayList<StatusItem> statuses = new ArrayList<>();
    private LayoutInflater inflater;
    private boolean networkAvailable = true;

    public StatusAdapter(Context context, ArrayList<StatusItem> statuses, boolean networkAvailable)
    {
        this.context = context;
        this.statuses = statuses;
        // Fetched once here and reused by createHolder for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.networkAvailable = networkAvailable;
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {

        ExpandableTextView statusText;

        public StatusViewHolder (View view)
        {
            super(view);
            statusText = (ExpandableTextView) view.findViewById(R.id.list_status);
        }
    }

    public StatusViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_status, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The cast holds because onCreateViewHolder only ever returns StatusViewHolder instances.
        bindStatus((StatusViewHolder)h, position);
    }

    public void bindStatus(final StatusViewHolder holder, final int position) {

        // The position comes from holder.getAdapterPosition() rather than the bound argument, matching what the
        // click handler sends.
        holder.statusText.setText(statuses.get(holder.getAdapterPosition()).getText());

        // A new listener is attached on every bind, replacing the one left by the holder's
        // previous item.
        holder.statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent StatusDisplayIntent = new Intent(context, StatusDisplayActivity.class);
                Bundle b = new Bundle();
                // The extras send the whole list as a Serializable and the row's current adapter
                // position, which indexes into that list.
                b.putSerializable("STATUSARRAY", statuses);
                b.putInt("POSITION", holder.getAdapterPosition());

                StatusDisplayIntent.putExtras(b);
                context.startActivity(StatusDisplayIntent);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }
}
