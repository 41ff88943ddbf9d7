/*
 * Robolectric tests write .qcm files into the library's storage folders, let the workspace scan
 * them, and check QcmFileActivity's list fragment and the workspace's package index. open builds
 * the activity with the given intent and runs the main looper until the first fragment holds the
 * expected number of items.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.qcm.QcmManager;
import app.qcm.list.QPackageListFragment;

/**
 * QcmFileActivity lists the .qcm files the library found in the storage folders (its index), all of
 * them, or only the copies of one quiz when started with a package id. Waits are bounded (5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class QcmFileActivityTest {

    static QPackageListFragment open(Intent intent, int count) throws InterruptedException {
        QcmFileActivity activity = Robolectric.buildActivity(QcmFileActivity.class, intent).setup().get();
        QPackageListFragment list = (QPackageListFragment) activity.getFragment(0);
        // At most 100 rounds of idling plus a 50 ms sleep, about 5 s, as the list fills after
        // setup returns; the assert then reports the count reached.
        for (int i = 0; i < 100 && list.getItemCount() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(count, list.getItemCount());
        return list;
    }

    @Test
    public void listsTheQcmFilesOfAFolder() throws Exception {
        // The first storage folder, made to exist before the quiz files are written into it.
        File dir = (File) app.core.AnalyticsProvider.getManager().getStorageDirs().get(0);
        dir.mkdirs();
        QcmFile a = Quasatro.newQcmFile(new File(dir, "a.qcm").toURI().toString(), new Author("me", "Me"), "Copy one", null, null);
        a.save();
        Quasatro.newQcmFile(new File(dir, "b.qcm").toURI().toString(), new Author("me", "Me"), "Other quiz", null, null).save();
        // the library reads the folder (the home screen's scan)
        QcmManager.getWorkspace().scan(null, false, null);

        // A plain intent lists every indexed file, two here.
        QPackageListFragment list = open(new Intent(), 2);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 2; i++)
            titles.add(list.getItem(i).getSummary().getTitle());
        assertEquals(new HashSet<>(java.util.Arrays.asList("Copy one", "Other quiz")), titles);

        // A package_id extra set to a's summary id narrows the list to that quiz's copies, here a
        // alone.
        list = open(new Intent().putExtra("package_id", a.getSummary().getId()), 1);
        assertEquals("Copy one", list.getItem(0).getSummary().getTitle());
    }
    @Test
    public void aCopySavedAgainUnderItsTitleIsIndexedOnce() throws Exception {
        File dir = QcmManager.getWorkspace().getWorkspaceDir();
        dir.mkdirs();
        QcmFile a = Quasatro.newQcmFile(new File(dir, "a.qcm").toURI().toString(), new Author("me", "Me"), "Quiz", null, null);
        a.save();
        QcmManager.getWorkspace().scan(null, false, null);

        // QcmExportDialog's "save a copy", twice under the same title
        QcmManager.getWorkspace().writeQcm(a, "copy", null);
        // The second write under the same name must leave one package ending in /copy.qcm in the
        // index.
        QcmManager.getWorkspace().writeQcm(a, "copy", null);
        shadowOf(Looper.getMainLooper()).idle();

        // Packages are counted by their URI suffix.
        int copies = 0;
        for (QPackage pack : QcmManager.getWorkspace().getPackages())
            if (pack.getUriString().endsWith("/copy.qcm"))
                copies++;
        assertEquals(1, copies);
    }
}
