/*
 * Shows a pager of StatusItem objects with one card per position. Each card holds the status text,
 * a tappable category label and four action icons. Each icon handler looks up the item by the
 * captured position. It then copies the text plus the app link to the clipboard, sends it through
 * a share intent, or copies it and launches a messaging app. Tapping the category saves its key to
 * shared preferences and opens CategoryActivity. The constructor keeps the caller's list reference
 * rather than a copy, so getCount and lookups follow that list.
 */
package com.draderex.developers.marathidpstatus.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draderex.developers.marathidpstatus.CategoryActivity;
import com.draderex.developers.marathidpstatus.R;
import com.draderex.developers.marathidpstatus.model.StatusItem;

import java.util.ArrayList;

public class StatusPagerAdapter extends PagerAdapter {
    /**
     * The constructor always replaces this list, so the empty list it starts with is never read.
     */
    private ArrayList<StatusItem> statuses = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds only the most recently inflated page because each instantiateItem call overwrites it.
     * The listeners capture position, not this field.
     */
    private View itemView;
    /**
     * Opened from the file named by R.string.pref_label in private mode, and written to only when
     * a category label is tapped.
     */
    SharedPreferences preferences;


    public StatusPagerAdapter(Context context, ArrayList<StatusItem> statuses){
        this.context = context;
        this.statuses = statuses;
        preferences = context.getSharedPreferences(context.getString(R.string.pref_label), Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is the root view that instantiateItem returns, so an identity
        // comparison matches a view to its page.
        return view == (RelativeLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false because the view is added to the container explicitly
        // at the end of this method.
        itemView = inflater.inflate(R.layout.text_status_view, container, false);

        TextView textView = (TextView) itemView.findViewById(R.id.maintext);
        textView.setText(statuses.get(position).getText());
        TextView catView = (TextView) itemView.findViewById(R.id.catname_txview);
        // Made visible first because the switch below hides the label for any category it does not
        // recognise.
        catView.setVisibility(View.VISIBLE);
        // The raw category key is set first and is then replaced by a Marathi label for each
        // recognised key. For example, "love" shows its Marathi word, but a tap still sends the
        // key "love".
        catView.setText(statuses.get(position).getCategory());
        catView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        switch (statuses.get(position).getCategory()){
            case "love":
                catView.setText("प्रेम");
                break;
            case "attitude":
                catView.setText("दृष्टिकोन");
                break;
            case "friendship":
                catView.setText("दोस्ती");
                break;
            case "sad":
                catView.setText("दुखी");
                break;
            case "funny":
                catView.setText("विनोदी");
                break;
            case "emotional":
                catView.setText("भावुक");
                break;
            case "couples":
                catView.setText("जोडपी");
                break;
            case "breakup":
                catView.setText("प्रेमभंग");
                break;
            case "motivational":
                catView.setText("प्रेरणा");
                break;
            case "cute":
                catView.setText("गोड");
                break;
            case "boys":
                catView.setText("मुलं");
                break;
            case "girls":
                catView.setText("मुली");
                break;
            case "life":
                catView.setText("जीवन");
                break;
            case "gm":
                catView.setText("शुभ-प्रभात");
                break;
            case "gn":
                catView.setText("शुभ-रात्रि");
                break;
            case "festival":
                catView.setText("सण");
                break;
            case "father":
                catView.setText("पप्पा");
                break;
            case "mother":
                catView.setText("मम्मी");
                break;
            case "family":
                catView.setText("कुटुंब");
                break;
            // An unrecognised category key hides the label completely, so it can neither be read
            // nor tapped.
            default:
                catView.setVisibility(View.GONE);
                break;
        }

        catView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw key, not the displayed label, is both saved under CATEGORYNAME and
                // passed as the CAT extra. apply updates the in-memory preferences at once and
                // writes to disk later, so the value is set before the activity starts.
                Intent mIntent = new Intent(context, CategoryActivity.class);
                Bundle mBundle = new Bundle();
                SharedPreferences.Editor mEditor = preferences.edit();
                mEditor.putString("CATEGORYNAME", statuses.get(position).getCategory());
                mEditor.apply();
                mBundle.putString("CAT", statuses.get(position).getCategory());
                mIntent.putExtras(mBundle);
                context.startActivity(mIntent);

            }
        });

        //Copy Icon
        ImageView ic_copy = (ImageView) itemView.findViewById(R.id.ic_copy);
        ImageView ic_share = (ImageView) itemView.findViewById(R.id.ic_share);
        ImageView ic_whatsapp = (ImageView) itemView.findViewById(R.id.ic_whatsapp);
        ImageView ic_facebook = (ImageView) itemView.findViewById(R.id.ic_fb);

        ic_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip body is the status text, a newline, then the app link string, with the
                // app name as the clip label.
                ClipData clip = ClipData.newPlainText(context.getString(R.string.app_label), statuses.get(position).getText() + "\n" + context.getString(R.string.app_link));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Tags has been Copied to Clipboard", Toast.LENGTH_SHORT).show();

            }
        });

        //share status
        ic_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain-text send intent with the same text-plus-link body, started directly
                // rather than wrapped in a chooser.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, statuses.get(position).getText() + "\n" + context.getString(R.string.app_link));
                i.setType("text/plain");
                context.startActivity(i);
            }
        });

        // Status to Facebook
        ic_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null launch intent means the Facebook app is not installed. A launch intent
                // carries no text, so the status goes on the clipboard first and the user can
                // paste it once the app opens.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
                if (launchIntent != null) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_label), statuses.get(position).getText() + "\n" + context.getString(R.string.app_link));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
                        context.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // No Facebook installed so open its store page
                    Toast.makeText(context, "You don't have Facebook installed!", Toast.LENGTH_SHORT).show();
                    // Without the app, a view intent opens its store listing instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana")));
                }
            }
        });

        //Status to Whatsapp
        ic_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Follows the same flow as the Facebook handler, keyed on the WhatsApp package:
                // copy to the clipboard and launch, or open the store page when the package has no
                // launch intent.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                if (launchIntent != null) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_label), statuses.get(position).getText() + "\n" + context.getString(R.string.app_link));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
                        context.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }else {
                    // No Whatsapp installed so open its store page
                    Toast.makeText(context, "You don't have WhatsApp installed!", Toast.LENGTH_SHORT).show();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                }
            }
        });


        // The adapter must add the page to the container itself. The same view is returned as the
        // key that isViewFromObject and destroyItem later receive.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView((RelativeLayout) object);
    }
}
