/*
 * Receives Firebase messages and shows each one with a notification payload as a system
 * notification that opens SplashActivity with the message data as extras. Also provides static
 * controls over the shared SuspendController: a timed suspension ended by a delayed task on the
 * main-thread handler, a suspension ended by the next Analytics event, and a timeout setup. That
 * setup registers one listener and one callback on the controller and re-registers them whenever
 * an activity resumes. The static fields hold this registration state across calls.
 */
package com.solrozo.qcm.workers;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import resources.ColorIds;
import resources.DrawableIds;
import app.resources.ResourceIds;

import app.bootstrap.FeedbackManager;

import java.util.Map;

import suspension.SuspendCallback;
import suspension.SuspendController;
import suspension.SuspendListener;

import utils.StringUtils;

import app.events.Analytics;
import app.events.EventArgs;

import resume.ResumeDetails;
import resume.ResumeInfo;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Added once by the first positive setSuspendTimeout call and kept afterwards; it captures
     * that first call's timeout and runnables.
     */
    static SuspendListener presenceListener;
    static SuspendCallback presenceCallback;
    /**
     * Kept so that a later setSuspendTimeout call can unregister the previous lifecycle callbacks
     * before installing new ones.
     */
    static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * The latest value passed to setSuspendTimeout; suspendAndNotify does nothing while it is zero
     * or negative.
     */
    static long timeoutMillis;
    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both overloads ignore the resume information and only run the given task.
     */
    private static void runCallback(Runnable runnable, ResumeInfo resumeInfo, ResumeDetails details) {
       runnable.run();
    }

    private static void runCallback(Runnable runnable, ResumeInfo resumeInfo) {
        runnable.run();
    }


    public static void suspendFor(int delayMs) {
        suspendFor(delayMs, null);
    }

    /**
     * Any exception from building or posting the notification is caught and reported as false;
     * onMessageReceived ignores the result.
     */
    private boolean tryShowNotification(RemoteMessage remoteMessage) {

        try {
            showNotification(remoteMessage);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setSuspendTimeout(int timeInSecond) {

        // Converts seconds to milliseconds, for example 30 to 30000, with no runnables attached.
        setSuspendTimeout(timeInSecond * 1000L, null,null);

    }

    public static void setSuspendTimeout(long timeMillis, Runnable whenTimeOut, Runnable whenResume) {

        timeoutMillis = timeMillis;
        SuspendController suspendController = SuspendController.getInstance();
        // A zero or negative value only unregisters the lifecycle callbacks; the listener and
        // callback stay on the controller, but suspendAndNotify then skips them because it reads
        // the stored value.
        if (timeMillis <= 0) {
            if (lifecycleCallbacks != null)
                QcmMaker.getInstance().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            return;
        }

        // Through suspendAndNotify, the caller's whenTimeOut runs as soon as suspension starts,
        // and whenResume runs when the delayed resume ends it.
        Runnable internalWhenTimeout = () -> suspendAndNotify(timeMillis, whenResume, whenTimeOut);

        if (presenceListener == null) {
            presenceListener = (r) -> runCallback(internalWhenTimeout, r);
            suspendController.addListener(presenceListener);
        }


        // Removing the old callback first keeps only one callback from this class on the
        // controller.
        if (presenceCallback != null) {
            suspendController.removeCallback(presenceCallback);
        }

        presenceCallback = (r, d) -> runCallback(internalWhenTimeout, r, d);
        suspendController.addCallback(presenceCallback);

        if (lifecycleCallbacks != null)
            QcmMaker.getInstance().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Any earlier lifecycle callbacks are unregistered first, so only the latest set stays
        // registered.
        QcmMaker.getInstance().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

                // Removing before adding means each resume re-registers the callback and listener
                // without ever adding a second copy.
                suspendController.removeCallback(presenceCallback);
                suspendController.addCallback(presenceCallback);

                suspendController.removeListener(presenceListener);
                suspendController.addListener(presenceListener);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });

    }

    public static void suspendFor(long delayMs, Runnable runnable) {

        // Clearing all pending handler work first stops an earlier delayed resume from ending the
        // new suspension. Example: suspendFor(5000) and then suspendFor(1000) two seconds later
        // resumes at the three-second mark, not at five.
        getHandler().removeCallbacksAndMessages(null);
        SuspendController suspendController = SuspendController.getInstance();
        // Without a controller nothing is suspended and the runnable never runs.
        if (suspendController != null) {
            suspendController.setSuspended(true);
            getHandler().postDelayed(() ->
                    resumeAfterSuspend(suspendController, runnable), delayMs);
        }
    }

    public static void setSuspended(boolean b) {
        // Cancels any pending timed resume so that it cannot later overwrite the value set here.
        getHandler().removeCallbacksAndMessages(null);
        SuspendController suspendController = SuspendController.getInstance();
        if (suspendController != null) {
            suspendController.setSuspended(b);
        }
    }

    public static void suspendUntilEvent(String... events) {
        handler.removeCallbacksAndMessages(null);
        SuspendController suspendController = SuspendController.getInstance();
        if (suspendController != null) {
            suspendController.setSuspended(true);
            // The listener clears the suspension on the first event delivered to it and then
            // unsubscribes, so each call ends only one suspension.
            Analytics.getInstance().subscribe(new Analytics.EventListener() {
                @Override
                public boolean onEvent(String event, EventArgs args) {
                    suspendController.setSuspended(false);
                    Analytics.getInstance().unsubscribe(this);
                    return false;
                }
            }, events);
        }
    }

    public static boolean isSuspended() {
        SuspendController suspendController = SuspendController.getInstance();
        if (suspendController != null) {
            return suspendController.isSuspended();
        }
        // A missing controller is reported as suspended.
        return true;
    }

    private void showNotification(RemoteMessage notification) {
        RemoteMessage.Notification _notification = notification.getNotification();

        // Messages that carry only a data payload return here and show nothing.
        if (_notification == null)
            return;

        Intent interactionEntryActivityIntent = new Intent(this, SplashActivity.class);
        interactionEntryActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each data entry becomes a string extra on the launch intent.
        for (Map.Entry<String, String> entry : notification.getData().entrySet()) {
            interactionEntryActivityIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means each new message overwrites the extras of
        // the previous pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent interactionPendingIntent = PendingIntent.getActivity(this, 0, interactionEntryActivityIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // An empty title or body falls back to the default resource strings; the expanded big-text
        // style still uses the raw body.
        String title = StringUtils.isEmpty(_notification.getTitle()) ? getString(ResourceIds.defaultNotificationTitle) : _notification.getTitle();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "firebase_mc_chanel")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentText(StringUtils.isEmpty(_notification.getBody()) ? getString(ResourceIds.defaultNotificationText) : _notification.getBody())
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(_notification.getBody())).setAutoCancel(true).setSound(sound)
                .setContentIntent(interactionPendingIntent);

        builder.setCategory("event").setColor(getResources().getColor(ColorIds.notificationColor));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not change its importance, so repeating
        // this for each message keeps the first settings.
        NotificationChannel mChannel = new NotificationChannel("firebase_mc_chanel", "Firebase Notification received", NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(mChannel);

        builder.setChannelId(mChannel.getId());

        // The fixed id 0 makes each message replace the one shown before it.
        notificationManager.notify(0, builder.build());
    }


    /**
     * The parameter shadows the static field: the static value decides whether to act, while the
     * parameter sets the suspension length and the feedback delay.
     */
    private static void suspendAndNotify(long timeoutMillis, Runnable whenTimeout, Runnable whenResume) {

        if (MessagingService.timeoutMillis > 0) {
            suspendFor(timeoutMillis, whenTimeout);
            FeedbackManager feedbackManager = FeedbackManager.getInstance();
            if (feedbackManager != null) {
                feedbackManager.scheduleShow(timeoutMillis, true);
            }

            if (whenResume != null)
                whenResume.run();
        }
    }

    private static Handler getHandler() {

        // Recreates the main-thread handler if the field has been cleared.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    private static void resumeAfterSuspend(SuspendController suspendController, Runnable runnable) {
        // The suspension is cleared before the runnable runs, so the runnable sees the controller
        // as not suspended.
        suspendController.setSuspended(false);

        if (runnable != null)
            runnable.run();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        tryShowNotification(message);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onNewToken(@NonNull String s) {

        // The refreshed token is only logged, not stored or sent.
        Log.d("MessagingService", "Refreshed token");
    }
}
