/*
 * Adds two things to HomeActivity2: a static launcher that brings this screen to a given page, at
 * once or after a delay, and a workspace menu item that is shown only in workspace mode on page 0.
 * Choosing button 2 in that menu's bottom sheet queues a refresh of the first page's fragment for
 * when the returned promise completes. Moving to any page other than 0 closes the subject menu
 * before the base class handles the page change.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.dialogs.WorkspaceMenuBottomSheetDialog;
import app.promise.Task2;
import app.promise.TaskFactory;
import resources.Ids;

import com.solrozo.qcm.engines.QcmMaker;

@Deprecated
public class MySpaceActivity extends HomeActivity2 {


    /**
     * A negative pageIndex adds no page_index extra, leaving the page to the receiving side. With
     * a delay the start is posted to the main looper; with zero or a negative delay it runs at
     * once on the calling thread.
     */
    public static void launchPage(Activity context, int pageIndex, int delayMillis) {

        Intent intent = new Intent(context, MySpaceActivity.class);

        intent.setAction("action_goto_page");

        // CLEAR_TOP with SINGLE_TOP reuses a running instance that is already in the task, removes
        // the activities above it and hands it the new intent instead of creating another
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (pageIndex >= 0)
            intent.putExtra("page_index", pageIndex);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        };

        if (delayMillis > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(r, delayMillis);
        } else {
            r.run();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.actionWorkspaceMenu) {

            WorkspaceMenuBottomSheetDialog.showWithFlags(this, new WorkspaceMenuBottomSheetDialog.IndexMenuListener() {

                private void refreshFirstPage(Object o) {
                    // Acts only when the fragment at position 0 implements TaskFactory; the
                    // promise's value is passed in but not used.
                    Fragment fragment = getFragment(0);
                    if (fragment instanceof TaskFactory) {
                        ((TaskFactory) fragment).createTask(38);
                    }
                }

                @Override
                public boolean onIndexMenuClicked(final DialogInterface dialog, int whichButton, final Task2 promise) {
                    // Only button 2 chains the refresh, and it runs when the promise passes its
                    // value to then.
                    if (whichButton == 2) {
                        promise.then(o -> refreshFirstPage(o));
                    }

                    return false;
                }


            }, WorkspaceMenuBottomSheetDialog.FLAG_ADD_DIRECTORY | WorkspaceMenuBottomSheetDialog.FLAG_OPEN_FILE);
        }
        // The base class handles every item, including the workspace menu item after the sheet is
        // shown.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPageSelected(int position) {
        if (position != 0) {
            closeSubjectMenu();
        }
        super.onPageSelected(position);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(Ids.actionWorkspaceMenu);
        if (item != null) {

            boolean wMode = QcmMaker.getAppStorage().isWorkspaceMode();

            // Each time the menu is prepared, the item is shown only if workspace mode is on and
            // page 0 is current.
            item.setVisible(wMode && getCurrentPosition() == 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
