/*
 * Static builders for the app's dialogs: message, input, checkbox-confirm, password and permission
 * unlock, and storage-picker dialogs, plus alias methods that forward to them. The picker builders
 * show an invisible full-screen loading dialog. Its show listener launches the system document or
 * tree picker, and its activity-result listener persists the grant, reports a ButtonSpec and
 * dismisses the dialog. Checkbox dialogs read and write "do not show again" flags through
 * FlagStore adapters over the storage named checkbox_dialog_showable_state, where a stored true
 * means suppressed. The unlock dialogs report failures through confirmPackageAccess and an
 * optional retry Runnable that reopens the same dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import app.cache.ButtonSpec;
import app.cache.PermissionUtils;
import app.promise.CompletionCallback;
import app.storage.FileStorageBase;

import store.FlagStore;

import utils.IconUtils;
import utils.NumberUtils;

import app.res.DialogConstants;
import app.res.DialogDefaults;
import resources.Strings;

import app.core.AnalyticsProvider;

import java.util.Collection;
import java.util.HashMap;

public abstract class Dialogs {

    /**
     * With retry set, a failed password makes the Runnable reopen this same dialog with retry
     * still true, so the user can keep trying until success or cancel, and the callback hears only
     * about success. Without retry, createPermissionDialog passes a failure to the callback as
     * Pair(password, false).
     */
    public static InputDialog showPermissionDialog(final FragmentActivity activity, final QPackage pkg, final String title, boolean retry, final CompletionCallback callback){
        Runnable r = null;
        if (retry) {
            r = new Runnable() {
                @Override
                public void run() {
                    showPermissionDialog(activity, pkg, title, true, callback);
                }
            };
        }
        return createPermissionDialog(activity, pkg, title, r, callback);
    }

    /**
     * Chain of defaults: no start uri, then persist=false, ending in createUriFilePicker.
     */
    public static CommonDialog pickFile(FragmentActivity activity, CompletionCallback callback)
    {
        return pickFile(activity, callback, null);
    }
    public static CommonDialog pickFile(FragmentActivity activity, CompletionCallback callback, Uri uri)
    {
        return pickFile(activity, callback, uri, false);
    }
    /**
     * This persist argument reaches createUriFilePicker as its full flag, while that method's own
     * persist argument is always true here. So the grant is always persisted, and this flag only
     * picks persistUriPermissionFull over persistUriPermission.
     */
    public static CommonDialog pickFile(FragmentActivity activity, CompletionCallback callback, Uri uri, boolean persist)
    {
        return createUriFilePicker(activity, callback, true, uri, persist);
    }
    /**
     * Documents of the given types only; with several types the picker shows every document.
     */
    public static CommonDialog pickFile(FragmentActivity activity, CompletionCallback callback, Uri uri, String... mimeTypes)
    {
        return pickMimeFile(activity, callback, uri, mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
    }
    public static CommonDialog pickMimeFile(FragmentActivity activity, CompletionCallback callback, Uri uri, String mime)
    {
        // Goes through createMimeFilePicker with persist true, so the grant is always persisted.
        return createMimeFilePicker(activity, callback, true, uri, mime);
    }

    /**
     * Shows the access-denied notice with a single OK button. Whatever Integer result arrives, the
     * callback receives the package rather than the button code, so callers can only learn that
     * the notice was closed.
     */
    private static CommonDialog confirmPackageAccess(final FragmentActivity activity, final QPackage pkg, final CompletionCallback callback)
    {
        return DialogFactory.createDialog(activity, DialogConstants.ic_access_denied
                , activity.getString(Strings.access_denied_title)
                , activity.getString(Strings.access_denied_message)
                , new String[]{activity.getString(Strings.ok)}
                , new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if(callback!=null)
                            callback.onComplete(pkg);
                    }});
    }

    private static CommonDialog createMimeFilePicker(final FragmentActivity activity, final CompletionCallback callback, final boolean persist, final Uri uri, final String mime)
    {
        // createLoadingDialog has already called show(). The picker is launched from the show
        // listener, so it starts once the host dialog is on screen, and the result comes back to
        // this dialog's activity-result listener.
        final CommonDialog dialog = createLoadingDialog(activity);
        // Keeps an outside touch from dismissing the invisible host; the result listener below is
        // what dismisses it.
        dialog.setCancelableOnTouchOutside(false);
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // 20 is the request code. The listener below does not check requestCode, so any
                // result delivered to this dialog is treated as the picker's.
                PermissionUtils.launchDocumentPicker(dialog, 20, uri, mime);
            }
        });
        dialog.addActivityResultListener(new CommonDialog.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // On cancel or any other result code the callback is not called at all; only the
                // dismiss below runs.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    PermissionUtils.PersistResult persistResult = PermissionUtils.PersistResult.NOT_PERSISTED;

                    if (persist) {
                        // The prefix grant flag is OR'd in before persisting, but the callback
                        // still gets the unmodified data.getFlags().
                        persistResult = PermissionUtils.persistUriPermission(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    }

                    if (callback != null) {
                        callback.onComplete(ButtonSpec.create(uri, data.getFlags(), persistResult));
                    }
                }

                // Dismissed for every result code, so the transparent host closes together with
                // the picker.
                dialog.dismiss();
            }
        });

        return dialog;
    }

    private static CommonDialog createUriFilePicker(final FragmentActivity activity, final CompletionCallback callback, final boolean persist, final Uri uri, final boolean full)
    {
        final CommonDialog dialog = createLoadingDialog(activity);
        dialog.setCancelableOnTouchOutside(false);
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Tree picker variant: same host and request code 20 as createMimeFilePicker, but
                // it selects a folder.
                PermissionUtils.launchTreePicker(dialog, 20, uri);
            }
        });
        dialog.addActivityResultListener(new CommonDialog.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    PermissionUtils.PersistResult persistResult = PermissionUtils.PersistResult.NOT_PERSISTED;

                    if (persist) {
                        // Full mode first tries with the prefix flag and, if that throws, retries
                        // with only the intent's flags. The retry sits outside the try, so its
                        // exception propagates out of the result listener. Non-full mode persists
                        // once with the prefix flag added.
                        if (full) {
                            try {
                                persistResult = PermissionUtils.persistUriPermissionFull(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, false, true);
                            } catch (Exception e) {
                                persistResult = PermissionUtils.persistUriPermissionFull(activity, uri, data.getFlags(), false, true);
                            }
                        } else persistResult = PermissionUtils.persistUriPermission(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    }

                    if (callback != null) {
                        callback.onComplete(ButtonSpec.create(uri, data.getFlags(), persistResult));
                    }
                }

                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Process-wide in-memory FlagStore backed by a HashMap. A caller can pass it to
     * showCheckboxDialog to keep flags only for the life of the process; createCheckboxDialog uses
     * wrapStore instead. get answers false for a missing key, so only contains tells an absent key
     * from a stored false.
     */
    public final static FlagStore memoryStore = new FlagStore(){

        HashMap<String, Boolean> map = new HashMap<String, Boolean>();

        @Override
        public Object put(String key, Object value) {
            // Casts to Boolean, so a non-Boolean value throws ClassCastException. Returns the
            // previous flag or null, as HashMap.put does.
            return putFlag(key, (Boolean)value);
        }

        @Override
        public int clear() {
            // Returns how many flags were dropped: with 3 entries, the map ends empty and 3 is
            // returned.
            int n = map.size();
            map.clear();
            return n;
        }

        @Override
        public boolean contains(String key) {
            return map.containsKey(key);
        }

        @Override
        public Boolean get(String key) {
            Boolean b = map.get(key);

            // Missing keys and null values both read as false, that is, not suppressed.
            return b != null ? b : false;
        }

        public Boolean putFlag(String key, Boolean value){
            return map.put(key, value);
        }

        @Override
        public Boolean remove(String key) {
            return map.remove(key);
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public Collection values() {
            return map.values();
        }
    };

    /**
     * A key never stored is showable. Otherwise the stored flag means suppressed, so a stored true
     * gives false and a stored false gives true.
     */
    public static boolean isShowable(String key)
    {
        FlagStore store = wrapStore(AnalyticsProvider.getStorage("checkbox_dialog_showable_state"));
        if(!store.contains(key))
            return true;

        boolean c = (Boolean)store.get(key);

        return !c;

    }

    /**
     * Adapts a FileStorageBase to FlagStore so showCheckboxDialog can read and write suppression
     * flags that outlive the process. Each call builds a new wrapper, and all state lives in the
     * storage itself. values() has no backing view here and returns null.
     */
    static FlagStore wrapStore(final FileStorageBase storage){

        return new FlagStore() {
            @Override
            public Object put(String key, Object value) {
                return putFlag(key, (Boolean) value);
            }

            @Override
            public int clear() {
                // Size is read before clearing so the number of removed entries can be returned; a
                // failed clear reports 0.
                int n = storage.size();
                if(!storage.clear())
                    return 0;
                return n;
            }

            @Override
            public boolean contains(String key) {
                return storage.contains(key);
            }

            @Override
            public Boolean get(String key) {
                // Absent keys read as false, matching memoryStore.
                return storage.getBoolean(key, false);
            }

            // Unlike memoryStore, this returns the value just written, not the previous one.
            public Boolean putFlag(String key, Boolean value){
               storage.putBoolean(key, value);
               return value;
            }

            @Override
            public Boolean remove(String key) {
                return storage.remove(key);

            }

            @Override
            public boolean isEmpty() {
                return storage.size() == 0;
            }

            @Override
            public int size() {
                return storage.size();
            }

            @Override
            public Collection values() {
                return null;
            }
        };
    }

    public static boolean isSuppressed(String key)
    {
        return AnalyticsProvider.getStorage("checkbox_dialog_showable_state").remove(key);
    }
    /**
     * Writes through wrapStore into the same storage that isShowable and createCheckboxDialog
     * read. true hides the dialog for key on later non-forced calls.
     */
    public static void setSuppressed(String key, boolean suppressed)
    {
        wrapStore(AnalyticsProvider.getStorage("checkbox_dialog_showable_state")).put(key, suppressed);
    }
    /**
     * No ok codes are given, so whichever button closes the dialog stores the checkbox state.
     */
    public static ConfirmDialog createCheckboxDialog(boolean showable, String key, FragmentActivity host, Object iconRes, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback callback) {
        return createCheckboxDialog(showable, key, null, host, iconRes, title, message, checkboxLabel, buttons, callback);
    }

    /**
     * showable is passed as showCheckboxDialog's force, so true shows the dialog even when the key
     * is suppressed.
     */
    public static ConfirmDialog createCheckboxDialog(boolean showable, String key, final int[] ok, FragmentActivity host, Object iconRes, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback callback) {

        final FlagStore store = wrapStore(AnalyticsProvider.getStorage("checkbox_dialog_showable_state"));

        return showCheckboxDialog(showable, store, key, ok, host, iconRes, title, message, checkboxLabel, buttons, callback);
    }

    /**
     * When not forced and the store holds true for key, returns null without showing anything and
     * without ever calling callback. Otherwise the ConfirmDialog's raw result is decoded. If the
     * decoded button is in ok, or ok is null or empty, the checkbox state is saved under key
     * before the callback gets the decoded code.
     */
    public static ConfirmDialog showCheckboxDialog(boolean force, final FlagStore store, final String key, final int[] ok, FragmentActivity host, Object iconRes, String title, String message, String checkboxLabel, String[] buttons, final CompletionCallback callback) {
        if(!force && store != null) {

            // get yields false for unknown keys, so a key never seen is showable.
            boolean isShowable = !(Boolean) store.get(key);

            if (!isShowable)
                return null;
        }

        ConfirmDialog dialog  = ConfirmDialog.newConfirmDialog(host, iconRes, title, message, checkboxLabel, buttons, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer result) {

                        // bit 8: checkbox ticked; bits 4, 2, 1: the pressed button
                        boolean suppressed = (result&8) == 8;

                        // Bits are tested in the order 4, 2, 1 and map to -3, -2, -1. These are
                        // the values of DialogInterface.BUTTON_NEUTRAL, BUTTON_NEGATIVE and
                        // BUTTON_POSITIVE; with none set the code is 0. Example: raw 10 (8|2)
                        // gives suppressed=true and result -2.
                        if((result&4) == 4)
                            result = -3;
                        else if((result&2) == 2)
                            result = -2;
                        else if((result&1) == 1)
                            result = -1;
                        else result = 0;


                        // ok holds decoded codes, not raw bits. With ok={-1}, the checkbox is
                        // saved only when the -1 button closed the dialog, and other buttons leave
                        // the stored flag as it was.
                        if(ok == null || ok.length == 0 || containsCode(ok, result)){
                            // false is written as well, so a forced dialog closed with the box
                            // unticked clears an earlier suppression.
                            if (store != null)
                                store.put(key, suppressed);
                        }


                        // The callback runs on every close, whether or not the flag was stored.
                        if(callback != null)
                            callback.onComplete(result);
                    }

                    private boolean containsCode(int[] codes, int code) {
                        if(codes == null || codes.length == 0)
                            return false;
                        for(int i : codes)
                            if(i == code)
                                return true;
                        return false;
                    }
                });
            dialog.setPersistedButtons(ok);
            return dialog;
    }

    /**
     * Android requires requestWindowFeature before window content is added; createDefaultDialog
     * calls this from its dialog-created listener. The transparent drawable replaces the default
     * window background.
     */
    private static void makeTransparent(Dialog dialog){
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Builds, but does not show, a title-less transparent dialog with the full_screen_loading
     * layout and no indicator. It is the base for the loading and picker hosts.
     */
    public static CommonDialog createDefaultDialog(){
        CommonDialog dialog = new CommonDialog();
        dialog.addDialogCreatedListener((dlg) -> makeTransparent(dlg));
        dialog.setShowIndicator(false);
        dialog.setContentLayout(DialogDefaults.full_screen_loading);

        return dialog;
    }

    public static CommonDialog createLoadingDialog(FragmentActivity activity){
        CommonDialog dialog = createDefaultDialog();

        // show() commits a fragment transaction that runs later, so the dialog is not yet created
        // when this returns; the pickers attach their listeners after this call. Every such host
        // uses the tag full_screen_loading_dialog.
        dialog.show(activity.getSupportFragmentManager(), "full_screen_loading_dialog");
        return dialog;
    }

    /**
     * OK/Cancel defaults. Only OK reaches the callback, with the trimmed input text (see
     * InputDialog).
     */
    public static CommonDialog createInputDialog(FragmentActivity activity, int iconResId, String title, String message, String inputText, String inputHint, CompletionCallback callback){
        String[] buttons = { activity.getString(Strings.ok), activity.getString(Strings.cancel) };
        return createInputDialog(activity, iconResId, title, message, inputText, inputHint, buttons, callback);
    }

    /**
     * Icon rules: null gives the default input icon, a value whose toString() is numeric (e.g. 42)
     * is used as a resource id, and anything else is used as an icon source. Buttons beyond the
     * third are ignored. Shown at once under tag input.
     */
    public static CommonDialog createInputDialog(FragmentActivity activity, Object icon, String title, String message, String inputText, String inputHint, String[] buttons, CompletionCallback callback){
        InputDialog dialog = new InputDialog();
        dialog.callback = callback;
        if(icon == null)
            dialog.setIcon(DialogConstants.ic_input);
        else if(NumberUtils.isNumeric(icon.toString()))
            dialog.setIcon(IconUtils.toIconResource(icon));
        else
            dialog.setIconSource(IconUtils.toIconSource(icon));
        dialog.setInputEnabled(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputHint);
        if(buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }

        dialog.showDialog(activity, "input");

        return dialog;
    }

    public static CommonDialog createInputDialog(FragmentActivity activity, String title, String message, String inputText, String inputHint, String[] buttons, CompletionCallback callback){
        return createInputDialog(activity, null, title, message, inputText, inputHint, buttons, callback);
    }

    public static CommonDialog createMessageDialog(FragmentActivity activity, int iconResId, String title, String message){
        String[] buttons = { activity.getString(Strings.ok) };
        return createMessageDialog(activity, iconResId, title, message, buttons, null);
    }
    public static CommonDialog createMessageDialog(FragmentActivity activity, int iconResId, String title, String message, CommonDialog.ButtonClickListener listener){
        String[] buttons = { activity.getString(Strings.ok) };
        return createMessageDialog(activity, iconResId, title, message, buttons, listener);
    }
    /**
     * If activity is null or finishing, the dialog is configured and returned but never shown.
     * Title, message and buttons are set only after showDialog.
     */
    public static CommonDialog createMessageDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CommonDialog.ButtonClickListener listener){
        CommonDialog dialog = new CommonDialog();
        dialog.addButtonListener(listener);
        if(icon == null)
            dialog.setIcon(DialogConstants.ic_message);
        else dialog.setIconObject(icon);
        dialog.setInputEnabled(false);

        if(activity != null && !activity.isFinishing())
            dialog.showDialog(activity, "message");

        dialog.setTitle(title);
        dialog.setMessage(message);
        if(buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }


        return dialog;
    }

    public static CommonDialog createMessageDialog(FragmentActivity activity, String title, String message){
        String[] buttons = new String[] { activity.getString(Strings.ok) };
        return createMessageDialog(activity, null, title, message, buttons, null);
    }

    /**
     * Unlock dialog with the default unlock_message text and a caller-supplied retry.
     */
    public static InputDialog createPasswordDialog(final FragmentActivity activity, final QPackage pkg, final Runnable retryAction, final CompletionCallback callback)
    {
        return createPasswordDialog(activity, pkg, activity.getString(Strings.unlock_message), retryAction, callback);
    }
    /**
     * title fills the message slot; the heading is always unlock_title. The typed password
     * (trimmed by InputDialog) is checked by casting pkg to QcmFile and opening its encryption
     * protection. On success the callback gets Pair(password, true). On failure the callback is
     * not called: the access-denied notice shows and, after it closes, retryAction runs if
     * present.
     */
    public static InputDialog createPasswordDialog(final FragmentActivity activity, final QPackage pkg, String title, final Runnable retryAction, final CompletionCallback callback)
    {
        final InputDialog dialog = InputDialog.newInputDialog(DialogConstants.ic_lock, activity.getString(Strings.unlock_title)
                , title
                , null
                , activity.getString(Strings.password_hint)
                , new String[]{activity.getString(Strings.unlock), activity.getString(Strings.cancel)}
                , new CompletionCallback<String>() {
                    @Override
                    public void onComplete(String password) {
                        try {
                            boolean success = ((QcmFile) pkg).openEncryptionProtection(password);
                            Toast.makeText(activity, success ? Strings.unlock_success : Strings.unlock_failure, Toast.LENGTH_LONG).show();
                            if (!success) {
                                confirmPackageAccess(activity, pkg, new CompletionCallback<QPackage>() {
                                    @Override
                                    public void onComplete(QPackage result) {
                                        if (retryAction != null)
                                            retryAction.run();
                                    }
                                });
                            } else if (callback != null)
                                callback.onComplete(new Pair<>(password, success));
                        }catch (Exception e){
                            // Any exception, including a ClassCastException when pkg is not a
                            // QcmFile, shows unlock_error and opens a fresh password dialog with
                            // the same arguments. A package that keeps throwing therefore reopens
                            // the dialog on every attempt.
                            e.printStackTrace();
                            Toast.makeText(activity, Strings.unlock_error, Toast.LENGTH_SHORT).show();
                            createPasswordDialog(activity, pkg, title, retryAction, callback);
                        }
                    }
                });

        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The checkbox label is shrunk to 10.5sp once the dialog is on screen.
                dialog.getCheckboxLabelView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            }
        });
        dialog.setKeyboardVisible(true);
        dialog.setAutoFocus(false);
        dialog.setShowKeyboard(false);
        // Both unlock dialogs use the tag unlock_password_dialog.
        dialog.showDialog(activity, "unlock_password_dialog");


        return dialog;
    }

    public static InputDialog createPasswordDialog(final FragmentActivity activity, final QPackage pkg, final String title, final boolean retry, final CompletionCallback callback)
    {
        // retry true builds a Runnable that reopens this overload with retry true, so failures
        // loop until success or cancel. false passes null, and a failure ends at the access-denied
        // notice.
        return createPasswordDialog(activity, pkg, title, retry ? new Runnable() {
            @Override
            public void run() {
                createPasswordDialog(activity, pkg, title, retry, callback);
            }
        } : null, callback);
    }
    /**
     * Defaults: unlock_message text and retry on.
     */
    public static InputDialog createPasswordDialog(final FragmentActivity activity, final QPackage pkg, final CompletionCallback callback)
    {
        return createPasswordDialog(activity, pkg, activity.getString(Strings.unlock_message), true, callback);
    }

    /**
     * Same layout as the password dialog, under the authorization_title heading, but the password
     * is checked with Quasatro.requestPermission for PERMISSION_ALL. Unlike createPasswordDialog,
     * a failure without retryAction still reaches the callback as Pair(password, false). There is
     * no try/catch, so exceptions from requestPermission propagate out of onComplete.
     */
    public static InputDialog createPermissionDialog(final FragmentActivity activity, final QPackage pkg, final String title, final Runnable retryAction, final CompletionCallback callback)
    {
        final InputDialog dialog = InputDialog.newInputDialog(DialogConstants.ic_lock, activity.getString(Strings.authorization_title)
                , title
                , null
                , activity.getString(Strings.password_hint)
                , new String[]{activity.getString(Strings.unlock), activity.getString(Strings.cancel)}
                , new CompletionCallback<String>() {
                    @Override
                    public void onComplete(String password) {

                        boolean success = Quasatro.requestPermission(pkg, password, SecurityManager.PERMISSION_ALL);
                        Toast.makeText(activity, success ? Strings.unlock_success : Strings.unlock_failure, Toast.LENGTH_LONG).show();
                        if (!success && retryAction != null) {
                            confirmPackageAccess(activity, pkg, new CompletionCallback<QPackage>() {
                                @Override public void onComplete(QPackage result) {
                                    retryAction.run();
                                }});
                        }else if (callback != null)
                            callback.onComplete(new Pair<>(password, success));

                    }
                });
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getCheckboxLabelView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            }
        });
        dialog.setKeyboardVisible(true);
        dialog.setAutoFocus(false);
        dialog.setShowKeyboard(false);
        dialog.showDialog(activity, "unlock_password_dialog");

        return dialog;
    }



    // ---- Other names the callers use for the builders above ----

    /** A message with the given buttons, shown at once; the listener gets the button pressed. */
    public static CommonDialog show(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CommonDialog.ButtonClickListener listener) {
        // Chained call: this relies on addButtonListener returning the CommonDialog; the listener
        // is added after createMessageDialog has shown it.
        return createMessageDialog(activity, icon, title, message, buttons, null).addButtonListener(listener);
    }

    public static CommonDialog showDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CommonDialog.ButtonClickListener listener) {
        return show(activity, icon, title, message, buttons, listener);
    }

    /** The message's icon is an image source (an uri). */
    public static CommonDialog createMessageDialogWithIconUri(FragmentActivity activity, String iconUri, String title, String message, String[] buttons, CommonDialog.ButtonClickListener listener) {
        // The string goes in as the icon object, which createMessageDialog hands to setIconObject.
        return show(activity, iconUri, title, message, buttons, listener);
    }

    /** A message with an OK button. */
    public static CommonDialog createAlertDialog(FragmentActivity activity, Object icon, String title, String message) {
        String[] buttons = { activity.getString(Strings.ok) };
        return createMessageDialog(activity, icon, title, message, buttons, null);
    }

    public static CommonDialog showAlert(FragmentActivity activity, Object icon, String title, String message) {
        return createAlertDialog(activity, icon, title, message);
    }

    public static CommonDialog showMessage(FragmentActivity activity, String title, String message) {
        return createMessageDialog(activity, title, message);
    }

    /** The invisible host of a runtime permission request (see createLoadingDialog). */
    public static CommonDialog createPermissionRequestDialog(FragmentActivity activity) {
        // The same shown, transparent host that the pickers use.
        return createLoadingDialog(activity);
    }

    /** A wait dialog, not shown yet. */
    public static LoadingDialog createProgressDialog() {
        // Both arguments are null, and the caller must show the dialog.
        return LoadingDialog.create(null, null);
    }

    public static CommonDialog pickFileFrom(FragmentActivity activity, CompletionCallback callback, Uri uri) {
        // persist is false here, yet the grant is still persisted, through persistUriPermission
        // (see pickFile).
        return pickFile(activity, callback, uri);
    }

    public static CommonDialog pickFileFromUri(FragmentActivity activity, CompletionCallback callback, Uri uri, boolean persist) {
        return pickFile(activity, callback, uri, persist);
    }

    /**
     * Asks for a folder the app may write in, starting at uri; the callback gets
     * ButtonSpec(uri, grant flags, persist result).
     */
    public static CommonDialog requestStorageAccess(FragmentActivity activity, CompletionCallback callback, Uri uri) {
        // true selects full persistence through persistUriPermissionFull.
        return pickFile(activity, callback, uri, true);
    }

}
