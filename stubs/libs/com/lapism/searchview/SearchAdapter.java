// Stand-in for the com.lapism:searchview library, which no registry here serves:
// lists the text of the caller's SearchItems as the suggestions under a SearchView. The caller
// changes its list and then calls notifyDataSetChanged; a tapped row calls the click listener.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

    public interface OnSearchItemClickListener {
        void onSearchItemClick(View view, int position, String text);
    }

    private final Context context;
    private final List<SearchItem> items;
    // What the list shows: the caller's items as of the last notifyDataSetChanged.
    private List<SearchItem> shown;
    private OnSearchItemClickListener listener;
    int textColor = Color.BLACK;

    public SearchAdapter(Context context, List<SearchItem> items) {
        this.context = context;
        this.items = items;
        this.shown = new ArrayList<>(items);
    }

    public void setOnSearchItemClickListener(OnSearchItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        shown = new ArrayList<>(items);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(textColor);
        final String text = String.valueOf(shown.get(position).getText());
        row.setText(text);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchItemClick(v, position, text);
                }
            }
        });
        return row;
    }
}
