/*
 * Checks at runtime whether the running app matches an expected package name, signing certificate,
 * main class and unmodified framework internals, and exposes the outcome as a state code and a
 * pass flag. init stores a singleton built on the application context and calls startVerification.
 * That sets STATE_CHECKING and runs a CheckupTask registered under a fixed key, so repeated
 * requests share one task. On completion, applyCheckup keeps the task's CheckResult and sets
 * STATE_VALID or STATE_INVALID from job success alone. A successful job with a failing check
 * therefore reports STATE_VALID while isValid returns false.
 */
package app.bootstrap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import app.analytics.StringCodec;
import app.cache.BackgroundTask;
import app.cache.ImmediatePromise;
import app.promise.Task2;

import com.solrozo.qcm.engines.QcmMaker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core.AnalyticsProvider;

import app.async.AsyncJob;
import async.AsyncTask.PromiseArgs;
import async.ObjectCache;

import app.thread.ResultTask;

import app.manager.ManagerBase;

public class EngineVerifier
{
    public static int STATE_NONE = 0;
    public static int STATE_CHECKING = 1;
    public static int STATE_VALID = 2;
    public static int STATE_INVALID = 3;

    static EngineVerifier instance;

    Context context;
    ManagerBase taskRegistry;
    CheckResult result;
    int state = STATE_NONE;

    public static EngineVerifier getInstance() {
        return instance;
    }

    /**
     * Hashes only the first signing certificate of pkg with SHA-1 and formats the digest through
     * toHex, giving colon-separated uppercase hex.
     */
    public static String sha1Signature(Context context, String pkg) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        byte[] sig = info.signatures[0].toByteArray();
        byte[] hash = digest.digest(sig);

