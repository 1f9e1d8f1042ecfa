package ru.talrolor.kino.hd.Services;

import ru.talrolor.kino.hd.Helpers.Settings;

/**
 * Asks VideoFrame for the title by its kinopoisk id (extra "kp").
 */
public class VideoFrame extends Source {
    @Override
    protected String Url() {
        return Settings.DEFAULT_VIDEOFRAME_DOMAIN.get(this) + "/api/videoframe/video?kp_id=" + getIntent().getStringExtra("kp");
    }
}
