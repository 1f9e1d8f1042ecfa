package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.text.Html;

import java.util.Random;

/**
 * Small helpers shared by the screens: the request user agent and title clean-up.
 */
public class AnyHelper {
    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:63.0) Gecko/20100101 Firefox/63.0",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_1) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0.1 Safari/605.1.15",
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36"
    };
    private static final Random RANDOM = new Random();

    public static String RNDUserAgent(Context context) {
        return USER_AGENTS[RANDOM.nextInt(USER_AGENTS.length)];
    }

    public static class ZonaHelper {
        // Titles come from page markup: entities such as &amp; or &#39; become plain characters.
        public static String RightFilmName(String name) {
            return Html.fromHtml(name).toString().trim();
        }
    }
}
