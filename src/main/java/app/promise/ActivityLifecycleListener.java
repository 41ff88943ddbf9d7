/*
 * Gives every Application.ActivityLifecycleCallbacks method declared here an empty default body,
 * so an implementation overrides only the callbacks it needs and the rest do nothing. Instances
 * can be passed to Application.registerActivityLifecycleCallbacks.
 */
package app.promise;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks{
    @Override
    default void onActivityCreated(Activity activity, Bundle bundle){}

    @Override
    default void onActivityStarted(Activity activity){}

    @Override
    default void onActivityResumed(Activity activity){}

    @Override
    default void onActivityPaused(Activity activity){}

    @Override
    default void onActivityStopped(Activity activity){}

    @Override
    default void onActivitySaveInstanceState(Activity activity,Bundle bundle){}

    @Override
    default void onActivityDestroyed(Activity activity){}
}
