/*
 * Builds a configurable alert dialog fragment: builder-style setters store the title, message,
 * icon, input, checkbox, button and window options in fields, and the fragment lifecycle turns
 * them into an AppCompat AlertDialog. onCreateDialog builds the dialog with the standard buttons
 * and this fragment as their click listener, onStart applies the window options, and 50 ms after
 * onActivityCreated setUpView binds the views through refreshViews, which later setters call again
 * once the dialog is shown. Button clicks flow through onClick, or through the custom buttons,
 * into notifyButtonClick, which runs the onButtonClicked hook and then every registered
 * ButtonClickListener. The showing flag, the orientation lock and the main-thread handler are
 * shared state that onDismiss and onDestroy reset.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ButtonBarLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.cache.ButtonSpec;
import app.cache.ScaledBitmapListener;
import com.quasatro.quizzer.core.R;
import app.util.BitmapUtils;
import utils.DeviceUtils;
import utils.IconUtils;
import app.utils.ViewUtils;
import app.text.ClickableLinkMovement;
import app.image.ImageLoader;
import app.widget.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own DialogInterface, so listeners receive the fragment itself. It is also the click
 * listener passed to the AlertDialog builder for the three standard buttons.
 */
public class CommonDialog extends DialogFragment implements DialogInterface.OnClickListener, KeyboardHelper.KeyboardStateListener, DialogInterface {

