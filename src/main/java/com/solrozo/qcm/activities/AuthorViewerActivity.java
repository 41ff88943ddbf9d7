/*
 * Shows an author screen whose collapsing toolbar title appears only while the details view is
 * scrolled out of sight. onCreate sets the layout and toolbar, gives the floating button a
 * placeholder snackbar, then installs the scroll listener.
 */
package com.solrozo.qcm.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.quizzer.core.R;

import utils.DeviceUtils;

public class AuthorViewerActivity extends AppCompatActivity {

    private void setupTitleScrolling() {

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
        AppBarLayout appbar = findViewById(R.id.app_bar);

        // The listener instance keeps its own state across callbacks. titleVisible records whether
        // the title is currently shown, so hiding it happens only on the transition back.
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean titleVisible = false;
            int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // -1 marks "not yet read", so the bar's scroll range is captured on the first
                // offset callback, after layout.
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // Show the title once the details view is scrolled out of sight
                if (!DeviceUtils.isViewVisible(findViewById(R.id.details))) {
                    collapsingToolbar.setTitle(getTitle());
                    titleVisible = true;
                } else {
                    // Blanks the title with a single space only when it was previously shown,
                    // instead of resetting it on every scroll event.
                    if (titleVisible) {
                        collapsingToolbar.setTitle(" ");
                        titleVisible = false;
                    }
                }
            }

        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        setupTitleScrolling();


    }
}
