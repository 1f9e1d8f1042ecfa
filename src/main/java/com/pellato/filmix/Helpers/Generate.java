/*
 * Returns a random int from 0 to 999999998 using a new Random.
 */
package com.pellato.filmix.Helpers;

import java.util.Random;

public class Generate {
    public static int INTEGER() { return new Random().nextInt(999999999); }
}
