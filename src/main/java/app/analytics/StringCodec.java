/*
 * String helpers. interleave merges two strings character by character, and randomAtLeast draws a
 * bounded random int. encode Base64-encodes a string and places length markers at random
 * positions; decode strips those markers and Base64-decodes what remains. encode gets each marker
 * value from randomAtLeast, and both directions share the symbols table.
 */
package app.analytics;

import android.util.Base64;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class StringCodec {
    static final String[] symbols = new String[]{"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

    /**
     * Only the first two arguments are used. For example, interleave("abc", "12345") gives
     * "a1b2c345". A single argument is returned as is, a null first or second one yields the
     * other, and null or empty input returns null.
     */
    public static String interleave(String... strings){
        if(strings != null && strings.length != 0){
            if(strings.length == 1){
                return strings[0];
            }

            String a = strings[0], b = strings[1];

            if(a == null || b == null){
                return a == null ? b : a;
            }

            char[] aTh = a.toCharArray(), bTh = b.toCharArray();
            String valueStr = "";

            for(int i =0; i< aTh.length; i++){
                valueStr += aTh[i];
                if(i < bTh.length){
                    valueStr += bTh[i];
                }
            }

            if(bTh.length > aTh.length){
                valueStr += b.substring(aTh.length, bTh.length);
            }

            return valueStr;
        }
        return null;
    }


    /**
     * Draws from 0 to except-1 until the value reaches start, so except must be positive and
     * greater than start; randomAtLeast(1, 10) returns 1 to 9.
     */
    public static int randomAtLeast(final int start, final int except){
        Random random = new Random();
        int val;
        do {
            val = random.nextInt(except);
        } while (val < start);
        return val;
    }

    // Each marker (a digit or a symbol standing for it) tells how many characters follow before the next marker.
    public static String decode(String secret) {

        // i counts characters read, markers included, and indexToDecode is where the next marker
        // sits. For "2ab3cde", marker 2 at index 0 keeps "ab" and marker 3 at index 3 keeps "cde",
        // giving "abcde".
        char[] chars = secret.toCharArray();
        int i =0, indexToDecode = 0;

        String result = new String();
        List<String> sList = Arrays.asList(symbols);

        for (char ch : chars) {
            if(i == indexToDecode){
                i++;
                String num = ch + "";
                indexToDecode = i + (num.matches("\\d") ? Integer.parseInt(num) : sList.indexOf(num));
            }else {
                i++;
                result += ch;
            }

        }

        // The decoded bytes become a String in the platform default charset, matching getBytes()
        // in encode.
        return new String(Base64.decode(result, Base64.NO_WRAP));
    }

    // Inserts a random marker, written as a digit or its symbol, before each random-length run of Base64 characters.
    public static String encode(String value) {

        char[] valueChars = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP).toCharArray();

        Random random = new Random();
        String result = new String();
        int i = 0, indexToWrite = 0, rnd;
        boolean rnd2;

        for (char ch : valueChars) {
            if (i == indexToWrite) {
                // Each run is 1 to 9 characters long, and its marker is written before the run's
                // first character. For example, rnd 3 writes "3" or symbols[3], "C", which decode
                // maps back to 3 through indexOf.
                rnd = randomAtLeast(1, 10);
                indexToWrite = i + rnd;
                rnd2 = random.nextBoolean();

                if (rnd2)
                    result += rnd;
                else
                    result += symbols[rnd];
            }
            result += ch;
            i++;
        }

        return result;
    }
}
