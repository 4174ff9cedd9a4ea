/*
 * Builds each page of a swipeable full-size image viewer over a list of StatusItem entries, with
 * favorite, save, share and set-as actions on each page. instantiateItem inflates a page, starts
 * its image load and wires the button listeners. The listeners act on the bitmap stored in a
 * one-element array once a load succeeds. With network, ImageLoader fetches a remote JPG with
 * progress updates and falls back to a bundled resource through Glide on error; offline, Glide
 * loads that resource directly. Favorites live both in an in-memory list and in a
 * SharedPreferences string set seeded by the constructor. Adding a favorite or saving also posts
 * the image name to a counter URL through NetworkManager's queue.
 */
package com.draderex.developers.marathidpstatus.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.draderex.developers.marathidpstatus.CategoryActivity;
import com.draderex.developers.marathidpstatus.Hacky.HackyDrawerLayout;
import com.draderex.developers.marathidpstatus.ImageLoader;
import com.draderex.developers.marathidpstatus.R;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImagePagerAdapter extends PagerAdapter {


    /**
     * Replaced in the constructor by the caller's list, held by reference; page count and every
     * per-page lookup come from it.
     */
    private ArrayList<StatusItem> items = new ArrayList<>();
    /**
     * In-memory copy of the FAVORITES preference, keyed by item text; each toggle rewrites the
     * whole stored set from this list.
     */
    private ArrayList<String> favorites = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * The constructor casts the context to Activity, so the adapter must be built with an
     * Activity. It is used for runOnUiThread and for the permission request.
     */
    private Activity activity;
    /**
     * Holds the page built most recently by instantiateItem, which need not be the page on screen,
     * because the pager calls instantiateItem for each page it creates.
     */
    private View currentView;
    private boolean networkAvailable = true;
    private SharedPreferences prefs;

    public ImagePagerAdapter(ArrayList<StatusItem> items, Context context, boolean networkAvailable) {

        this.items = items;
        this.activity = (Activity) context;
        this.context = context;
        this.networkAvailable = networkAvailable;

        // The preferences file name comes from a string resource, and the same prefs object is
        // written by the favorite toggle and the category click.
        prefs = this.context.getSharedPreferences(this.context.getString(R.string.pref_label), Context.MODE_PRIVATE);
        // With a null default and no stored key, favorites stays empty. The returned set is only
        // copied from, because later writes build a fresh HashSet.
        Set<String> fav = prefs.getStringSet("FAVORITES", null);
        if (fav != null) {
            favorites.addAll(fav);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {

        // The inflater is fetched again on every page build rather than once.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching, because the page is added to the container explicitly just
        // before it is returned.
        currentView = inflater.inflate(R.layout.images_swipe_layout_method2, view, false);
        final ImageView imageView = (ImageView) currentView.findViewById(R.id.view_pager_image_method2);
        // For example, an item whose text is 7 gives the img_path string followed by "7.JPG".
        String path = context.getString(R.string.img_path) + items.get(position).getText() + ".JPG";
        final ProgressBar progressBar = (ProgressBar) currentView.findViewById(R.id.image_load_progress_bar_method2);
        // Bitmap currently shown, used by save, share and set-as
        final Bitmap[] loadedBitmap = new Bitmap[1];

        final LinearLayout bottomContainer = (LinearLayout)currentView.findViewById(R.id.bottom_container);
        // Each load path makes the bottom container visible only in the same step that stores a
        // bitmap in loadedBitmap, so it stays hidden if every source fails.
        bottomContainer.setVisibility(View.GONE);

        final TextView categoryView = (TextView)currentView.findViewById(R.id.catname_txview);
        categoryView.setVisibility(View.GONE);


        if (networkAvailable) {

            // ImageLoader reports back through these three callbacks. Only onProgress posts to the
            // UI thread itself.
            ImageLoader loader = new ImageLoader(new ImageLoader.ImageListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // Success resets and hides the progress bar, shows the image and stores the
                    // bitmap for the action buttons.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    bottomContainer.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    loadedBitmap[0] = bitmap;

                    // The category label appears only for a non-null, non-empty category, and only
                    // after the image has loaded.
                    if(items.get(position).getCategory()!=null && !items.get(position).getCategory().equals("") )
                    {
                        categoryView.setVisibility(View.VISIBLE);
                        // A switch on a String matches with equals and is case-sensitive. For
                        // example, "love" gets its fixed label, while "Love" falls to default and
                        // hides the label again.
                        switch(items.get(position).getCategory())
                        {
                            case "couples":
                                categoryView.setText("\u091c\u094b\u0921\u092a\u0940");
                                break;

                            case "friendship":
                                categoryView.setText("\u0926\u094b\u0938\u094d\u0924\u0940");
                                break;

                            case "love":
                                categoryView.setText("\u092a\u094d\u0930\u0947\u092e");
                                break;

                            case "funny":
                                categoryView.setText("\u0935\u093f\u0928\u094b\u0926\u0940");
                                break;

                            case "motivational":
                                categoryView.setText("\u092a\u094d\u0930\u0947\u0930\u0923\u093e");
                                break;

                            case "girls":
                                categoryView.setText("\u092e\u0941\u0932\u0940");
                                break;

                            case "boys":
                                categoryView.setText("\u092e\u0941\u0932\u0902");
                                break;

                            case "emotional":
                                categoryView.setText("\u092d\u093e\u0935\u0941\u0915");
                                break;

                            case "life":
                                categoryView.setText("\u091c\u0940\u0935\u0928");
                                break;

                            case "cute":
                                categoryView.setText("\u0917\u094b\u0921");
                                break;

                            case "gn":
                                categoryView.setText("\u0936\u0941\u092d-\u0930\u093e\u0924\u094d\u0930\u093f");
                                break;

                            case "gm":
                                categoryView.setText("\u0936\u0941\u092d-\u092a\u094d\u0930\u092d\u093e\u0924");
                                break;

                            case "breakup":
                                categoryView.setText("\u092a\u094d\u0930\u0947\u092e\u092d\u0902\u0917");
                                break;

                            case "sad":
                                categoryView.setText("\u0926\u0941\u0916\u0940");
                                break;
                            case "attitude":
                                categoryView.setText("\u0926\u0943\u0937\u094d\u091f\u093f\u0915\u094b\u0928");
                                break;

                            case "family":
                                categoryView.setText("\u0915\u0941\u091f\u0941\u0902\u092c");
                                break;

                            case "father":
                                categoryView.setText("\u092a\u092a\u094d\u092a\u093e");
                                break;

                            case "mother":
                                categoryView.setText("\u092e\u092e\u094d\u092e\u0940");
                                break;

                            case "festival":
                                categoryView.setText("\u0938\u0923");
                                break;

                            default:
                                categoryView.setVisibility(View.GONE);
                                break;
                        }

                        // The underline and click listener are applied even after default has
                        // hidden the label; a hidden view receives no taps.
                        categoryView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                        categoryView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent categoryIntent =  new Intent(context, CategoryActivity.class);
                                Bundle bundle = new Bundle();
                                // The raw category key is sent both as the CAT extra and, before
                                // the activity starts, as CATEGORYNAME in preferences.
                                bundle.putString("CAT",items.get(position).getCategory());
                                prefs.edit().putString("CATEGORYNAME", items.get(position).getCategory()).apply();
                                categoryIntent.putExtras(bundle);
                                context.startActivity(categoryIntent);
                            }
                        });

                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Progress values are posted through runOnUiThread before the bar is touched.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }

                @Override
                public void onError(com.draderex.developers.marathidpstatus.ImageLoader.ImageError error) {
                    progressBar.setVisibility(View.GONE);
                    // If the remote load fails, the item's text is read as a drawable resource id
                    // and loaded with Glide instead. Text that is not a number makes
                    // Integer.valueOf throw here.
                    Glide.with(context).load(Integer.valueOf(items.get(position).getText())).error(R.drawable.no_network).listener(new com.bumptech.glide.request.RequestListener<Integer, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.GONE);
                            imageView.setImageResource(R.drawable.no_network);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemCache, boolean isFirstResource) {

                            Glide.with(context).load(Integer.valueOf(items.get(position).getText())).asBitmap().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView)
                            {
                                @Override
                                protected void setResource(Bitmap bitmap) {
                                    loadedBitmap[0] = bitmap;
                                    bottomContainer.setVisibility(View.VISIBLE);
                                    super.setResource(bitmap);
                                }
                            });

                            return true;
                        }
                    }).into(imageView);

                }
            });
            // The bar is shown before the load starts, and onProgress then fills it.
            progressBar.setVisibility(View.VISIBLE);
            loader.load(path, true);
        } else {

            // Offline, there is no progress to show, so the bar is hidden and the bundled resource
            // is loaded through the same fallback chain as the error path.
            progressBar.setVisibility(View.GONE);

            Glide.with(context).load(Integer.valueOf(items.get(position).getText())).error(R.drawable.no_network).listener(new com.bumptech.glide.request.RequestListener<Integer, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.no_network);
                    return true;
                }

                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemCache, boolean isFirstResource) {

                    Glide.with(context).load(Integer.valueOf(items.get(position).getText())).asBitmap().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView)
                    {
                        @Override
                        protected void setResource(Bitmap bitmap) {
                            loadedBitmap[0] = bitmap;
                            bottomContainer.setVisibility(View.VISIBLE);
                            super.setResource(bitmap);
                        }
                    });

                    return true;
                }
            }).into(imageView);

        }

        final ImageView favImg = (ImageView)currentView.findViewById(R.id.ic_fav);
        final ImageView saveImg = (ImageView) currentView.findViewById(R.id.ic_save);
        final ImageView shareImg = (ImageView) currentView.findViewById(R.id.ic_share);
        final ImageView setasImg = (ImageView) currentView.findViewById(R.id.ic_setas);

        // Tapping toggles the item's text in and out of favorites, and membership decides which
        // branch runs.
        favImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(!favorites.contains(items.get(position).getText()))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The preference is written from a fresh HashSet built from the whole list,
                    // not from an edited copy of the stored set.
                    Set<String> fav = new HashSet<>();

                    favorites.add(items.get(position).getText());
                    fav.addAll(favorites);
                    editor.putStringSet("FAVORITES",fav);
                    editor.apply();

                    favImg.setImageResource(R.drawable.ic_menu_favorite_solid);

                    Toast.makeText(context,"Added to the Favorites!",Toast.LENGTH_SHORT).show();

                    // The favorite-count POST sends imagename set to the item text. Its response
                    // and error handlers are empty, so the outcome is ignored and does not affect
                    // the local favorite.
                    StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.favcount_url), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {


                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams()  {
                            Map<String, String> params = new HashMap<>();
                            params.put("imagename", items.get(position).getText());
                            return params;
                        }
                    };

                    NetworkManager.getInstance(context).addToRequestQueue(request);
                }
                else
                {
                    // Removing a favorite only updates local state and preferences; no request is
                    // sent.
                    SharedPreferences.Editor editor = prefs.edit();
                    Set<String> fav = new HashSet<>();

                    favorites.remove(items.get(position).getText());
                    fav.addAll(favorites);
                    editor.putStringSet("FAVORITES",fav);
                    editor.apply();

                    favImg.setImageResource(R.drawable.ic_menu_favorite);

                    Toast.makeText(context,"Removed from the Favorites!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // An item that is already a favorite starts with the solid icon; otherwise the icon is
        // left as inflated.
        if(favorites.contains(items.get(position).getText()))
        {
            favImg.setImageResource(R.drawable.ic_menu_favorite_solid);
        }

        saveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving runs on a new background thread.
                new Thread(){
                    public void run() {

                        final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                        // The path is the external storage root, then Download/MarathiDPStatus,
                        // then the text of the current Date followed by ".jpeg", which is the
                        // lowercased enum name of JPEG.
                        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                                + "Download" + File.separator + "MarathiDPStatus" + File.separator + Calendar.getInstance().getTime() + "."
                                + compressFormat.name().toLowerCase());

                        // When saveBitmap reports an error, WRITE_EXTERNAL_STORAGE is requested
                        // with request code 1; this adapter does not retry the save itself.
                        ImageLoader.saveBitmap(file, loadedBitmap[0], new ImageLoader.SaveCallback() {


                            @Override
                            public void onSaved() {
                                Toast.makeText(context,"Image saved as: "+file.getAbsolutePath(),Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSaveError(com.draderex.developers.marathidpstatus.ImageLoader.ImageError error) {
                                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                            }
                        }, compressFormat, false);

                        // The download-count POST is queued after saveBitmap is called, whatever
                        // its callback reports, and sends imagename set to the item text.
                        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.downloadcount_url), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {


                            }
                        }) {

                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("imagename", items.get(position).getText());
                                return params;
                            }
                        };

                        NetworkManager.getInstance(context).addToRequestQueue(request);
                    }
                }.start();


            }
        });

        setasImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set-as writes the bitmap off the main thread to cache/images/imageset.jpg at
                // JPEG quality 100, overwriting the previous file.
                new Thread(){
                    public void run() {

                        try {
                            File file = new File(context.getCacheDir(), "images");
                            // Creates the images folder if it is missing; the boolean result is
                            // not checked, and a failure surfaces as an IOException from the
                            // stream.
                            file.mkdirs();
                            file = new File(file+"/imageset.jpg");
                            FileOutputStream fOut = new FileOutputStream(file);
                            loadedBitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If writing fails, no intent is sent.
                            return;
                        }

                        File newFile = new File(context.getCacheDir(), "images");
                        newFile = new File(newFile, "imageset.jpg");
                        // FileProvider turns the cache file into a content URI; the authority
                        // string has to match a provider declared for the app.
                        Uri contentUri = FileProvider.getUriForFile(context, "com.draderex.developers.marathidpstatus.fileprovider", newFile);

                        if (contentUri != null) {
                            // ACTION_ATTACH_DATA with an image type offers set-as targets, and the
                            // read grant lets the chosen app open the content URI.
                            Intent shareIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            shareIntent.setDataAndType(contentUri, "image/*");
                            shareIntent.putExtra("mimeType", "image/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(shareIntent, "Set as:"));
                        }
                    }
                }.start();

            }
        });

        shareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new Thread(){
                    public void run() {

                        try {
                            // Sharing uses its own file name, imageshare.jpg, so it does not
                            // overwrite the set-as file in the same folder.
                            File file = new File(context.getCacheDir(), "images");
                            file.mkdirs();
                            file = new File(file+"/imageshare.jpg");
                            FileOutputStream fOut = new FileOutputStream(file);
                            loadedBitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }

                        File newFile = new File(context.getCacheDir(), "images");
                        newFile = new File(newFile, "imageshare.jpg");
                        Uri contentUri = FileProvider.getUriForFile(context, "com.draderex.developers.marathidpstatus.fileprovider", newFile);

                        if (contentUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The MIME type is taken from the content resolver for the
                            // FileProvider URI, and the image goes out as EXTRA_STREAM together
                            // with the app_link text.
                            shareIntent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            shareIntent.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.app_link));
                            context.startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                        }
                    }
                }.start();


            }
        });


        // The page is attached here because it was inflated with attachToRoot false.
        view.addView(currentView);

        return currentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the inflated page root to be a HackyDrawerLayout, because
        // instantiateItem returns that root as the page object.
        container.removeView((HackyDrawerLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches its object by identity, since instantiateItem returns the view itself as
        // the key.
        return view == ((HackyDrawerLayout) object);
    }

    @Override
    public int getCount() {
        // The page count follows the list size, so pages line up one-to-one with items.
        return items.size();
    }
}
