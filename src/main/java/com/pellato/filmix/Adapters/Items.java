/*
 * Builds each list row from one HTML fragment per title, pulling fields out with indexOf and
 * substring and writing them into views cached by ViewHolder. getView either inflates the layout
 * held in the layout field and attaches a new holder as the row's tag, or reuses a recycled row's
 * holder, then resets the fields a previous title may have changed. Status and season labels are
 * read from the whole fragment. Rating, image, quality, title, genre, year, translation and actors
 * are read in that order, each searching only the text left after the previous match, so those
 * markers must appear in that order. Each field has its own try, so a malformed field skips only
 * that view.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.R;

public class Items extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * Read by position in getView; the same array goes to the ArrayAdapter superclass, which takes
     * its count from it.
     */
    private final String[] Data;
    int layout = R.layout.adapter_filmix_items; // ItemsGrid sets its grid cell here

    public Items(Activity context,
                          String[] Data) {
        // The superclass gets the default layout id, but getView inflates the layout field
        // instead.
        super(context, R.layout.adapter_filmix_items, Data);
        this.context = context;
        this.Data = Data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView=view;
        ViewHolder viewHolder;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(layout, null, true);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.items_actors = rowView.findViewById(R.id.item_actors);
            viewHolder.items_translate = rowView.findViewById(R.id.item_translate);
            viewHolder.items_year = rowView.findViewById(R.id.item_year);
            viewHolder.items_genres = rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = rowView.findViewById(R.id.item_qualty);
            viewHolder.items_down = rowView.findViewById(R.id.filmix_items_list_down);
            viewHolder.items_up = rowView.findViewById(R.id.filmix_items_list_up);
            viewHolder.items_img = rowView.findViewById(R.id.item_poster);
            viewHolder.items_serial = rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_status = rowView.findViewById(R.id.items_serial_status);
            viewHolder.items_serial_status = rowView.findViewById(R.id.item_serial_status);
            // Storing the holder on the row lets a recycled row skip the findViewById calls.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // From the rating section on, each parsed block cuts Temp down to the text after it
        String Temp = Data[position];
        String Temp2;
        String value;
        int start, end;

        // A recycled row drops the previous title's serial status and episode, and shows again
        // the fields that the previous title lacked.
        viewHolder.items_serial.setText("");
        viewHolder.items_status.setBackgroundResource(0);
        viewHolder.items_serial_status.setText("");
        viewHolder.items_title.setVisibility(View.VISIBLE);
        viewHolder.items_genres.setVisibility(View.VISIBLE);
        viewHolder.items_year.setVisibility(View.VISIBLE);
        viewHolder.items_translate.setVisibility(View.VISIBLE);

        //region Set Status
        try {
            // start > 0 treats a marker at index 0 as absent. 26 is the marker's length, so Temp2
            // begins at its text: a fragment ending in ">12 </span>" shows 12 on a green
            // background.
            start = Temp.indexOf("<span class=\"count green\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 26);
                end = Temp2.indexOf("<");
                value = Temp2.substring(0, end).trim();
                viewHolder.items_serial.setText(value);
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            }
        } catch (Exception ignored) {
        }

        try {
            // Checked after green, so when both markers appear the red text and background win. 24
            // is this marker's length.
            start = Temp.indexOf("<span class=\"count red\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 24);
                end = Temp2.indexOf("<");
                value = Temp2.substring(0, end).trim();
                viewHolder.items_serial.setText(value);
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            }
        } catch (Exception ignored) {
        }
        //endregion Set Status

        //region Serial Status
        try {
            // 25 skips the marker. The three case forms of the season word become S, so "2 Сезон"
            // shows as "2 S".
            start = Temp.indexOf("<span class=\"added-info\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 25);
                end = Temp2.indexOf("<");
                value = Temp2.substring(0, end).trim();
                value = value.replace("Сезон", "S")
                        .replace("СЕЗОН", "S")
                        .replace("сезон", "S");
                viewHolder.items_serial_status.setText(value);
            }
        } catch (Exception ignored) {
        }
        //endregion

        //region Closed Status
        try {
            start = Temp.indexOf("<span class=\"ico\">Закрыт</span>");
        } catch (Exception ignored) {
        }
        //endregion

        //region On Air Status
        try {
            start = Temp.indexOf("<span class=\"ico\">В эфире</span>");
        } catch (Exception ignored) {
        }
        //endregion

        //region Rate
        try {
            // 17 is the marker length. Temp is cut to start at the closing '<', so the negative
            // rating and all later fields are searched only past this point. When the marker is
            // missing, R.string.zero is shown.
            start = Temp.indexOf("rateinf ratePos\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 17);
                end = Temp2.indexOf("<");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end);
                viewHolder.items_up.setText(value);
            } else {
                viewHolder.items_up.setText(R.string.zero);
            }
        } catch (Exception ignored){}

        try {
            // This must follow the positive rating in the fragment, because it is searched in the
            // cut Temp.
            start = Temp.indexOf("rateinf rateNeg\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 17);
                end = Temp2.indexOf("<");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end);
                viewHolder.items_down.setText(value);
            } else {
                viewHolder.items_down.setText(R.string.zero);
            }
        } catch (Exception ignored){}
        //endregion Rate

        //region Image
        try {
            // NO_CACHE makes Picasso skip its disk cache and load from the network each time; a
            // failed load shows null_poster.
            start = Temp.indexOf("<img src=\"");
            if (start > 0) {
                Temp2 = Temp.substring(start + 10);
                end = Temp2.indexOf("\"");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end);
                Picasso.with(context)
                        .load(value)
                        .error(R.drawable.null_poster)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(viewHolder.items_img);
            } else {
                // A fragment without an image shows null_poster in place of a recycled row's.
                Picasso.with(context).load(R.drawable.null_poster).into(viewHolder.items_img);
            }
        } catch (Exception ignored){}
        //endregion Image

        //region Quality
        try {
            start = Temp.indexOf("<div class=\"quality\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 21);
                end = Temp2.indexOf("<");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end).trim();
                // Resolution numbers are stripped, so "HDRip 1080" shows as "HDRip". When the
                // marker is missing, the non_rip string is shown.
                value = value.replace("360", "")
                        .replace("480", "")
                        .replace("720", "")
                        .replace("1080", "")
                        .replace("1440", "")
                        .replace("2160", "")
                        .trim();
                viewHolder.items_quality.setText(value);
            } else {
                viewHolder.items_quality.setText(R.string.non_rip);
            }
        } catch (Exception ignored) {}
        //endregion

        //region Title
        try {
            // A missing title hides the view; the visibility reset above shows it again for the
            // next title.
            start = Temp.indexOf("class=\"btn-tooltip\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 20);
                end = Temp2.indexOf("<");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end).trim();
                viewHolder.items_title.setText(value);
            } else {
                viewHolder.items_title.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
        //endregion Title

        //region Genres
        try {
            // 39 is the marker length. The fallback reads the quoted content attribute and does
            // not cut Temp, so the year search still starts after the title.
            start = Temp.indexOf("Жанр:</span><span class=\"item-content\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 39);
                end = Temp2.indexOf("<");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end).trim();
                viewHolder.items_genres.setText(value);
            } else {
                start = Temp.indexOf("itemprop=\"alternativeHeadline\" content=\"");
                if (start > 0) {
                    Temp2 = Temp.substring(start + 40);
                    end = Temp2.indexOf("\"");
                    value = Temp2.substring(0, end);
                    viewHolder.items_genres.setText(value.trim());
                } else {
                    viewHolder.items_genres.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {}
        //endregion Genres

        //region Year
        try {
            // After the marker, the code skips to the tag's closing '>' and reads up to the next
            // '<', so a tag ending in "\">X</a>" shows "Год: X". Temp is then cut at that '<'.
            start = Temp.indexOf("<a itemprop=\"copyrightYear\"");
            if (start > 0) {
                Temp2 = Temp.substring(start + 27);
                end = Temp2.indexOf(">");
                value = Temp2.substring(end + 1);
                end = value.indexOf("<");
                Temp = value.substring(end);
                value = "Год: " + value.substring(0, end);
                viewHolder.items_year.setText(value);
            } else {
                viewHolder.items_year.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
        //endregion Year

        //region Translate
        try {
            // 42 is the marker length; when the marker is missing, the view is hidden.
            start = Temp.indexOf("Перевод:</span><span class=\"item-content\">");
            if (start > 0) {
                Temp2 = Temp.substring(start + 42);
                end = Temp2.indexOf("<");
                Temp = Temp2.substring(end);
                value = Temp2.substring(0, end).trim();
                viewHolder.items_translate.setText(value);
            } else {
                viewHolder.items_translate.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
        //endregion Translate

        //region Actors
        try {
            // Collects every actor name in order, each followed by ", ", so names A and B give "A,
            // B, ". Cutting Temp each time moves the search past the last match, which lets the
            // loop end. With no actors, the view is set to empty.
            value = "";
            while ((Temp).contains("itemprop=\"actor\">")) {
                start = Temp.indexOf("itemprop=\"actor\">");
                Temp2 = Temp.substring(start + 17);
                end = Temp2.indexOf("<");
                value = value + Temp2.substring(0, end).trim() + ", ";
                Temp = Temp2.substring(end);
            }
            viewHolder.items_actors.setText(value);
        } catch (Exception ignored) {}
        //endregion Actors

        return rowView;
    }

    /**
     * Holds a row's views, found once at inflation and reused through the row tag.
     */
    static class ViewHolder {
        public TextView items_actors, items_translate, items_year, items_genres, items_title, items_quality, items_down, items_up, items_serial, items_serial_status;
        public ImageView items_img;
        public LinearLayout items_status;
    }
}
