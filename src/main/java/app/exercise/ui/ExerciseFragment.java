/*
 * Shows one exercise page of a questionnaire: it fetches the exercise for its page number from the
 * attaching activity, renders the question's text, image and sound, and builds an answer view
 * chosen by the question type. Collaborators come from whichever interfaces the host context
 * implements; onAttach captures them and onDetach drops them again. onCreate picks the layout from
 * whether the question is valid and restores saved flags, then onViewCreated finds the views,
 * builds or reattaches the answer view, binds the exercise and applies the theme. Page enter and
 * leave hooks track time spent while a test runs and register with the QRunner singleton, and
 * lockAnswer drives the correction display.
 */
package app.exercise.ui;

import adapters.PropositionAdapter;
import app.core.AnalyticsProvider;
import app.cache.DeferredPromise;
import app.cache.FileLoader;
import app.dialog.AudioDialog;
import app.dialog.ZoomCropDialog;
import app.fragment.BaseQcmFragment;
import app.host.ActivityProvider;
import app.host.LinkHandler;
import app.host.PreviewHost;
import app.host.SpeechEngine;
import app.host.ThemeProvider;
import app.text.ClickableLinkMovement;
import app.image.ImageLoader;
import app.markdown.HtmlConverter;
import app.markdown.MarkdownNode;
import app.markdown.MarkdownParser;
import app.media.ActionBarHelper;
import app.promise.AudioPlayerFactory;
import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.promise.NavigationControls;
import app.promise.PropositionView;
import app.promise.Task2;
import app.promise.TestScreen;
import app.promise.TextSizeTarget;
import codec.ValueDecoder;
import app.res2.ColorRes;
import app.res2.DimenRes;
import app.res2.IdRes;
import app.res2.LayoutRes;
import app.res2.StringRes;
import resources.Strings;
import utils.IconUtils;
import utils.StringUtils;
import app.utils.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.AnswerPanelView;
import com.android.quasatro.core.uis.views.EmptyExerciseListView;
import com.android.quasatro.core.uis.views.EmptyExerciseRecyclerView;
import com.android.quasatro.core.uis.views.ExerciseAnswerView;
import com.android.quasatro.core.uis.views.ExerciseInputPanel;
import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.android.quasatro.core.uis.views.MatchingPropositionView;
import com.android.quasatro.core.uis.views.NullExerciseView;
import com.android.quasatro.core.uis.views.OrderablePropositionView;
import com.android.quasatro.core.uis.views.PropositionRecyclerView;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Of the QRunner.StateListener callbacks, only onRunnerPaused acts; every runner callback returns
 * false.
 */
