/*
 * Fills each row of a comment list with a user name, date, text and avatar image. The four arrays
 * are parallel: the row count comes from text, and getView reads index position from all four, so
 * ava, user and date must be at least as long as text and hold no null entries. Rows are recycled
 * through a ViewHolder kept in the view tag, and avatars load through Picasso from a URL built out
 * of the ava entry.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.filmix.Helpers.Domain;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.R;

public class Comments extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] ava;
    private final String[] user;
    private final String[] date;
    private final String[] text;

    public Comments(Activity context, String[] ava, String[] user, String[] date,
                       String[] text) {
        // text is handed to ArrayAdapter as its data, so getCount is text.length; for example
        // three texts and four users show three rows.
        super(context, R.layout.adapter_comments, text);
        this.context = context;
        this.ava = ava;
        this.user = user;
        this.date = date;
        this.text = text;
    }

    /**
     * Holds the four child views of one row so that a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView com_user;
        public TextView com_date;
        public TextView com_text;
        public ImageView com_ava;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null root the attach flag has no effect, and the inflated row itself is
            // returned.
            rowView = inflater.inflate(R.layout.adapter_comments, null, true);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.com_user = rowView.findViewById(R.id.comment_user_name);
            viewHolder.com_date = rowView.findViewById(R.id.comment_date);
            viewHolder.com_text = rowView.findViewById(R.id.comment_text);
            viewHolder.com_ava = rowView.findViewById(R.id.comment_user_avatar);
            // The holder is stored in the tag so that the else branch can read it back when the
            // list passes this row in again as convertView.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // fill data
        viewHolder.com_user.setText(user[position].trim());
        viewHolder.com_date.setText(date[position].trim());
        viewHolder.com_text.setText(text[position].trim());

        String _ava = ava[position].trim();

        if (_ava.startsWith("//")) {
            _ava = "http:"+_ava;
            Picasso.with(context)
                    .load(_ava)
                    .error(R.drawable.null_poster)
                    .into(viewHolder.com_ava);
        } else if (_ava.startsWith("/")) {
            // A root-relative path such as "/u/1.png" becomes the Domain.Get value followed by
            // "/u/1.png".
            _ava = Domain.Get(context) + _ava;
            Picasso.with(context)
                    .load(_ava)
                    .error(R.drawable.null_poster)
                    .into(viewHolder.com_ava);
        } else if (_ava.isEmpty()) {
            // A user without an avatar gets null_poster, in place of a recycled row's avatar.
            Picasso.with(context).cancelRequest(viewHolder.com_ava);
            viewHolder.com_ava.setImageResource(R.drawable.null_poster);
        } else {
            // Any other value goes to Picasso unchanged. In all three Picasso branches a failed
            // load shows null_poster.
            Picasso.with(context)
                    .load(_ava)
                    .error(R.drawable.null_poster)
                    .into(viewHolder.com_ava);
        }

        return rowView;
    }
}
