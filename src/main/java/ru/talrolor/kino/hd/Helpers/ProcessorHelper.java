package ru.talrolor.kino.hd.Helpers;

import android.os.Build;

import java.util.Arrays;

/**
 * The device's processor family, read from the ABIs it supports.
 */
public class ProcessorHelper {
    public static boolean isARMV7() {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a");
    }
}