        return toHex(hash);
    }

    /**
     * Produces the same digest as sha1Signature, but obtains the PackageInfo through a
     * PackageManager method found by a decoded name and invoked reflectively. doInBackground
     * requires both results to match.
     */
    public static String sha1SignatureReflective(Context context, String pkg) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        PackageManager pm = context.getPackageManager();
        Method method = PackageManager.class.getDeclaredMethod(StringCodec.decode("3Z2V50UGFj2a27FnZUluZ3m8="), String.class, int.class);

        PackageInfo info = (PackageInfo)method.invoke(pm, pkg, PackageManager.GET_SIGNATURES);

        byte[] sig = info.signatures[0].toByteArray();
        byte[] hash = digest.digest(sig);

        return toHex(hash);
    }


    /**
     * Each call replaces the singleton and starts a new verification, and a null context is
     * rejected before any field changes.
     */
    public static synchronized EngineVerifier init(Context context){

        if( context == null )
            throw new IllegalArgumentException("given context can't be null");

        instance = new EngineVerifier(context);
        instance.startVerification();

        return instance;
    }

    public EngineVerifier(Context other){
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity.
        context = other.getApplicationContext();
        taskRegistry = new ManagerBase("engine_ok_mng");
    }

    private CheckupTask startCheckup() {

        CheckupTask checkupTask;
        // If the key is already registered, the cached task is reused. Every call adds another
        // completion listener, so applyCheckup can run once per call for a shared task.
        try {
            checkupTask = new CheckupTask();
            taskRegistry.register("engine_ok_mng:checkup", checkupTask);
        } catch (ObjectCache.CacheException e) {
            checkupTask = taskRegistry.objectCache()
                    .getAs("engine_ok_mng:checkup", CheckupTask.class);
        }

        checkupTask.addCompletionListener(result -> applyCheckup((AsyncJob)result))
                ;
        return checkupTask;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private void applyCheckup(AsyncJob result) {
        // A job without a result leaves result null, which makes isValid return false.
        this.result =  result.result() != null ?
                (CheckResult) result.result() :
                null;

        state = result.isSuccessful() ?
                STATE_VALID :
                STATE_INVALID ;
    }

    /**
     * For bytes {0x0A, 0xFF} the array has 3*2-1 = 5 chars and the output is "0A:FF". A SHA-1
     * digest has 20 bytes and gives 59 chars. An empty array would make the size negative, so
     * callers pass non-empty digests.
     */
    static String toHex(byte[] bytes) {
        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] result = new char[3 * bytes.length - 1];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            result[3 * i] = hexChars[v / 16];
            result[3 * i + 1] = hexChars[v % 16];
            // No separator follows the last byte, which is why the buffer holds 3n-1 characters.
            if (i < bytes.length - 1) result[3 * i + 2] = ':';
        }
        return new String(result);
    }

    public Task2 runCheckup(){

        // A running or finished cached task is wrapped without adding a listener. A new one is
        // started through startCheckup only when the key is absent or the lookup returns null.
        if( taskRegistry.objectCache().contains("engine_ok_mng:checkup")) {
            CheckupTask task = taskRegistry.objectCache()
                    .getAs("engine_ok_mng:checkup", CheckupTask.class);
            if( task != null )
                return new BackgroundTask(task);
        }

        try {
            CheckupTask checkupTask = startCheckup();
            return new BackgroundTask(checkupTask);

        }catch (Exception e){
            e.printStackTrace();
            return ImmediatePromise.failed(e);
        }
    }

    public String ownSignatureHash() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        return sha1Signature(context, context.getPackageName());
    }

    public int getState(){
        return state;
    }

    void startVerification() {
        state = STATE_CHECKING;
        runCheckup();
    }

    public boolean isValid() {
        return result != null && result.isPassed();
    }

    public class CheckupTask  extends ResultTask {

        private boolean hasGenuineClassName() {
            Class c = QcmMaker.getInstance().getClass();
            String name = c.getCanonicalName();
            // The main object's canonical class name must equal a Base64-encoded constant, and its
            // direct superclass must be AnalyticsProvider, so a subclass or wrapper fails.
            boolean nameMatch = name.equals(new String(Base64.decode("Y29tLmRldnVwLnFjbS5lbmdpbmVzLlFjbU1ha2Vy", Base64.NO_WRAP)));
            boolean parentMatch = c.getSuperclass() == AnalyticsProvider.class;
            return nameMatch && parentMatch;
        }

        /**
         * Reads internal framework objects reflectively and requires their class names to start
         * with a decoded prefix. Any reflection exception returns true, so this fails only when
         * the fields are readable and hold other classes.
         */
        private boolean isHookFree() {
            try {
                String spr = StringCodec.decode("GYW5kcm9FpZC5jb122502ZW1550LnBt");
                Class atClass = Class.forName(StringCodec.decode("BYW95kcm9pZC5GhcHAuQW4N0aX7ZpdHlUaBHJ2lYGWQ="));
                Method activityThread = atClass.getDeclaredMethod(StringCodec.decode("IY3VycmVud5EFjdG9l2aXR5VGhGyZWFk"));
                Object currentThread = activityThread.invoke(null);
                Field mInstrumentationField = atClass.getDeclaredField(StringCodec.decode("1cF1BhY2tIhZ2VNYW5hEZ2Vy"));
                mInstrumentationField.setAccessible(true);
                Object mInstrumentation = mInstrumentationField.get(currentThread);
                if (!mInstrumentation.getClass().getCanonicalName().startsWith(spr)) {
                    return false;

                }

                PackageManager pm = context.getPackageManager();
                // The second probe applies the same prefix rule to an internal field of the
                // PackageManager instance.
                Field mPackageManagerField = pm.getClass().getDeclaredField(StringCodec.decode("FbVBN"));
                mPackageManagerField.setAccessible(true);
                Object mPackageManager = mPackageManagerField.get(pm);
                if (!mPackageManager.getClass().getCanonicalName().startsWith(spr)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        protected CheckResult doInBackground(PromiseArgs args) throws PackageManager.NameNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException {
            String expectedPackage = StringCodec.decode("HY29tLmRl3dnV7wLnFjbSC5tY6Wtlcg=9=");
            boolean nameMatch = expectedPackage.equals(context.getPackageName());
            // The signatures are taken from the expected package rather than the running one. If
            // that package is not installed, getPackageInfo throws NameNotFoundException out of
            // doInBackground.
            final String hash = sha1Signature(context, expectedPackage);
            final String hash2 = EngineVerifier.sha1SignatureReflective(context, expectedPackage);

            final String hashed = StringCodec.decode("GMjg6Y2Q46YmQ66ODA6NGDg6ODg66OWQ6MGEU6NmU16GNTc6MDkC6ODIU6ZWE6MTg56Yzk62NDFQ6NjE6CMmY36MT9A6ODk=");
            // Both digests must equal the stored constant, ignoring case, so a disagreement
            // between the direct and the reflective lookup also fails.
            boolean sigMatch = hashed.equalsIgnoreCase(hash) && hashed.equalsIgnoreCase(hash2);

            return new CheckResult(sigMatch, nameMatch, hasGenuineClassName(), isHookFree());
        }
    }

    /**
     * Holds the four immutable check flags, and isPassed requires every one of them to be true.
     */
    public static class CheckResult {
        public final boolean signatureMatches;
        public final boolean packageNameMatches;
        public final boolean classMatches;
        public final boolean hooksClean;

        public CheckResult(boolean sigMatch, boolean nameMatch, boolean classCheck, boolean noTamper)
        {
            signatureMatches = sigMatch;
            packageNameMatches = nameMatch;
            classMatches = classCheck;
            hooksClean = noTamper;
        }

        public boolean isPassed() {
            return signatureMatches && packageNameMatches && classMatches && hooksClean;
        }
    }
}