    /**
     * Button click listeners
     */
    final List<ButtonClickListener> buttonClickListeners = new ArrayList<ButtonClickListener>();
    /**
     * Holds a Bitmap, a Drawable, a resource id (as a number or a digit string) or an image URL
     * string. loadIcon picks its branch by this type, and null hides the icon view.
     */
    protected Object icon;
    protected String title;
    protected String message;
    protected String inputText;
    protected String inputHint;
    protected String checkboxLabel;
    /**
     * Inflated by onCreateDialog; only setContentLayout(0) can make it 0, and onCreateDialog then
     * throws.
     */
    int layoutResId = R.layout.qdialog_default;
    /**
     * -1 means no type set; refreshViews applies only values above 0.
     */
    int inputType = -1;
    int inputMaxLines = -1;
    boolean inputEnabled = false;
    boolean autoFocus = true;
    boolean showKeyboard = false;
    boolean checkboxVisible = false;
    boolean checkboxEnabled = false;
    boolean cancelable = true;
    boolean cancelableOnTouchOutside = true;
    boolean dismissOnStop = false;
    boolean roundIcon = true;
    ViewCallback viewListener;
    /**
     * Each text size field pairs with a unit field. With a unit, the size is applied as given;
     * without one, it is divided by the screen density first.
     */
    Float titleTextSize;
    Integer titleTextSizeUnit;
    Float messageTextSize;
    Integer messageTextSizeUnit;
    Integer messageJustification;
    Float lineSpacingMultiplier;
    Float lineSpacingExtra;
    Float inputTextSize;
    Integer inputTextSizeUnit;
    Float checkboxLabelTextSize;
    Integer checkboxLabelTextSizeUnit;
    Integer iconPadding;
    /**
     * Null leaves the checkbox's current state untouched on refresh.
     */
    Boolean checkboxChecked;
    MovementMethod movementMethod;
    ClickableLinkMovement.LinkClickListener linkListener;
    ContentType contentType;
    Integer iconSize;
    private String positiveButtonText = null;
    Float buttonTextSize;
    Integer buttonTextSizeUnit;
    Integer positiveButtonTextColor;
    Integer negativeButtonTextColor;
    Integer neutralButtonTextColor;
    ImageLoader imageLoader;
    ImageLoader.ImageCallback imageCallback;
    /**
     * The dialog built in onCreateDialog. getDialog returns this field, so it stays null until
     * then.
     */
    AlertDialog dialog;
    private DialogInterface.OnClickListener clickListener;
    KeyboardHelper keyboardHelper;
    private String negativeButtonText = null;
    private String neutralButtonText = null;
    TextWatcher inputWatcher;
    String inputRegex = null;
    private DialogInterface.OnCancelListener cancelListener;
    private final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();
    private final List<DialogInterface.OnCancelListener> cancelListeners = new ArrayList<>();
    private final List<DialogInterface.OnShowListener> showListeners = new ArrayList<>();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<PermissionResultListener> permissionListeners = new ArrayList<>();
    private final List<ResumeListener> resumeListeners = new ArrayList<>();
    private final List<DialogCreatedListener> dialogCreatedListeners = new ArrayList<>();
    /**
     * The latest indicator update posted by onKeyboardStateChanged. Earlier posts are not removed
     * and still run in the order they were posted.
     */
    private Runnable hideRunnable;
    /**
     * Also decides whether refreshViews registers this fragment with the keyboard helper. onAttach
     * clears it on tall screens.
     */
    boolean keyboardVisible = false;
    boolean showIndicator = true;
    boolean lockOrientation = false;
    /**
     * Main-thread handler for the delayed indicator updates; onDestroy drops all its pending
     * posts.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean keepScreenOn = false;
    boolean useLargeIcon = false;
    boolean fillButtonWidth = true;
    boolean forceStackButtons = true;
    /**
     * Extra buttons, appended below the standard ones when the button bar is rebuilt vertically.
     */
    final List<ButtonSpec> customButtons = new ArrayList<ButtonSpec>();
    /**
     * The views built for customButtons during the latest vertical rebuild. getButton looks up
     * non-negative indexes here.
     */
    List<Button> buttonViews = new ArrayList<Button>();
    boolean showing = false;
    /**
     * -1 while no orientation is saved. lockScreenOrientation sets it, and restoreOrientation
     * resets it.
     */
    int savedOrientation = -1;
    boolean orientationLocked = false;
    boolean verticalButtons = false;
    /**
     * The button bar's original bottom padding, kept from the first rebuild so that later rebuilds
     * add 30 to the same base. For example, 12 becomes 42 on every pass instead of growing to 42,
     * 72 and so on.
     */
    Integer buttonBarPaddingBottom;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // Setup is deferred by 50 ms and runs only if isAdded() holds at that point. Any exception
            // from the super call dismisses the fragment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUpViewIfShown();
                }
            }, 50);
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }

    }

    /**
     * Guards the delayed setup: if the fragment was removed during the 50 ms delay, no views are
     * bound.
     */
    private void setUpViewIfShown() {
        if (isAdded())
            setUpView();
    }

    /**
     * Binds the content once. The onBindView hook runs first, then refreshViews applies the stored
     * settings, then the regex watcher is attached and the keyboard opened. The watcher comes
     * after refreshViews because it reads the positive button and the input view that refreshViews
     * has just configured.
     */
    private void setUpView() {

        final View view = getContentView();

        if (view == null)
            return;

        onBindView(view);
        refreshViews();

        if (!TextUtils.isEmpty(inputRegex))
            setupInputWatcher();

        final EditText text = getInputView();

        // Opens the keyboard only for an enabled input that is still empty; a prefilled input gets
        // no keyboard here.
        if (text != null && TextUtils.isEmpty(text.getText()) && inputEnabled)
            ViewUtils.showKeyboard(getContext());


    }

    /**
     * Used by the delayed second attempt in hideKeyboard. It checks that the keyboard is still
     * open before hiding it again.
     */
    private static void hideKeyboardSafely(final FragmentActivity activity) {
        if (ViewUtils.isKeyboardOpen(activity))
            ViewUtils.hideKeyboard(activity);
    }

    /**
     * On finger lift, while the keyboard flag is set, the indicator is hidden. Returning false
     * leaves the event to the EditText, so focus and cursor placement still happen.
     */
    private boolean onInputTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (isKeyboardVisible()) {
                final View indicator = getContentView().findViewById(R.id.indicator);

                if (indicator != null)
                    indicator.setVisibility(View.GONE);
            }

        }

        return false;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    /**
     * Runs the click hook and listeners with the given which value without going through the
     * AlertDialog, then dismisses if asked. Custom buttons call it with true.
     */
    public void dismissWithButton(final int which, boolean dismiss) {
        notifyButtonClick(which);
        if (dismiss) {
            dismiss();
        }
    }

    private void onCustomButtonClick(final ButtonSpec spec, View view) {
        dismissWithButton(spec.which, true);
    }

    /**
     * Does nothing before the dialog or its window exist; onDialogShow applies the flag again once
     * the window is showing.
     */
    private void applyKeepScreenOn(Dialog dialog, boolean keepScreenOn) {
        if (dialog != null) {
            if (dialog.getWindow() != null && dialog.getWindow().getDecorView() != null)
                dialog.getWindow().getDecorView().setKeepScreenOn(keepScreenOn);

        }
    }

    /**
     * Stores the flag for onDialogShow, and applies it at once when a dialog already exists.
     */
    public CommonDialog setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        applyKeepScreenOn(getDialog(), keepScreenOn);
        return this;
    }

    /**
     * Prefers the text currently in the message view, which may be HTML-styled spans. Before the
     * view exists, it falls back to the stored message.
     */
    public CharSequence getMessageText() {
        if (getMessageView() == null || getMessageView().getText() == null)
            return message;
        else
            return getMessageView().getText();

    }

    /**
     * Same lookup order as getMessageText, but flattened to a plain String, so any HTML styling is
     * lost.
     */
    public String getMessageString() {

        if (getMessageView() == null || getMessageView().getText() == null)
            return message;
        else
            return getMessageView().getText().toString();

    }

    /**
     * All the view getters search the decor view. They return null until the dialog has a window,
     * and null for layouts that lack the id.
     */
    public EditText getInputView() {
        final View v = getContentView();

        if (v == null)
            return null;

        final EditText text = (EditText) v.findViewById(R.id.my_dialog_inputText);

        return text;
    }

    public TextView getMessageView() {
        final View v = getContentView();

        if (v == null)
            return null;

        final TextView text = (TextView) v.findViewById(R.id.my_dialog_message);

        return text;
    }

    public TextView getTitleView() {
        final View v = getContentView();

        if (v == null)
            return null;

        final TextView text = (TextView) v.findViewById(R.id.my_dialog_title);

        return text;
    }

    public View getCheckboxContainer() {
        final View v = getContentView();

        if (v == null)
            return null;

        return v.findViewById(R.id.my_dialog_checkbox_container);
    }

    public TextView getCheckboxLabelView() {
        final View v = getContentView();

        if (v == null)
            return null;

        final TextView text = (TextView) v.findViewById(R.id.my_dialog_checkboxLabel);

        return text;
    }

    public CheckBox getCheckBox() {
        final View v = getContentView();

        if (v == null)
            return null;

        final CheckBox text = (CheckBox) v.findViewById(R.id.my_dialog_checkbox);

        return text;
    }

    /**
     * Returns null before the view exists, not the stored inputText.
     */
    protected String getInputText() {
        return getInputView() != null ? getInputView().getText().toString() : null;
    }

    /**
     * The dialog's decor view is preferred; super.getView() is the fallback.
     */
    public View getContentView() {

        // Searching the decor view rather than the fragment view lets the getters find views
        // inside the AlertDialog's layout, including its buttons.
        if (getDialog() != null && getDialog().getWindow() != null) {
            final View v = getDialog().getWindow().getDecorView();

            if (v != null)
                return v;
        }

        return super.getView();
    }

    /**
     * Falls back to the tag "QDialog" when getTag() is empty.
     */
    public void showDialog(final FragmentActivity activity) {
        String tag = getTag();
        show(activity.getSupportFragmentManager(), TextUtils.isEmpty(tag) ? "QDialog" : tag);
    }

    public void showDialog(final FragmentActivity activity, String tag) {
        showDialog(activity, tag, null);
    }

    /**
     * Exceptions from show are printed and swallowed, so a failed show leaves no dialog and
     * reports no error to the caller. A non-null listener replaces all earlier show listeners.
     */
    public void showDialog(final FragmentActivity activity, String tag, DialogInterface.OnShowListener listener) {
        try {
            if (listener != null)
                setShowListener(listener);

            show(activity.getSupportFragmentManager(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment restored from saved state dismisses itself at once instead of rebuilding from
        // its fields.
        if (savedInstanceState != null) {
            dismiss();
        } else {

            // The loader is created here only when none was set. Its placeholders are prepared
            // once, so an icon set later does not update them.
            if (imageLoader == null) {
                imageLoader = new ImageLoader(getActivity(), 0, 0);

                if (icon != null) {
                    // A numeric icon becomes the loader's placeholder and fallback resource; a
                    // digit string is converted through IconUtils first.
                    if (TextUtils.isDigitsOnly(String.valueOf(icon))) {
                        Object iconO = icon instanceof CharSequence ? IconUtils.toInt(icon) : icon;

                        imageLoader.setPlaceholder((Integer) iconO);
                        imageLoader.setFallback((Integer) iconO);
                    }

                    // A Drawable icon is converted into one bitmap, used both while loading and on
                    // error.
                    if (icon instanceof Drawable) {
                        final Bitmap bitmap = BitmapUtils.toBitmap((Drawable) icon);
                        imageLoader.setLoadingBitmap(bitmap);
                        imageLoader.setErrorBitmap(bitmap);
                    }
                }

            }
        }
    }

    protected void onButtonClicked(DialogInterface dialog, int which) {

    }

    /**
     * Final, so subclasses change this behaviour through allowConfigurationChange.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!allowConfigurationChange(newConfig))
            dismiss();
    }

    /**
     * Defaults to the persistent flag: a non-persistent dialog dismisses itself on any
     * configuration change, such as a rotation.
     */
    protected boolean allowConfigurationChange(Configuration newConfig) {
        return persistent;
    }

    /**
     * Hook called at the end of onCreateDialog, before the dialog is shown, with the creation
     * bundle.
     */
    protected void onDialogReady(AlertDialog dialog, Bundle savedInstanceState) {

    }

    /**
     * Hook called from onDialogShow with the decor view; an exception thrown here cancels the
     * dialog.
     */
    protected void onDialogShown(View view) {

    }

    /**
     * Hook called once from setUpView, before refreshViews applies the settings.
     */
    protected void onBindView(View view) {

    }

    /**
     * Hook called at the start of every refreshViews pass that gets past its guard.
     */
    protected void onPreLayout(View view) {

    }

    /**
     * Hook called at the end of every refreshViews pass; an exception thrown here cancels the
     * dialog.
     */
    protected void onPostLayout(View view) {

    }

    /**
     * Shared by standard, custom and programmatic clicks. The subclass hook sees the click first,
     * then the listeners in registration order. This method does not dismiss.
     */
    protected void notifyButtonClick(int which) {

        onButtonClicked(getDialog(), which);

        if (!buttonClickListeners.isEmpty()) {
            for (ButtonClickListener listener : buttonClickListeners) {
                listener.onClick(this, which);
            }
        }

    }

    /**
     * True when the AppCompat ButtonBarLayout holding the first visible button has switched itself
     * to vertical. refreshViews uses this together with forceStackButtons to decide whether to
     * rebuild the bar.
     */
    public boolean isButtonBarVertical() {

        List<Button> visibleButtons = getVisibleButtons();

        if (visibleButtons.isEmpty())
            return false;

        final ViewParent parent = visibleButtons.get(0).getParent();

        if (parent instanceof ButtonBarLayout && ((ButtonBarLayout) parent).getOrientation() == LinearLayout.VERTICAL)
            return true;
        else
            return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The default layout is set when the field is initialised, so this exception only follows
        // a call to setContentLayout(0).
        if (layoutResId == 0)
            throw new IllegalArgumentException("some layout should be define using setContentView for this inputDialog.");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layoutResId);

        // Only buttons with non-null text are added, so a text cleared before show leaves that
        // button out entirely. Every added button reports back to onClick.
        if (positiveButtonText != null)
            builder.setPositiveButton(positiveButtonText, this);

        if (negativeButtonText != null)
            builder.setNegativeButton(negativeButtonText, this);

        if (neutralButtonText != null)
            builder.setNeutralButton(neutralButtonText, this);

        dialog = builder.create();

        // Created listeners run before cancelability and the show listener are applied, so those
        // settings override whatever a listener sets on the same properties.
        for (DialogCreatedListener dialogCreatedListener : dialogCreatedListeners) {
            dialogCreatedListener.onDialogCreated(dialog);
        }

        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);

        dialog.setCancelable(cancelable);

        // Routes the window's show event to onDialogShow, which runs the show listeners. A show
        // listener set directly on the AlertDialog later would replace this one.
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                onDialogShow(dialog);
            }
        });

        // The orientation is locked while the dialog is built, and onDestroy restores it.
        if (lockOrientation)
            lockScreenOrientation();

        final Window w = dialog.getWindow();

        if (w != null) {
            // Dialogs with autofocus and input ask for the keyboard to show with the window; all
            // others ask for it hidden. Both modes resize the window around the keyboard.
            if (isAutoFocus() && hasInput() && isAutoFocus()) {
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }

        if (dialog != null)
            onDialogReady(dialog, savedInstanceState);

        return dialog;
    }

    /**
     * Returns early if the fragment is already detached when the window appears, so no listener
     * runs for a dialog that is going away.
     */
    private void onDialogShow(DialogInterface di) {
        if (isDetached() || getActivity() == null)
            return;

        if (keepScreenOn)
            applyKeepScreenOn(dialog, true);

        // The cancel listener is set on the dialog only at this point, replacing any cancel
        // listener installed on it earlier.
        if (cancelListener != null)
            dialog.setOnCancelListener(cancelListener);

        try {

            if (!cancelable)
                dialog.setCancelable(false);

            onDialogShown(getContentView());

            for (final OnShowListener listener : showListeners) {
                if (listener != null)
                    listener.onShow(dialog);
            }

        } catch (Exception e) {
            e.printStackTrace();

            cancel();
        }
    }

    /**
     * savedOrientation and the flag are reset so onDestroy does not restore a second time.
     */
    void restoreOrientation() {
        // Without an activity, nothing is restored and the lock stays recorded for the next
        // attempt.
        final Activity activity = getActivity();

        if (activity == null)
            return;

        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    public int lockScreenOrientation() {
        return lockScreenOrientation(getActivity());
    }

    /**
     * Returns the orientation requested before locking, for example SCREEN_ORIENTATION_UNSPECIFIED
     * (-1), so the caller can restore it. Without an activity, it returns the last saved value
     * unchanged.
     */
    public int lockScreenOrientation(Activity activity) {

        if (activity == null)
            return savedOrientation;

        int originalOrientation = activity.getRequestedOrientation();

        DeviceUtils.lockScreenOrientation(activity);

        savedOrientation = originalOrientation;

        orientationLocked = true;

        return originalOrientation;
    }

    /**
     * Tries the icon types in order: Bitmap, Drawable, positive resource id, then any other
     * non-empty string treated as a URL for the image loader.
     */
    private void loadIcon(ImageView imageView) {

        if (imageView == null)
            return;

        if (icon != null) {
            if (icon instanceof Bitmap) {
                // Converts the icon dimension back from pixels to dp, then takes 8 off. For
                // example, 96 px at density 2 gives 48, so the bitmap is resized to 40.
                int pixelSize = (int) ((float) getResources().getDimensionPixelSize(R.dimen.my_dialog_icon_size) / getResources().getDisplayMetrics().density);
                imageView.setImageBitmap(BitmapUtils.resize((Bitmap) icon, pixelSize - 8));
            } else if (icon instanceof Drawable) {
                imageView.setImageDrawable((Drawable) icon);
            } else if (TextUtils.isDigitsOnly(icon.toString()) && IconUtils.toInt(icon) > 0) {
                try {
                    imageView.setImageResource(IconUtils.toInt(icon));
                } catch (Exception e) {
                    getImageLoader().loadResource(IconUtils.toInt(icon), imageView, imageCallback);
                }
            } else if (!TextUtils.isEmpty(String.valueOf(icon)) && imageLoader != null) {

                int pixelSize = (int) ((float) getResources().getDimensionPixelSize(R.dimen.my_dialog_icon_size) / getResources().getDisplayMetrics().density);

                // With roundIcon, the callback is wrapped in a ScaledBitmapListener sized like the
                // Bitmap branch above; otherwise the caller's callback is passed as is.
                imageLoader.load(String.valueOf(icon), imageView, roundIcon ? new ScaledBitmapListener(pixelSize - 8, imageCallback) : imageCallback);
            }

            // The padding applies after every non-null icon branch.
            if (iconPadding != null) {
                imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            }

        } else {
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * Ties the positive button's enabled state to inputRegex. The stored inputText takes
     * precedence over the view's text for the initial state: with the regex \d{4} and inputText
     * 12, the button starts disabled. Without a positive button, nothing is watched.
     */
    private void setupInputWatcher() {
        final EditText text = getInputView();

        Button btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);

        // Removing the previous watcher keeps repeated setups from stacking listeners on the same
        // field.
        if (inputWatcher != null)
            text.removeTextChangedListener(inputWatcher);

        if (btnPositive != null) {

            boolean validInitial = false;

            // String.matches needs the whole text to match, so 12345 fails \d{4}. Empty text in
            // both places leaves the button disabled.
            if (!TextUtils.isEmpty(inputText))
                validInitial = inputText.matches(inputRegex);
            else if (!TextUtils.isEmpty(text.getText()))
                validInitial = text.getText().toString().matches(inputRegex);

            btnPositive.setEnabled(validInitial);

            if (text != null) {
                final Button positiveButton = btnPositive;

                text.addTextChangedListener(inputWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Re-checked on every edit with the same whole-text match.
                        if (positiveButton != null)
                            positiveButton.setEnabled(s != null && s.toString().matches(inputRegex));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

        }
    }

    /**
     * Pushes every stored setting into the views. Setters call it, and before the dialog is shown
     * the guard makes it a no-op, so those values wait for setUpView. It is final, so subclasses
     * hook in through onPreLayout and onPostLayout.
     */
    public final void refreshViews() {
        final View rootView = getContentView();

        // isShown is already true in the gap between show and the window appearing, when the views
        // may not exist yet; the null root check covers that gap.
        if (rootView == null || isDetached() || getActivity() == null || !isShown()) {
            return;
        }

        final View indicator = getContentView().findViewById(R.id.indicator);
        final TextView titleView = (TextView) rootView.findViewById(R.id.my_dialog_title);
        final TextView messageView = (TextView) rootView.findViewById(R.id.my_dialog_message);
        final TextView checkboxLabelView = (TextView) rootView.findViewById(R.id.my_dialog_checkboxLabel);
        final ImageView iconView = (ImageView) rootView.findViewById(R.id.indicator_icon);
        final ImageView largeIconView = (ImageView) rootView.findViewById(R.id.my_dialog_icon);

        onPreLayout(rootView);

        if (indicator != null) {
            indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        }

        if (titleView != null) {

            // A null title hides the view. Setting a title later sets the text but does not make
            // the view visible again.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (titleTextSize != null) {
                if (titleTextSizeUnit != null) {
                    titleView.setTextSize(titleTextSizeUnit, titleTextSize);
                } else {
                    // Without a unit, the size is treated as pixels and divided by density, then
                    // applied in sp. For example, 32 at density 2 gives 16 sp.
                    titleView.setTextSize(titleTextSize / getResources().getDisplayMetrics().density);
                }
            }

        }

        if (messageView != null) {

            // HTML is parsed with Html.fromHtml and given a movement method so that links respond.
            // In that case a link listener always gets a fresh ClickableLinkMovement; otherwise an
            // existing method is kept, or a LinkMovementMethod is created.
            if (!TextUtils.isEmpty(message)) {

                if (ContentType.HTML.equals(contentType)) {
                    messageView.setText(Html.fromHtml(message));

                    if (linkListener != null)
                        movementMethod = new ClickableLinkMovement(linkListener, getContext());
                    else if (movementMethod == null)
                        movementMethod = new LinkMovementMethod();

                    messageView.setMovementMethod(movementMethod);

                } else {
                    messageView.setText(message);
                }

            } else {
                // An empty or null message clears the text and hides the view.
                messageView.setText(message);
                messageView.setVisibility(View.GONE);
            }

            if (messageTextSize != null) {
                if (messageTextSizeUnit != null) {
                    messageView.setTextSize(messageTextSizeUnit, messageTextSize);
                } else {
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize / getResources().getDisplayMetrics().density);
                }
            }

            if (messageJustification != null) {
                messageView.setJustificationMode(messageJustification);
            }

            // Either value alone triggers setLineSpacing; the missing one defaults to 1.
            if (lineSpacingMultiplier != null || lineSpacingExtra != null) {
                float multiplier = 1f;

                if (lineSpacingMultiplier != null) {
                    multiplier = lineSpacingMultiplier.floatValue();
                }

                float extra = 1f;

                if (lineSpacingExtra != null) {
                    extra = lineSpacingExtra.floatValue();
                }

                messageView.setLineSpacing(multiplier, extra);
            }

        }

        // The label view is made visible only when checkboxVisible is set, but the text is set
        // either way.
        if (checkboxLabel != null) {
            if (checkboxLabel != null) {
                if (checkboxVisible)
                    checkboxLabelView.setVisibility(View.VISIBLE);

                checkboxLabelView.setText(checkboxLabel);
            } else
                checkboxLabelView.setVisibility(View.GONE);

            if (checkboxLabelTextSize != null) {
                if (checkboxLabelTextSizeUnit != null) {
                    checkboxLabelView.setTextSize(checkboxLabelTextSizeUnit, checkboxLabelTextSize);
                } else {
                    checkboxLabelView.setTextSize(checkboxLabelTextSize / getResources().getDisplayMetrics().density);
                }
            }
        }

        // Input settings apply only while inputEnabled. A disabled input is hidden, made
        // unfocusable and disabled, and the keyboard is hidden from it.
        final EditText input = getInputView();

        if (input != null) {
            input.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            input.setFocusable(inputEnabled);

            if (inputEnabled) {

                if (inputHint != null)
                    getInputView().setHint(inputHint);

                if (inputText != null)
                    input.setText(inputText);

                // setInputType(0) enables input, but 0 is never applied here because only positive
                // types are set.
                if (inputType > 0)
                    input.setInputType(inputType);

                if (inputMaxLines > 0) {
                    input.setMaxLines(inputMaxLines);
                }

                // With autofocus, the field takes focus, and the keyboard opens only if
                // showKeyboard is also set. Without autofocus, focus is cleared and the keyboard
                // is hidden.
                if (autoFocus) {
                    input.requestFocus();

                    if (showKeyboard)
                        ViewUtils.showKeyboard(getActivity());
                } else {
                    input.clearFocus();
                    ViewUtils.hideKeyboardFrom(input);
                }

                // The touch listener is set on every pass and replaces the previous one.
                input.setOnTouchListener((view, motionEvent) -> onInputTouch(view, motionEvent));
            } else {
                input.setEnabled(false);
                ViewUtils.hideKeyboardFrom(input);
            }

            if (inputTextSize != null) {
                if (inputTextSizeUnit != null) {
                    input.setTextSize(inputTextSizeUnit, inputTextSize);
                } else {
                    input.setTextSize(inputTextSize / getResources().getDisplayMetrics().density);
                }
            }

        }

        // The large icon view is used only when the flag is on and the layout contains one.
        // Otherwise the icon goes to the indicator icon, which iconSize resizes, but only when its
        // params are margin-type layout params.
        if (useLargeIcon && largeIconView != null) {
            largeIconView.setVisibility(View.VISIBLE);

            loadIcon(largeIconView);
        } else {
            loadIcon(iconView);

            if (iconSize != null) {
                final ViewGroup.LayoutParams params = iconView.getLayoutParams();

                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).height = iconSize;
                    ((ViewGroup.MarginLayoutParams) params).width = iconSize;
                }
            }

        }

        // Tapping the label toggles the box only when checkboxEnabled is set; the click listener
        // is attached again on each pass.
        final View checkboxContainer = getCheckboxContainer();

        if (checkboxContainer != null) {
            checkboxContainer.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);

            if (getCheckboxLabelView() != null && getCheckBox() != null && checkboxEnabled)
                getCheckboxLabelView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCheckBox().setChecked(!getCheckBox().isChecked());
                    }
                });
        }

        final CompoundButton checkBox = getCheckBox();

        if (checkBox != null) {
            if (checkboxChecked != null)
                checkBox.setChecked(checkboxChecked);
        }

        // Button text sizes and colours apply to the three standard buttons only. getButton
        // returns null for them until the dialog is showing, so earlier passes skip them.
        final TextView positive = getButton(Dialog.BUTTON_POSITIVE);

        if (positive != null) {
            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    positive.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    positive.setTextSize(buttonTextSize / getResources().getDisplayMetrics().density);
                }
            }

            if (positiveButtonTextColor != null) {
                positive.setTextColor(positiveButtonTextColor);
            }
        }

        final TextView negative = getButton(Dialog.BUTTON_NEGATIVE);

        if (negative != null) {

            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    negative.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    negative.setTextSize(buttonTextSize / getResources().getDisplayMetrics().density);
                }
            }

            if (negativeButtonTextColor != null) {
                negative.setTextColor(negativeButtonTextColor);
            }

        }

        final TextView neutral = getButton(Dialog.BUTTON_NEUTRAL);

        if (neutral != null) {

            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    neutral.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    neutral.setTextSize(buttonTextSize / getResources().getDisplayMetrics().density);
                }
            }

            if (neutralButtonTextColor != null) {
                neutral.setTextColor(neutralButtonTextColor);
            }

        }

        // The helper is created on the first pass; registration follows the keyboardVisible flag.
        if (keyboardHelper == null)
            keyboardHelper = new KeyboardHelper(rootView);

        if (keyboardVisible)
            keyboardHelper.register(this);

        if (viewListener != null)
            viewListener.beforeLayout(this, rootView);

        // Stack the dialog buttons vertically and append the custom buttons
        if (verticalButtons || !customButtons.isEmpty() || isButtonBarVertical() && forceStackButtons) {

            // Since && binds tighter than ||, this block runs when vertical buttons are requested,
            // when any custom button exists, or when the bar has already stacked itself and
            // forceStackButtons is set (the default). Without a visible standard button, nothing
            // is rebuilt and custom buttons get no views.
            List<Button> visibleButtons = getVisibleButtons();

            if (!visibleButtons.isEmpty()) {

                // The first visible button's parent is the button container, and its grandparent
                // is the bar. The bar is emptied and refilled with one vertical LinearLayout. The
                // container's params are cast to FrameLayout.LayoutParams, so the bar must hand
                // out FrameLayout-type params.
                Button button = visibleButtons.get(0);

                ViewGroup buttonContainer = (ViewGroup) button.getParent();

                ViewGroup buttonBar = (ViewGroup) buttonContainer.getParent();

                buttonBar.removeAllViews();

                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) buttonContainer.getLayoutParams();
                // The vertical stack reuses the container's params, with a 25 pixel top margin.
                containerParams.topMargin = 25;

                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setLayoutParams(containerParams);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                for (Button visibleButton : visibleButtons) {

                    buttonContainer.removeView(visibleButton);

                    linearLayout.addView(visibleButton);

                }

                buttonBar.addView(linearLayout);

                if (buttonBarPaddingBottom == null)
                    buttonBarPaddingBottom = buttonBar.getPaddingBottom();

                buttonBar.setPadding(buttonBar.getPaddingLeft(), buttonBar.getPaddingTop(),
                        buttonBar.getPaddingRight(), buttonBarPaddingBottom + 30);

                // One LayoutParams object, taken from the first moved button, is shared by all
                // stacked and custom buttons. With fillButtonWidth each button fills the width;
                // otherwise each gets 50 pixels of padding on each side.
                LinearLayout.LayoutParams layoutParams = null;

                for (Button visibleButton : visibleButtons) {

                    if (layoutParams == null && visibleButton.getParent() instanceof LinearLayout) {
                        layoutParams = (LinearLayout.LayoutParams) visibleButton.getLayoutParams();

                        if (fillButtonWidth)
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.topMargin = 1;
                        layoutParams.bottomMargin = 1;
                        layoutParams.leftMargin = 15;
                        layoutParams.rightMargin = 15;
                    }

                    if (layoutParams != null) {
                        visibleButton.setLayoutParams(layoutParams);
                        visibleButton.setBackgroundResource(R.drawable.dialog_button_holo_light);

                        if (!fillButtonWidth){
                            visibleButton.setPadding(50, visibleButton.getPaddingTop(), 50, visibleButton.getPaddingBottom());
                        }
                    }

                }

                // Custom buttons are rebuilt on every pass, and buttonViews is cleared first so
                // that getButton's indexes match the current views. A spec.index inserts the
                // button at that position in the stack; for example, 0 puts it above the positive
                // button.
                buttonViews.clear();

                for (ButtonSpec spec : customButtons) {

                    // Created with the standard button's context and text colours, so they match
                    // it.
                    Button customButton = new Button(button.getContext());

                    buttonViews.add(customButton);

                    // A custom button notifies listeners with spec.which, then dismisses, as a
                    // standard button does through onClick.
                    customButton.setOnClickListener((v) -> onCustomButtonClick(spec, v));

                    customButton.setText(spec.text);
                    customButton.setTextColor(button.getTextColors());
                    customButton.setBackgroundResource(R.drawable.dialog_button_holo_light);

                    if (layoutParams != null)
                        customButton.setLayoutParams(layoutParams);

                    if (!fillButtonWidth){
                        customButton.setPadding(50, customButton.getPaddingTop(), 50, customButton.getPaddingBottom());
                    }

                    if (spec.index != null) {
                        linearLayout.addView(customButton, spec.index);
                    } else {
                        linearLayout.addView(customButton);
                    }

                }

            }
        }

        // Exceptions from the post-layout hook or the view listener cancel the dialog instead of
        // reaching the setter that called refreshViews.
        try {
            onPostLayout(rootView);
            if (viewListener != null)
                viewListener.afterLayout(this, rootView);
        } catch (Exception e) {
            e.printStackTrace();

            cancel();
        }
    }

    /**
     * Hides the keyboard from the input if it has focus, otherwise from whatever view holds focus
     * in the activity, and clears that focus. Does nothing once the activity is finishing.
     */
    protected void hideKeyboard() {

        View view = getInputView();

        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (view == null || !view.hasFocus())
            view = null;

        if (view == null)
            view = activity.getCurrentFocus();

        if (view != null) {

            ViewUtils.hideKeyboardFrom(view);

            view.clearFocus();
        }

        // A second attempt runs after 200 ms and hides only if the keyboard is still open. It uses
        // its own Handler, so the cleanup in onDestroy does not remove it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboardSafely(activity), 200);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * With dismissOnStop set, the dialog closes as soon as the fragment pauses, for example when
     * another activity comes to the front.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (dismissOnStop)
            dismiss();
    }

    public Boolean getCheckboxChecked() {
        return checkboxChecked;
    }

    /**
     * Returns the buttons in the order positive, negative, neutral, skipping missing and hidden
     * ones; the stacked layout keeps this order.
     */
    public List<Button> getVisibleButtons() {

        List<Button> buttons = new ArrayList<Button>();

        final View positiveButton = getButton(Dialog.BUTTON_POSITIVE);

        if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE) {
            buttons.add((Button) positiveButton);
        }

        final View negativeButton = getButton(Dialog.BUTTON_NEGATIVE);

        if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE) {
            buttons.add((Button) negativeButton);
        }

        final View neutralButton = getButton(Dialog.BUTTON_NEUTRAL);

        if (neutralButton != null && neutralButton.getVisibility() == View.VISIBLE) {
            buttons.add((Button) neutralButton);
        }

        return buttons;
    }

    /**
     * Negative values are the DialogInterface button constants (-1 positive, -2 negative, -3
     * neutral) and are looked up on the AlertDialog. Non-negative values index buttonViews, so 0
     * is the first custom button of the last rebuild. Returns null while the dialog is not
     * showing.
     */
    public Button getButton(final int whichButton) {

        if (getDialog() == null || !getDialog().isShowing() || whichButton < 0 && getDialog().getButton(whichButton) == null)
            return null;
        else if (whichButton < 0)
            return getDialog().getButton(whichButton);
        else if (buttonViews.size() > whichButton)
            return buttonViews.get(whichButton);
        else
            return null;

    }

    /**
     * Before the dialog exists, only the field changes, and onCreateDialog reads it. While
     * showing, the visible button is updated; null hides it, and a later non-null text does not
     * make it visible again. The other two text setters follow the same rules.
     */
    public CommonDialog setNeutralButtonText(final String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;

        if (getDialog() != null && getDialog().isShowing()) {

            if (getDialog().getButton(Dialog.BUTTON_NEUTRAL) != null) {

                if (neutralButtonText != null)
                    getDialog().getButton(Dialog.BUTTON_NEUTRAL).setText(neutralButtonText);
                else
                    getDialog().getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }

        }

        return this;
    }

    /**
     * Narrowed to AlertDialog; it returns the field set in onCreateDialog rather than the
     * superclass's dialog.
     */
    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    public CommonDialog setNegativeButtonText(final String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;

        if (getDialog() != null && getDialog().isShowing()) {

            if (getDialog().getButton(Dialog.BUTTON_NEGATIVE) != null) {

                if (negativeButtonText != null)
                    getDialog().getButton(Dialog.BUTTON_NEGATIVE).setText(negativeButtonText);
                else
                    getDialog().getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }

        }

        return this;
    }

    public CommonDialog setPositiveButtonText(final String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;

        if (getDialog() != null && getDialog().isShowing()) {

            if (getDialog().getButton(Dialog.BUTTON_POSITIVE) != null) {

                if (positiveButtonText != null)
                    getDialog().getButton(Dialog.BUTTON_POSITIVE).setText(positiveButtonText);
                else
                    getDialog().getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            }

        }

        return this;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Requires the fragment to be added and the window to be showing; unlike isShown, it ignores
     * the pending-show flag.
     */
    public boolean isDialogShowing() {
        return isAdded() && getDialog() != null && getDialog().isShowing();
    }

    /**
     * beforeLayout runs in every refreshViews pass before the button bar is rebuilt, and
     * afterLayout runs after it. An exception in afterLayout cancels the dialog.
     */
    public interface ViewCallback {
        void beforeLayout(CommonDialog dialog, View view);

        void afterLayout(CommonDialog dialog, View view);
    }

    /**
     * Click Handler
     */
    public interface ButtonClickListener {
        void onClick(CommonDialog dialog, int which);
    }

    /**
     * Receives every activity result delivered to this fragment, after the superclass has handled
     * it.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionResultListener {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface ResumeListener {
        void onResumed(CommonDialog dialog);
    }

    /**
     * Called from onCreateDialog right after the AlertDialog is built, before it is shown.
     */
    public interface DialogCreatedListener {
        void onDialogCreated(Dialog dialog);
    }

    /**
     * Given in pixels; it applies only to the indicator icon, not to the large icon.
     */
    public CommonDialog setIconSize(int pixels) {
        this.iconSize = pixels;

        refreshViews();

        return this;
    }

    /**
     * Accepts any icon type loadIcon understands; with refresh false, the icon is only stored.
     */
    protected CommonDialog setIcon(Object iconId) {
        return setIcon(iconId, true);
    }

    protected CommonDialog setIcon(Object iconId, boolean refresh) {

        this.icon = iconId;

        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setIcon(String imageURL) {

        this.icon = imageURL;

        refreshViews();

        return this;
    }

    /**
     * Only stored; it takes effect on the next refreshViews.
     */
    public CommonDialog setIconPadding(Integer iconPadding) {
        this.iconPadding = iconPadding;
        return this;
    }

    public CommonDialog setImageCallback(ImageLoader.ImageCallback callback) {
        this.imageCallback = callback;
        return this;
    }

    public CommonDialog setIcon(int drawableResId) {

        this.icon = drawableResId;

        refreshViews();

        return this;
    }

    /**
     * Keeps the large icon and the indicator exclusive: turning the large icon on hides the
     * indicator, and turning it off shows it again.
     */
    public CommonDialog setLargeIcon(boolean largeIcon, boolean refresh) {
        this.useLargeIcon = largeIcon;
        this.showIndicator = !largeIcon;

        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setLargeIcon(boolean largeIcon) {
        return setLargeIcon(largeIcon, true);
    }

    public CommonDialog setTitle(String text, boolean refresh) {
        this.title = text;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setTitle(String text) {
        return setTitle(text, true);
    }

    public CommonDialog setMessage(String text, boolean refresh) {
        this.message = text;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setMessage(String message) {
        return setMessage(message, true);
    }

    public CommonDialog setMessageJustification(int justification) {
        return setMessageJustification(justification, true);
    }

    public CommonDialog setMessageJustification(int justification, boolean refresh) {
        this.messageJustification = justification;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setLineSpacing(float multiplier, float extra) {

        return setLineSpacing(multiplier, extra, true);
    }

    public CommonDialog setLineSpacing(float multiplier, float extra, boolean refresh) {
        this.lineSpacingMultiplier = multiplier;
        this.lineSpacingExtra = extra;

        if (refresh)
            refreshViews();

        return this;
    }

    /**
     * A non-null text also enables input; null leaves inputEnabled as it was.
     */
    public CommonDialog setInputText(String text, boolean refresh) {
        this.inputText = text;
        if (text != null)
            this.inputEnabled = true;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setInputText(String text) {
        return setInputText(text, true);
    }

    /**
     * Any value from 0 up enables input, although refreshViews applies only values above 0. A
     * negative value changes nothing but the stored type.
     */
    public CommonDialog setInputType(int text, boolean refresh) {
        this.inputType = text;
        if (text >= 0)
            this.inputEnabled = true;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setInputType(int text) {
        return setInputType(text, true);
    }

    public CommonDialog setInputMaxLines(int maxLines, boolean refresh) {
        this.inputMaxLines = maxLines;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setInputMaxLines(int maxLines) {
        return setInputMaxLines(maxLines, true);
    }

    public CommonDialog setInputHint(String text, boolean refresh) {
        this.inputHint = text;
        if (text != null)
            this.inputEnabled = true;
        if (refresh)
            refreshViews();

        return this;
    }

    /** Shows the dialog again (LocationPickerDialog, after the user was told why it closed). */
    public void reshow(FragmentActivity activity) {
        showDialog(activity);
    }

    /** The input must match this pattern for the positive button to be enabled. */
    public CommonDialog setInputRegex(String regex) {
        this.inputRegex = regex;
        return this;
    }

    public CommonDialog setInputHint(String text) {
        return setInputHint(text, true);
    }

    public CommonDialog setCheckboxLabel(String text, boolean refresh) {
        this.checkboxLabel = text;
        if (refresh)
            refreshViews();

        return this;
    }

    public CommonDialog setCheckboxLabel(String text) {
        return setCheckboxLabel(text, true);
    }

    /**
     * Only stored; the label toggle is wired on the next refreshViews.
     */
    public CommonDialog setCheckboxEnabled(boolean enabled) {
        this.checkboxEnabled = enabled;
        return this;
    }

    /**
     * The unit is a TypedValue COMPLEX_UNIT_* value. Both are only stored and take effect on the
     * next refresh.
     */
    public CommonDialog setButtonTextSize(int unit, Float sizeUnits) {
        this.buttonTextSize = sizeUnits;
        this.buttonTextSizeUnit = unit;

        return this;
    }

    /**
     * On standard button clicks, this listener runs before the ButtonClickListeners; custom
     * buttons never reach it.
     */
    public CommonDialog setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;

        return this;
    }

    /**
     * Toggles the container directly, without a full refresh. Before the view exists, only the
     * flag changes.
     */
    public CommonDialog setCheckboxVisible(boolean visible) {
        this.checkboxVisible = visible;

        if (getCheckboxContainer() != null)
            getCheckboxContainer().setVisibility(visible ? View.VISIBLE : View.GONE);

        return this;
    }

    /**
     * Add a click listener for when buttons are clicked
     *
     * @param listener listener to be called
     * @return this dialog for call chaining
     */

    public CommonDialog addButtonListener(ButtonClickListener listener) {
        if (listener != null) {
            buttonClickListeners.add(listener);
        }

        return this;
    }

    public CommonDialog addButtonListeners(List<ButtonClickListener> listeners) {

        for (ButtonClickListener buttonClickListener : listeners) {
            addButtonListener(buttonClickListener);
        }

        return this;
    }

    /**
     * Hands the listeners over: it returns a copy and empties this dialog's list, so clicks here
     * no longer reach them. Passing the copy to setButtonClickListeners on another dialog moves
     * them there.
     */
    public List<ButtonClickListener> takeButtonListeners() {

        final List<ButtonClickListener> cloned = new ArrayList<>(buttonClickListeners);

        buttonClickListeners.clear();

        return cloned;
    }

    public CommonDialog setViewListener(ViewCallback listener) {

        this.viewListener = listener;

        return this;
    }

    public CommonDialog setShowIndicator(boolean show) {

        this.showIndicator = show;

        return this;
    }

    public CommonDialog setDismissOnStop(final boolean dismissOnStop) {

        this.dismissOnStop = dismissOnStop;

        return this;
    }

    /**
     * Replaces all dismiss listeners with this one, whereas addDismissListener appends unless an
     * equal listener is already present.
     */
    public CommonDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.clear();
        dismissListeners.add(listener);

        return this;
    }

    /**
     * Dismiss listeners run from onDismiss only while the activity is neither finishing nor
     * destroyed.
     */
    public boolean addDismissListener(DialogInterface.OnDismissListener listener) {
        if (dismissListeners.contains(listener)) {
            return false;
        }

        dismissListeners.add(listener);

        return true;
    }

    /**
     * Clears the added cancel listeners. The given listener is set directly on the dialog, now if
     * it exists, and again in onDialogShow.
     */
    public CommonDialog setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
        cancelListeners.clear();

        if (getDialog() != null) {
            getDialog().setOnCancelListener(this.cancelListener);
        }

        return this;
    }

    public boolean addCancelListener(OnCancelListener listener) {
        if (cancelListeners.contains(listener)) {
            return false;
        }

        cancelListeners.add(listener);

        return true;
    }

    /**
     * Replaces every show listener; null entries are skipped when the listeners run.
     */
    public CommonDialog setShowListener(OnShowListener listener) {
        showListeners.clear();
        showListeners.add(listener);

        return this;
    }

    public boolean addShowListener(OnShowListener listener) {
        if (showListeners.contains(listener)) {
            return false;
        }

        showListeners.add(listener);

        return true;
    }

    public CommonDialog addActivityResultListener(ActivityResultListener listener) {

        if (listener != null) {
            activityResultListeners.add(listener);
        }

        return this;
    }

    public CommonDialog addResumeListener(ResumeListener listener) {

        if (listener != null) {
            resumeListeners.add(listener);
        }

        return this;
    }

    /**
     * Has an effect only if added before onCreateDialog runs, since that is the only caller.
     */
    public boolean addDialogCreatedListener(DialogCreatedListener listener) {

        if (dialogCreatedListeners.contains(listener)) {
            return false;
        }

        dialogCreatedListeners.add(listener);

        return true;
    }

    public CommonDialog addPermissionListener(PermissionResultListener listener) {

        if (listener != null) {
            permissionListeners.add(listener);
        }

        return this;
    }

    public CommonDialog setForceStackButtons(final boolean stack) {
        this.forceStackButtons = stack;

        return this;
    }

    public CommonDialog setVerticalButtons(boolean verticalButtons) {

        this.verticalButtons = verticalButtons;

        return this;
    }

    /**
     * Stores the large-icon flag and hides the indicator without refreshing the views.
     */
    public CommonDialog enableLargeIcon(){

        return setLargeIcon2(true);
    }

    /**
     * Uses a LinkMovementMethod for the message text and switches it to HTML.
     */
    public CommonDialog enableLinks() {
        return setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Sets the movement method for the message text and switches it to HTML.
     */
    public CommonDialog setMovementMethod(MovementMethod method) {
        this.setContentType(ContentType.HTML);
        this.movementMethod = method;
        return this;
    }

    /**
     * Sets a listener for link clicks in the message text and switches it to HTML.
     *
     * @param listener listener to be called when a link is clicked
     * @return this dialog for call chaining
     */

    public CommonDialog setLinkListener(ClickableLinkMovement.LinkClickListener listener) {
        // Clearing the method makes refreshViews build a ClickableLinkMovement for the listener.
        this.movementMethod = null;
        this.linkListener = listener;
        return setContentType(ContentType.HTML);
    }

    /**
     * Sets the content type for this inputDialog... TEXT or HTML
     *
     * @param type ContentType (TEXT or HTML)
     * @return this dialog for call chaining
     */
    public CommonDialog setContentType(ContentType type) {
        this.contentType = type;
        return this;
    }

    public CommonDialog setMessageTextSize(int unit, Float size) {
        this.messageTextSize = size;
        this.messageTextSizeUnit = unit;

        return this;
    }

    public CommonDialog setMessageTextSize(Float size) {
        this.messageTextSize = size;
        this.messageTextSizeUnit = null;

        return this;
    }

    /**
     * Acts only while the dialog is showing; a call made before show is dropped, not stored.
     */
    public CommonDialog setPositiveButtonVisible(final boolean visible) {

        if (getDialog() != null && getDialog().isShowing()) {

            if (getDialog().getButton(Dialog.BUTTON_POSITIVE) != null) {

                getDialog().getButton(Dialog.BUTTON_POSITIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        return this;
    }

    public CommonDialog setNegativeButtonVisible(final boolean visible) {

        if (getDialog() != null && getDialog().isShowing()) {

            if (getDialog().getButton(Dialog.BUTTON_NEGATIVE) != null) {

                getDialog().getButton(Dialog.BUTTON_NEGATIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        return this;
    }

    public CommonDialog setNeutralButtonVisible(final boolean visible) {

        if (getDialog() != null && getDialog().isShowing()) {

            if (getDialog().getButton(Dialog.BUTTON_NEUTRAL) != null) {

                getDialog().getButton(Dialog.BUTTON_NEUTRAL).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        return this;
    }

    public boolean hasInput() {
        return inputEnabled;
    }

    public CommonDialog setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;

        return this;
    }

    public CommonDialog setCancelableOnTouchOutside(final boolean cancelableOnTouchOutside) {
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);
        }

        return this;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public CommonDialog setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    /**
     * Turning the keyboard on also turns on autofocus, because refreshViews opens the keyboard
     * only inside its autofocus branch.
     */
    public CommonDialog setShowKeyboard(boolean showKeyboard) {

        this.showKeyboard = showKeyboard;

        if (showKeyboard) {
            this.autoFocus = true;
        }

        return this;
    }

    public CommonDialog setContentLayout(int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    /**
     * A null loader is replaced by a new ImageLoader(getContext()), but only when getContext() is non-null.
     */
    public CommonDialog setImageLoader(ImageLoader loader) {

        if (loader == null && getContext() != null)
            loader = new ImageLoader(getContext());

        this.imageLoader = loader;

        return this;
    }

    /**
     * Before the helper exists, only the flag is stored, and refreshViews registers later if it is
     * still true.
     */
    public CommonDialog setKeyboardVisible(boolean visible) {
        this.keyboardVisible = visible;

        if (keyboardHelper == null || getContentView() == null)
            return this;

        if (visible)
            keyboardHelper.register(this);
        else
            keyboardHelper.unregister();

        return this;
    }

    public CommonDialog setLockOrientation(boolean lockOrientation) {
        this.lockOrientation = lockOrientation;
        return this;
    }

    public boolean isShown() {
        // The showing flag covers the gap between show and the dialog window actually showing.
        return showing || isDialogShowing();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // showing is set before the super call so isShown() is already true while the dialog is on
        // its way up. onDismiss and onDestroy clear it.
        this.showing = true;
        super.show(manager, tag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Compares screen height with width: 1920 by 1080 gives about 1.78, which clears the flag,
        // while 1280 by 800 gives 1.6 and keeps it. In landscape the ratio is below 1.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        // Tall screens do not track the keyboard
        if ((float) size.y / size.x >= 1.7f) {
            keyboardVisible = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (ActivityResultListener listener : activityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resume listeners run only while the dialog counts as shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isShown())
            for (ResumeListener listener : resumeListeners) {
                listener.onResumed(this);
            }
    }

    /**
     * Window options are applied here because the dialog window exists by onStart; calls to
     * applyWindowOptions from setters before then do nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyWindowOptions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        for (PermissionResultListener listener : permissionListeners) {
            listener.onPermissionResult(requestCode, permissions, results);
        }
    }

    /**
     * Hides the keyboard before the superclass handles the cancel, then runs the added cancel
     * listeners with the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        final EditText text = getInputView();

        if (text != null)
            ViewUtils.hideKeyboardFrom(text);
        else
            ViewUtils.hideKeyboard(getActivity());

        super.onCancel(dialog);

        if (!cancelListeners.isEmpty()) {
            for (OnCancelListener listener : cancelListeners) {
                listener.onCancel(dialog);
            }
        }
    }

    /**
     * The showing flag is cleared first, so isShown is already false while the dismiss listeners
     * run.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        showing = false;
        final Activity activity = getActivity();

        hideKeyboard();

        if (!dismissListeners.isEmpty() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            for (OnDismissListener listener : dismissListeners) {
                listener.onDismiss(dialog);
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * Final, so subclasses react through onButtonClicked. Only the standard buttons reach this
     * method; with autoDismiss off, it does not call dismiss.
     */
    @Override
    public final void onClick(DialogInterface di, int which) {

        if (clickListener != null) {
            clickListener.onClick(di, which);
        }

        notifyButtonClick(which);
        if (autoDismiss)
            dismiss();
    }

    /**
     * Sets the large-icon flag and hides the indicator whatever the argument is, without
     * refreshing the views.
     */
    public CommonDialog setLargeIcon2(boolean large) {

        this.useLargeIcon = large;

        return setShowIndicator(false);
    }

    /**
     * Shows or hides the indicator after a short delay when the keyboard state changes.
     */
    @Override
    public void onKeyboardStateChanged(int state) {
        if (getContentView() == null) {
            return;
        }

        final View indicator = getContentView().findViewById(R.id.indicator);

        if (indicator == null)
            return;

        // state is compared with View.VISIBLE, so only that value shows the indicator; any other
        // value hides it. Either way, the change happens after 300 ms.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                indicator.setVisibility(state == View.VISIBLE ? View.VISIBLE : View.GONE);

            }
        };

        handler.postDelayed(hideRunnable, 300);
    }

    /**
     * TEXT and a null content type both show the message as plain text; only HTML parses markup.
     */
    public enum ContentType {
        TEXT,
        HTML
    }

    /**
     * Positions map to positive, negative and neutral, and missing positions are cleared:
     * setButtonTexts("OK") removes the other two, and a call with no arguments clears all three.
     */
    public CommonDialog setButtonTexts(String... text) {

        if (text != null && text.length > 0)
            setPositiveButtonText(text[0]);
        else setPositiveButtonText(null);

        if (text != null && text.length > 1)
            setNegativeButtonText(text[1]);
        else setNegativeButtonText(null);

        if (text != null && text.length > 2)
            setNeutralButtonText(text[2]);
        else setNeutralButtonText(null);

        return this;
    }

    /**
     * Values other than the three button constants are ignored.
     */
    public CommonDialog setButtonText(int which, String text) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                return setPositiveButtonText(text);
            case Dialog.BUTTON_NEGATIVE:
                return setNegativeButtonText(text);
            case Dialog.BUTTON_NEUTRAL:
                return setNeutralButtonText(text);
        }
        return this;
    }

    public CommonDialog setButtonVisible(int which, boolean visible) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                return setPositiveButtonVisible(visible);
            case Dialog.BUTTON_NEGATIVE:
                return setNegativeButtonVisible(visible);
            case Dialog.BUTTON_NEUTRAL:
                return setNeutralButtonVisible(visible);
        }
        return this;
    }

    public CommonDialog makeNotCancelable() {
        setCancelable(false);
        return this;
    }

    /**
     * Stores the flag for onCreateDialog and onDialogShow, and updates an existing AlertDialog
     * directly.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;

        if (getDialog() != null) {
            getDialog().setCancelable(cancelable);
        }
    }

    /**
     * Part of DialogInterface; it does nothing before the dialog exists.
     */
    @Override
    public void cancel() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Releases the shared state: clears showing, unregisters the keyboard helper, restores a
     * locked orientation and drops every pending indicator update.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        showing = false;

        if (keyboardHelper != null) {
            keyboardHelper.unregister();
        }

        if (orientationLocked)
            restoreOrientation();

        handler.removeCallbacksAndMessages(null);
    }


    // ---- Other names the callers use for the setters above, and the window options ----

    boolean autoDismiss = true;
    /**
     * Read by allowConfigurationChange.
     */
    boolean persistent = false;
    boolean dismissOnBackPress = true;
    boolean titleHighlighted = false;
    Float contentWidth;
    Integer marginTop;
    /**
     * A DialogInterface.BUTTON_* value, or null for none.
     */
    Integer defaultButton;
    /**
     * Enabled states keyed by which value, kept so that applyWindowOptions can set them again on
     * each start once the buttons exist.
     */
    final java.util.Map<Integer, Boolean> buttonsEnabled = new java.util.HashMap<>();

    /** Same listener type as ButtonClickListener, under the names some callers use. */
    public interface DialogClickListener extends ButtonClickListener {
    }

    public interface OnButtonClickListener extends ButtonClickListener {
    }

    public interface OnClickedListener extends ButtonClickListener {
    }

    public CommonDialog setTitleText(String text) {
        return setTitle(text);
    }

    public CommonDialog setIconSource(Object icon) {
        return setIcon(icon);
    }

    public CommonDialog setIconObject(Object icon) {
        return setIcon(icon);
    }

    /** Hides the icon (shows the one set again when visible). */
    public CommonDialog setIconVisible(boolean visible) {
        // Hiding clears the stored icon and the indicator flag; passing true only refreshes the
        // views and leaves both as they are.
        if (!visible) {
            icon = null;
            showIndicator = false;
        }
        refreshViews();
        return this;
    }

    public CommonDialog setPositiveButton(String text) {
        return setPositiveButtonText(text);
    }

    public CommonDialog setNegativeButton(String text) {
        return setNegativeButtonText(text);
    }

    public CommonDialog setNeutralButton(String text) {
        return setNeutralButtonText(text);
    }

    /** The neutral button's text, and an icon drawn before it (none for 0 or less). */
    public CommonDialog setNeutralButton(String text, int iconResId) {
        // Stored for applyWindowOptions, which draws the icon only for values above 0.
        this.neutralIconRes = iconResId;
        setNeutralButtonText(text);
        applyWindowOptions();
        return this;
    }

    /** Window flags (WindowManager.LayoutParams FLAG_*) added to the dialog's window. */
    public CommonDialog setFlags(int flags) {
        this.windowFlags = flags;
        applyWindowOptions();
        return this;
    }

    /** Adds a button after the three standard ones; a click tells the listeners which. */
    public CommonDialog addButton(String text, int which) {
        // The spec's which is the value listeners receive on click. The button's view appears on
        // the next vertical rebuild, which any custom button triggers.
        ButtonSpec<Object, Object, Object> spec = new ButtonSpec<>(null, null, null);
        spec.text = text;
        spec.which = which;
        customButtons.add(spec);
        refreshViews();
        return this;
    }

    public CommonDialog setButton(String text, int which) {
        return setButtonText(which, text);
    }

    public boolean isCheckboxChecked() {
        CheckBox box = getCheckBox();
        // Reads the live box when it exists, otherwise the stored value, with null counting as
        // unchecked.
        return box != null ? box.isChecked() : checkboxChecked != null && checkboxChecked;
    }

    /** Removes the three buttons. */
    public CommonDialog withoutButtons() {
        return setButtonTexts();
    }

    /**
     * Stored so that applyWindowOptions reapplies it on each start, and applied at once if
     * getButton finds the button now.
     */
    public CommonDialog setButtonEnabled(int which, boolean enabled) {
        buttonsEnabled.put(which, enabled);
        Button button = getButton(which);
        if (button != null)
            button.setEnabled(enabled);
        return this;
    }

    public CommonDialog setCheckboxText(String text) {
        return setCheckboxLabel(text);
    }

    public CommonDialog setCheckboxChecked(boolean checked) {
        this.checkboxChecked = checked;
        refreshViews();
        return this;
    }

    public CommonDialog setHtmlEnabled(boolean html) {
        return setContentType(html ? ContentType.HTML : ContentType.TEXT);
    }

    public CommonDialog setMessageMovementMethod(MovementMethod method) {
        return setMovementMethod(method);
    }

    public CommonDialog setOnLinkClickListener(ClickableLinkMovement.LinkClickListener listener) {
        return setLinkListener(listener);
    }

    public CommonDialog setStackedButtons(boolean stacked) {
        return setVerticalButtons(stacked);
    }

    public CommonDialog setCanceledOnTouchOutside(boolean cancel) {
        return setCancelableOnTouchOutside(cancel);
    }

    public CommonDialog setCancelOnTouchOutside(boolean cancel) {
        return setCancelableOnTouchOutside(cancel);
    }

    public CommonDialog setCloseOnTouchOutside(boolean close) {
        return setCancelableOnTouchOutside(close);
    }

    public CommonDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public boolean isShowing() {
        return isDialogShowing();
    }

    public CommonDialog setOnShowListener(OnShowListener listener) {
        return setShowListener(listener);
    }

    public CommonDialog addOnShowListener(OnShowListener listener) {
        addShowListener(listener);
        return this;
    }

    public CommonDialog setOnDismissListener(OnDismissListener listener) {
        return setDismissListener(listener);
    }

    public CommonDialog setOnCancelListener(OnCancelListener listener) {
        return setCancelListener(listener);
    }

    public CommonDialog addOnCancelListener(OnCancelListener listener) {
        addCancelListener(listener);
        return this;
    }

    public CommonDialog addOnClickListener(ButtonClickListener listener) {
        return addButtonListener(listener);
    }

    public CommonDialog setOnButtonClickListener(ButtonClickListener listener) {
        return addButtonListener(listener);
    }

    public CommonDialog setDialogClickListener(ButtonClickListener listener) {
        return addButtonListener(listener);
    }

    public CommonDialog setOnClickListener(ButtonClickListener listener) {
        return addButtonListener(listener);
    }

    /** Adds the button listeners to those the dialog already has (such as its creator's). */
    public CommonDialog setButtonClickListeners(List<ButtonClickListener> listeners) {
        return listeners == null ? this : addButtonListeners(listeners);
    }

    /** Runs a button's click (hook and listeners) without closing the dialog. */
    public void performButtonClick(int which) {
        notifyButtonClick(which);
    }

    /** Whether a button click closes the dialog (it does by default). */
    public CommonDialog setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /** A persistent dialog stays open through configuration changes. */
    public CommonDialog setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    /** Whether the back key closes the dialog (it does by default). */
    public CommonDialog setDismissOnBackPress(boolean dismiss) {
        this.dismissOnBackPress = dismiss;
        applyWindowOptions();
        return this;
    }

    /** The width of the dialog's window, in pixels. */
    public CommonDialog setContentWidth(float pixels) {
        this.contentWidth = pixels;
        applyWindowOptions();
        return this;
    }

    public CommonDialog setWidth(float pixels) {
        return setContentWidth(pixels);
    }

    /** A window nine tenths of the screen wide. */
    public CommonDialog applyWideLayout() {
        // For example, a display 1080 pixels wide gives 972. Uses the system display metrics, not
        // the activity's.
        return setContentWidth(0.9f * Resources.getSystem().getDisplayMetrics().widthPixels);
    }

    /** Back to the default look: the window's own width and side by side buttons. */
    public CommonDialog applyDefaultStyle() {
        // Takes effect on the next applyWindowOptions and refreshViews; neither is called here.
        this.contentWidth = null;
        this.verticalButtons = false;
        return this;
    }

    public CommonDialog applyStyle() {
        return applyDefaultStyle();
    }

    /** Places the window this many pixels below the top of the screen. */
    public CommonDialog setMarginTop(int pixels) {
        this.marginTop = pixels;
        applyWindowOptions();
        return this;
    }

    /** Shows the title in the theme's accent colour. */
    public CommonDialog setTitleHighlighted(boolean highlighted) {
        this.titleHighlighted = highlighted;
        applyWindowOptions();
        return this;
    }

    int windowFlags;
    int neutralIconRes;

    /** The button that gets the focus when the dialog shows (a DialogInterface.BUTTON_* value). */
    public CommonDialog setDefaultButton(int which) {
        this.defaultButton = which;
        applyWindowOptions();
        return this;
    }

    /** Applies the window options above to the dialog once it shows. */
    void applyWindowOptions() {
        // Returns early before the window exists; onStart calls this again once it does.
        final Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null)
            return;
        Window window = dialog.getWindow();
        // The width is rounded to whole pixels, so 971.6 becomes 972; the height wraps the
        // content.
        if (contentWidth != null)
            window.setLayout(Math.round(contentWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        if (marginTop != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Pins the window to the top centre and moves it down by marginTop pixels.
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = marginTop;
            window.setAttributes(params);
        }
        // Returning true consumes the key, so back is blocked only while dismissOnBackPress is
        // false; the lambda reads the field at key time. This replaces any key listener set on the
        // dialog earlier.
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == android.view.KeyEvent.KEYCODE_BACK && !dismissOnBackPress);
        for (java.util.Map.Entry<Integer, Boolean> entry : buttonsEnabled.entrySet()) {
            Button button = getButton(entry.getKey());
            if (button != null)
                button.setEnabled(entry.getValue());
        }
        if (defaultButton != null) {
            Button button = getButton(defaultButton);
            if (button != null)
                button.requestFocus();
        }
        // Flags are only ever added here, so setFlags(0) leaves earlier flags on the window.
        if (windowFlags != 0)
            window.addFlags(windowFlags);
        if (neutralIconRes > 0) {
            Button neutral = getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutral != null)
                neutral.setCompoundDrawablesWithIntrinsicBounds(neutralIconRes, 0, 0, 0);
        }
        // The accent colour is applied only when the theme resolves colorAccent; setting
        // highlighted back to false does not restore the previous colour.
        TextView titleView = getTitleView();
        if (titleHighlighted && titleView != null) {
            TypedValue accent = new TypedValue();
            if (titleView.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true))
                titleView.setTextColor(accent.data);
        }
    }

    /** Turns the links of the message on or off. */
    public class Controller {
        /**
         * Disabling parks the current link listener and swaps in one that ignores clicks; enabling
         * restores the parked one. A second disable keeps the listener parked first, and with no
         * link listener set, nothing changes.
         */
        public void setEnabled(boolean enabled) {
            if (!enabled && linkListener != null && disabledLinkListener == null) {
                disabledLinkListener = linkListener;
                linkListener = (text, info, url) -> {
                };
            } else if (enabled && disabledLinkListener != null) {
                linkListener = disabledLinkListener;
                disabledLinkListener = null;
            }
            refreshViews();
        }
    }

    /**
     * Non-null only while links are disabled through the Controller.
     */
    ClickableLinkMovement.LinkClickListener disabledLinkListener;

    /**
     * Each call returns a new Controller, but all of them work on this dialog's fields.
     */
    public Controller getController() {
        return new Controller();
    }

    public void show(FragmentActivity activity) {
        showDialog(activity);
    }

    /** A plain alert with one button that closes it. */
    public static Dialog showAlert(Activity activity, int titleRes, int messageRes, int buttonRes) {
        // Built with the platform AlertDialog rather than this fragment; the null button listener
        // means a click only closes it.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * A yes/no question. The clicks go to the activity when it listens for dialog clicks; otherwise
     * yes finishes the activity and no only closes the question.
     */
    public static Dialog showConfirm(Activity activity, int titleRes, int messageRes, int yesRes, int noRes) {
        // An activity that implements DialogInterface.OnClickListener receives both buttons'
        // clicks, with which set to BUTTON_POSITIVE or BUTTON_NEGATIVE.
        DialogInterface.OnClickListener listener = activity instanceof DialogInterface.OnClickListener
                ? (DialogInterface.OnClickListener) activity
                : (d, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        activity.finish();
                };
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(yesRes, listener)
                .setNegativeButton(noRes, listener)
                .create();
        dialog.show();
        return dialog;
    }

    // Names the dialogs of the home screens (QcmExportDialog, BasePackageDialog, ...) call.
    public String getStringById(int resId) {
        // Returns null once the fragment is detached from its activity.
        return getActivity() != null ? getActivity().getString(resId) : null;
    }

    protected FragmentActivity getHostActivity() {
        return getActivity();
    }

    protected android.content.Context getHostContext() {
        return getHostActivity();
    }

    /**
     * A fragment with no activity counts as finishing.
     */
    public boolean isHostFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    public AlertDialog getAlertDialog() {
        return getDialog();
    }


    /** Expanded: the window takes the screen's whole width; else its own width. */
    public CommonDialog setExpanded(boolean expanded) {
        // Full width uses the system display's width in pixels; false returns the window to its
        // own width.
        this.contentWidth = expanded ? (float) android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels : null;
        applyWindowOptions();
        return this;
    }

    public CommonDialog setShowKeyboardFalse() {
        return setShowKeyboard(false);
    }

    /** Not dismissible: neither a touch outside nor the back key closes the dialog. */
    public CommonDialog setDismissible(boolean dismissible) {
        // Touch-outside and back are set separately; the cancelable flag itself stays as it was.
        setCancelableOnTouchOutside(dismissible);
        return setDismissOnBackPress(dismissible);
    }
}
