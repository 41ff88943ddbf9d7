/*
 * Static string helpers: Base64 decoding, a paired staticEncode/staticDecode that Base64-encodes
 * text and inserts marker characters at random gaps, interleaving of two strings, and bounded
 * random integers. Each marker is a digit or a NOISE_INDEX_ALPHABETIC letter giving the distance
 * to the next marker.
 */
package com.quasatro.qcm.keystore.core;

import android.util.Base64;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SecurityTools {

    public static String base64Decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    // Strips the noise characters inserted by staticEncode, then Base64-decodes the rest
    public static String staticDecode(String encoded) {
        char[] e = encoded.toCharArray();
        List<String> cts = Arrays.asList(NOISE_INDEX_ALPHABETIC);
        String a = "";
        int j = 0;
        int pos = 0;
        // j counts characters read, pos is the next marker's index; marker 3 at index 0 sets pos
        // to 4, keeping indexes 1 to 3.
        for(char b:e) {
            if(j == pos) {
                j++;
                String s = ""+e[pos];
                pos = (s.matches("\\d")?Integer.parseInt(s):cts.indexOf(s)) + j;
            }else {

                j++;
                a += b;
            }
        }

        return base64Decode(a);
    }

    /**
     * Interleaves the first two strings and appends the rest of the longer: abc and 12345 give
     * a1b2c345. Later arguments are ignored; a null returns the other.
     */
    public static String crossWordsEncryption(String... cs) {
        if(null == cs || 0 == cs.length)
            return null;
        else if(1 == cs.length)
            return cs[0];

        String a = cs[0];
        String b = cs[1];

        if(null == a || null == b)
            return a == null?b:a;

        char[] ca = a.toCharArray();
        char[] cb = b.toCharArray();
        String c = "";

        for (int i = 0; i < ca.length; i++) {
            c +=ca[i];
            if (i < cb.length)
                c += cb[i];
        }

        if (cb.length > ca.length)
            return c + b.substring(ca.length, cb.length);
        return c;
    }
    public static int randomInt(int min, int max) {
        int n;
        Random r = new Random();
        // Redraws from [0, max) until reaching min, so the result lies in [min, max - 1]; needs
        // min < max and max > 0.
        while(true) {
            n = r.nextInt(max);
            if(n >= min)
                break;
        }

        return n;
    }
    static final String[] NOISE_INDEX_ALPHABETIC = new String[]{"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

    // Base64-encodes the input and inserts a noise character (digit or letter) telling the distance to the next one
    public static String staticEncode(String string) {

        char[] cc = Base64.encodeToString(string.getBytes(), Base64.NO_WRAP).toCharArray();
        Random r = new Random();
        String result= "";
        int index = 0;
        int step = 0;
        for(char c:cc) {
            // Marker value indexn is 1 to 9, written as a digit or the letter at that index: 3
            // yields "3" or "C", then three data characters.
            if(step == index) {
                int indexn = randomInt(1, 10);
                index += indexn;
                if(r.nextBoolean())
                    result +=indexn;
                else
                    result +=NOISE_INDEX_ALPHABETIC[indexn];
            }
            result +=c;
            step++;
        }


        return result;
    }
}
