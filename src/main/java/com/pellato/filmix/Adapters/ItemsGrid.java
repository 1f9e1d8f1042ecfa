package com.pellato.filmix.Adapters;

import android.app.Activity;

import ru.talrolor.kino.hd.R;

/**
 * Grid cell adapter over the same HTML fragments as Items: Items cuts out the fields, this only
 * inflates the grid cell, which holds the same view ids.
 */
public class ItemsGrid extends Items {
    public ItemsGrid(Activity context, String[] Data) {
        super(context, Data);
        layout = R.layout.adapter_filmix_grid_items;
    }
}
