/*
 * Shows a list of StatusItem entries as a RecyclerView grid of thumbnails, and tapping one opens
 * ImageDisplayActivity. onCreateViewHolder hands off to createHolder, which inflates the cell, and
 * onBindViewHolder hands off to bindImage. The networkAvailable flag is fixed at construction and
 * picks the image source. When it is set, the source is a remote URL built from a string resource,
 * the item's text and ".JPG"; otherwise it is the item's text read as an integer drawable resource
 * id. The same list and flag are passed on to the detail screen on each tap.
 */
package com.draderex.developers.marathidpstatus.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.draderex.developers.marathidpstatus.ImageDisplayActivity;
import com.draderex.developers.marathidpstatus.R;
import com.draderex.developers.marathidpstatus.model.StatusItem;

import java.util.ArrayList;

public class GridImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list by reference, so later
     * changes the caller makes to that list are seen here.
     */
    private ArrayList<StatusItem> images = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Chooses the thumbnail source in bindImage and is forwarded to the detail screen.
     */
    private boolean networkAvailable = true;

    public GridImageAdapter(Context context, ArrayList<StatusItem> images, boolean networkAvailable)
    {
        this.context = context;
        this.images = images;
        // Fetched once here and reused by createHolder for every cell.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.networkAvailable = networkAvailable;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public GridViewHolder (View view)
        {
            super(view);
            thumbnail = (ImageView)view.findViewById(R.id.grid_image_small);
        }
    }

    public GridViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.grid_image_view, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The cast holds because onCreateViewHolder only ever returns GridViewHolder instances.
        bindImage((GridViewHolder)h, position);
    }

    /**
     * The current adapter position comes from holder.getAdapterPosition() rather than the bound position, so a
     * click after items shift still opens the right entry.
     */
    public void bindImage(final GridViewHolder holder, final int position) {

        if(networkAvailable) {
            // For example, an item whose text is 12 gives the small_img_path string followed by
            // "12.JPG".
            final String imagePath = context.getString(R.string.small_img_path) + images.get(holder.getAdapterPosition()).getText() + ".JPG";
            // While loading, the loading drawable is shown, and the launcher icon replaces it if
            // the request fails.
            Glide.with(context).load(imagePath).placeholder(R.drawable.loading).error(R.mipmap.ic_launcher).listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemCache, boolean isFirstResource) {
                    // Returning false lets Glide put the loaded drawable into the thumbnail
                    // itself.
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {

                    // On failure, a second request for the same URL is started into the thumbnail,
                    // and any exception thrown while starting it is swallowed.
                    try {
                        Glide.with(context).load(imagePath).placeholder(R.drawable.loading).error(R.mipmap.ic_launcher).into(holder.thumbnail);
                    }
                    catch(Exception ex){}

                    // Returning true marks the failure as handled, so this first request does not
                    // apply its own error drawable.
                    return true;
                }
            }).into(holder.thumbnail);
        }
        else {

            try {
                // Offline, the text is read as a resource id. Text that is not a number makes
                // Integer.valueOf throw, and the exception is swallowed, so no load starts.
                Glide.with(context).load(Integer.valueOf(images.get(holder.getAdapterPosition()).getText())).placeholder(R.drawable.loading).error(R.mipmap.ic_launcher).into(holder.thumbnail);
            }
            catch(Exception ex){}
        }

        // A new listener is attached on each bind, replacing the one left by the holder's previous
        // item.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context,ImageDisplayActivity.class);
                Bundle b = new Bundle();
                // The extras carry the tapped position, the whole list as a Serializable, and the
                // source flag.
                b.putInt("IMAGENUM",holder.getAdapterPosition());
                b.putSerializable("ARRAY",images);
                b.putBoolean("NETWORKAVAILABLE",networkAvailable);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }
}
