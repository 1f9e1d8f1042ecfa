package ru.talrolor.kino.hd.Services;

import android.net.Uri;

import com.pellato.filmix.Helpers.Domain;

/**
 * Asks the Zona domain for the title by name (extra "u"), year ("y") and whether it is a serial
 * ("s").
 */
public class Zona extends Source {
    @Override
    protected String Url() {
        return Domain.Zona(this) + "/api/zona/search?title=" + Uri.encode(getIntent().getStringExtra("u"))
                + "&year=" + getIntent().getStringExtra("y") + "&serial=" + getIntent().getBooleanExtra("s", false);
    }
}
