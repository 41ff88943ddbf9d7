/*
 * Shows terms text read from a raw resource, with "$appname" replaced by the app name, inside a
 * collapsing toolbar layout whose title appears only when the bar is mostly collapsed. The exit
 * button, any options menu item and the back key all close the screen, and a short toast is shown
 * when it is destroyed.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import resources.Ids;
import resources.Layouts;
import resources.Menus;
import res.RawFiles;
import resources.Strings;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import utils.IOUtils;

public class TOSActivity extends AppCompatActivity {

    Toolbar toolbar;
    AppBarLayout appBarLayout;
    TextView contentText;
    CollapsingToolbarLayout collapsingToolbar;

    /**
     * Plain launch with no extras or flags, so the caller's context must be able to start an
     * activity directly.
     */
    public static final void start(Context context){
        context.startActivity(new Intent(context, TOSActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.tos);
        toolbar = findViewById(Ids.ph_toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(Ids.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        contentText = findViewById(Ids.ph_content);
        findViewById(Ids.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly, closing the screen like the back
                // key.
                TOSActivity.super.onBackPressed();
            }
        });
        setupAppBarListener();
        // A failure while reading the resource is only printed, leaving the text view with its
        // layout content.
        try {
            String content = IOUtils.readText(getResources().openRawResource(RawFiles.tos));
            content = content.replace("$appname", getString(Strings.app_name));
            contentText.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(Menus.tos, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The toast is shown on each destroy before the superclass call.
        ToastUtils.makeToastFromResource(this, Strings.message_tos_closed, Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, whatever its id, closes the screen.
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void setupAppBarListener(){
        collapsingToolbar = findViewById(Ids.collapsing_toolbar);
        appBarLayout = findViewById(Ids.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                onAppBarOffsetChanged(appBarLayout, i);
            }
        });
    }

    /**
     * The title shows when the remaining visible range is at most 20% of the total scroll range.
     * Example: range 300 and offset -250 leaves 50, at most 60, so the title shows; offset -200
     * leaves 100, so a single space is set to hide it.
     */
    protected void onAppBarOffsetChanged(AppBarLayout appBarLayout, int offset) {
        if (appBarLayout.getTotalScrollRange() + offset <= appBarLayout.getTotalScrollRange() * 0.2) {
            collapsingToolbar.setTitle(getTitle());
        } else {
            collapsingToolbar.setTitle(" ");
        }
    }
}
