/*
 * Renders each string of an array as a list row, where each string is parsed as a JSON object
 * giving a name, an HTML description, genres and a poster URL. getView inflates the row layout
 * only when no recycled view is passed in, keeps the child views in a ViewHolder stored as the
 * row's tag, and fills them from the JSON for the requested position.
 */
package net.pellato.Adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Favs extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * Raw JSON text, one string per row; position indexes straight into this array, which is also
     * the array given to ArrayAdapter, so the row count matches it.
     */
    private final String[] Data;
    public Favs(Activity context, String[] Data) {
        super(context, R.layout.adapter_items, Data);
        this.context = context;
        this.Data = Data;
    }

    /**
     * Holds the child views so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        public LinearLayout items_uri;
        public TextView items_title;
        public TextView items_genres;
        public TextView items_desc;
        public ImageView items_img;
        public TextView items_quality;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        // A recycled row already carries its ViewHolder in the tag, so inflation and lookups are
        // skipped for it.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_items, null, true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.items_desc = rowView.findViewById(R.id.item_description);
            viewHolder.items_genres = rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = rowView.findViewById(R.id.item_qualty);
            viewHolder.items_img = rowView.findViewById(R.id.item_poster);
            viewHolder.items_uri = rowView.findViewById(R.id.item_link);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        String raw_item = Data[position];
        try {
            // If the string is not valid JSON or lacks a key, the exception is swallowed and the
            // remaining setters are skipped, so the row keeps whatever it showed before.
            JSONObject row = new JSONObject(raw_item);
            holder.items_title.setText(row.getString("name"));
            holder.items_desc.setText(Html.fromHtml(row.getString("desc")));
            holder.items_genres.setText(row.getString("genres"));
            // Picasso bypasses both the memory and the network cache for the poster; if loading
            // fails, null_poster is shown.
            Picasso.with(context).load(row.getString("poster")).error(R.drawable.null_poster).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.items_img);
            holder.items_quality.setText("");
        } catch (Exception ignored) {}
        return rowView;
    }
}