public class ExerciseFragment extends BaseQcmFragment
        implements ExerciseStateListener, View.OnClickListener, NavigationControls, PreviewHost, QRunner.StateListener {

    /**
     * Assigned in onAttach only when the context implements ExerciseCallbacks, yet
     * onExerciseChanged and both scroll listeners call it without a null check, so those paths
     * need such a host.
     */
    ExerciseCallbacks callbacks;
    /**
     * Holds the attaching context weakly so this field alone does not keep the context alive.
     */
    WeakReference contextRef;
    /**
     * Source of the TestManager; while it is null, isTestRunning and getTestManager report no
     * running test.
     */
    TestScreen testManagerProvider;
    /**
     * Player for the question's own sound, built by bindExercise when the question has a sound
     * URI; paused in onPause and released on page leave and in onDestroy.
     */
    ActionBarHelper questionPlayer;
    /**
     * Player for the correction comment's sound, built by updateCorrectionView; it shares the
     * pause and release points of questionPlayer.
     */
    ActionBarHelper propositionPlayer;
    TextView questionText, commentView;
    ImageView questionImage;
    /**
     * getQPackage and createImageLoader delegate to this host, so both need the fragment attached
     * to a PreviewHost.
     */
    PreviewHost host;
    LinkHandler linkHandler;
    ViewGroup propositionContainer;
    /**
     * Built once by createAnswerView and kept across view recreations; onViewCreated moves it into
     * each new layout instead of rebuilding it.
     */
    ExerciseView answerInput;
    ActivityProvider activityProvider;
    NestedScrollView scrollView;
    /**
     * The bundle last given to restoreState: the fragment arguments on first creation, the saved
     * instance state afterwards.
     */
    Bundle savedState;
    /**
     * Default for the "quasatro_allow_smart_input" extra when the Qcm does not set it.
     */
    boolean alwaysCheckBox = false;
    /**
     * Becomes true through lockAnswer or markCorrected and survives recreation through the saved
     * state.
     */
    boolean correctionMode = false;
    /**
     * Each restoreState with a bundle stores the saved count plus one; first creation reads the
     * arguments, which carry no count, so it becomes 1.
     */
    protected int restoreCount = 0;
    /**
     * Index passed to ExerciseProvider.getExercise; -1 until newInstance or restoreState sets it,
     * and restoreState falls back to 0 when the bundle lacks it.
     */
    protected int pageNumber = -1;
    /**
     * Set in onCreate; it selects the normal or invalid layout and gates bindExercise, speech and
     * hasScrollHint.
     */
    protected boolean isValid = false;
    /**
     * Main-thread handler for the TTS follow-up and the delayed text sizing; onDetach removes
     * everything still queued on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    String arrowDownEnable;
    /**
     * resumed tracks whether the page is currently entered; wasResumed is set on the first entry
     * and is not cleared in this class.
     */
    boolean resumed = false;
    boolean wasResumed = false;
    /**
     * Created lazily by getImageLoader and then reused by every image load and zoom dialog of this
     * page.
     */
    ImageLoader imageLoader;
    AudioPlayerFactory mediaPlayerFactory;
    SpeechEngine speechEngine;
    /**
     * Negative means not captured yet; adjustQuestionTextSize records the first text size it sees
     * here as the reference for shrinking.
     */
    float baseTextSize= -1f;

    /**
     * Looked up in onViewCreated; any of them may be null when the chosen layout lacks that id,
     * and the code checks each before use.
     */
    View imageContainer, imageCaption, soundContainer, answerContainer;
    ThemeProvider settingsProvider;
    ExerciseProvider exerciseProvider;

    public ExerciseFragment() {
        super();
    }

    /**
     * Returns null rather than throwing when the exercise is not available.
     */
    public Qcm getQcm() {
        Exercise exercise = getExercise();
        return exercise != null ? exercise.getQcm() : null;
    }

    /**
     * Unlike getQcm this dereferences getExercise directly, so callers must already know the
     * exercise exists.
     */
    protected Qcm.Question getQuestion() {
        return getExercise().getQuestion();
    }


    private void setupQuestionSound(Qcm.Question question) {
        questionPlayer = createEntityPlayer(question, soundContainer);

    }

    /**
     * Passes -1 as visibility, so an empty label leaves the view's visibility and text as they
     * were.
     */
    private void setEntityText(TextView tv, Qcm.QcmEntity entity, String suffix) {
        setEntityTextSized(tv, entity, suffix, -1);
    }

    /**
     * The text engine comes from the entity's "quasatro_text_engine" extra, defaulting to
     * "default", which lands in the plain-text branch; a null view is ignored and a null entity
     * clears the text.
     */
    private void setEntityTextSized(TextView tv, Qcm.QcmEntity entity, String suffix, int visibility) {
        if (tv != null) {
            if (entity != null) {

                                       renderTextWithEngine(tv, entity.getLabel(), entity.getExtras().getString("quasatro_text_engine", "default"),
                        suffix, visibility);
            } else
                tv.setText(null);
        }
    }

    private void renderText(TextView tv, String text, String engine, String suffix) {
        renderTextWithEngine(tv, text, engine, suffix, -1);
    }

    /**
     * visibility is applied only for empty text and only when it is one of View.VISIBLE, INVISIBLE
     * or GONE; any other value, such as -1, leaves an empty-text view untouched.
     */
    private void renderTextWithEngine(TextView tv, String text, String engine, String suffix, int visibility) {
        if (TextUtils.isEmpty(text)) {

            if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
                tv.setVisibility(visibility);
                tv.setText("");
            }
        } else {
            // KaTex and LaTex are not rendered: the view shows a fixed notice in the divider
            // colour at size 10 in place of the text.
            switch (engine) {
                case "KaTex":
                case "LaTex":
                    tv.setText(Html.fromHtml("<b>The text engine</b> attached to this question" +
                            " is <b>not supported</b> by the current version of this app. " +
                            "Please look for an app update and come back to try again!"));
                    tv.setTextColor(getResources().getColor(ColorRes.idDivider));
                    tv.setTextSize(10);
                    break;
                case "html":
                    tv.setText(Html.fromHtml(text));
                    break;
                case "md":
                    // Markdown is parsed into a node tree, converted to HTML and then to a
                    // Spanned; web URLs are auto-linked and link taps go through setLinkMovement.
                    MarkdownParser parser = MarkdownParser.instance();
                    MarkdownNode node = parser.parse(text);
                    text = HtmlConverter.instance().renderHtml(node);
                    tv.setText(Html.fromHtml(text));
                    tv.setLinksClickable(true);
                    tv.setAutoLinkMask(Linkify.WEB_URLS);
                    setLinkMovement(tv);
                   break;
                default:
                    // Any other engine shows plain text; bindExercise passes "?" for the question
                    // and "." for the comment, which IconUtils appends before display. Only this
                    // branch calls onPlainTextDisplayed.
                    if (suffix != null) {
                        text = IconUtils.appendSuffix(text, suffix);
                    }
                    tv.setText(text);
                    onPlainTextDisplayed(text);
                    break;
            }
        }
    }


    /**
     * Shrinks the question text when question text, image and sound, plus a 100 px margin, exceed
     * half the scroll view height. Example: heights 300, 500 and 100 give a target of 1000; a 1200
     * px scroll view gives 600, so a 40 px base size becomes 40 × 600 / 1000 = 24 px. With a
     * target of 2000 the result 12 px is raised to the 20 px floor, half the base.
     */
    private void adjustQuestionTextSize(){
        if(scrollView!=null){
            float target = 100;
            if(questionText!=null) target +=questionText.getHeight();
            if(questionImage!=null) target +=questionImage.getHeight();
            if(soundContainer!=null) target +=soundContainer.getHeight();
            double vHeight = scrollView.getHeight()/2f;

            if (target>vHeight){
                 // Remembers the size before the first shrink so the ratio is always taken from
                 // the unshrunk size.
                 if(baseTextSize<0){
                    baseTextSize = questionText.getTextSize();
                }
                float actualSize = questionText.getTextSize();
                // Resizes only while the text is still at the base size, so calling this again
                // after a shrink does not compound it.
                if(actualSize==baseTextSize) {
                    float newSize = (float) (baseTextSize * (vHeight / target));
                    if (newSize < baseTextSize / 2f) newSize = baseTextSize / 2f;
                    questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                }
            }
         }
    }


    /**
     * Returns true when an utterance was requested, which needs an activity, a TTS engine
     * reporting ready and a valid question.
     */
    private boolean speakQuestion() {
        if (getActivity() != null && isSpeechAvailable()) {
            if (isValidQuestion()) {
                speechEngine.speakExercise(getExercise(),
                        new UtteranceProgressListener() {
                            @Override
                            public void onStart(String s) {

                            }

                            @Override
                            public void onDone(String s) {
                                // Reacts only to the utterance id "<exerciseId>_question" and only
                                // when the question has its own sound, which then plays after the
                                // spoken text.
                                if (s != null && s.equals(getExerciseId() + "_question") &&
                                        !TextUtils.isEmpty(getQuestion().getSoundUri())) {
                                    if (questionPlayer != null) {
                                        // Progress callbacks are not delivered on the main thread,
                                        // so playback is posted to the main-looper handler.
                                        handler.post(() -> playQuestionSound());
                                    }
                                }
                            }

                            @Override
                            public void onError(String s) {

                            }
                        });
                return true;
            }
        }

        return false;
    }


    /**
     * Callers check questionPlayer for null before this runs.
     */
    private void playQuestionSound() {
        questionPlayer.play();
    }


    /**
     * Returns a DeferredPromise for the image. An entity without an image URI hides the container
     * and rejects at once; otherwise the container is shown and the loader fills the view
     * asynchronously.
     */
    private Task2 loadEntityImage(Qcm.QcmEntity entity, View container, ImageView questionImage, View caption) {
        DeferredPromise entityTask = new DeferredPromise();

        try {
            if (TextUtils.isEmpty(entity.getImageUri())) {

                container.setVisibility(View.GONE);
                entityTask.reject(new IllegalArgumentException("The submitted QcmEntity has " +
                        "a Null or empty imageUri"));
            } else {

                container.setVisibility(View.VISIBLE);

                getImageLoader().load(entity.getImageUri(), questionImage, new ImageLoader.ImageCallback() {
                    @Override
                    public boolean onStart(ImageLoader.ImageHolder holder) {
                        // The caption is shown while loading and hidden again in onComplete,
                        // whatever the outcome.
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if (caption != null) caption.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bitmap) {
                        // Binds and resolves only while the activity is alive and not finishing.
                        Activity context = getActivity();
                        if (context != null && !context.isFinishing()) {
                             LayoutManagerFactory.bindEntityImage(holder.imageView, entity);
                            entityTask.resolve(bitmap);
                        }
                        return false;
                    }

                    @Override
                    public boolean onError(ImageLoader.ImageHolder holder, Throwable error) {
                        if (holder.imageView != null) {
                            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        }
                        // Load errors reject the promise with the loader's error.
                        entityTask.reject(error);
                        if (error != null) error.printStackTrace();
                        return false;
                    }

                    @Override
                    public void onComplete(ImageLoader.ImageHolder holder, boolean success) {
                        if (caption != null) caption.setVisibility(View.GONE);
                    }

                });
            }
        } catch (Exception e) {

            // A failure while starting the load, such as an entity with no extras or a missing
            // loader, also ends in a rejected promise.
            e.printStackTrace();
            entityTask.reject(e);
        }

        return entityTask;
    }


    private Task2 loadQuestionImage(Qcm.Question question) {

        // On success the image view gets the theme's secondary colour as background.
        return loadEntityImage(question, imageContainer, questionImage, imageCaption)
                .onSuccess(result -> setImageBackground((Bitmap) result));
    }



    /**
     * Fills the page from the current exercise in this order: comment, answer view binding,
     * question text, image, sound. It does nothing unless the question is valid and both exercise
     * and question exist.
     */
    private void bindExercise() {
        if (!isValid) return;
        final Exercise exercise = getExercise();
        if (exercise == null) return;
        final Qcm.Question question = exercise.getQuestion();
        if (question == null) return;


        final String text = question.getLabel();
        // The question defaults to "plain" where setEntityText defaults to "default"; both fall
        // into the plain-text branch of renderTextWithEngine.
        String textEngine = question.getExtras().getString("quasatro_text_engine",
                "plain");

        Qcm.Comment comment = exercise.getFirstComment();

        setEntityText(commentView, comment, ".");
        setLinkMovement(commentView);


        // The answer view receives the exercise only when it has propositions; registering this
        // fragment lets answer changes reach onExerciseChanged and then the host callbacks.
        if (answerInput != null && exercise.hasProposition()) {
            answerInput.setExercise(getExercise());
            answerInput.setExerciseStateChangeListener(this);
        }

        if (!TextUtils.isEmpty(text)) {
            renderText(questionText, text, textEngine, "?");
            questionText.setVisibility(View.VISIBLE);
        } else {
            // An empty label is made INVISIBLE rather than GONE, so it keeps its place in the
            // layout.
            questionText.setTextSize(10);
            questionText.setVisibility(View.INVISIBLE);
        }

        if (imageContainer != null) {
            if (!TextUtils.isEmpty(question.getImageUri())) {
                // The returned promise is not kept; the image fills in asynchronously.
                loadQuestionImage(question);
             } else
                imageContainer.setVisibility(View.GONE);
        }

        if (soundContainer != null) {
            if (!TextUtils.isEmpty(question.getSoundUri())) {
                setupQuestionSound(question);
            } else
                soundContainer.setVisibility(View.GONE);
        }

    }

    private boolean hasSavedState() {
        return savedState != null;
    }

    private void setImageBackground(Bitmap bitmap) {
        questionImage.setBackgroundColor(getResources().getColor(ColorRes.idSecondary));

    }


    @Override
    public void onExerciseChanged(Exercise exercise) {

        callbacks.notifyExerciseChanged(exercise);
    }


    /**
     * Keys here mirror those read back: isValid in onCreate, the rest in restoreState.
     * arrowDownEnable is written but neither of them reads it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putBoolean("alwaysCheckBox", alwaysCheckBox);
        savedState.putString("arrowDownEnable", arrowDownEnable);
        savedState.putBoolean("correctionMode", correctionMode);
        savedState.putInt("restoreCount", restoreCount);
        savedState.putInt("pageNumber", pageNumber);
        savedState.putBoolean("isValid", isValid);
        super.onSaveInstanceState(savedState);

    }


    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // Any of these lookups may return null if the layout chosen in onCreate lacks the id.
        questionText = (TextView) findViewById(IdRes.questionText);
        commentView = (TextView) findViewById(IdRes.commentView);

        questionImage = (ImageView) findViewById(IdRes.questionImage);
        scrollView = (NestedScrollView) findViewById(IdRes.scrollView);
        imageContainer=findViewById(IdRes.imageContainer);
        imageCaption=findViewById(IdRes.imageCaption);
        soundContainer=findViewById(IdRes.soundContainer);
        answerContainer=findViewById(IdRes.answerContainer);

        // The answer view is built once per fragment instance and moved into each later layout.
        if (answerInput == null) {
            setupInput();
        } else {
            propositionContainer = (ViewGroup) findViewById(IdRes.propositionContainer);
            View answerView = (View) answerInput;
            // A View can have only one parent, and addView throws if the child still has one, so
            // the kept answer view is first removed from its old container.
            if (answerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) answerView.getParent()).removeView(answerView);
            }
            if (propositionContainer != null) {
                propositionContainer.addView(answerView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Comment text auto-links web URLs; taps on them are routed by setLinkMovement, which
        // bindExercise installs.
        commentView.setLinksClickable(true);
        commentView.setAutoLinkMask(Linkify.WEB_URLS);

        questionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakQuestion();
            }
        });
        questionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press consumes the event after the hook and a 90 ms vibration, so it
                // does not also count as a click.
                onQuestionLongClick(getExerciseId());
                ViewUtils.vibrate(getActivity(), 90L);
                return true;
            }
        });

       scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
           @Override
           public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
               // Every scroll change is forwarded to the host with the scroll view.
               callbacks.onScrolled(scrollView);
           }
       });


        // Tapping the question image opens the zoom dialog through onClick.
        questionImage.setOnClickListener(this);

        // Binding comes first so the text exists before sizing; the resize waits 200 ms because
        // views report a height of 0 until they have been laid out.
        bindExercise();
        handler.postDelayed(new Runnable(){
            public void run(){
                adjustQuestionTextSize();
            }
        },200);
        // Theme sizes are set here, before the delayed resize runs, so the resize measures the
        // themed text size.
        applyTheme(getViewConfig());

    }

    /**
     * Toggles the scroll position: past 100 px it jumps to the top, otherwise it scrolls to the
     * bottom. It also swaps in a NestedScrollView listener that forwards scrolls to the host.
     * Example: at scrollY 250 it calls scrollTo(0, 0) and returns true.
     */
    public boolean resetScroll() {
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                callbacks.onScrolled(v);
            }
        });
        System.out.println("scrollY="+scrollView.getScrollY()+", h="+ getView().getHeight()+", scH="+ getView().getHeight()+
                ", maxScroll"+scrollView.getMaxScrollAmount()+", limit="+100);
        if(scrollView.getScrollY() >100){
            scrollView.scrollTo(0,0);
        }else{
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
       // Reports whether scrollY reads below 100 right after the scroll call.
       return  scrollView.getScrollY() < 100;
    }


    /**
     * Clears the answer view's answers first; then, when the content is scrollable, adds 100 px of
     * bottom padding with clipping off so the last content can scroll clear of overlays.
     */
    public void updatePadding(){
        if (answerInput != null) {
            answerInput.clearAnswers();
            boolean[] scrollMap = getScrollState();

            if (scrollMap != null && scrollMap.length > 0) {
                    if (scrollMap[0] && scrollView != null){
                     scrollView.setPadding(0,0,0,100);
                    scrollView.setClipToPadding(false);
                }
            }
         }
    }

    /**
     * Every theme value is nullable and applied only when set, so unset values keep whatever the
     * view already shows.
     */
    public void applyTheme(ExerciseActivity.ThemeStyle config) {
        if (questionText != null) {
            if (config.getQuestionLabelColor() != null)
                questionText.setTextColor(config.getQuestionLabelColor());

            // A themed size overrides the default dimension; the size is applied on every theme
            // pass, except while the question text is hidden for an empty label.
            if (questionText.getVisibility() != View.INVISIBLE) {
                // TextView.setTextSize(float) takes scaled pixels.
                questionText.setTextSize(config.getQuestionTextSizeOrDefault(
                        LayoutManagerFactory.dimensionOf(getActivity(), DimenRes.defaultTextSize)));
            }

        }
        if (config.getAnswerLabelColor() != null) {
            if(answerInput instanceof PropositionView) {
                ((PropositionView) answerInput).setPropositionTextDefaultColor(
                        config.getAnswerLabelColor());
            }
        }
        if (config.getAnswerSectionBackgroundColor() != null && propositionContainer != null) {
            propositionContainer.setBackgroundColor(config.getAnswerSectionBackgroundColor());
        }
        if (config.getPageBackgroundColor() != null && scrollView != null) {
            scrollView.setBackgroundColor(config.getPageBackgroundColor());
        }
        if (commentView != null) {
            if (config.getCommentLabelColor() != null) {
                commentView.setTextColor(config
                        .getCommentLabelColor());
            }
            if (config.getTitleColor() != null) {
                commentView.setBackgroundColor(config.getTitleColor());
            }

            Float size = config.getCommentsTextSize();
            if (size != null) {
                commentView.setTextSize(size);
            }
        }
        // The magnifying glass visibility changes only when the theme sets the flag, so the
        // default passed here only applies when the flag is set.
        if (config.getAllowMagnifyingGlass() != null) {
            View magnifying = findViewById(IdRes.magnifyingGlassView);
            if (magnifying != null)
                magnifying.setVisibility(config.getAllowMagnifyingGlassOrDefault(true) ? View.VISIBLE : View.GONE);
        }
        if (answerInput instanceof TextSizeTarget) {
            Float size = config.getAnswerProposalsTextSize();

            if (size != null) {

                ((TextSizeTarget) answerInput).setTextSize(size);
            }
        }
    }

    /**
     * Reads from the arguments on first creation or from the saved state later; isValid is not
     * restored here because onCreate reads it before calling this.
     */
    protected void restoreState(Bundle savedState) {
        this.savedState = savedState;

        if (hasSavedState()) {
            pageNumber = savedState.getInt("pageNumber", 0);
            alwaysCheckBox = savedState.getBoolean("alwaysCheckBox");
            correctionMode = savedState.getBoolean("correctionMode");
            restoreCount = savedState.getInt("restoreCount", 0) + 1;

        }
    }

    /**
     * Unlike markCorrected, this also refreshes the correction section.
     */
    public void lockAnswer() {
        correctionMode = true;
        if (answerInput != null) {
            answerInput.setInputEnable(false);
        }
        updateCorrectionView();
    }

    /**
     * Throws if the host is gone, such as after onDetach; createAnswerView guards its call with a
     * catch.
     */
    @Override
    public QPackage getQPackage() {
        return host.getQPackage();
    }

    /**
     * Builds the answer view that suits the Qcm type. It returns null when there is no exercise or
     * Qcm, and setupInput then falls into its error path and shows the error text.
     */
    protected ExerciseView createAnswerView() {
        Exercise exercise = getExercise();

        if (exercise == null) return null;

        Qcm qcm = exercise.getQcm();

        if (qcm == null)
            return null;

        ExerciseActivity.ExerciseSettings activityConfig = getActivityConfig();
        ExerciseActivity.ThemeStyle viewConfig = getViewConfig();

        ExerciseView exerciseView;
        boolean showGoodAnswer;
        try {
            // The good answer is shown when the package's show-correction mode is 0, or when that
            // config cannot be read, such as with no package.
            showGoodAnswer = getQPackage().getSummary().getConfig().getShowCorrectionMode() == 0;
        }catch (Exception ex){
            ex.printStackTrace();
            showGoodAnswer = true;

        }
        boolean caseSensitive;
        // Smart input comes from the Qcm extras, falling back to alwaysCheckBox; the open-answer
        // and enumerate branches and the default list read it.
        boolean isAutoCompleteEnable = qcm.getExtras().getBoolean("quasatro_allow_smart_input", alwaysCheckBox);
        String hint = getString(StringRes.answerHint);

        caseSensitive = qcm.isCaseSensitive();

        // Case-sensitive questions get the notice on a new line after the generic hint.
        if (caseSensitive) {
            hint += "\n(Ps: " + getContext().getString(Strings.caseSensitiveNotice) + ")";
        }
        if (qcm.isTypeOpen()) {

            ExerciseInputPanel inputPanel = new ExerciseInputPanel(getActivity());

            exerciseView = inputPanel;
            // With exactly one expected answer, that proposition's clue replaces the generic hint,
            // still followed by the case notice when needed.
            if (qcm.getPropositionCount() == 1) {
                String clue = qcm.getProposition(0).getExtras().getString("quasatro_clue_text");
                if (!TextUtils.isEmpty(clue)) {
                    if (caseSensitive) {
                        hint = clue + "\n(Ps: " + getContext().getString(Strings.caseSensitiveNotice) + ")";
                    } else {
                        hint = clue;
                    }
                }
            }

            inputPanel.getEditText().setHint(hint);
             inputPanel.getEditText().setSuggestionsDisabled(true);
             inputPanel.getEditText().setAllowInputTextAutoTrimming(true);
             // Falls back to 25 ms when the settings give no vibration duration.
             inputPanel.setFeedbackVibrationDuration(activityConfig.getVibrationDurationOrDefault(25));

            if (qcm.hasProposition()) {
                boolean longBlank = false;
                boolean symbolBlank = false;

                // The embedded keyboard only fits short, single-word answers compared by label.
                for (Qcm.Proposition proposition : qcm.getPropositions()) {
                    // Example: label "Paris" with evaluation type null leaves both flags false;
                    // "New York" contains whitespace and a run of 30 or more word characters also
                    // matches, so either sets symbolBlank and turns the keyboard off.
                    longBlank |= proposition.isCaseSensitive();
                    symbolBlank |= !((proposition.getLabel() != null)
                            && !proposition.getLabel().matches("(.*(\\s+|\\n+|(\\n\\r)+).*)|\\w{30,}")
                            && (proposition.getEvalType() == null
                            || "equals".equals(proposition.getEvalType())
                            || "label_equals".equals(proposition.getEvalType())
                            || "math_label_equals".equals(proposition.getEvalType())));
                }

                isAutoCompleteEnable = isAutoCompleteEnable && !longBlank && !symbolBlank;
            }

            inputPanel.setEmbeddedKeyboardEnable(isAutoCompleteEnable);

        } else {

            // Matching, ordering and proposition-list views share the same item tap and long-press
            // listeners; fill-in views get only the tap listener.
            if ("match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {
                MatchingPropositionView view = new MatchingPropositionView(getActivity());
                exerciseView = view;
                view.setImageLoader(getImageLoader());

                view.setOnItemViewClickListener(itemViewClickListener);
                view.setOnItemViewLongClickListener(itemViewLongClickListener);
            } else if ("put_in_order".equals(qcm.getType())) {

                OrderablePropositionView view = new OrderablePropositionView(getActivity());
                exerciseView = view;

                view.setImageLoader(getImageLoader());
                view.setOnItemViewClickListener(itemViewClickListener);

                view.setOnItemViewLongClickListener(itemViewLongClickListener);
            } else if ("fill_in_each_blank".equals(qcm.getType()) ||
                    "fill_in_all_blank".equals(qcm.getType())) {
                ExerciseAnswerView view = new ExerciseAnswerView(getActivity());
                exerciseView = view;
                 view.setAllowInputTextAutoTrimming(true);
                view.setOnItemViewClickListener(itemViewClickListener);
                view.setImageLoader(getImageLoader());
                if (caseSensitive) {
                    // For case-sensitive blanks each blank gets its own hint: its proposition's
                    // clue followed by the notice, or the notice alone when there is no clue.
                    view.setInputHint(new ValueDecoder() {
                        final String caseHint = "(Ps: " + getContext().getString(Strings.caseSensitiveNotice) + ")";

                            public String hintFor(Integer i) {
                            Qcm.QcmEntity proposition = qcm.getProposition(i);

                            String clue = null;
                             if (proposition != null) {
                                clue = proposition.getExtras().getString("quasatro_clue_text", null);
                             }
                            return TextUtils.isEmpty(clue) ? caseHint : clue + "\n" + caseHint;
                        }

                            @Override
                            public Object decode(Object o) {
                                // The view passes the blank index, which is cast back to Integer
                                // here.
                                return hintFor((Integer) o);
                            }
                        });
                } else
                    view.setClueAsTextHint(hint);
            } else if ("enumerate_each".equals(qcm.getType())
                    || "enumerate_all".equals(qcm.getType())) {
                 AnswerPanelView view = new AnswerPanelView(getActivity());
                exerciseView = view;
                view.setAllowInputTextAutoTrimming(true);
                 // Extra input fields can be added only when smart input is off.
                 view.setAllowDynamicInputField(!isAutoCompleteEnable);
                view.setTextHint(hint);
                view.setAppendButtonTextLabel(getString(StringRes.appendLabel));
            } else if ("jumbled_word".equals(qcm.getType())) {
                exerciseView = new EmptyExerciseListView(getActivity());
            } else if ("jumbled_sentence".equals(qcm.getType())) {
                exerciseView = new EmptyExerciseRecyclerView(getActivity());
            } else if (qcm.getPropositionCount() <= 1 && "speech_recognition".equals(qcm.getType())) {
                exerciseView = new NullExerciseView(getContext());
            } else {
                // Order is kept only for a single-choice question with smart input on; for example
                // smart input on and multiple choice still shuffles.
                boolean shuffle = !isAutoCompleteEnable || qcm.isTypeMultiple();
                PropositionRecyclerView view = new PropositionRecyclerView(getActivity()).setShuffle(shuffle);
                exerciseView = view;
                view.setInputMode(2);
                 view.setImageLoader(getImageLoader());
                view.setOnItemViewClickListener(itemViewClickListener);
                view.setOnItemViewLongClickListener(itemViewLongClickListener);
            }
        }
        // Applied to whichever view was built, so the package setting decides whether corrections
        // reveal the good answer.
        exerciseView.setDisplayGoodAnswerOnCorrection(showGoodAnswer);
        if (viewConfig != null && exerciseView instanceof TextSizeTarget) {
             Float size = viewConfig.getAnswerProposalsTextSize();

            if (size != null)
                ((TextSizeTarget) exerciseView).setTextSize(size);

        }

        return exerciseView;
    }

    /**
     * Null before onAttach has supplied a provider and after onDetach clears it.
     */
    public Exercise getExercise() {
         return exerciseProvider != null ? exerciseProvider.getExercise(pageNumber) : null;
    }

    public String getExerciseId() {
        return getExercise() != null ? getExercise().getId() : null;
    }

    private boolean isSpeechAvailable() {
        return speechEngine != null && speechEngine.isTtsReady();
    }

    public AudioPlayerFactory getMediaPlayerFactory() {
        return mediaPlayerFactory;
    }

    /**
     * Returns null when no factory is attached; the supplier in createEntityPlayer passes that
     * result on.
     */
    private MediaPlayer createEntityMediaPlayer(Qcm.QcmEntity entity) throws IOException {
        AudioPlayerFactory factory = getMediaPlayerFactory();
        MediaPlayer mediaPlayer = null;
        if (factory != null) {

            mediaPlayer = factory.createPlayer(entity.getSoundUri());
         }
        return mediaPlayer;
    }


    /**
     * Picks the loader for the package: a registered local loader first, then a content-URI loader
     * for "content" URIs, else a file loader; with no package the default loader is used.
     */
    private ImageLoader createImageLoader() {
        QPackage qPackage = host.getQPackage();
        if (qPackage == null)
            return AnalyticsProvider.defaultImageLoader();

        ImageLoader loader = null;

        if (AnalyticsProvider.localLoaders().hasLoaderFor(qPackage))
            loader = AnalyticsProvider.localLoaders().loaderFor(qPackage);
        else if (qPackage.getUriString().startsWith("content")) {
            loader = AnalyticsProvider.contentLoaders().loaderFor(qPackage);
        } else {
            loader = AnalyticsProvider.fileLoaders().loaderFor(qPackage);
        }


        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        // The maximum size is the screen width in density-independent pixels, for example 1080 px
        // at density 2.625 gives 411.
        loader.setMaxSize((int) (size.x / getResources().getDisplayMetrics().density));
        return loader;
    }


    private void openImage(String imageUri, View view) {
        ZoomCropDialog.create(getActivity(), getImageLoader(), imageUri);
    }

    @Override
    public void onClick(View view) {
        // Only the question image is handled; dialog failures are logged and ignored.
        if (view == questionImage) {
            String uri = getQuestion().getImageUri();
            if (!StringUtils.isEmpty(uri)) {
                try {
                    ZoomCropDialog.create(getActivity(), getImageLoader(), uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * Values go both into fields and into the arguments, because a fragment recreated by the
     * framework uses the empty constructor and restoreState reads the arguments back.
     */
    public static ExerciseFragment newInstance(int pageNumber, boolean alwaysCheckBox,
                                               Integer layoutId) {
        ExerciseFragment fragment = new ExerciseFragment();
        fragment.alwaysCheckBox = alwaysCheckBox;
         fragment.pageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putInt("pageNumber", pageNumber);
        args.putBoolean("alwaysCheckBox", alwaysCheckBox);

        if (layoutId != null)
            args.putInt("layout_id", layoutId);
         fragment.setArguments(args);
        return fragment;
    }

    /**
     * A failure in createImageLoader falls back to a plain ImageLoader for the activity, which is
     * then cached like any other.
     */
    protected ImageLoader getImageLoader() {
        if (imageLoader != null) {
            return imageLoader;
        }
        try {

            imageLoader = createImageLoader();
        } catch (Exception e) {
             imageLoader = new ImageLoader(getActivity());
        }
        return imageLoader;
    }

    /**
     * Appends a centred error text under the propositions; nothing happens without a live
     * activity, and any failure here, such as a missing container, is only logged.
     */
    private void showError(Exception e) {

        try {

            if (e != null) e.printStackTrace();
            if (getActivity() == null) return;
            if (getActivity().isFinishing()) return;
            TextView errorView = new TextView(getActivity());
            errorView.setVisibility(View.VISIBLE);
            errorView.setGravity(Gravity.CENTER);
            errorView.setTextSize(20);
            errorView.setTextColor(getResources().getColor(ColorRes.idAccent));
            errorView.setText(StringRes.errorMessage);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);


            propositionContainer.addView(errorView, params);


        } catch (Exception error) {
            error.printStackTrace();
        }
    }


    /**
     * With a LinkHandler, taps go through ClickableLinkMovement so the host can claim links;
     * otherwise the platform LinkMovementMethod opens them.
     */
    private void setLinkMovement(TextView textView) {
        if (linkHandler != null) {
            textView.setMovementMethod(new ClickableLinkMovement(new ClickableLinkMovement.LinkClickListener() {
                @Override
                public void onLongClick(String link) {

                }

                @Override
                public void onLinkClicked(String id, ClickableLinkMovement.LinkInfo linkInfo, String link) {
                    // Open in a browser unless the host handled a web or plain link itself.
                    if ((linkInfo != ClickableLinkMovement.LinkInfo.WEB_URL && linkInfo != ClickableLinkMovement.LinkInfo.NONE
                    ) || !linkHandler.handlesLink(link)) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(link));
                            // Launch failures, such as no app able to view the URI, are only
                            // logged.
                            getActivity().startActivity(intent);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                }
            }, getActivity()));
        } else {
            textView.setMovementMethod(new LinkMovementMethod());
        }
    }

    @Override
    public boolean isPageResumed() {
        return resumed;
    }

    public boolean isCorrectionMode() {
        return correctionMode;
    }

    public boolean isTestRunning() {
        // False whenever the provider or its manager is missing.
        return testManagerProvider != null && testManagerProvider.getTestManager() != null
                && testManagerProvider.getTestManager().isTestRunning();
    }

    public boolean isValidQuestion() {
        return isValid;
    }

    /**
     * Builds the answer view, adds it full width with wrapped height and clears any answers; any
     * failure, including a null view, becomes the on-page error text.
     */
    private void setupInput() {
        propositionContainer = (ViewGroup) findViewById(IdRes.propositionContainer);

        try {

            answerInput = createAnswerView();

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            propositionContainer.addView((View) answerInput, params);

            answerInput.clearAnswers();
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void onDestroy() {
        // Players are released here as well as on page leave; the runner listener is removed in
        // case the page never left.
        if (questionPlayer != null) questionPlayer.release();
        if (propositionPlayer != null) propositionPlayer.release();
        QRunner.getInstance().unregisterStateListener(this);
        super.onDestroy();
    }

    /**
     * Tapping a proposition's image button opens it zoomed and its sound button opens the audio
     * dialog; the return value tells the adapter whether the tap was consumed.
     */
    private boolean onPropositionAction(View view, PropositionAdapter.PropositionViewHolder viewHolder,
                                        Qcm.Proposition item, int position) {
        boolean handled = false;

        if (view.getId() == IdRes.propositionImageButton) {

            ZoomCropDialog.create(getActivity(), getImageLoader(), item.getImageUri());
            handled = true;
        } else if (view.getId() == IdRes.propositionSoundButton) {
            AudioDialog.show(getActivity(), getMediaPlayerFactory(), item.getSoundUri(),
                    getActivityConfig().allowsCorrection());
            handled = true;
        }

        return handled;
    }

    protected ExerciseActivity.ExerciseSettings getActivityConfig() {
        return activityProvider != null ? activityProvider.getSettings() : ExerciseActivity.ExerciseSettings.createDefault();
    }

    /**
     * The builder gets a supplier, not a player, so the MediaPlayer comes from
     * createEntityMediaPlayer when ActionBarHelper asks. Any failure hides the container and
     * returns null.
     */
    private ActionBarHelper createEntityPlayer(Qcm.QcmEntity entity, View containerView) {
        ActionBarHelper actionBarHelper = null;

        try {

           ExerciseActivity.ExerciseSettings config = getActivityConfig();

            actionBarHelper = new ActionBarHelper.Builder()
                    .setPlayerSupplier(() -> createEntityMediaPlayer(entity))
                    .setAllowsCorrection(config.allowsCorrection())
                    .setPlayButton(IdRes.playButton)
                    .setPauseButton(IdRes.pauseButton)
                    .setStopButton(IdRes.stopButton)
                    .setRootView(containerView).build(getActivity());

        } catch (Exception error) {
            error.printStackTrace();
            if (containerView != null){
                containerView.setVisibility(View.GONE);
             }
        }

        return actionBarHelper;
    }

    PropositionAdapter.OnItemClickListener itemViewClickListener = this::onPropositionAction;
    /**
     * Long presses on propositions are never consumed here.
     */
    PropositionAdapter.OnItemLongClickListener itemViewLongClickListener = new PropositionAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View holder, PropositionAdapter.PropositionViewHolder viewHolder,
                                           Qcm.Proposition item, int position) {
             return false;
        }
    };

    /**
     * Shows the Qcm's first comment as the correction and returns the answer view's rating. The
     * rating is returned unchanged, without touching the correction views, when there is no
     * running manager, test, questionnaire, Qcm or comment.
     */
    protected ExerciseView.SheetRating updateCorrectionView() {
        if (answerInput == null || answerContainer == null) {
            return null;
        }
        // These locals shadow the question's containers of the same names; they are children of
        // answerContainer.
        View soundContainer = answerContainer.findViewById(IdRes.answerSoundContainer);
        View footerView = answerContainer.findViewById(IdRes.answerFooter);
        View imageContainer = answerContainer.findViewById(IdRes.answerImageContainer);
        ExerciseView.SheetRating sheetRating = answerInput.getRatingView();
        TestManager runningManager = getTestManager();
        if (runningManager == null) return sheetRating;

        if (runningManager.getCurrentTest() == null) return sheetRating;

        Questionnaire questionnaire = runningManager.getCurrentTest().getQuestionnaire();

        if (questionnaire == null) return sheetRating;

        Qcm qcm = getQcm();

        if (qcm == null) return sheetRating;

        Qcm.QcmEntity comment = qcm.hasComment() ? qcm.getComment(0) : null;

        if (comment == null)
            return sheetRating;

        // This local also shadows the correctionMode field; it is the questionnaire's
        // show-correction mode.
        int correctionMode = questionnaire.getConfig().getShowCorrectionMode();

        // Mode 0 always shows the correction; mode 2 shows it only once every expected answer
        // succeeded and no test runs. Example: mode 2 with 3 of 3 after the test shows it, 2 of 3
        // leaves it hidden.
        if (correctionMode == 0 || (sheetRating != null &&
                correctionMode == 2 &&
                sheetRating.getSuccessCount() == sheetRating.getExpectedSuccessCount() && !isTestRunning())) {

            // Tracks whether any part of the comment was shown; the whole answer container is
            // hidden when none was.
            boolean isCorrectionDispatched = false;


            if (commentView != null) {
                if (TextUtils.isEmpty(comment.getLabel())) {
                    commentView.setVisibility(View.GONE);
                } else {
                    commentView.setVisibility(View.VISIBLE);
                    isCorrectionDispatched = true;
                }
            }
            boolean isCaptionDispatched = false;

            if (imageContainer != null) {
                String imageUri = comment.getImageUri();
                if (!TextUtils.isEmpty(imageUri)) {
                    imageContainer.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) answerContainer.findViewById(IdRes.answerImage);
                    loadEntityImage(comment, imageContainer, imageView, answerContainer.findViewById(IdRes.answerImageCaption));
                    isCaptionDispatched = true;
                    isCorrectionDispatched = true;
                    // The tap listener opens the comment image zoomed, not the question image.
                    imageView.setOnClickListener(view -> openImage(imageUri, view));
                } else
                    imageContainer.setVisibility(View.GONE);
            }

            if (soundContainer != null) {
                if (!TextUtils.isEmpty(comment.getSoundUri())) {
                    soundContainer.setVisibility(View.VISIBLE);
                    isCaptionDispatched = true;
                    isCorrectionDispatched = true;
                    // Stored in propositionPlayer so onPause, page leave and onDestroy also stop
                    // the comment sound.
                    this.propositionPlayer = createEntityPlayer(comment, soundContainer);
                } else
                    soundContainer.setVisibility(View.GONE);
            }


            if (footerView != null) {
                // The footer only accompanies media, so text alone leaves it hidden.
                footerView.setVisibility(isCaptionDispatched ? View.VISIBLE : View.GONE);
            }

            answerContainer.setVisibility(isCorrectionDispatched ? View.VISIBLE : View.GONE);

        }

        return sheetRating;

    }

    protected TestManager getTestManager() {
        return testManagerProvider != null ? testManagerProvider.getTestManager() : null;
    }

    protected ExerciseActivity.ThemeStyle getViewConfig() {
        return settingsProvider != null ? settingsProvider.getThemeStyle() : ExerciseActivity.ThemeStyle.createDefault();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // On first creation validity comes from checking the Qcm files; after recreation the saved
        // flag is used without checking again.
        if (savedInstanceState == null) {
            Exercise exercise = getExercise();
            if (exercise != null) {
                isValid = FileLoader.isValid(exercise.getQcm());
            }
        } else
            isValid = savedInstanceState.getBoolean("isValid", false);

        Bundle args = getArguments();

        // Example: a valid question with "layout_id" in the arguments uses that layout, a valid
        // one without it uses the default, and an invalid one always uses the invalid layout.
        int layoutId = isValid ? args != null && args.containsKey("layout_id") ?
                args.getInt("layout_id", LayoutRes.layoutDefault) : LayoutRes.layoutDefault
                : LayoutRes.layoutInvalid;

        setLayoutId(layoutId);
        // Arguments and saved state share keys, so restoreState reads either.
        restoreState(savedInstanceState == null ? args : savedInstanceState);

     }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef = new WeakReference(context);

        // Each role is captured separately, so a context can supply any subset, and roles it lacks
        // stay null.
        if (context instanceof ExerciseCallbacks) callbacks = (ExerciseCallbacks) context;
         if (context instanceof ExerciseProvider) exerciseProvider = (ExerciseProvider) context;
         if (context instanceof PreviewHost) host = (PreviewHost) context;
        if (context instanceof AudioPlayerFactory) mediaPlayerFactory = (AudioPlayerFactory) context;
        if (context instanceof SpeechEngine) speechEngine = (SpeechEngine) context;
         if (context instanceof TestScreen)
            testManagerProvider = (TestScreen) context;
        if (context instanceof LinkHandler) linkHandler = (LinkHandler) context;
        if (context instanceof ActivityProvider) activityProvider = (ActivityProvider) context;
        if (context instanceof ThemeProvider) settingsProvider = (ThemeProvider) context;

    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
         // A paused runner also pauses the question sound; the comment player is left alone.
         if (questionPlayer != null) {
            questionPlayer.pause();
        }
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
         return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
         return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index) {
         return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
         return false;
    }

    @Override
    public boolean onRunnerPrepare(String name) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult preparedResult) {
        return false;
    }

    /**
     * Implemented by the host context to hear of answer changes and scroll changes on the page.
     */
    public static interface ExerciseCallbacks {
        void notifyExerciseChanged(Exercise object);

        void onScrolled(NestedScrollView contentLayout);

    }

     /**
      * Returns two flags: whether the content is more than 10% taller than the scroll view, and
      * whether the scroll has passed a quarter of getMaxScrollAmount. Example: a 1000 px view with
      * 1150 px content is scrollable, since 1150 > 1100. Both are false when either view is
      * missing.
      */
     public boolean[] getScrollState() {
        LinearLayout contentLayout = (LinearLayout) findViewById(IdRes.contentLayout);
        NestedScrollView scrollView = (NestedScrollView) findViewById(IdRes.scrollView);

        if (contentLayout != null && scrollView != null) {
            boolean scrollable = (contentLayout.getHeight() > scrollView.getHeight() + (scrollView.getHeight() / 10));
            boolean downStarted = scrollView.getScrollY() >= scrollView.getMaxScrollAmount() / 4;

             return new boolean[]{scrollable, downStarted};
         }
        return new boolean[]{false, false};
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onFragmentResumed() {
        resumed = true;

        wasResumed = true;

        Exercise exercise = getExercise();
        if (exercise != null) {

            // While a test runs, entering marks the exercise as seen and stamps the entry time
            // used by onFragmentPaused.
            if (testManagerProvider != null && isTestRunning()) {
                exercise.setProspected(true);
                exercise.putExtra("quasatro_last_prospected_time", System.currentTimeMillis());
            }

            QRunner runner = QRunner.getInstance();
            // Listening starts only when the runner is already running; page leave removes it
            // during a test.
            if (runner.isRunning()) {
                runner.registerStateListener(this);
            }


        }

    }

    /**
     * Locks input without refreshing the correction views, unlike lockAnswer.
     */
    public void markCorrected() {
        correctionMode = true;
        if (answerInput != null)
            answerInput.setInputEnable(false);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops pending work, such as the delayed text sizing or a queued sound start, so none
        // runs after detach.
        handler.removeCallbacksAndMessages(null);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only references that are the current activity itself are cleared, compared by
            // identity.
            if (activity == callbacks) callbacks = null;
            if (activity == exerciseProvider) exerciseProvider = null;
            if (activity == host) host = null;
            if (activity == mediaPlayerFactory) mediaPlayerFactory = null;
             if (activity == speechEngine) speechEngine = null;
             if (activity == testManagerProvider)
                testManagerProvider = null;
            if (activity == linkHandler) linkHandler = null;
            if (activity == activityProvider) activityProvider = null;
             if (activity == settingsProvider) settingsProvider = null;

        }
    }

    public void reset() {
        if (answerInput != null) {
            answerInput.reset();
        }
    }

    @Override
    public void onFragmentPaused() {
        resumed = false;
        Exercise exercise = getExercise();
        if (exercise != null && isTestRunning()) {
            long currentTimeMillis = System.currentTimeMillis();
            // A missing entry stamp defaults to now, so it adds nothing. Example: entered at
            // 10,000 ms, left at 25,000 ms with 5,000 ms stored gives 20,000 ms.
            long lastProspected = exercise.getExtras().getLong("quasatro_last_prospected_time", currentTimeMillis);

            exercise.putExtra("quasatro_elapsed_time", exercise.getExtras().getLong("quasatro_elapsed_time") + (currentTimeMillis - lastProspected));

            QRunner.getInstance().unregisterStateListener(this);
        }
        // Speech and both players stop on every leave, running test or not.
        if (speechEngine != null) {
            speechEngine.stopSpeech();

        }
        if (questionPlayer != null) questionPlayer.release();
        if (propositionPlayer != null) propositionPlayer.release();

    }

    public void postDelayedTask(Runnable task, int delay) {
        // Runs on the main-looper handler, so onDetach drops the task if it has not run yet.
        handler.postDelayed(task, delay);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The players are only paused here; they are released on page leave and in onDestroy.
        if (questionPlayer != null) questionPlayer.pause();
        if (propositionPlayer != null) propositionPlayer.pause();
    }



    /**
     * Called after a plain text (question or comment) is shown.
     */
    protected void onPlainTextDisplayed(String text) {
    }

    /**
     * Called on a long press on the question text (the click that reads it aloud is consumed).
     */
    protected void onQuestionLongClick(String exerciseId) {
    }

    /**
     * The page is shown: as when the pager selects it.
     */
    @Override
    public void onEnter() {
        onFragmentResumed();
    }

    /**
     * The page is left: as when the pager leaves it.
     */
    @Override
    public void onLeave() {
        onFragmentPaused();
    }

    /**
     * Whether the page can show the scroll hint: a valid question page whose view is made.
     */
    public boolean hasScrollHint() {
        return isValid && scrollView != null;
    }
}
