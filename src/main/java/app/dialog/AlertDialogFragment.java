package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.Surface;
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

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.ButtonBarLayout;
import androidx.fragment.app.e_2;
import androidx.fragment.app.j_2;
import androidx.fragment.app.w_2;

import app.cache.ButtonSpec;
import app.cache.ScaledBitmapListener;
import app.res.R;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.IconUtils;
import app.util.ViewUtils;
import app.widget.ClickableLinkMovement;
import app.widget.ImageLoader;
import app.widget.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogFragment extends e_2 implements DialogInterface.OnClickListener, KeyboardHelper.KeyboardStateListener, DialogInterface {

    /**
     * Button click listeners
     */
    final List<ButtonClickListener> buttonClickListeners = new ArrayList<ButtonClickListener>();
    protected Object icon;
    protected String title;
    protected String message;
    protected String inputText;
    protected String inputHint;
    protected String checkboxLabel;
    int layoutResId = R.layout.qdialog_default;
    /**
     * -1 means unset; only positive values reach the EditText.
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
    c_2 dialog;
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
    private Runnable hideRunnable;
    boolean keyboardVisible = false;
    boolean showIndicator = true;
    boolean lockOrientation = false;
    Handler handler = new Handler(Looper.getMainLooper());
    boolean keepScreenOn = false;
    boolean useLargeIcon = false;
    boolean fillButtonWidth = true;
    boolean forceStackButtons = true;
    final List<ButtonSpec> customButtons = new ArrayList<ButtonSpec>();
    List<Button> buttonViews = new ArrayList<Button>();
    boolean showing = false;
    /**
     * -1 means no orientation has been saved.
     */
    int savedOrientation = -1;
    boolean orientationLocked = false;
    boolean verticalButtons = false;

    @Override
    public void d1(Bundle savedInstanceState) {
        try {
            super.d1(savedInstanceState);

            // Setup is deferred by 50 ms and runs only if T0() holds at that point. Any exception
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

    private void setUpViewIfShown() {
        if (T0())
            setUpView();
    }

    private void setUpView() {

        final View view = getContentView();

        if (view == null)
            return;

        onBindView(view);
        refreshViews();

        if (!TextUtils.isEmpty(inputRegex))
            setupInputWatcher();

        final EditText text = getInputView();

        // The keyboard opens only for enabled input that is still empty.
        if (text != null && TextUtils.isEmpty(text.getText()) && inputEnabled)
            ViewUtils.showKeyboard(g0());


    }

    private static void hideKeyboardSafely(final j_2 activity) {
        if (ViewUtils.isKeyboardOpen(activity))
            ViewUtils.hideKeyboard(activity);
    }

    /**
     * While the keyboard is tracked as visible, lifting a finger on the field hides the indicator.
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
     * Listeners are notified even when dismiss is false.
     */
    public void dismissWithButton(final int which, boolean dismiss) {
        notifyButtonClick(which);
        if (dismiss) {
            dismiss();
        }
    }

    private void onCustomButtonClick(final ButtonSpec spec, View view) {
        notifyButtonClick(spec.which);
    }

    private void applyKeepScreenOn(Dialog dialog, boolean keepScreenOn) {
        if (dialog != null) {
            if (dialog.getWindow() != null && dialog.getWindow().getDecorView() != null)
                dialog.getWindow().getDecorView().setKeepScreenOn(keepScreenOn);

        }
    }

    /**
     * Applied now if the dialog exists, and applied again on show.
     */
    public AlertDialogFragment setKeepScreenOn2(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        applyKeepScreenOn(J2(), keepScreenOn);
        return this;
    }

    public CharSequence getMessageText() {
        if (getMessageView() == null || getMessageView().getText() == null)
            return message;
        else
            return getMessageView().getText();

    }

    public String getMessageString() {

        if (getMessageView() == null || getMessageView().getText() == null)
            return message;
        else
            return getMessageView().getText().toString();

    }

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
     * Returns null when there is no content view.
     */
    protected String getInputText() {
        return getInputView() != null ? getInputView().getText().toString() : null;
    }

    /**
     * The dialog's decor view is preferred; super.O0() is the fallback.
     */
    public View getContentView() {

        if (J2() != null && J2().getWindow() != null) {
            final View v = J2().getWindow().getDecorView();

            if (v != null)
                return v;
        }

        return super.O0();
    }

    /**
     * Falls back to the tag "QDialog" when L0() is empty.
     */
    public void showDialog(final j_2 activity) {
        String tag = L0();
        T2(activity.R0(), TextUtils.isEmpty(tag) ? "QDialog" : tag);
    }

    public void showDialog(final j_2 activity, String tag) {
        showDialog(activity, tag, null);
    }

    /**
     * Exceptions while showing are printed and swallowed, not passed to the caller.
     */
    public void showDialog(final j_2 activity, String tag, DialogInterface.OnShowListener listener) {
        try {
            if (listener != null)
                setShowListener(listener);

            T2(activity.R0(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void j1(Bundle savedInstanceState) {
        super.j1(savedInstanceState);

        // A recreated instance is dismissed instead of rebuilt. The values set through the setters
        // are not read back from the bundle here.
        if (savedInstanceState != null) {
            dismiss();
        } else {

            if (imageLoader == null) {
                imageLoader = new ImageLoader(Z(), 0, 0);

                if (icon != null) {
                    // An icon whose string form is all digits is used as a resource id for both
                    // the loading and the error image. A Drawable icon is turned into one bitmap
                    // that fills both slots.
                    if (TextUtils.isDigitsOnly(String.valueOf(icon))) {
                        Object iconO = icon instanceof CharSequence ? IconUtils.toInt(icon) : icon;

                        imageLoader.setLoadingImage((Integer) iconO);
                        imageLoader.setErrorImage((Integer) iconO);
                    }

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
     * Any configuration change dismisses the dialog unless allowConfigurationChange returns true.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!allowConfigurationChange(newConfig))
            dismiss();
    }

    protected boolean allowConfigurationChange(Configuration newConfig) {
        return false;
    }

    protected void onDialogReady(c_2 dialog, Bundle savedInstanceState) {

    }

    protected void onDialogShown(View view) {

    }

    protected void onBindView(View view) {

    }

    protected void onPreLayout(View view) {

    }

    protected void onPostLayout(View view) {

    }

    /**
     * The onButtonClicked hook runs before the registered listeners, which are called in the order
     * they were added.
     */
    protected void notifyButtonClick(int which) {

        onButtonClicked(J2(), which);

        if (!buttonClickListeners.isEmpty()) {
            for (ButtonClickListener listener : buttonClickListeners) {
                listener.onClick(this, which);
            }
        }

    }

    /**
     * The layout of the first visible button's parent decides the result. With no visible buttons,
     * the result is false.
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
    public Dialog L2(Bundle savedInstanceState) {

        // A layout is required. The default is qdialog_default, so this only fails after
        // setContentLayout(0).
        if (layoutResId == 0)
            throw new IllegalArgumentException("some layout should be define using setContentView for this inputDialog.");

        final c_2.a_2 builder = new c_2.a_2(Z());

        builder.p(layoutResId);

        // Only buttons with non-null text are created. All three route their clicks to this
        // fragment's onClick.
        if (positiveButtonText != null)
            builder.l(positiveButtonText, this);

        if (negativeButtonText != null)
            builder.i(negativeButtonText, this);

        if (neutralButtonText != null)
            builder.j(neutralButtonText, this);

        dialog = builder.a();

        // Created-listeners run before cancel flags and the show listener are applied, so any of
        // these they set on the dialog are overwritten below.
        for (DialogCreatedListener dialogCreatedListener : dialogCreatedListeners) {
            dialogCreatedListener.onDialogCreated(dialog);
        }

        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);

        dialog.setCancelable(cancelable);

        // The dialog's own show listener is taken here. Outside listeners go through
        // showListeners, because setting another one on the dialog would replace this call.
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                onDialogShow(dialog);
            }
        });

        if (lockOrientation)
            lockScreenOrientation();

        final Window w = dialog.getWindow();

        if (w != null) {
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
     * cancelListener and cancelable are applied again once the dialog is visible. An exception
     * from onDialogShown or any show listener cancels the dialog.
     */
    private void onDialogShow(DialogInterface di) {
        if (U0() || Z() == null)
            return;

        if (keepScreenOn)
            applyKeepScreenOn(dialog, true);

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
     * savedOrientation and the flag are reset so o1 does not restore a second time.
     */
    void restoreOrientation() {
        final Activity activity = Z();

        if (activity == null)
            return;

        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    public int lockScreenOrientation() {
        return lockScreenOrientation(Z());
    }

    /**
     * Landscape is locked for rotation 90 or 270 and portrait otherwise. The activity's previous
     * requested orientation is stored for restoreOrientation and returned; with no activity, the
     * current savedOrientation is returned (-1 if nothing was saved).
     */
    public int lockScreenOrientation(Activity activity) {

        if (activity == null)
            return savedOrientation;

        int originalOrientation = activity.getRequestedOrientation();

        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {


            DeviceUtils.lockLandscape(activity);

        } else
            DeviceUtils.lockPortrait(activity);

        savedOrientation = originalOrientation;

        orientationLocked = true;

        return originalOrientation;
    }

    /**
     * Icons are tried in this order: Bitmap, Drawable, a positive numeric resource id, then any
     * other non-empty string loaded through imageLoader. A null icon hides the view.
     */
    private void loadIcon(ImageView imageView) {

        if (imageView == null)
            return;

        if (icon != null) {
            if (icon instanceof Bitmap) {
                // Pixel size is divided by density and then reduced by 8. For example, 96 px at
                // density 2.0 gives 48, then 40.
                int pixelSize = (int) ((float) D0().getDimensionPixelSize(R.dimen.my_dialog_icon_size) / D0().getDisplayMetrics().density);
                imageView.setImageBitmap(BitmapUtils.resize((Bitmap) icon, pixelSize - 8));
            } else if (icon instanceof Drawable) {
                imageView.setImageDrawable((Drawable) icon);
            } else if (TextUtils.isDigitsOnly(icon.toString()) && IconUtils.toInt(icon) > 0) {
                try {
                    imageView.setImageResource(IconUtils.toInt(icon));
                } catch (Exception e) {
                    // If setImageResource throws, the same id is loaded through the image loader
                    // instead.
                    getImageLoader().loadResource(IconUtils.toInt(icon), imageView, imageCallback);
                }
            } else if (!TextUtils.isEmpty(String.valueOf(icon)) && imageLoader != null) {

                int pixelSize = (int) ((float) D0().getDimensionPixelSize(R.dimen.my_dialog_icon_size) / D0().getDisplayMetrics().density);

                // With roundIcon set, the callback is wrapped in a ScaledBitmapListener sized as
                // above.
                imageLoader.loadUrl(String.valueOf(icon), imageView, roundIcon ? new ScaledBitmapListener(pixelSize - 8, imageCallback) : imageCallback);
            }

            if (iconPadding != null) {
                imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            }

        } else {
            imageView.setVisibility(View.GONE);
        }

    }

    private void setupInputWatcher() {
        final EditText text = getInputView();

        Button btnPositive = dialog.j(Dialog.BUTTON_POSITIVE);

        // An earlier watcher is removed first so repeated setups do not stack listeners on the
        // same field.
        if (inputWatcher != null)
            text.removeTextChangedListener(inputWatcher);

        if (btnPositive != null) {

            boolean validInitial = false;

            if (!TextUtils.isEmpty(inputText))
                validInitial = inputHint.matches(inputRegex);
            else if (!TextUtils.isEmpty(text.getText()))
                validInitial = text.getText().toString().matches(inputRegex);

            btnPositive.setEnabled(validInitial);

            if (text != null) {
                final Button positiveButton = btnPositive;

                // String.matches needs the whole text to match. With inputRegex "\\d+", "42"
                // enables the positive button and "4a" disables it.
                text.addTextChangedListener(inputWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    public final void refreshViews() {
        final View rootView = getContentView();

        // Nothing is applied until the dialog is shown. Setters called earlier only store their
        // values, and setUpView applies them later.
        if (rootView == null || U0() || Z() == null || !isShown()) {
            return;
        }

        final View indicator = getContentView().findViewById(R.id.indicator);
        final TextView titleView = (TextView) rootView.findViewById(R.id.my_dialog_title);
        final TextView messageView = (TextView) rootView.findViewById(R.id.my_dialog_message);
        final TextView checkboxLabelView = (TextView) rootView.findViewById(R.id.my_dialog_checkboxLabel);
        final ImageView iconView = (ImageView) rootView.findViewById(R.id.indicator_icon);
        final ImageView largeIconView = (ImageView) rootView.findViewById(R.id.my_dialog_icon);

        // Order: onPreLayout, then the fields, the keyboard helper, viewListener.beforeLayout,
        // button stacking, and finally onPostLayout with viewListener.afterLayout.
        onPreLayout(rootView);

        if (indicator != null) {
            indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        }

        if (titleView != null) {

            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (titleTextSize != null) {
                if (titleTextSizeUnit != null) {
                    messageView.setTextSize(titleTextSizeUnit, titleTextSize);
                } else {
                    titleView.setTextSize(titleTextSize / D0().getDisplayMetrics().density);
                }
            }

        }

        if (messageView != null) {

            // An empty or null message hides the view.
            if (!TextUtils.isEmpty(message)) {

                if (ContentType.HTML.equals(contentType)) {
                    messageView.setText(Html.fromHtml(message));

                    // A link listener wins over any stored movement method and builds a new
                    // ClickableLinkMovement on each refresh. Without one, a preset method is kept,
                    // or LinkMovementMethod is used.
                    if (linkListener != null)
                        movementMethod = new ClickableLinkMovement(linkListener, g0());
                    else if (movementMethod == null)
                        movementMethod = new LinkMovementMethod();

                    messageView.setMovementMethod(movementMethod);

                } else {
                    messageView.setText(message);
                }

            } else {
                messageView.setText(message);
                messageView.setVisibility(View.GONE);
            }

            if (messageTextSize != null) {
                if (messageTextSizeUnit != null) {
                    messageView.setTextSize(messageTextSizeUnit, messageTextSize);
                } else {
                    // With no unit, the size is divided by density and applied as SP. For example,
                    // 32f at density 2.0 gives 16sp.
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize / D0().getDisplayMetrics().density);
                }
            }

            if (messageJustification != null) {
                messageView.setJustificationMode(messageJustification);
            }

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
                    checkboxLabelView.setTextSize(checkboxLabelTextSize / D0().getDisplayMetrics().density);
                }
            }
        }

        final EditText input = getInputView();

        if (input != null) {
            input.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            input.setFocusable(inputEnabled);

            if (inputEnabled) {

                if (inputHint != null)
                    getInputView().setHint(inputHint);

                if (inputText != null)
                    input.setText(inputText);

                // Only positive values are applied. The -1 default, and also 0, leave the layout's
                // own input type; inputMaxLines follows the same rule.
                if (inputType > 0)
                    input.setInputType(inputType);

                if (inputMaxLines > 0) {
                    input.setMaxLines(inputMaxLines);
                }

                if (autoFocus) {
                    input.requestFocus();

                    if (showKeyboard)
                        ViewUtils.showKeyboard(Z());
                } else {
                    input.clearFocus();
                    ViewUtils.hideKeyboardFrom(input);
                }

                // The touch handler returns false, so the EditText still handles the touch itself.
                input.setOnTouchListener((view, motionEvent) -> onInputTouch(view, motionEvent));
            } else {
                input.setEnabled(false);
                ViewUtils.hideKeyboardFrom(input);
            }

            if (inputTextSize != null) {
                if (inputTextSizeUnit != null) {
                    input.setTextSize(inputTextSizeUnit, inputTextSize);
                } else {
                    input.setTextSize(inputTextSize / D0().getDisplayMetrics().density);
                }
            }

        }

        // The large icon uses my_dialog_icon. Otherwise the indicator icon is loaded and iconSize
        // is applied to it in pixels.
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

        final View checkboxContainer = getCheckboxContainer();

        if (checkboxContainer != null) {
            checkboxContainer.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);

            // Tapping the label toggles the box only when checkboxEnabled is set. The click
            // listener is replaced on every refresh.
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
            // A null checkboxChecked leaves whatever state the box already has.
            if (checkboxChecked != null)
                checkBox.setChecked(checkboxChecked);
        }

        final TextView positive = getButton(Dialog.BUTTON_POSITIVE);

        if (positive != null) {
            if (buttonTextSize != null) {
                if (buttonTextSizeUnit != null) {
                    positive.setTextSize(buttonTextSizeUnit, buttonTextSize);
                } else {
                    positive.setTextSize(buttonTextSize / D0().getDisplayMetrics().density);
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
                    negative.setTextSize(buttonTextSize / D0().getDisplayMetrics().density);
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
                    neutral.setTextSize(buttonTextSize / D0().getDisplayMetrics().density);
                }
            }

            if (neutralButtonTextColor != null) {
                neutral.setTextColor(neutralButtonTextColor);
            }

        }

        if (keyboardHelper == null)
            keyboardHelper = new KeyboardHelper(rootView);

        if (keyboardVisible)
            keyboardHelper.register(this);

        if (viewListener != null)
            viewListener.beforeLayout(this, rootView);

        // Stack the dialog buttons vertically and append the custom buttons
        if (verticalButtons || !customButtons.isEmpty() || isButtonBarVertical() && forceStackButtons) {

            List<Button> visibleButtons = getVisibleButtons();

            if (!visibleButtons.isEmpty()) {

                Button button = visibleButtons.get(0);

                ViewGroup buttonContainer = (ViewGroup) button.getParent();

                ViewGroup buttonBar = (ViewGroup) buttonContainer.getParent();

                // The bar is emptied and rebuilt around one vertical LinearLayout. The layout
                // reuses the container's LayoutParams, so the original container must sit in a
                // FrameLayout or this cast throws.
                buttonBar.removeAllViews();

                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) buttonContainer.getLayoutParams();
                containerParams.topMargin = 25;

                LinearLayout linearLayout = new LinearLayout(g0());
                linearLayout.setLayoutParams(containerParams);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                for (Button visibleButton : visibleButtons) {

                    buttonContainer.removeView(visibleButton);

                    linearLayout.addView(visibleButton);

                }

                buttonBar.addView(linearLayout);

                buttonBar.setPadding(buttonBar.getPaddingLeft(), buttonBar.getPaddingTop(),
                        buttonBar.getPaddingRight(), buttonBar.getPaddingBottom() + 30);

                LinearLayout.LayoutParams layoutParams = null;

                for (Button button1 : visibleButtons) {

                    // Every button has just been moved into linearLayout, so the first one
                    // supplies the params. That single LayoutParams object is then shared by all
                    // standard and custom buttons, and editing it changes every button at once.
                    if (layoutParams == null && button1.getParent() instanceof LinearLayout) {
                        layoutParams = (LinearLayout.LayoutParams) button1.getLayoutParams();

                        if (fillButtonWidth)
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.topMargin = 1;
                        layoutParams.bottomMargin = 1;
                        layoutParams.leftMargin = 15;
                        layoutParams.rightMargin = 15;
                    }

                    if (layoutParams != null) {
                        button1.setLayoutParams(layoutParams);
                        button1.setBackgroundResource(R.drawable.dialog_button_holo_light);

                        if (!fillButtonWidth){
                            button1.setPadding(50, button1.getPaddingTop(), 50, button1.getPaddingBottom());
                        }
                    }

                }

                // buttonViews holds only the custom buttons and is rebuilt on each pass. getButton
                // indexes it for non-negative values of which.
                buttonViews.clear();

                for (ButtonSpec spec : customButtons) {

                    Button button1 = new Button(button.getContext());

                    buttonViews.add(button1);

                    // A custom button only notifies listeners with spec.which and never dismisses.
                    // A standard button goes through onClick, which always dismisses.
                    button1.setOnClickListener((v) -> onCustomButtonClick(spec, v));

                    button1.setText(spec.text);
                    // Custom buttons copy their text colors from the first visible standard
                    // button.
                    button1.setTextColor(button.getTextColors());
                    button1.setBackgroundResource(R.drawable.dialog_button_holo_light);

                    if (layoutParams != null)
                        button1.setLayoutParams(layoutParams);

                    if (!fillButtonWidth){
                        button1.setPadding(50, button1.getPaddingTop(), 50, button1.getPaddingBottom());
                    }

                    // spec.index is a position in linearLayout, which already holds the standard
                    // buttons. It therefore counts them too: index 0 puts the custom button above
                    // all of them.
                    if (spec.index != null) {
                        linearLayout.addView(button1, spec.index);
                    } else {
                        linearLayout.addView(button1);
                    }

                }

            }
        }

        // An exception from onPostLayout or afterLayout cancels the dialog.
        try {
            onPostLayout(rootView);
            if (viewListener != null)
                viewListener.afterLayout(this, rootView);
        } catch (Exception e) {
            e.printStackTrace();

            cancel();
        }
    }

    protected void hideKeyboard() {

        View view = getInputView();

        j_2 activity = Z();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The input field is preferred only while it has focus. Otherwise whatever view currently
        // has focus in the activity is used.
        if (view == null || !view.hasFocus())
            view = null;

        if (view == null)
            view = activity.getCurrentFocus();

        if (view != null) {

            ViewUtils.hideKeyboardFrom(view);

            view.clearFocus();
        }

        // A second attempt runs after 200 ms and hides only if the keyboard is still open. It uses
        // its own Handler, so the cleanup in o1 does not remove it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboardSafely(activity), 200);
    }

    @Override
    public void r1() {
        super.r1();
    }

    @Override
    public void z1() {
        super.z1();

        // With dismissOnStop set, the dialog is dismissed here.
        if (dismissOnStop)
            dismiss();
    }

    /**
     * This returns the configured value, not the CheckBox's current state.
     */
    public Boolean getCheckboxChecked() {
        return checkboxChecked;
    }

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

    public Button getButton(final int whichButton) {

        // The Dialog.BUTTON_* constants are negative, so those values resolve to the dialog's own
        // buttons.
        if (J2() == null || !J2().isShowing() || J2().j(whichButton) == null)
            return null;
        else if (whichButton < 0)
            return J2().j(whichButton);
        else if (buttonViews.size() > whichButton)
            return buttonViews.get(whichButton);
        else
            return null;

    }

    public AlertDialogFragment setNeutralButtonText(final String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;

        if (J2() != null && J2().isShowing()) {

            if (J2().j(Dialog.BUTTON_NEUTRAL) != null) {

                if (neutralButtonText != null)
                    J2().j(Dialog.BUTTON_NEUTRAL).setText(neutralButtonText);
                else
                    J2().j(Dialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }

        }

        return this;
    }

    @Override
    public c_2 J2() {
        return dialog;
    }

    public AlertDialogFragment setNegativeButtonText(final String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;

        if (J2() != null && J2().isShowing()) {

            if (J2().j(Dialog.BUTTON_NEGATIVE) != null) {

                if (negativeButtonText != null)
                    J2().j(Dialog.BUTTON_NEGATIVE).setText(negativeButtonText);
                else
                    J2().j(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }

        }

        return this;
    }

    public AlertDialogFragment setPositiveButtonText(final String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;

        if (J2() != null && J2().isShowing()) {

            if (J2().j(Dialog.BUTTON_POSITIVE) != null) {

                if (positiveButtonText != null)
                    J2().j(Dialog.BUTTON_POSITIVE).setText(positiveButtonText);
                else
                    J2().j(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            }

        }

        return this;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isDialogShowing() {
        return T0() && J2() != null && J2().isShowing();
    }

    public interface ViewCallback {
        void beforeLayout(AlertDialogFragment dialog, View view);

        void afterLayout(AlertDialogFragment dialog, View view);
    }

    /**
     * Click Handler
     */
    public interface ButtonClickListener {
        void onClick(AlertDialogFragment dialog, int which);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionResultListener {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface ResumeListener {
        void onResumed(AlertDialogFragment dialog);
    }

    public interface DialogCreatedListener {
        void onDialogCreated(Dialog dialog);
    }

    public AlertDialogFragment setIconSize(int pixels) {
        this.iconSize = pixels;

        refreshViews();

        return this;
    }

    /**
     * icon may be a Bitmap, a Drawable, a resource id (number or digit string) or a URL string.
     */
    protected AlertDialogFragment setIcon(Object iconId) {
        return setIcon(iconId, true);
    }

    protected AlertDialogFragment setIcon(Object iconId, boolean refresh) {

        this.icon = iconId;

        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setIcon(String imageURL) {

        this.icon = imageURL;

        refreshViews();

        return this;
    }

    public AlertDialogFragment setIconPadding(Integer iconPadding) {
        this.iconPadding = iconPadding;
        return this;
    }

    public AlertDialogFragment setImageCallback(ImageLoader.ImageCallback callback) {
        this.imageCallback = callback;
        return this;
    }

    public AlertDialogFragment setIcon(int drawableResId) {

        this.icon = drawableResId;

        refreshViews();

        return this;
    }

    /**
     * A large icon also hides the indicator. setLargeIcon2 does the same without a refresh.
     */
    public AlertDialogFragment setLargeIcon(boolean largeIcon, boolean refresh) {
        this.useLargeIcon = largeIcon;
        this.showIndicator = !largeIcon;

        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setLargeIcon(boolean largeIcon) {
        return setLargeIcon(largeIcon, true);
    }

    public AlertDialogFragment setTitle(String text, boolean refresh) {
        this.title = text;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setTitle(String text) {
        return setTitle(text, true);
    }

    public AlertDialogFragment setMessage(String text, boolean refresh) {
        this.message = text;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setMessage(String message) {
        return setMessage(message, true);
    }

    public AlertDialogFragment setMessageJustification(int justification) {
        return setMessageJustification(justification, true);
    }

    public AlertDialogFragment setMessageJustification(int justification, boolean refresh) {
        this.messageJustification = justification;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setLineSpacing(float multiplier, float extra) {

        return setLineSpacing(multiplier, extra, true);
    }

    public AlertDialogFragment setLineSpacing(float multiplier, float extra, boolean refresh) {
        this.lineSpacingMultiplier = multiplier;
        this.lineSpacingExtra = extra;

        if (refresh)
            refreshViews();

        return this;
    }

    /**
     * A non-null text turns input on; null never turns it off.
     */
    public AlertDialogFragment setInputText(String text, boolean refresh) {
        this.inputText = text;
        if (text != null)
            this.inputEnabled = true;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setInputText(String text) {
        return setInputText(text, true);
    }

    public AlertDialogFragment setInputType(int text, boolean refresh) {
        this.inputType = text;
        if (text >= 0)
            this.inputEnabled = true;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setInputType(int text) {
        return setInputType(text, true);
    }

    public AlertDialogFragment setInputMaxLines(int maxLines, boolean refresh) {
        this.inputMaxLines = maxLines;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setInputMaxLines(int maxLines) {
        return setInputMaxLines(maxLines, true);
    }

    public AlertDialogFragment setInputHint(String text, boolean refresh) {
        this.inputHint = text;
        if (text != null)
            this.inputEnabled = true;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setInputHint(String text) {
        return setInputHint(text, true);
    }

    public AlertDialogFragment setCheckboxLabel(String text, boolean refresh) {
        this.checkboxLabel = text;
        if (refresh)
            refreshViews();

        return this;
    }

    public AlertDialogFragment setCheckboxLabel(String text) {
        return setCheckboxLabel(text, true);
    }

    public AlertDialogFragment setCheckboxEnabled(boolean enabled) {
        this.checkboxEnabled = enabled;
        return this;
    }

    public AlertDialogFragment setButtonTextSize(int unit, Float sizeUnits) {
        this.buttonTextSize = sizeUnits;
        this.buttonTextSizeUnit = unit;

        return this;
    }

    public AlertDialogFragment setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;

        return this;
    }

    public AlertDialogFragment setCheckboxVisible(boolean visible) {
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

    public AlertDialogFragment addButtonListener(ButtonClickListener listener) {
        if (listener != null) {
            buttonClickListeners.add(listener);
        }

        return this;
    }

    public AlertDialogFragment addButtonListeners(List<ButtonClickListener> listeners) {

        for (ButtonClickListener buttonClickListener : listeners) {
            addButtonListener(buttonClickListener);
        }

        return this;
    }

    /**
     * This returns a copy and empties this dialog's list, so the returned list can be handed to
     * addButtonListeners on another instance.
     */
    public List<ButtonClickListener> takeButtonListeners() {

        final List<ButtonClickListener> cloned = new ArrayList<>(buttonClickListeners);

        buttonClickListeners.clear();

        return cloned;
    }

    public AlertDialogFragment setViewListener(ViewCallback listener) {

        this.viewListener = listener;

        return this;
    }

    public AlertDialogFragment setShowIndicator(boolean show) {

        this.showIndicator = show;

        return this;
    }

    public AlertDialogFragment setDismissOnStop(final boolean dismissOnStop) {

        this.dismissOnStop = dismissOnStop;

        return this;
    }

    /**
     * This replaces all dismiss listeners with the one given.
     */
    public AlertDialogFragment setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.clear();
        dismissListeners.add(listener);

        return this;
    }

    /**
     * Duplicates, as judged by equals, are refused and return false.
     */
    public boolean addDismissListener(DialogInterface.OnDismissListener listener) {
        if (dismissListeners.contains(listener)) {
            return false;
        }

        dismissListeners.add(listener);

        return true;
    }

    /**
     * This clears every listener added with addCancelListener and sets the single listener on the
     * dialog if one exists. It is set on the dialog again when it is shown.
     */
    public AlertDialogFragment setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
        cancelListeners.clear();

        if (J2() != null) {
            J2().setOnCancelListener(this.cancelListener);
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
     * This replaces all show listeners. showDialog with a listener goes through here as well.
     */
    public AlertDialogFragment setShowListener(OnShowListener listener) {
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

    public AlertDialogFragment addActivityResultListener(ActivityResultListener listener) {

        if (listener != null) {
            activityResultListeners.add(listener);
        }

        return this;
    }

    public AlertDialogFragment addResumeListener(ResumeListener listener) {

        if (listener != null) {
            resumeListeners.add(listener);
        }

        return this;
    }

    public boolean addDialogCreatedListener(DialogCreatedListener listener) {

        if (dialogCreatedListeners.contains(listener)) {
            return false;
        }

        dialogCreatedListeners.add(listener);

        return true;
    }

    public AlertDialogFragment addPermissionListener(PermissionResultListener listener) {

        if (listener != null) {
            permissionListeners.add(listener);
        }

        return this;
    }

    public AlertDialogFragment setForceStackButtons(final boolean stack) {
        this.forceStackButtons = stack;

        return this;
    }

    public AlertDialogFragment setVerticalButtons(boolean verticalButtons) {

        this.verticalButtons = verticalButtons;

        return this;
    }

    public AlertDialogFragment enableLargeIcon(){

        return setLargeIcon2(true);
    }

    /**
     * Uses a LinkMovementMethod for the message text and switches it to HTML.
     */
    public AlertDialogFragment enableLinks() {
        return setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Sets the movement method for the message text and switches it to HTML.
     */
    public AlertDialogFragment setMovementMethod(MovementMethod method) {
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

    public AlertDialogFragment setLinkListener(ClickableLinkMovement.LinkClickListener listener) {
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
    public AlertDialogFragment setContentType(ContentType type) {
        this.contentType = type;
        return this;
    }

    public AlertDialogFragment setMessageTextSize(int unit, Float size) {
        this.messageTextSize = size;
        this.messageTextSizeUnit = unit;

        return this;
    }

    /**
     * Clearing the unit selects the density-scaled SP path in refreshViews.
     */
    public AlertDialogFragment setMessageTextSize(Float size) {
        this.messageTextSize = size;
        this.messageTextSizeUnit = null;

        return this;
    }

    public AlertDialogFragment setPositiveButtonVisible(final boolean visible) {

        if (J2() != null && J2().isShowing()) {

            if (J2().j(Dialog.BUTTON_POSITIVE) != null) {

                J2().j(Dialog.BUTTON_POSITIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        return this;
    }

    public AlertDialogFragment setNegativeButtonVisible(final boolean visible) {

        if (J2() != null && J2().isShowing()) {

            if (J2().j(Dialog.BUTTON_NEGATIVE) != null) {

                J2().j(Dialog.BUTTON_NEGATIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        return this;
    }

    public AlertDialogFragment setNeutralButtonVisible(final boolean visible) {

        if (J2() != null && J2().isShowing()) {

            if (J2().j(Dialog.BUTTON_NEUTRAL) != null) {

                J2().j(Dialog.BUTTON_NEUTRAL).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        return this;
    }

    public boolean hasInput() {
        return inputEnabled;
    }

    public AlertDialogFragment setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;

        return this;
    }

    public AlertDialogFragment setCancelableOnTouchOutside(final boolean cancelableOnTouchOutside) {
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;

        if (J2() != null) {
            J2().setCanceledOnTouchOutside(cancelableOnTouchOutside);
        }

        return this;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public AlertDialogFragment setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    /**
     * Showing the keyboard forces autoFocus on.
     */
    public AlertDialogFragment setShowKeyboard(boolean showKeyboard) {

        this.showKeyboard = showKeyboard;

        if (showKeyboard) {
            this.autoFocus = true;
        }

        return this;
    }

    public AlertDialogFragment setContentLayout(int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    /**
     * A null loader is replaced by a new ImageLoader(g0()), but only when g0() is non-null.
     */
    public AlertDialogFragment setImageLoader(ImageLoader loader) {

        if (loader == null && g0() != null)
            loader = new ImageLoader(g0());

        this.imageLoader = loader;

        return this;
    }

    public AlertDialogFragment setKeyboardVisible(boolean visible) {
        this.keyboardVisible = false;

        if (keyboardHelper == null || getContentView() == null)
            return this;

        if (visible)
            keyboardHelper.register(this);
        else
            keyboardHelper.unregister();

        return this;
    }

    public AlertDialogFragment setLockOrientation(boolean lockOrientation) {
        this.lockOrientation = lockOrientation;
        return this;
    }

    public boolean isShown() {
        // The showing flag covers the gap between T2 and the dialog window actually showing.
        return showing || isDialogShowing();
    }

    @Override
    public void T2(w_2 manager, String tag) {
        // showing is set before the super call so isShown() is already true while the dialog is on
        // its way up. onDismiss and o1 clear it.
        this.showing = true;
        super.T2(manager, tag);
    }

    @Override
    public void g1(Context context) {
        super.g1(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        // Tall screens do not track the keyboard
        if (size.y / size.x >= 1.7f) {
            keyboardVisible = false;
        }
    }

    @Override
    public void e1(int requestCode, int resultCode, Intent data) {
        super.e1(requestCode, resultCode, data);

        for (ActivityResultListener listener : activityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resume listeners run only while the dialog counts as shown.
     */
    @Override
    public void E1() {
        super.E1();

        if (isShown())
            for (ResumeListener listener : resumeListeners) {
                listener.onResumed(this);
            }
    }

    @Override
    public void G1() {
        super.G1();
    }

    @Override
    public void D1(int requestCode, String[] permissions, int[] results) {
        super.D1(requestCode, permissions, results);

        for (PermissionResultListener listener : permissionListeners) {
            listener.onPermissionResult(requestCode, permissions, results);
        }
    }

    /**
     * The keyboard is hidden before the super call and the cancel listeners. Without an input
     * field, the activity-level hide is used.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        final EditText text = getInputView();

        if (text != null)
            ViewUtils.hideKeyboardFrom(text);
        else
            ViewUtils.hideKeyboard(Z());

        super.onCancel(dialog);

        if (!cancelListeners.isEmpty()) {
            for (OnCancelListener listener : cancelListeners) {
                listener.onCancel(dialog);
            }
        }
    }

    /**
     * Dismiss listeners are skipped when there is no activity or it is finishing or destroyed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        showing = false;
        final Activity activity = Z();

        hideKeyboard();

        if (!dismissListeners.isEmpty() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            for (OnDismissListener listener : dismissListeners) {
                listener.onDismiss(dialog);
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * Final, so the order stays fixed: the single clickListener first, then the hook and button
     * listeners, then a dismiss every time.
     */
    @Override
    public final void onClick(DialogInterface di, int which) {

        if (clickListener != null) {
            clickListener.onClick(di, which);
        }

        notifyButtonClick(which);
        dismiss();
    }

    public AlertDialogFragment setLargeIcon2(boolean large) {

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

        // Each change posts a new runnable without removing the earlier ones. With the same 300 ms
        // delay, the last state to arrive wins. The indicator shows only for View.VISIBLE.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                indicator.setVisibility(state == View.VISIBLE ? View.VISIBLE : View.GONE);

            }
        };

        handler.postDelayed(hideRunnable, 300);
    }

    public enum ContentType {
        TEXT,
        HTML
    }

    /**
     * Positions not given are set to null. setButtonTexts("OK") keeps only the positive button and
     * hides or omits the other two.
     */
    public AlertDialogFragment setButtonTexts(String... text) {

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
     * An unknown value of which is ignored and returns this.
     */
    public AlertDialogFragment setButtonText(int which, String text) {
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

    public AlertDialogFragment setButtonVisible(int which, boolean visible) {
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

    public AlertDialogFragment makeNotCancelable() {
        Q2(false);
        return this;
    }

    /**
     * The stored value is applied again when the dialog is built and when it is shown.
     */
    @Override
    public void Q2(boolean cancelable) {
        this.cancelable = cancelable;

        if (J2() != null) {
            J2().setCancelable(cancelable);
        }
    }

    @Override
    public void cancel() {
        Dialog dialog = J2();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Pending handler posts, such as indicator updates, are dropped. The keyboard helper is
     * unregistered, and a locked orientation is put back.
     */
    @Override
    public void o1() {
        super.o1();

        showing = false;

        if (keyboardHelper != null) {
            keyboardHelper.unregister();
        }

        if (orientationLocked)
            restoreOrientation();

        handler.removeCallbacksAndMessages(null);
    }

}
