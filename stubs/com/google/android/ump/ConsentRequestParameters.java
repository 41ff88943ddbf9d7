// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentRequestParameters
// (not served by any registry here): the parameters of a consent information update.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
