/*
 * Authenticates a survey form by writing its content into a Firebase Realtime Database and
 * reporting the stored data back. authenticate() hands a FirebasePushTask, with the repository and
 * form, to CacheFactory.getInstance("processorName").execute. The task derives the database path
 * from the repository's "authUrl" identity, picks or creates a FirebaseApp, and writes the form
 * there. The write's completion listener then reads the same reference once. The read result, or
 * any database error, goes through the task's notify methods into the TaskCallback from
 * createCallback, which forwards it to the Authenticator callback.
 */
package survey.auth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import callbacks.TaskCallback;
import async.AsyncTask;
import async.CacheFactory;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.engines.Error;
import com.quasatro.qcm.keystore.core.Form;
import com.quasatro.qcm.keystore.core.Repository;
import com.quasatro.survey.core.interfaces.Authenticator;
import com.quasatro.survey.core.interfaces.PushProcess;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class SurveyAuthenticator implements Authenticator{

    private final Context context;

    public SurveyAuthenticator(Context context) {
        this.context = context;
    }


    @Override
    public void authenticate(Repository repository, Form form, Callback callback) {
        // Each call creates a new task, so callbacks from one authentication are not attached to
        // another.
        AsyncTask firebasePushTask = new FirebasePushTask();
        try{
            // Without a callback the task still runs, but its outcome is not reported.
            if( callback != null )
                firebasePushTask.addCallback(createCallback(callback));
            // Exceptions thrown while queueing are only printed, and the callback is not told of
            // them.
            CacheFactory.getInstance("processorName").execute(firebasePushTask, repository, form);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Maps task events onto the Authenticator callback. An abort is reported as onFailed with an
     * AbortionException. onError expects an Error and onSuccess a Bundle or null, and any
     * other type fails the cast.
     */
    private TaskCallback createCallback(Callback callback){
        return new TaskCallback(){
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(Throwable exception) {
                if( callback != null )
                    callback.onFailed(exception);
            }

            @Override
            public void onCancelled() {
                if( callback != null )
                    callback.onFailed(new PushProcess.AbortionException());
            }

            @Override
            public void onError(Throwable throwable) {
                handleError((Error) throwable);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((Bundle) result);
            }

            @Override
            public void onStateChanged(int state) {
                if( callback != null )
                    callback.onFinish(state);
            }

            private void handleError(Error error){
                if( callback != null )
                    callback.onError(error);
            }

            private void handleSuccess(Bundle bundle){
                if( callback != null )
                    callback.onSuccess(bundle);
            }
        };
    }

    /**
     * Expects args 0 and 1 to be a Repository and a Form. A wrong type throws ClassCastException
     * inside the try, and that exception is reported through notifyFailed.
     */
    class FirebasePushTask extends AsyncTask{

        final Error toError(Form form, DatabaseError error){
            return new Error(error.toException(), error.getMessage(), error.getCode(), form);
        }
        /**
         * An empty or missing value gives null, so onSuccess can receive null. A value that is not
         * a Map throws ClassCastException.
         */
        final Bundle toBundle(DataSnapshot snapshot){
            Map map = (Map) snapshot.getValue();
            return map != null && !map.isEmpty() ? new Bundle(map) : null;
        }
        private void writeAttempt(FirebaseDatabase firebaseDatabase, Form form, String path){
            DatabaseReference databaseReference = firebaseDatabase.getReference(path);
            String name = form.getName();
            Map<String, Object> mapModel = new HashMap<>();
            // The form content goes under the form name, or under "identity" when the name is
            // empty. The device time is written in the same updateChildren call as a path relative
            // to the reference. For example, a form "f1" at path /users/u1 writes users/u1/f1 and
            // users/u1/attemptInfo/lastAttemptDeviceTime.
            mapModel.put(TextUtils.isEmpty(name) ? "identity" : name, form.getContentMap());
            mapModel.put("attemptInfo/lastAttemptDeviceTime", System.currentTimeMillis());
            databaseReference.updateChildren(mapModel, new FirebaseWriteCallback(this, form, databaseReference));
        }
        @Override
        protected void execute(PromiseArgs args) {
            try {
                Repository repository = (Repository) args.get(0);
                Form form = (Form) args.get(1);

                String authUrl =  repository.getIdentity("authUrl");

                // Fill the {fieldName} placeholders of the auth URL with the form values
                for (Form.Field field : form.getFields()) {
                    // For example, an auth URL whose path is /users/{id}, with field id = 42,
                    // becomes /users/42. Placeholders with no matching field are left as they are.
                    authUrl = authUrl.replace("{" + field.getName() + "}", field.getValueString());
                }

                // Naming the app after the repository, or after the package when the repository
                // has no name, lets later calls for the same repository reuse its FirebaseApp.
                String appName = TextUtils.isEmpty(repository.getName()) ? context.getApplicationInfo().packageName : repository.getName();
                final Uri authUri = Uri.parse(authUrl);

                FirebaseDatabase firebaseDatabase;
                // With an "apiKey" identity, a named app built from the repository identities is
                // used, and otherwise the database of the default FirebaseApp.
                if( repository.getIdentity("apiKey") != null ){
                    FirebaseApp firebaseApp;
                    try{
                        // FirebaseApp allows one app per name, so initializeApp runs only when no
                        // earlier call has registered this name.
                        firebaseApp  = FirebaseApp.getInstance(appName);
                    }catch (Exception e){
                        // No app registered under this name yet: build one from the repository identities
                        FirebaseOptions options = new FirebaseOptions.Builder()
                                .setApiKey(repository.getIdentity("apiKey"))
                                .setProjectId(repository.getIdentity("projectId"))
                                .setApplicationId(repository.getIdentity("applicationId"))
                                .setDatabaseUrl(repository.getIdentity("databaseUrl")).build();
                        firebaseApp = FirebaseApp.initializeApp(context, options, appName);
                    }

                    firebaseDatabase = FirebaseDatabase.getInstance(firebaseApp);

                }else {
                    firebaseDatabase = FirebaseDatabase.getInstance();
                }

                // Only the path of the auth URL is used as the database location, and its scheme,
                // host and query are dropped.
                writeAttempt(firebaseDatabase, form, authUri.getPath());

            }catch (Exception e){
                e.printStackTrace();
                // Any failure here, including a missing "authUrl", is reported through
                // notifyFailed.
                notifyFailed(e);
            }
        }

        /**
         * Completion listener for the write. It keeps the form for error reports and the reference
         * to read back.
         */
        class FirebaseWriteCallback implements DatabaseReference.CompletionListener {

            final Form form;
            final DatabaseReference reference;
            final FirebasePushTask pushTask;

            FirebaseWriteCallback(FirebasePushTask pushTask, Form form, DatabaseReference reference) {
                this.pushTask = pushTask;
                this.form = form;
                this.reference = reference;
            }

            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if( databaseError != null ){
                    // A failed write is reported as an Error carrying the database exception,
                    // message, code and form.
                    pushTask.notifyError(toError(form, databaseError));
                }else {
                    // Read back the written data to report it on success
                    reference.addListenerForSingleValueEvent(new FirebaseReadCallback(this));
                }
            }

            class FirebaseReadCallback implements ValueEventListener {

                final FirebaseWriteCallback writeCallback;

                FirebaseReadCallback(FirebaseWriteCallback writeCallback) {
                    this.writeCallback = writeCallback;
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // onDataChange goes through toBundle, so an empty node reaches onSuccess as
                    // null.
                    writeCallback.pushTask.notifySuccess(toBundle(dataSnapshot));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    writeCallback.pushTask.notifyError(toError(writeCallback.form, databaseError));

                }
            }
        }

    }
}
