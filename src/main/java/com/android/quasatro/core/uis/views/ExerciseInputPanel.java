/*
 * Builds a typed-answer panel with three parts: an answer field with a remaining-length badge laid
 * over its end, a delete button beside the field, and a five-column grid of character keys below
 * that insert into the field. Most of the work happens in setExercise. It scans the exercise's
 * proposition labels and chooses a digit keypad or a letter keypad. It pads the key list with
 * filler keys, picks the field's input type and installs a text watcher that strips a leading plus
 * and updates the badge. Key taps, delete and long press each end in a short vibration when that
 * is enabled. The key list is saved and restored through SavedState, which needs the view id that
 * setExercise assigns from the exercise signature.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.list.SimpleListAdapter;
import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.promise.TextSizeTarget;
import decoration.GridSpacingItemDecoration;
import widgets.RecyclerItemClickListener;
import app.res2.ColorRes;
import app.res.DialogConstants;
import app.res.DialogDefaults;
import app.res2.IdRes;
import utils.IconUtils;
import utils.NumberUtils;
import utils.StringUtils;
import app.utils.ViewUtils;

public class ExerciseInputPanel extends LinearLayout implements ExerciseView, View.OnLayoutChangeListener, TextSizeTarget {

    /**
     * Backs the key grid; its item list is replaced on each key rebuild and on state restore.
     */
    CharacterKeyAdapter adapter;
    AnswerEditText editText;
    boolean inputEnabled = true;
    boolean vibratorEnabled = true;
    TextView indicatorView;
    boolean panelOpen = false;
    View deleteButton;
    /**
     * While true, the grid and delete button are shown and focusing the field does not raise the
     * system soft keyboard.
     */
    boolean embeddedKeyboard = true;
    private boolean goodAnswerEnabled = true;
    /**
     * When true, repeated characters are kept as separate keys and the key list is shuffled
     * instead of sorted.
     */
    boolean shuffleOptions = false;
    boolean accentsEnabled = true;
    boolean missingCountIndicator = false;
    RecyclerView recyclerView;
    int vibrationDuration = 25;
    /**
     * Bottom margin in pixels that onLayoutChange gives the panel when the grid ends below the
     * screen.
     */
    int panelBottomPadding = 120;
    /**
     * Watcher installed by the last setExercise, kept so the next call can remove it first.
     */
    private TextWatcher textWatcher;
    /**
     * A value of -1 means the base input type has not been captured yet.
     */
    int savedInputType = -1;
    /**
     * Filler key sets that setExercise draws from when padding the grid.
     */
    static final String[] accentChars = {"É", "È", "À", "Î", "Ĩ", "Ô", "Õ"};
    static final String[] digitChars = {"0","1","2","3","4","5","6","7","8","9"};
    static final String[] letterChars = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

    public ExerciseInputPanel(Context context) {
        super(context);
        this.init();
    }

    /**
     * The field's right padding becomes its left padding plus 60 pixels when the badge is visible,
     * or just its left padding when it is hidden, so any earlier right padding is overwritten
     * either way.
     */
    private void updateIndicatorVisibility(boolean visible) {

        if (indicatorView != null) {
            editText.setPadding(editText.getPaddingLeft(),
                    editText.getPaddingTop(),
                    (visible ? 60 + editText.getPaddingLeft() : editText.getPaddingLeft()), editText.getPaddingBottom());
            indicatorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void updateSoftInputVisibility() {
        editText.setShowSoftInputOnFocus(!embeddedKeyboard);
    }

    /**
     * The grid and delete button are shown together, and only while the embedded keyboard is on.
     */
    private void updateKeyboardVisibility() {
        if (deleteButton != null)
            deleteButton.setVisibility(embeddedKeyboard ? VISIBLE : GONE);

        if (recyclerView != null) {
            recyclerView.setVisibility(!embeddedKeyboard ? GONE : VISIBLE);
        }
    }

    /**
     * A tap inserts the lower-cased key at the cursor without replacing a selection. If the field
     * reports no cursor (negative selection start), only the key's first character is appended.
     * Taps are ignored while the field's own input flag is off, and feedback fires even for a
     * negative position.
     */
    private RecyclerView.OnItemTouchListener createItemTouchListener() {
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View view, int position) {
                if (getEditText().inputEnabled) {
                    final int selectionStart = getEditText().getSelectionStart();

                    if (position >= 0) {
                        if (selectionStart >= 0) {
                            getEditText().getText().insert(selectionStart, ((String) adapter.getItem(position)).toLowerCase());
                        } else {
                            getEditText().append(((String) adapter.getItem(position)).toLowerCase(), 0, 1);
                        }
                    }
                    performKeyFeedback();
                }
            }

            @Override
            protected void onItemLongClick(View view, int position) {
            }
        };
    }

    /**
     * Gives the target key count for the five-column grid: the next multiple of five strictly
     * above value, and at least 10. For example 3 keys give 10, 10 give 15 and 13 give 15.
     */
    private int computeMinimumSize(int value) {
        return roundUpToMultiple(value, 2);
    }

    public static Point getScreenLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        return new Point(x, y);
    }

    /**
     * Builds the view tree once: the field sits in a FrameLayout with the badge pinned to its end,
     * that frame shares a row with the delete button at 80/20 weight, and the key grid goes below.
     * The field also gets 18 extra pixels of bottom padding.
     */
    private void init() {
        this.adapter = new CharacterKeyAdapter();
        editText = createEditText();

        editText.setDisplayGoodAnswerOnCorrection(isGoodAnswerEnabled());
        editText.setAutoInputType(true);
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingRight(), (editText.getPaddingBottom() + 18));

        setOrientation(LinearLayout.VERTICAL);
        indicatorView = new TextView(getContext());
        indicatorView.setGravity(Gravity.CENTER);
        indicatorView.setAlpha(0.8f);
        indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Runs while the flag still has its default false, so the badge starts hidden; it needs
        // editText and indicatorView to exist already.
        setMissingAnswerCharacterCountIndicatorEnable(missingCountIndicator);
        indicatorView.setTextColor(getResources().getColor(ColorRes.indicatorText));
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new OvalShape());
        drawable.setColorFilter(-269553938, PorterDuff.Mode.ADD);
        drawable.setPadding(12, 10, 12, 10);
        drawable.setIntrinsicWidth(50);
        indicatorView.setBackground(drawable);

        ViewGroup parent = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        params.rightMargin = 10;
        params.bottomMargin = 6;
        parent.addView(editText);
        parent.addView(indicatorView, params);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(HORIZONTAL);

        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setImageResource(DialogConstants.deleteIcon);

        linearLayout.setHorizontalGravity(Gravity.START);

        LayoutParams inputParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutParams deleteParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.weight = 0.8f;
        deleteParams.weight = 0.2f;

        linearLayout.addView(parent, inputParams);
        linearLayout.addView(imageButton, deleteParams);

        deleteButton = imageButton;
        addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recyclerView = new RecyclerView(getContext());

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With nested scrolling off, the grid does not take part in a scrolling parent's nested
        // scroll.
        recyclerView.setNestedScrollingEnabled(false);

        addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(createItemTouchListener());

        // Every layout of the grid reruns the screen-bottom check in onLayoutChange.
        recyclerView.addOnLayoutChangeListener(this);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the panel's flag, not the field's. It deletes the character just before
                // the cursor; with the cursor at 0 nothing is removed, but feedback still fires.
                if (!inputEnabled)
                    return;
                if (!TextUtils.isEmpty(getEditText().getText())) {
                    int index = getEditText().getSelectionStart() - 1;
                    if (index >= 0) {
                        getEditText().getText().delete(index, getEditText().getSelectionStart());
                    }
                }
                performKeyFeedback();
            }
        });

        imageButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the whole field only when the field's own input flag is on.
                if (getEditText().inputEnabled) {
                    getEditText().setText("");
                }
                performKeyFeedback();
                // Returning false leaves the long press unhandled, so the platform may still
                // deliver a click on release and run the delete handler above.
                return false;
            }
        });

        // The platform saves view state only for views with an id; setExercise assigns one when
        // none is set.
        setSaveEnabled(true);
        updateKeyboardVisibility();
    }

    /**
     * Returns true when the view's bottom edge on screen lies within the display height in pixels;
     * a view that reaches below the screen gives false.
     */
    private static boolean isAboveScreenBottom(View view) {
        final Context context = view.getContext();
        final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        final Point location = getScreenLocation(view);

        int viewBottom = location.y + view.getHeight();
        return viewBottom <= screenHeight;
    }

    // Smallest multiple of five above value, never below k * 5.
    private static int roundUpToMultiple(int value, int k) {
        if (value < k * 5) return k * 5;
        return roundUpToMultiple(value, k + 1);
    }

    /**
     * Does nothing when vibration is disabled or the duration is zero or negative.
     */
    private void performKeyFeedback() {
        if (vibratorEnabled && vibrationDuration > 0)
            ViewUtils.vibrate(getContext(), vibrationDuration);
    }

    @Override
    public void clearAnswers() {
        editText.clearAnswers();

        // Rebinds all keys, then reruns the bottom-margin check with zero bounds, which
        // onLayoutChange ignores.
        adapter.notifyDataSetChanged();
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public SheetRating getRatingView() {
        // Rating ends input on this panel: the grid, the delete button and the badge are hidden,
        // and the field produces the rating itself.
        panelOpen = false;
        recyclerView.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        updateIndicatorVisibility(false);

        return editText.getRatingView();
    }

    public View getDeleteButton() {
        return deleteButton;
    }

    public AnswerEditText getEditText() {
        return editText;
    }

    public int getInputType() {
        return editText.getInputType();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean isGoodAnswerEnabled() {
        return goodAnswerEnabled;
    }

    protected AnswerEditText createEditText() {
        return new AnswerEditText(getContext());
    }

    /**
     * Stores the three settings and applies both visibility rules at once; shuffle and accents
     * take effect only at the next setExercise.
     */
    public void setKeyboardMode(boolean embeddedKeyboardEnable, boolean shuffleKeys, boolean accentSupport) {
        accentsEnabled = accentSupport;
        shuffleOptions = shuffleKeys;
        embeddedKeyboard = embeddedKeyboardEnable;

        // The soft-input flag follows the embedded keyboard setting either way.
        updateSoftInputVisibility();
        updateKeyboardVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen height can change with the configuration, so the bottom-margin check is rerun.
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (!isAboveScreenBottom(recyclerView)) {
            if (!panelOpen) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                lp.setMargins(0, 0, 0, panelBottomPadding);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a SavedState goes straight to the superclass; otherwise the
        // superclass gets its own part back before the saved keys replace the adapter's items.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        if (null == adapter)
            adapter = new CharacterKeyAdapter();

        adapter.setItems(savedState.keys);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the key list is added to the superclass state; the field text and the panel's flags
        // are not part of it.
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, this.adapter.getItems());
    }

    public void setVibrationConfig(int duration, boolean showSettings) {

        // A duration of zero or less turns vibration off. A positive duration turns it on only
        // when showSettings is true and otherwise leaves the flag unchanged, so (25, false) keeps
        // a disabled vibrator disabled.
        vibrationDuration = duration;

        if (vibrationDuration <= 0)
            setVibratorEnable(false);
        else if (showSettings)
            setVibratorEnable(true);
    }

    @Override
    public void reset() {
        editText.reset();
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer) {
        goodAnswerEnabled = displayGoodAnswer;
        editText.setDisplayGoodAnswerOnCorrection(displayGoodAnswer);
    }

    public void setEmbeddedKeyboardEnable(boolean embeddedKeyboardEnable) {
        // As a side effect, shuffle is turned off and accents are turned on.
        setKeyboardMode(embeddedKeyboardEnable, false, true);
    }

    @Override
    public void setExercise(final Exercise exercise) {
        editText.setExercise(exercise);
        // By Java precedence this reads (embeddedKeyboard && exercise != null && adapter != null)
        // || adapter.isEmpty(), so keys are also rebuilt with the embedded keyboard off whenever
        // the grid has none yet. The id step at the end runs in every case.
        if (embeddedKeyboard && exercise != null && adapter != null || adapter.isEmpty()) {
            updateSoftInputVisibility();

            final List<String> propositionWords = new ArrayList<>();
            // Running flags over all non-empty labels: onlyDigit stays true only while every label
            // is numeric. onlyLatinLetter and utf8 are AND-ed per non-numeric label, while
            // hasDigit, hasSpecialChar and prohibitedLatinNonDigitLetter are OR-ed.
            boolean onlyDigit = true;
            boolean hasPlusPrefix = false;
            boolean hasDigit = false;
            boolean onlyLatinLetter = true;
            boolean utf8 = true;
            boolean hasSpecialChar = false;
            boolean prohibitedSpecialChar = true;
            boolean prohibitedLatinNonDigitLetter = false;

            for (Qcm.Proposition proposition : exercise.getPropositions()) {
                final String inputText = proposition.getLabel();
                if (!StringUtils.isEmpty(inputText)) {
                    // Any label containing an e or E counts as non-numeric, which keeps forms such
                    // as 1e5 out of the digit keypad.
                    final boolean isNumber = NumberUtils.isNumber(inputText) && !(inputText.toLowerCase().contains("e"));

                    if (!isNumber) {
                        onlyDigit = false;
                        // Becomes true once any non-numeric label matches. The pattern matches
                        // Han, kana or Devanagari runs.
                        prohibitedLatinNonDigitLetter |= inputText.matches("[一-龠]+|[ぁ-ゔ]+|[ァ-ヴー]+|[々〆〤ヶ]+|[\\u0900-\\u097F]+");
                        onlyLatinLetter = onlyLatinLetter & inputText.matches("(\\p{L}|\\d)+");
                        utf8 = utf8 & inputText.matches("\\p{ASCII}+");
                        hasDigit |= inputText.matches(".*\\d+.*");
                        hasSpecialChar |= inputText.matches(".*[+\\-*/].*");

                        if (utf8 || onlyLatinLetter) {
                            // Checked only while onlyLatinLetter or utf8 is still true. The flag
                            // survives a label that is a number once punctuation and symbols are
                            // removed: "3.5" becomes "35" and keeps it, while "abc" clears it.
                            prohibitedSpecialChar = NumberUtils.isNumber(inputText.replaceAll("\\p{P}|\\p{S}", "")) & prohibitedSpecialChar;
                        }

                        // Adds each character upper-cased, spaces included. Without shuffleOptions
                        // a key already present is skipped, so labels "ab" and "ba" give A, B;
                        // with it, they give A, B, B, A.
                        for (char c : proposition.getLabel().toCharArray()) {
                            String key = ("" + c).toUpperCase();
                            if (shuffleOptions || !propositionWords.contains(key))
                                propositionWords.add(key);
                        }
                    } else {
                        // A numeric label starting with + keeps the plus typeable: it stops the
                        // watcher from stripping it and keeps the base input type when the system
                        // keyboard is used.
                        if (inputText.startsWith("+"))
                            hasPlusPrefix = true;
                    }
                }
            }

            // Each exercise starts from the type the panel had before the first one (or the one
            // given to setInputType), so a numeric exercise does not carry over to the next.
            if (savedInputType < 0)
                savedInputType = getInputType();
            int inputType = savedInputType;
            // Any previous watcher is replaced, so the exercise and flags captured here are those
            // of this call.
            if (textWatcher != null) {
                editText.removeTextChangedListener(textWatcher);
                textWatcher = null;
            }
            if (textWatcher == null) {
                if (missingCountIndicator) {
                    // For a single-proposition exercise, the badge first shows the correct
                    // answer's full length.
                    if (exercise.getPropositionCount() == 1) {
                        final int size = exercise.getCorrectAnswer(0).getLabel().length();
                        indicatorView.setHint(IconUtils.numberToIcon(size));
                    }
                }

                // Effectively final copies, needed for capture by the anonymous watcher.
                final boolean finalOnlyDigit = onlyDigit;
                final boolean finalPrefixContainsPlus = hasPlusPrefix;
                editText.addTextChangedListener(textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // In a numeric exercise with no plus-prefixed label, a leading + is
                        // removed. setText re-enters this method, so several leading pluses are
                        // stripped one per pass.
                        if (finalOnlyDigit && !finalPrefixContainsPlus) {
                            if (s.toString().startsWith("+")) {
                                String cleanedString = s.toString().replaceFirst("\\+", "");
                                editText.setText(cleanedString);
                            }
                        }

                        if (missingCountIndicator) {
                            if (exercise.getPropositionCount() == 1) {
                                // With the answer "chat", typing "ch" leaves 2, which is shown as
                                // the hint; four letters show "?", and five show "-1" as text.
                                final int remaining = exercise.getCorrectAnswer(0).getLabel().length() - s.length();

                                indicatorView.setHint(remaining == 0?"?":IconUtils.numberToIcon(remaining));
                                indicatorView.setText(remaining < 0 ? ("" + remaining) : "");
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            // All labels numeric, or none non-empty, means no characters were collected. The keys
            // are then 0 to 9 at positions 0 to 9, followed by space, +, ., -, space at 10 to 14,
            // filling three rows of five; the two spaces are hidden as blanks.
            if (onlyDigit) {
                propositionWords.addAll(Arrays.asList(digitChars));
                // The signed decimal number type is used unless the system keyboard is in use and
                // some label starts with +; in that case the base type is kept.
                if (embeddedKeyboard || !hasPlusPrefix)
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;

                propositionWords.addAll(Arrays.asList(" ", "+", ".", "-", " "));
                adapter.setKeyEnabled(10, false, false);
                adapter.setKeyEnabled(14, false, false);
            } else {
                // Letter keypad: positions 10 and 14 are shown again, since a previous numeric
                // exercise may have hidden them.
                adapter.setKeyEnabled(10, true, false);
                adapter.setKeyEnabled(14, true, false);
                final int min = computeMinimumSize(propositionWords.size());
                // Seven distinct keys give min 10 and diff 3; ten give 15 and diff 5, so diff is
                // always at least 1.
                final int diff = min - propositionWords.size();
                if (diff > 0) {
                    List<String> wordPlus = new ArrayList<>();

                    // Filler sources: operator keys when every checked label reduces to a number
                    // and some label contains + - * or /. Otherwise, the alphabet when labels are
                    // all letters and digits or all ASCII, and none matched the scripts checked
                    // above. Digits are added whenever any label has one, and accents for
                    // non-ASCII letter labels when accents are on.
                    if (prohibitedSpecialChar) {
                        if (hasSpecialChar) {
                            wordPlus.addAll(Arrays.asList("+", "-", "*", "/"));
                        }
                    } else {
                        if ((onlyLatinLetter || utf8) && !prohibitedLatinNonDigitLetter)
                            wordPlus.addAll(Arrays.asList(letterChars));
                    }

                    if (hasDigit)
                        wordPlus.addAll(Arrays.asList(digitChars));

                    if (accentsEnabled) {
                        if (onlyLatinLetter && !utf8 && !prohibitedLatinNonDigitLetter)
                            wordPlus.addAll(Arrays.asList(accentChars));
                    }

                    // With no filler source, the grid keeps fewer keys than min.
                    if (!wordPlus.isEmpty()) {
                        Collections.shuffle(wordPlus);

                        final Random rand = new Random();
                        for (int i = 0; i < diff; i++) {
                            // Unshuffled filler redraws up to 100 times to avoid a key already
                            // present, then adds whatever the last draw gave, even if it is a
                            // duplicate; shuffled filler may repeat freely.
                            if (!shuffleOptions) {
                                String word;
                                int index = 0;
                                do {
                                    word = (wordPlus.get(rand.nextInt(wordPlus.size())).toUpperCase());
                                    index++;
                                } while (propositionWords.contains(word) && index < 100);
                                propositionWords.add(word);
                            } else {
                                propositionWords.add(wordPlus.get(rand.nextInt(wordPlus.size())).toUpperCase());
                            }
                        }
                    }
                }

                if (null == adapter)
                    adapter = new CharacterKeyAdapter();

                // Shuffled keys are in random order. Sorted keys follow String order: space first,
                // then digits, then A to Z, then accented letters.
                if (shuffleOptions)
                    Collections.shuffle(propositionWords);
                else
                    Collections.sort(propositionWords);
            }

            editText.setInputType(inputType);

            adapter.setItems(propositionWords);
        }

        // An id-less panel gets one from the exercise signature's hash code so its state can be
        // saved; the exercise must be non-null when no id is set.
        if (getId() == View.NO_ID)
            setId(exercise.getSignature().hashCode());
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateChangeListener) {
        editText.setExerciseStateChangeListener(exerciseStateChangeListener);
    }

    public void setFeedbackVibrationDuration(int duration) {
        setVibrationConfig(duration, false);
    }

    @Override
    public void setInputEnable(boolean enable) {
        // The delete button reads this panel flag, while key taps and long press read the field's
        // copy.
        inputEnabled = enable;
        if (editText != null)
            editText.setInputEnable(inputEnabled);
    }

    public void setInputType(int inputType) {
        // Becomes the base input type for every later exercise, replacing the one captured
        // earlier.
        this.savedInputType = inputType;

        editText.setInputType(inputType);
    }

    public void setMissingAnswerCharacterCountIndicatorEnable(boolean enable) {
        missingCountIndicator = enable;
        updateIndicatorVisibility(missingCountIndicator);
    }

    public void setPanelBottomPadding(int panelBottomPadding) {
        // Read at the next grid layout; a margin already applied is left as it is.
        this.panelBottomPadding = panelBottomPadding;
    }

    @Override
    public void setTextSize(float spSize) {
        if (editText != null) editText.setTextSize(spSize);
    }

    public void setVibratorEnable(boolean enable) {
        this.vibratorEnabled = enable;
    }

    static class KeyViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;

        public KeyViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(IdRes.keyLabel);
        }
    }

    /**
     * Grid adapter with per-position disabling: a disabled key keeps its grid cell but its label
     * is invisible. The state is tied to positions, not key text, so it carries over when the item
     * list changes.
     */
    static class CharacterKeyAdapter extends SimpleListAdapter {

        private final SparseBooleanArray disabledKeys = new SparseBooleanArray();

        public CharacterKeyAdapter() {
        }

        public boolean isKeyEnabled(int position) {
            // SparseBooleanArray returns false for unmarked positions, so every key is enabled
            // until it is marked.
            return !disabledKeys.get(position);
        }

        public void bindKeyHolder(KeyViewHolder keyViewHolder, int position) {
            keyViewHolder.labelView.setText((CharSequence) getItem(position));
            keyViewHolder.labelView.setVisibility(isKeyEnabled(position) ? VISIBLE : INVISIBLE);
        }

        @Override
        public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(DialogDefaults.keyItem, parent, false);
            return new KeyViewHolder(view);
        }

        public void setKeyEnabled(int position, boolean enabled, boolean notify) {
            // With notify false, no refresh of that cell is requested here.
            disabledKeys.put(position, !enabled);
            if (notify)
                notifyItemChanged(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindKeyHolder((KeyViewHolder) viewHolder, position);
        }
    }

    /**
     * Parcelable state holding the key list; the list is written after the superclass part and
     * read back in the same order.
     */
    static class SavedState extends View.BaseSavedState {
        List<String> keys;

        public SavedState(Parcelable superState, List<String> cht) {
            super(superState);

            this.keys = cht;
        }

        private SavedState(Parcel in) {
            super(in);

            keys = in.createStringArrayList();
        }

        /**
         * The platform looks up this static CREATOR to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeStringList(keys);
        }
    }
}
