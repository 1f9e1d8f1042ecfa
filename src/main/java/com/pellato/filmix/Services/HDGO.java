package com.pellato.filmix.Services;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Services.Source;

/**
 * Asks HDGo for the title by its kinopoisk id (extra "kpid").
 */
public class HDGO extends Source {
    @Override
    protected String Url() {
        return Settings.DEFAULT_HDGO_DOMAIN.get(this) + "/api/hdgo/video?kinopoisk_id=" + getIntent().getStringExtra("kpid");
    }
}
