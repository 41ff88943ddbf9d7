package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quasatro.quizzer.core.R;

/**
 * The app's web site (the home drawer's web item), in the same web screen.
 */
public class WebView2Activity extends WebViewActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, WebView2Activity.class)
                .setData(Uri.parse(context.getString(R.string.app_web_site_url))));
    }
}
