package com.solrozo.qcm.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrozo.qcm.engines.QcmMaker;

/**
 * Hands the uri it is started with (its intent data and extras) to the app's uri router, which
 * opens the screen the uri names, and finishes.
 */
public class UriRoutingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QcmMaker.createUriRouter().handle(this);
        finish();
    }
}
