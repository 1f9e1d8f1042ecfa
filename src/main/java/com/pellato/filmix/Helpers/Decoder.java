package com.pellato.filmix.Helpers;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Decodes the lists that the title page carries as Base64 of their UTF-8 text.
 */
public class Decoder {
    public static String Decode(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
