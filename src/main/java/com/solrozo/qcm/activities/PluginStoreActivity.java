/*
 * Sets the plugin store layout's toolbar as the action bar and wires its floating button to show a
 * snackbar.
 */
package com.solrozo.qcm.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import resources.Ids;
import resources.Layouts;

public class PluginStoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityPluginStore);
        Toolbar toolbar = (Toolbar) findViewById(Ids.toolbar);
        // The toolbar from the layout takes over the action bar, so this screen's title and menu
        // are shown in it.
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(Ids.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows fixed text for a long duration, anchored to the tapped button's view; the
                // "Action" label is given no click handler.
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

}
