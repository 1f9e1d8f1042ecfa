package com.pellato.filmix.Services;

import com.pellato.filmix.Helpers.Decoder;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.talrolor.kino.hd.Services.Source;

/**
 * Plays the files that the title page (extra "u") carries, encoded the way its trailer is.
 */
public class Filmix extends Source {
    @Override
    protected String Url() {
        return getIntent().getStringExtra("u");
    }

    /**
     * The page holds playerLinks5 = '<encoded>'; which decodes to [{"title", "uri"}, ...].
     */
    @Override
    protected void Parse(String res, ArrayList<String> labels, ArrayList<String> files) throws Exception {
        int index = res.indexOf("playerLinks5 = '");
        if (index < 0) return;
        String value = res.substring(index + 16);
        JSONArray array = new JSONArray(Decoder.Decode(value.substring(0, value.indexOf("'"))));
        for (int i = 0; i < array.length(); i++) {
            files.add(array.getJSONObject(i).getString("uri"));
            labels.add(array.getJSONObject(i).getString("title"));
        }
    }
}
