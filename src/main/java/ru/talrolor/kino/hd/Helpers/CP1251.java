package ru.talrolor.kino.hd.Helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes search queries in windows-1251, the encoding the search page reads.
 */
public class CP1251 {
    public static String GET(String query) {
        try {
            return URLEncoder.encode(query, "windows-1251");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
