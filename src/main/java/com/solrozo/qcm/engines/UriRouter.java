package com.solrozo.qcm.engines;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utils.BundleUtils;

/**
 * Routes the uris the app is opened with or that its texts link to: a quiz package (.qcm, opened
 * in the previewer, which also imports it), a copy sheet (.cpsx, opened in the copy-sheet reader),
 * the app's own links (handled by the registered handlers, e.g. licence registration), any other
 * link opened by the system.
 */
public class UriRouter {
    public static final String MIME_QCM = "application/vnd.quasatro.qcm";
    public static final String MIME_CPSX = "application/cpsx";
    public static final String MIME_CPSX_QCM = "application/cpsx-qcm";
    /** The screens that open a package and a copy sheet. */
    static final String PREVIEWER = "com.solrozo.qcm.activities.PreviewerActivity";
    static final String CPSX_READER = "com.solrozo.qcm.activities.CPSXReaderActivity";

    final QcmMaker maker;
    final List<BundleUtils.UriHandler> handlers = new ArrayList<>();

    /** The app's own links go to the handlers, in order (e.g. the licence registration's). */
    public UriRouter(QcmMaker maker, BundleUtils.UriHandler... handlers) {
        this.maker = maker;
        this.handlers.addAll(java.util.Arrays.asList(handlers));
    }

    /**
     * Handles the intent the activity was started with. True when it opened the intent's target,
     * so the caller can finish; false for an intent it has nothing to do with (the launcher's).
     */
    public boolean handle(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) return false;
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_SEND.equals(action) && data == null) {
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (data == null || !(Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action))) {
            return false;
        }
        String type = intent.getType();
        if (isCopySheet(data, type)) {
            Intent target = new Intent(intent).setClassName(activity, CPSX_READER)
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(data, type != null && type.startsWith("application/cpsx") ? type : MIME_CPSX);
            return start(activity, target);
        }
        if (isQuizPackage(data, type)) {
            Intent target = new Intent(intent).setClassName(activity, PREVIEWER);
            if (Intent.ACTION_SEND.equals(action)) target.setData(data);
            return start(activity, target);
        }
        return handleLink(activity, data, intent);
    }

    /** Routes a link of the app's texts. */
    public boolean route(Context context, String link) {
        if (link == null || link.isEmpty()) return false;
        Uri uri = Uri.parse(link);
        if (handleLink(context, uri, null)) return true;
        return open(context, link);
    }

    /** Opens the url: the app's own links through the handlers, others with the system. */
    public boolean open(Context context, String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        if (handleLink(context, uri, null)) return true;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, intent);
    }

    boolean handleLink(Context context, Uri data, Intent intent) {
        for (BundleUtils.UriHandler handler : handlers) {
            if (handler.handleLicenceUri(context, data, intent)) return true;
        }
        return false;
    }

    static boolean isQuizPackage(Uri data, String type) {
        return MIME_QCM.equals(type) || endsWith(data, ".qcm");
    }

    static boolean isCopySheet(Uri data, String type) {
        return MIME_CPSX.equals(type) || MIME_CPSX_QCM.equals(type) || endsWith(data, ".cpsx");
    }

    static boolean endsWith(Uri data, String extension) {
        String path = data.getLastPathSegment();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(extension);
    }

    static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
