package com.android.qmaker.exercise.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.pages.ExerciseDashBoard;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import adapters.ExercisePagerAdapter;
import app.events.Analytics;
import base.BaseActivity;
import app.cache.DateFormatter;
import app.cache.EntryMediaDataSource;
import contracts.ExerciseRefresher;
import contracts.ExerciseSource;
import contracts.ExternalLauncher;
import app.host.PreviewHost;
import contracts.TtsSpeaker;
import app.dialog.Dialogs;
import errors.PrepareException;
import app.promise.AudioPlayerFactory;
import app.promise.CompletionCallback;
import app.promise.TestScreen;
import com.quasatro.quizzer.core.R;
import score.ScoreDialogs;
import paging.Actions;
import tts.SpeechText;
import app.exercise.ui.ExerciseFragment;
import app.dialog.CommonDialog;
import utils.IconUtils;
import utils.StringUtils;
import app.utils.ViewUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The activity is at once the runner's state listener, the pages' callback target, the drawer and
 * pager listener and the media factory, so most of its methods are entry points called from
 * outside and share the fields below instead of passing state around.
 */
public class ExerciseActivity extends BaseActivity implements View.OnClickListener, ExerciseFragment.ExerciseCallbacks, ExerciseProvider, TestScreen, PreviewHost,
        ExerciseSource,
        TtsSpeaker,
        ExternalLauncher,
        QRunner.StateListener,
        DrawerLayout.DrawerListener,
        ViewPager.OnPageChangeListener,
        QRunner.EventDispatchCanceledListener,
        AudioPlayerFactory, ExerciseRefresher {

    /**
     * Clicking this counter opens the go-to-page dialog; onClick recognises it by reference, so it
     * must be the same view that findViews looked up.
     */
    TextView pageCounter;
    /**
     * Null both before initTts runs and after initialisation fails or the language is refused,
     * which is exactly what isTtsReady tests.
     */
    TextToSpeech speech;
    protected com.android.qmaker.core.uis.views.ViewPager viewPager;
    protected ExercisePagerAdapter pagerAdapter;
    /**
     * Animated page moves; set up in setupToolbar, and goNextPage and goPrevious use it when a
     * transition effect is requested.
     */
    protected Actions pageScroller;

    ExerciseDashBoard dashBoard;
    ImageView scrollIcon;

    Toolbar toolbar;

    ProgressDialog progressDialog;
    /**
     * Static so that the ambient track survives recreation of the activity on a configuration
     * change; onDestroy releases it only when the activity is really finishing.
     */
    static MediaPlayer soundPlayer;
    /**
     * One of the SOUND_* codes below; it describes the static soundPlayer and is therefore shared
     * across instances as well.
     */
    static int soundState;
    /**
     * Key under which the ExerciseSettings parcel is looked for in launch extras and written to
     * and read from saved state.
     */
    private final String settingsKey = "settings";
    /**
     * Same role as settingsKey, for the ThemeStyle parcel.
     */
    private final String themeStyleKey = "theme_style";
    /**
     * Screen mode as this class uses it: 0 by default (or the launch extra), 1 once a run starts
     * or is reset, 6 after the test finished in place, 10 for correction and 12 for review;
     * resumeTest, onPageSelected and the menu branch on 10 and 12.
     */
    private int playState = 0;
    /**
     * The bundle given to onCreate; non-null means the activity is being recreated, which switches
     * prepareTest, onStartRunning and onTestFinished to their restore paths. onResetRunner clears
     * it so later runs behave as fresh ones.
     */
    private Bundle savedState;
    /**
     * Page shown before the current selection, so that onPageSelected can pause the old fragment;
     * -1 means no page has been shown yet and nothing is paused.
     */
    private int lastPageIndex = -1;
    /**
     * Inflated in onCreate; a subclass can change it through setContentLayout from
     * buildExerciseModel, which onCreate calls before setContentView.
     */
    int layoutResId = R.layout.activity_exercise;
    Button nextButton, previousButton;
    String readerName;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    /**
     * Read by shouldReleaseRunner when the activity is released; nothing in this class sets it to
     * false.
     */
    boolean releaseRunnerOnDestroy = true;
    /**
     * Set once by releaseActivity so that the runner and queues are released only once, even if
     * releaseActivity is called again.
     */
    boolean destroyed = false;
    /**
     * The user's choice from the sound menu item; onResume restarts the track only while it is
     * true, and it is saved with the instance state.
     */
    boolean ambianceEnabled = true;
    protected ExerciseSettings settings = new ExerciseSettings();
    protected ThemeStyle themeStyle = new ThemeStyle();
    protected Model model = new Model();

    /**
     * Holds the sound-preparation timeout; onDestroy drops everything posted to it, but the
     * one-off Handlers created elsewhere in this class are not covered by that.
     */
    final Handler handler = new Handler();

    /**
     * States of the ambient track: nothing loaded, preparing, prepared, preparation exceeded the
     * 20-second timeout, or the player reported an error.
     */
    static final int SOUND_NOTHING = 0, SOUND_DOWNLOADING = 1, SOUND_READY = 2, SOUND_DOWNLOAD_TIMEOUT = 3, SOUND_DOWNLOAD_ERROR = 4;

    /**
     * Playback permissions kept as a mask of disabling bits: a set bit turns a behaviour off, so
     * the default 0 allows everything. For example flags = 6 (bits 2 and 4) gives allowsRestart
     * false, allowsPause false, allowsAnswerReplay false and leaves seek, navigation and
     * correction allowed.
     */
    public static class ExerciseSettings implements Parcelable {
        public static final Creator<ExerciseSettings> CREATOR = new Creator<ExerciseSettings>() {
            @Override
            public ExerciseSettings createFromParcel(Parcel in) {
                return new ExerciseSettings(in);
            }

            @Override
            public ExerciseSettings[] newArray(int size) {
                return new ExerciseSettings[size];
            }
        };
        int flags = 0;
        /**
         * Null means no duration was set, so getVibrationDurationOrDefault answers the caller's
         * default; the parcel keeps this distinction with a presence byte.
         */
        Integer vibrationDuration;

        /**
         * Reads in exactly the order writeToParcel writes: the flag int, then a presence byte,
         * then the duration only when that byte is non-zero.
         */
        protected ExerciseSettings(Parcel in) {
            flags = in.readInt();
            if (in.readByte() == 0) {
                vibrationDuration = null;
            } else {
                vibrationDuration = in.readInt();
            }
        }

        protected ExerciseSettings() {
        }

        /**
         * Copies both fields; vibrationDuration is an Integer and is shared as a reference, which
         * is harmless because Integer is immutable.
         */
        protected ExerciseSettings(ExerciseSettings settings) {
            flags = settings.flags;
            vibrationDuration = settings.vibrationDuration;
        }

        public int getVibrationDurationOrDefault(int defaultValue) {
            return vibrationDuration != null ? vibrationDuration : defaultValue;
        }

        /**
         * Bit 2 set disables it; e.g. flags = 2 gives false, flags = 1 gives true.
         */
        public boolean allowsRestart() {
            return (flags & 2) != 2;
        }

        public boolean allowsPause() {
            return (flags & 4) != 4;
        }

        /**
         * Needs both bits 1 and 2 clear, so flags = 2 also turns replay off although bit 1 is
         * clear; onSoundPrepared and onSoundPrepareTimeout use this to decide whether the track
         * auto-starts and whether the timeout toast is shown.
         */
        public boolean allowsAnswerReplay() {
            return allowsRestart() && (flags & 1) != 1;
        }

        public boolean allowsSeek() {
            return (flags & 8) != 8;
        }

        public boolean allowsNavigation() {
            return (flags & 16) != 16;
        }

        public boolean allowsCorrection() {
            return (flags & 32) != 32;
        }

        public static ExerciseSettings createDefault() {
            return new ExerciseSettings();
        }

        /**
         * A missing mask key reads as 0, so a bundle without it gives the default settings. The
         * ambiance flag defaults to true, so bit 2 is added only when the bundle explicitly holds
         * false; vibrationDuration is not read here and stays null.
         */
        public static ExerciseSettings fromBundle(Bundle data) {
            ExerciseSettingsBuilder builder = new ExerciseSettingsBuilder()
                    .addFlags(data.getInt("player.settings.DISABLED_BEHAVIOR_FLAGS"));

            // bande son d'ambiance désactivée : drapeau 2
            if (!data.getBoolean("test_ambiance_sound_track_enable_state", true)) {
                builder.addFlags(2);
            }

            return builder
                    .build();
        }

        /**
         * The vibration entry is written only when a duration is set, so a null duration leaves
         * the key absent rather than storing 0.
         */
        public Bundle toBundle() {
            Bundle data = new Bundle();

            data.putInt("player.settings.DISABLED_BEHAVIOR_FLAGS", flags);

            if (vibrationDuration != null) {
                data.putInt("player.settings.EMBEDDED_KEYBOARD_VIBRATION_DURATION", vibrationDuration);
            }

            return data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The flags parameter shadows the field, which is why this.flags is written explicitly;
         * the byte before the duration tells the reader whether an int follows.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.flags);
            if (vibrationDuration == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(vibrationDuration);
            }
        }

        /**
         * Each addFlags ORs into the same mask, so calls accumulate bits; build returns the
         * builder's own instance, so flags added after build still change that returned object.
         */
        public static class ExerciseSettingsBuilder {
            protected ExerciseSettings settings = new ExerciseSettings();

            public ExerciseSettingsBuilder addFlags(int flags) {
                settings.flags |= flags;
                return this;
            }

            public ExerciseSettings build() {
                return settings;
            }
        }
    }

    /**
     * Optional look of the player screen; every field is a boxed type so null can mean "not set,
     * use the caller's default", and that null survives both the parcel and the copy constructor.
     */
    public static class ThemeStyle implements Parcelable {
        public static final Creator<ThemeStyle> CREATOR = new Creator<ThemeStyle>() {
            @Override
            public ThemeStyle createFromParcel(Parcel in) {
                return new ThemeStyle(in);
            }

            @Override
            public ThemeStyle[] newArray(int size) {
                return new ThemeStyle[size];
            }
        };

        /**
         * Bundle keys read by fromBundle; they are public and static but not final.
         */
        public static String
                KEY_MINIMUM_QUESTION_TEXT_SIZE = "player.settings.MINIMUM_QUESTION_LABEL_TEXT_SIZE",
                KEY_MAXIMUM_QUESTION_TEXT_SIZE = "player.settings.MAXIMUM_QUESTION_LABEL_TEXT_SIZE",
                KEY_ANSWER_PROPOSALS_TEXT_SIZE = "player.settings.ANSWER_PROPOSALS_LABEL_TEXT_SIZE",
                KEY_COMMENTS_TEXT_SIZE = "player.settings.COMMENTS_LABEL_TEXT_SIZE",
                KEY_PAGE_LAYOUT_RESOURCE = "player.settings.EXERCISE_PAGE_LAYOUT_RESOURCE",
                KEY_ANSWER_SECTION_BACKGROUND_COLOR = "player.settings.ANSWER_SECTION_BACKGROUND_COLOR",
                KEY_STATUS_BAR_COLOR = "player.settings.STATUS_BAR_COLOR",
                KEY_DASHBOARD_BACKGROUND_COLOR = "player.settings.DASHBOARD_BACKGROUND_COLOR",
                KEY_ACTION_BAR_COLOR = "player.settings.ACTION_BAR_COLOR",
                KEY_PAGE_BACKGROUND_COLOR = "player.settings.PAGE_BACKGROUND_COLOR",
                KEY_TIME_PROGRESSION_COLOR = "player.settings.TIME_PROGRESSION_COLOR",
                KEY_QUESTION_LABEL_COLOR = "player.settings.QUESTION_LABEL_COLOR",
                KEY_ANSWER_LABEL_COLOR = "player.settings.ANSWER_LABEL_COLOR",
                KEY_COMMENT_LABEL_COLOR = "player.settings.COMMENT_LABEL_COLOR",
                KEY_COMMENT_BACKGROUND_COLOR = "player.settings.COMMENT_BACKGROUND_COLOR",
                KEY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE = "player.settings.ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE",
                KEY_TIME_LEFT_BACKGROUND_COLOR = "player.settings.TIME_LEFT_PROGRESSION_BACKGROUND_COLOR",
                KEY_FOOTER_DIVIDER_COLOR = "player.settings.FOOTER_DIVIDER_COLOR",
                KEY_FOOTER_BACKGROUND_COLOR = "player.settings.FOOTER_BACKGROUND_COLOR";

        /**
         * pageLayoutColor holds the time-left background (see setTimeLeftBackgroundColor and
         * getTimeLeftBackgroundColor). buttonColor, iconColor, tintColor, accentColor and
         * titleColor have no builder setter or bundle key in this class, so they are filled only
         * through the copy constructor or a parcel.
         */
        Integer
                dashboardBackgroundColor,
                actionBarColor,
                pageBackgroundColor,
                timeProgressionColor,
                pageLayoutColor,
                questionLabelColor,
                answerLabelColor,
                commentLabelColor,
                buttonColor,
                iconColor,
                tintColor,
                accentColor,
                layoutResId,
                titleColor,
                answerSectionBackgroundColor,
                statusBarColor,
                footerBackgroundColor,
                footerDividerColor;

        Float
                minimumQuestionTextSize,
                questionTextSize,
                answerProposalsTextSize,
                commentsTextSize;
        Boolean allowMagnifyingGlass;

        protected ThemeStyle() {
        }

        /**
         * Copies all 23 fields, so the new style reads the same values as the other, including its
         * nulls.
         */
        public ThemeStyle(ThemeStyle other) {
            dashboardBackgroundColor = other.dashboardBackgroundColor;
            actionBarColor = other.actionBarColor;
            pageBackgroundColor = other.pageBackgroundColor;
            timeProgressionColor = other.timeProgressionColor;
            pageLayoutColor = other.pageLayoutColor;
            questionLabelColor = other.questionLabelColor;
            answerLabelColor = other.answerLabelColor;
            commentLabelColor = other.commentLabelColor;
            buttonColor = other.buttonColor;
            iconColor = other.iconColor;
            tintColor = other.tintColor;
            accentColor = other.accentColor;
            minimumQuestionTextSize = other.minimumQuestionTextSize;
            questionTextSize = other.questionTextSize;
            answerProposalsTextSize = other.answerProposalsTextSize;
            commentsTextSize = other.commentsTextSize;
            layoutResId = other.layoutResId;
            titleColor = other.titleColor;
            answerSectionBackgroundColor = other.answerSectionBackgroundColor;
            statusBarColor = other.statusBarColor;
            allowMagnifyingGlass = other.allowMagnifyingGlass;
            footerBackgroundColor = other.footerBackgroundColor;
            footerDividerColor = other.footerDividerColor;
        }

        /**
         * Each field is preceded by a presence byte (0 = null); the order here must stay identical
         * to writeToParcel, or every later field would be read from the wrong bytes.
         */
        protected ThemeStyle(Parcel in) {
            if (in.readByte() == 0) {
                titleColor = null;
            } else {
                titleColor = in.readInt();
            }
            if (in.readByte() == 0) {
                footerDividerColor = null;
            } else {
                footerDividerColor = in.readInt();
            }
            if (in.readByte() == 0) {
                footerBackgroundColor = null;
            } else {
                footerBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                pageLayoutColor = null;
            } else {
                pageLayoutColor = in.readInt();
            }
            if (in.readByte() == 0) {
                statusBarColor = null;
            } else {
                statusBarColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerSectionBackgroundColor = null;
            } else {
                answerSectionBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                dashboardBackgroundColor = null;
            } else {
                dashboardBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                actionBarColor = null;
            } else {
                actionBarColor = in.readInt();
            }
            if (in.readByte() == 0) {
                pageBackgroundColor = null;
            } else {
                pageBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                timeProgressionColor = null;
            } else {
                timeProgressionColor = in.readInt();
            }
            if (in.readByte() == 0) {
                questionLabelColor = null;
            } else {
                questionLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerLabelColor = null;
            } else {
                answerLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                commentLabelColor = null;
            } else {
                commentLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                buttonColor = null;
            } else {
                buttonColor = in.readInt();
            }
            if (in.readByte() == 0) {
                iconColor = null;
            } else {
                iconColor = in.readInt();
            }
            if (in.readByte() == 0) {
                tintColor = null;
            } else {
                tintColor = in.readInt();
            }
            if (in.readByte() == 0) {
                accentColor = null;
            } else {
                accentColor = in.readInt();
            }
            if (in.readByte() == 0) {
                minimumQuestionTextSize = null;
            } else {
                minimumQuestionTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                questionTextSize = null;
            } else {
                questionTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                answerProposalsTextSize = null;
            } else {
                answerProposalsTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                commentsTextSize = null;
            } else {
                commentsTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                layoutResId = null;
            } else {
                layoutResId = in.readInt();
            }
            if (in.readByte() == 0) {
                allowMagnifyingGlass = null;
            } else {
                // The boolean takes a second byte after the presence byte, 1 for true and 0 for
                // false.
                allowMagnifyingGlass = in.readByte() != 0;
            }
        }

        public Integer getActionBarColor() {
            return actionBarColor;
        }

        public Boolean getAllowMagnifyingGlass() {
            return allowMagnifyingGlass;
        }

        public Integer getAnswerLabelColor() {
            return answerLabelColor;
        }

        public Float getAnswerProposalsTextSize() {
            return answerProposalsTextSize;
        }

        public Integer getAnswerSectionBackgroundColor() {
            return answerSectionBackgroundColor;
        }

        public Integer getCommentLabelColor() {
            return commentLabelColor;
        }

        public Integer getTitleColor() {
            return titleColor;
        }

        public Float getCommentsTextSize() {
            return commentsTextSize;
        }

        /**
         * Turns the tri-state Boolean into a plain boolean: null gives the default, otherwise the
         * stored value.
         */
        public boolean getAllowMagnifyingGlassOrDefault(boolean defaultValue) {
            Boolean value = getAllowMagnifyingGlass();
            return value == null ? defaultValue : value;
        }

        /**
         * Used by createPagerAdapter with a default page container layout, so a style without a
         * layout still produces pages.
         */
        public int getLayoutResIdOrDefault(int defaultValue) {
            return layoutResId != null ? layoutResId : defaultValue;
        }

        public Float getQuestionTextSizeOrDefault(float defaultValue) {
            return questionTextSize != null ? questionTextSize : defaultValue;
        }

        public Integer getPageBackgroundColor() {
            return pageBackgroundColor;
        }

        /**
         * The background of the screen's content: the pages' background.
         */
        public Integer getBackgroundColor() {
            return pageBackgroundColor;
        }

        public Integer getQuestionLabelColor() {
            return questionLabelColor;
        }

        public Integer getStatusBarColor() {
            return statusBarColor;
        }

        /**
         * Falls back to the action bar color when no time-left color was set; e.g. with
         * actionBarColor set and pageLayoutColor null the action bar color is returned, and with
         * both null the result is null.
         */
        public Integer getTimeLeftBackgroundColor() {
            return pageLayoutColor == null ? actionBarColor : pageLayoutColor;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (titleColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(titleColor);
            }
            if (footerDividerColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(footerDividerColor);
            }
            if (footerBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(footerBackgroundColor);
            }
            if (pageLayoutColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(pageLayoutColor);
            }
            if (statusBarColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(statusBarColor);
            }
            if (answerSectionBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerSectionBackgroundColor);
            }
            if (dashboardBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(dashboardBackgroundColor);
            }
            if (actionBarColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(actionBarColor);
            }
            if (pageBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(pageBackgroundColor);
            }
            if (timeProgressionColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(timeProgressionColor);
            }
            if (questionLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(questionLabelColor);
            }
            if (answerLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerLabelColor);
            }
            if (commentLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(commentLabelColor);
            }
            if (buttonColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(buttonColor);
            }
            if (iconColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(iconColor);
            }
            if (tintColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(tintColor);
            }
            if (accentColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(accentColor);
            }
            if (minimumQuestionTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(minimumQuestionTextSize);
            }
            if (questionTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(questionTextSize);
            }
            if (answerProposalsTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(answerProposalsTextSize);
            }
            if (commentsTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(commentsTextSize);
            }
            if (layoutResId == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(layoutResId);
            }
            if (allowMagnifyingGlass == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeByte((byte) (allowMagnifyingGlass ? 1 : 0));
            }
        }

        public static ThemeStyle createDefault() {
            return new ThemeStyle();
        }

        /**
         * Sizes and the layout resource are read with a "> 0" test because getFloat and getInt
         * return 0 for missing keys, so 0 and negative values count as unset. Colors use
         * containsKey instead, since a valid ARGB color can be 0 or negative as an int (any color
         * with the top alpha bit set is negative).
         */
        public static ThemeStyle fromBundle(Bundle data) {
            ThemeStyleBuilder builder = new ThemeStyleBuilder();

            // The minimum size has no builder setter, so it is written straight into the builder's
            // style.
            if (data.getFloat(KEY_MINIMUM_QUESTION_TEXT_SIZE) > 0) {
                builder.style.minimumQuestionTextSize = data.getFloat(KEY_MINIMUM_QUESTION_TEXT_SIZE);
            }

            if (data.getFloat(KEY_MAXIMUM_QUESTION_TEXT_SIZE) > 0) {
                builder.setQuestionTextSize(data.getFloat(KEY_MAXIMUM_QUESTION_TEXT_SIZE));
            }

            if (data.getFloat(KEY_ANSWER_PROPOSALS_TEXT_SIZE) > 0) {
                builder.setAnswerProposalsTextSize(data.getFloat(KEY_ANSWER_PROPOSALS_TEXT_SIZE));
            }

            if (data.getFloat(KEY_COMMENTS_TEXT_SIZE) > 0) {
                builder.setCommentsTextSize(data.getFloat(KEY_COMMENTS_TEXT_SIZE));
            }


            if (data.getInt(KEY_PAGE_LAYOUT_RESOURCE) > 0) {
                builder.setPageLayoutResId(data.getInt(KEY_PAGE_LAYOUT_RESOURCE));
            }

            if (data.containsKey(KEY_ANSWER_SECTION_BACKGROUND_COLOR)) {
                builder.setAnswerSectionBackgroundColor(data.getInt(KEY_ANSWER_SECTION_BACKGROUND_COLOR));
            }

            if (data.containsKey(KEY_STATUS_BAR_COLOR)) {
                builder.setStatusBarColor(data.getInt(KEY_STATUS_BAR_COLOR));
            }

            if (data.containsKey(KEY_DASHBOARD_BACKGROUND_COLOR)) {
                builder.setDashboardBackgroundColor(data.getInt(KEY_DASHBOARD_BACKGROUND_COLOR));
            }

            if (data.containsKey(KEY_ACTION_BAR_COLOR)) {
                builder.setActionBarColor(data.getInt(KEY_ACTION_BAR_COLOR));
            }

            if (data.containsKey(KEY_PAGE_BACKGROUND_COLOR)) {
                builder.setPageBackgroundColor(data.getInt(KEY_PAGE_BACKGROUND_COLOR));
            }

            if (data.containsKey(KEY_TIME_PROGRESSION_COLOR)) {
                builder.setTimeProgressionColor(data.getInt(KEY_TIME_PROGRESSION_COLOR));
            }

            // Stored in pageLayoutColor through the builder; getTimeLeftBackgroundColor reads it
            // back with its fallback.
            if (data.containsKey(KEY_TIME_LEFT_BACKGROUND_COLOR)) {
                builder.setTimeLeftBackgroundColor(data.getInt(KEY_TIME_LEFT_BACKGROUND_COLOR));
            }

            if (data.containsKey(KEY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE)) {
                builder.setAllowMagnifyingGlass(data.getBoolean(KEY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE));
            }

            if (data.containsKey(KEY_QUESTION_LABEL_COLOR)) {
                builder.setQuestionLabelColor(data.getInt(KEY_QUESTION_LABEL_COLOR));
            }

            if (data.containsKey(KEY_ANSWER_LABEL_COLOR)) {
                builder.setAnswerLabelColor(data.getInt(KEY_ANSWER_LABEL_COLOR));
            }

            if (data.containsKey(KEY_COMMENT_LABEL_COLOR)) {
                builder.setCommentLabelColor(data.getInt(KEY_COMMENT_LABEL_COLOR));
            }


            if (data.containsKey(KEY_FOOTER_DIVIDER_COLOR)) {
                builder.setFooterDividerColor(data.getInt(KEY_FOOTER_DIVIDER_COLOR));
            }

            if (data.containsKey(KEY_FOOTER_BACKGROUND_COLOR)) {
                builder.setFooterBackgroundColor(data.getInt(KEY_FOOTER_BACKGROUND_COLOR));
            }

            // This key also goes to the footer background color and is checked after
            // KEY_FOOTER_BACKGROUND_COLOR, so when both keys are present this value is the one
            // kept.
            if (data.containsKey(KEY_COMMENT_BACKGROUND_COLOR)) {
                builder.setFooterBackgroundColor(data.getInt(KEY_COMMENT_BACKGROUND_COLOR));
            }

            return builder.build();
        }


        /**
         * construction d'un style de décoration pour une instance d'[ExerciseActivity]
         * */
        public static class ThemeStyleBuilder {
            /**
             * The same instance is filled by every setter and returned by build, so a built style
             * changes if the builder is used again.
             */
            ThemeStyle style;

            public ThemeStyleBuilder() {
                style = new ThemeStyle();
            }

            public ThemeStyleBuilder setDashboardBackgroundColor(Integer dashBoardColor) {
                this.style.dashboardBackgroundColor = dashBoardColor;
                return this;
            }

            public ThemeStyleBuilder setActionBarColor(Integer actionBarColor) {
                style.actionBarColor = actionBarColor;
                return this;
            }

            public ThemeStyleBuilder setAllowMagnifyingGlass(boolean allowDisplayMagnifyingGlassOnImages) {
                style.allowMagnifyingGlass = allowDisplayMagnifyingGlassOnImages;
                return this;
            }

            public ThemeStyleBuilder setPageBackgroundColor(Integer pageBackgroundColor) {
                style.pageBackgroundColor = pageBackgroundColor;
                return this;
            }

            public ThemeStyleBuilder setTimeProgressionColor(Integer timeProgressionColor) {
                style.timeProgressionColor = timeProgressionColor;
                return this;
            }

            public ThemeStyleBuilder setQuestionLabelColor(Integer questionLabelColor) {
                style.questionLabelColor = questionLabelColor;
                return this;
            }

            public ThemeStyleBuilder setAnswerLabelColor(Integer answerLabelColor) {
                style.answerLabelColor = answerLabelColor;
                return this;
            }

            public ThemeStyleBuilder setCommentLabelColor(Integer commentLabelColor) {
                style.commentLabelColor = commentLabelColor;
                return this;
            }

            public ThemeStyleBuilder setFooterDividerColor(Integer dividerColor) {
                style.footerDividerColor = dividerColor;
                return this;
            }

            public ThemeStyleBuilder setFooterBackgroundColor(Integer backgroundColor) {
                style.footerBackgroundColor = backgroundColor;
                return this;
            }

            public ThemeStyleBuilder setQuestionTextSize(float questionLabelTextSize) {
                style.questionTextSize = questionLabelTextSize;
                return this;
            }

            public ThemeStyleBuilder setAnswerProposalsTextSize(float answerLabelTextSize) {
                style.answerProposalsTextSize = answerLabelTextSize;
                return this;
            }

            public ThemeStyleBuilder setCommentsTextSize(float commentLabelTextSize) {
                style.commentsTextSize = commentLabelTextSize;
                return this;
            }

            public ThemeStyleBuilder setPageLayoutResId(int pageLayoutResId) {
                style.layoutResId = pageLayoutResId;
                return this;
            }

            public ThemeStyleBuilder setAnswerSectionBackgroundColor(Integer answerSectionBackgroundColor) {
                style.answerSectionBackgroundColor = answerSectionBackgroundColor;
                return this;
            }

            public ThemeStyleBuilder setStatusBarColor(Integer statusBarColor) {
                style.statusBarColor = statusBarColor;
                return this;
            }

            /**
             * Writes pageLayoutColor, the field that getTimeLeftBackgroundColor reads first.
             */
            public ThemeStyleBuilder setTimeLeftBackgroundColor(Integer timeLeftBackgroundColor) {
                style.pageLayoutColor = timeLeftBackgroundColor;
                return this;
            }

            public ThemeStyle build(){
                return style;
            }
        }
    }

    public ExerciseActivity() {
    }

    /*
    Handler of invalid test event
     */
    private void showLoadError(Test test) {
        CommonDialog.showAlert(this, R.string.title_invalid_test, R.string.err_invalid_test_message, R.string.label_close);
    }

    /*
    Handler of ready event
     */
    private void onTestReady(Test test) {
        // resumeTest is posted 800 ms later on a fresh Handler, not on the handler field, so
        // onDestroy's removal of that field's callbacks does not cancel it. The dashboard
        // callbacks are set at once, before that delayed start.
        final ExerciseActivity activity = this;
        new Handler().postDelayed(activity::resumeTest, 800);
        dashBoard.setCallbacks(this);
    }

    /*
    Ferme la boîte de progression de la préparation
     */
    private void dismissProgress() {
        // cancel is used rather than dismiss, so any cancel listener on the dialog also runs; with
        // no dialog created yet this does nothing.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Handler of test completion
     */
    private void showTestEndDialog() {
        // Skips the whole scoring flow when the activity is already going away, since no dialog
        // could be shown.
        if (isFinishing()) {
            return;
        }

        // The scroll hint and any focused field are cleared first so that neither stays over the
        // score dialog.
        scrollIcon.setVisibility(View.INVISIBLE);
        final View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(R.string.text_evaluation_in_progress) + "...");
        // Failing to show the progress dialog is only logged, so the delayed scoring below still
        // runs.
        try {
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After 500 ms the evaluation runs: the progress is cancelled if it is on screen (a
        // detached one is only logged), queued pendingCallbacks run, the score dialog is built
        // from the test's copy sheet, and every failure is caught and logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing()) {
                        if (progress.getWindow() != null && progress.getWindow().getDecorView().isShown()) {
                            progress.cancel();
                        } else {
                            Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_progress_dialog_detached", getTestManager(), this);
                        }

                        final CopySheet copySheet = getCurrentTest().getCopySheet();

                        // Runs every queued callback in queue order without removing any; they
                        // stay queued until releaseActivity clears them, so a second end-of-test
                        // would run them again.
                        Iterator pendingCallbacks = ExerciseActivity.this.pendingCallbacks.iterator();
                        while (pendingCallbacks.hasNext()) {
                            ((Runnable) pendingCallbacks.next()).run();
                        }

                        AlertDialog dialog = ScoreDialogs.createScoreDialog(ExerciseActivity.this, ExerciseActivity.this, copySheet);

                        Intent intent = getIntent();

                        // With this launch extra the replay action is disabled on the dashboard
                        // and hidden on the dialog, and the negative button becomes a plain OK;
                        // the dialog can then be closed with back but not by touching outside it.
                        if (intent.getBooleanExtra("force_allow_action_replay", false)) {
                            dashBoard.setActionReplayEnabled(false);
                            Button actionReplay = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                            Button ok = dialog.getButton(Dialog.BUTTON_NEGATIVE);

                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(false);

                            if (actionReplay != null) {
                                actionReplay.setVisibility(View.GONE);
                            }

                            if (ok != null) {
                                ok.setText(R.string.label_ok);
                            }
                        }

                        Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_scoring", dialog, getTestManager(), this);

                    } else {
                        Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_activity_detached", getTestManager(), this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_general_fail", getTestManager(), this, e);
                }
            }
        }, 500);
    }


    /**
     * Hook reached from onPageSelected whenever the selected page is the last one; it does nothing
     * here.
     */
    private void onLastPageReached() {
    }

    /*
    Au démarrage d'une nouvelle session : message d'attente puis son d'ambiance
     */
    protected boolean checkRunnerState(QPackage qPackage, Test test) {
        if (!isRunnerPaused()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.summary_current_test_retrieving);
            }

            ToastUtils.cancelAll();
            ToastUtils.makeToastFromResource(this, R.string.summary_current_test_retrieving, Toast.LENGTH_SHORT).show();
        }

        playSoundFor(qPackage);
        return false;
    }


    /*
    Prépare puis joue la bande son d'ambiance du paquet
     */
    protected boolean playSoundFor(QPackage qPackage) {
        try {
            final QSummary summary = qPackage.getSummary();

            if (!StringUtils.isEmpty(summary.getSoundUri())) {
                if (soundPlayer == null) {
                    // The same Runnable is passed to both listeners so that either a successful
                    // preparation or an error can cancel the pending timeout.
                    final Runnable r = () -> onSoundPrepareTimeout();

                    handler.postDelayed(r, 20000);

                    MediaPlayer player = createPlayer(summary.getSoundUri());

                    player.setOnPreparedListener(mediaPlayer -> onSoundPrepared(r, mediaPlayer));
                    player.setOnErrorListener((mediaPlayer, what, extra) -> onSoundError(r, mediaPlayer, what, extra));

                    // State and static reference are set before prepareAsync, so a callback that
                    // arrives quickly already finds them, and invalidateOptionsMenu then shows the
                    // preparing icon.
                    soundState = SOUND_DOWNLOADING;
                    soundPlayer = player;
                    player.setLooping(true);
                    player.prepareAsync();

                    invalidateOptionsMenu();

                } else if (soundState == SOUND_READY) {
                    soundPlayer.seekTo(0);
                    soundPlayer.start();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            if (soundPlayer != null) {
                releaseSoundPlayer();
            }

            return false;
        }
    }


    /**
     * On a fresh launch a parcelled ExerciseSettings under settingsKey wins; otherwise the
     * settings are built from the individual extras through createSettings. On recreation only the
     * saved state is used, and any null result becomes the all-allowed defaults. The field is
     * assigned as well as returned.
     */
    private final ExerciseSettings loadSettings(Intent launchIntent, Bundle savedInstanceState) {
        /*
        paramètres issus de l'état sauvegardé ou des extras de lancement
         */
        if (savedInstanceState == null) {
            Bundle launchData = launchIntent.getExtras() != null ? launchIntent.getExtras() : new Bundle();

            if (launchData.containsKey(settingsKey)) {
                settings = launchData.getParcelable(settingsKey);
            } else {
                settings = createSettings(launchData);
            }
        } else {
            settings = savedInstanceState.getParcelable(settingsKey);
        }

        if (settings == null)
            settings = new ExerciseSettings();

        return settings;
    }


    /**
     * Same precedence as loadSettings: launch parcel, then individual extras via createThemeStyle,
     * or saved state on recreation, with an empty style replacing null.
     */
    private ThemeStyle loadThemeStyle(Intent launchIntent, Bundle savedInstanceState) {
        /*
        style issu de l'état sauvegardé ou des extras de lancement
         */
        if (savedInstanceState == null) {
            Bundle launchData = launchIntent.getExtras() != null ? launchIntent.getExtras() : new Bundle();

            if (launchData.containsKey(themeStyleKey)) {
                themeStyle = launchData.getParcelable(themeStyleKey);
            } else
                themeStyle = createThemeStyle(launchData);
        } else {
            themeStyle = savedInstanceState.getParcelable(themeStyleKey);
        }

        return themeStyle = themeStyle == null ? new ThemeStyle() : themeStyle;
    }

    /**
     * @return les paramètres de lecture de l'activité
     */
    @Override
    public ExerciseSettings getSettings() {
        if (settings == null)
            settings = new ExerciseSettings();

        return settings;
    }

    /**
     * @return les paramètres lus depuis les extras de lancement
     */
    protected ExerciseSettings createSettings(Bundle extra) {
        return ExerciseSettings.fromBundle(extra);
    }

    protected ThemeStyle createThemeStyle(Bundle extra) {
        return ThemeStyle.fromBundle(extra);
    }

    /**
     * Only the nested bundle under the test extra key is copied into the test, after conversion to
     * the core Bundle type; when the conversion yields null nothing is added.
     */
    private void copyExtrasToTest(Test test) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            com.quasatro.core.utils.Bundle b = DateFormatter.toQBundle(extras.getBundle("quasatro_test_extra_bundle"));

            if (b != null)
                test.putExtras(b);
        }
    }

    /**
     * Requires a non-null soundPlayer; the state is reset first so that menu checks never see a
     * ready state for a released player.
     */
    private void releaseSoundPlayer() {
        soundState = SOUND_NOTHING;
        soundPlayer.release();
        soundPlayer = null;
    }

    protected int getExerciseCount() {
        // Counts exercises of the manager's current test, falling back to 0 when there is no
        // manager or no test; hasNextExercise and the page counter depend on it.
        return getTestManager() != null && getTestManager().getCurrentTest() != null ? getTestManager().getCurrentTest().getExerciseCount() : 0;
    }

    private ExerciseFragment getPage(int index) {
        return pagerAdapter != null ? pagerAdapter.getPage(index) : null;
    }

    private void showPreparingDialog(String source) {
        // A new dialog is built only when none is showing, so repeated prepare notifications do
        // not stack dialogs. Pressing back on it finishes the activity and shows a cancellation
        // toast.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this) {
                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                    ExerciseActivity.this.finish();
                    ToastUtils.makeToastFromResource(ExerciseActivity.this, R.string.err_reading_cancelled, Toast.LENGTH_SHORT).show();
                }
            };

            progressDialog.setCanceledOnTouchOutside(false);

            String message;
            if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
                message = getString(R.string.text_Downloading);
            } else {
                message = getString(R.string.text_Preparing);
            }

            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /*
    Mise à jour de la navigation
     */
    private void updateNavigation(int position) {
        ExerciseFragment page = getPage(position);

        // Both checks must agree: no further exercise in the test and the last adapter page; a
        // single-exercise test is last at position 0, so that branch labels previous as "previous"
        // there.
        boolean last = !hasNextExercise() && isLastPage();

        if (last) {
            int labelId = getTestManager().isTestRunning() ? R.string.exercise_activity_test_finish_button_label : R.string.exercise_activity_test_review_button_label;
            ((Button) findViewById(R.id.navigation_button_next)).setText(labelId);
            ((Button) findViewById(R.id.navigation_button_previous)).setText(R.string.exercise_activity_goto_previous_button_label);

        } else {
            ((Button) findViewById(R.id.navigation_button_next)).setText(R.string.exercise_activity_goto_next_button_label);
            if (position == 0) {
                ((Button) findViewById(R.id.navigation_button_previous)).setText(R.string.exercise_activity_goto_quit_button_label);
            } else {
                ((Button) findViewById(R.id.navigation_button_previous)).setText(R.string.exercise_activity_goto_previous_button_label);
            }
        }

        updatePageCounter(position);

        if (page != null && page.hasScrollHint()) {
            page.updatePadding();

            final ExerciseFragment fragment = page;
            final ExerciseActivity that = this;
            new Handler().postDelayed(() -> that.showPageIcon(fragment), 100);
        }
    }

    private boolean hasSavedState() {
        return null != savedState;
    }

    /*
    Démarrage de la session de test...
     */
    private void prepareTest() {
        if (!hasSavedState()) {
            final ExerciseActivity that = this;
            Intent launchIntent = getIntent();
            String source = launchIntent.getDataString();
            String password = launchIntent.getStringExtra("userPassword");
            String copySheetContent = launchIntent.getStringExtra("copysheet_state_to_restore");

            boolean reuseRunner = launchIntent.getBooleanExtra("allow_reuse_running_test_manager", false);
            try {
                CopySheet copySheet = copySheetContent != null ? CopySheet.from(copySheetContent) : null;
                QPackage qPackage = QRunner.getInstance().getLastRunQPackage();

                if (qPackage != null && reuseRunner) {
                    onRunnerStarted(qPackage);
                    onRunnerPrepared(new QRunner.PrepareResult(qPackage, null));
                } else {
                    QRunner.getInstance().prepareAsync(
                            source,
                            StringUtils.isEmpty(password) ? null : password,
                            getSubmissionType(),
                            copySheet,
                            createDecoder(),
                            that::onRunnerStarted
                    );
                }
            } catch (PrepareException e) {
                // A PrepareException from parsing the copy sheet or from the prepare call ends in
                // an error alert; the runner callbacks are then not reached from here.
                CommonDialog.showAlert(this, R.string.title_error, R.string.err_message_invalid_option_value, R.string.label_close);
            }
        } else {
            initTts();
        }
    }


    /**
     * The language comes from the questionnaire's language tag, falling back to the device locale
     * when it cannot be read. An unsupported language, missing language data or a failed
     * initialisation sets speech to null, which makes isTtsReady false, so speakExercise and
     * stopSpeech return false afterwards.
     */
    private void initTts() {
        speech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Locale language = null;
                    try {
                        language = Locale.forLanguageTag(getCurrentTest().getQuestionnaire().getConfig().getLanguage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (language == null) {
                        language = Locale.getDefault();
                    }

                    // If the init callback runs before the constructor's result has been stored in
                    // speech, it waits 10 ms once and gives up when the field is still null.
                    if (speech == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (speech == null) {
                            Log.e("TTS", "Initilization Failed tts==null!");
                            return;
                        }
                    }

                    int result = speech.setLanguage(language);

                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        speech = null;
                        Log.e("TTS", "This Language is not supported");
                    }
                } else {
                    speech = null;
                    Log.e("TTS", "Initilization Failed!");
                }
            }
        });
    }


    /**
     * On recreation after the test had ended (saved is_test_running false) the manager is told to
     * finish it again and the dashboard is moved to the current pager page. The return value is
     * always false and onStartRunning does not use it.
     */
    protected boolean restoreTest(QPackage qPackage, Test test) {
        if (savedState != null && !savedState.getBoolean("is_test_running")) {
            getTestManager().finishCurrentTest();
            dashBoard.setPageIndex(viewPager.getCurrentItem());
        }

        return false;
    }

    /*
     * Retourner true pour ne pas appeler checkRunnerState au démarrage d'une nouvelle session.
     */
    protected boolean shouldSkipStart(QPackage qPackage, Test test) {
        return false;
    }

    /*
    Lancement ou reprise du runner, ou affichage de la page courante en mode correction (10) / revue (12)
     */
    private void resumeTest() {
        final Intent intent = getIntent();

        // The force extra disables dashboard replay, so the enabled flag is its negation: extra
        // true gives replay disabled.
        dashBoard.setActionReplayEnabled(!intent.getBooleanExtra("force_allow_action_replay", false));

        if (playState != 12 && playState != 10) {
            QRunner runner = QRunner.getInstance();
            if (runner.start() && runner.isPaused()) {
                runner.resume();
            }
        } else {
            /*
            test déjà terminé...
             */
            if (playState == 10 && dashBoard != null)
                dashBoard.setReviewMode(true);

            onPageSelected(viewPager.getCurrentItem());
        }
    }

    /**
     * Ignored once the activity is finishing or an error was already reported, so an error is
     * never downgraded to a timeout. The player is not released: a preparation that completes
     * later still reaches onSoundPrepared, which switches to ready. The toast appears only when
     * answer replay is allowed.
     */
    private void onSoundPrepareTimeout() {
        if (!isFinishing() && soundState != SOUND_DOWNLOAD_ERROR) {
            soundState = SOUND_DOWNLOAD_TIMEOUT;

            if (getSettings().allowsAnswerReplay()) {
                Toast toast = ToastUtils.makeToastFromResource(this, R.string.msg_sound_download_timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
                toast.show();
            }

            invalidateOptionsMenu();
        }
    }

    /**
     * Cancels the timeout first so a late timer cannot overwrite the ready state. A player
     * prepared after the activity started finishing is released instead of kept. Otherwise the
     * track plays at 13% volume on both channels, and starts by itself only when answer replay is
     * allowed.
     */
    private void onSoundPrepared(Runnable timeoutHandler, MediaPlayer mediaPlayer) {
        handler.removeCallbacks(timeoutHandler);

        if (isFinishing()) {
            mediaPlayer.release();
            soundPlayer = null;
        } else {
            soundState = SOUND_READY;
            soundPlayer = mediaPlayer;
            mediaPlayer.setVolume(0.13F, 0.13F);

            if (getSettings().allowsAnswerReplay())
                mediaPlayer.start();

            invalidateOptionsMenu();
        }
    }

    /**
     * Any error ends the attempt: the timeout is cancelled, the player released and the reference
     * cleared, and the menu then shows the disabled icon; the sound item then triggers a fresh
     * playSound. While finishing it only returns, leaving the player to onDestroy. It returns
     * false in both cases.
     */
    private boolean onSoundError(Runnable timeoutHandler, MediaPlayer mediaPlayer, int what, int extra) {
        handler.removeCallbacks(timeoutHandler);

        if (isFinishing()) {
            return false;
        } else {
            soundState = SOUND_DOWNLOAD_ERROR;

            Toast toast = ToastUtils.makeToastFromResource(this, R.string.msg_sound_failed, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
            toast.show();

            mediaPlayer.release();
            soundPlayer = null;
            invalidateOptionsMenu();

            return false;
        }
    }

    /**
     * Slot 0 of the page's scroll state decides whether the icon is made visible and slot 1 picks
     * the end or down drawable; the icon is not hidden here, only by a drag, an exercise change or
     * the end of the test.
     */
    private void showPageIcon(ExerciseFragment page) {
        final boolean[] scrollProps = page.getScrollState();
        if (scrollProps[0])
            scrollIcon.setVisibility(View.VISIBLE);

        if (scrollProps[1])
            scrollIcon.setImageResource(R.drawable.ic_scroll_end);
        else
            scrollIcon.setImageResource(R.drawable.ic_scroll_down);
    }

    /*
    Fin de session de test, suivie de la demande d'évaluation
     */
    private void endTest() {
        finishRun(true);
    }

    /*
    Fin de session de test : résultat renvoyé à l'activité appelante, ou fin sur place
     */
    private void onTestFinished(QPackage qPackage, Test test, boolean shouldBackToActivity) {
        ExerciseFragment currentFragment = getCurrentPage();
        if (currentFragment != null)
            currentFragment.onFragmentPaused();

        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(CopySheet.TAG, test.getCopySheet().toString());
            setResult(RESULT_OK, intent);

            finish();
        } else {
            dashBoard.release();
            // Skipped when recreated after the test had already ended (saved is_test_running
            // false), so the toast, keyboard hiding, drawer closing, score request and wake-lock
            // release happen once, not again after a rotation.
            if (savedState == null || savedState.getBoolean("is_test_running")) {
                ToastUtils.cancelAll();
                ToastUtils.makeToastFromResource(this, R.string.msg_test_finished, Toast.LENGTH_SHORT).show();

                /*
                disparition du clavier... si necessaire
                 */
                ViewUtils.hideKeyboard(this);

                getDrawerConfig().closeDrawer();

                // Only the paths that pass true (endTest and onFinishRunning) go on to the
                // end-of-test dialog; a cancelled dispatch passes false and ends without it.
                if (shouldBackToActivity)
                    requestFinish();

                releaseWakeLock();
            }
            playState = 6;
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Uses the runner's last run package together with the current test, the same pair the runner
     * hands to onFinishRunning.
     */
    private void finishRun(boolean shouldBackToActivity) {
        onTestFinished(QRunner.getInstance().getLastRunQPackage(), getCurrentTest(), shouldBackToActivity);
    }


    public boolean isDrawerOpen() {
        return getDrawerConfig().isOpen();
    }

    /**
     * Called from setupToolbar, before prepareTest, so the runner loads questionnaires with its
     * default loader unless a subclass replaces this.
     */
    protected void useDefaultLoader() {
        QRunner.getInstance().useQuestionnaireLoader(QRunner.DEFAULT_QUESTIONNAIRE_LOADER);
    }


    /**
     * @return l'état de la session de lecture
     */
    public int getPlayState() {
        return playState;
    }

    /**
     * Hook called once, from releaseActivity, after the runner has been released.
     */
    protected void onReleaseResources() {
    }

    /**
     * Creer le decodeur associé au paquet qpk en cours d'execution...
     *
     * @return une instance du décodeur
     */
    protected Decoder createDecoder() {
        return null;
    }

    /**
     * politique de soumission des exercices d'un test, par défaut simultanée
     *
     * @return le type de soumission...
     */
    protected Test.ExerciseSubmissionType getSubmissionType() {
        return Test.ExerciseSubmissionType.simultaneously;
    }

    protected Analytics getLogger() {
        return Analytics.getInstance();
    }

    /**
     * Crée un lecteur pour la source donnée, éventuellement une ressource du paquet en cours
     */
    @Override
    public MediaPlayer createPlayer(String source) throws IOException {
        Uri uri = Uri.parse(source);
        MediaPlayer player = new MediaPlayer();

        if (source.startsWith("res/")) {
            QPackage.Section.Entry entry = getQPackage().getResource().getEntry(source);
            if (!entry.getUriString().startsWith("content://" + getPackageName())) {
                EntryMediaDataSource mediaDataSource = new EntryMediaDataSource(entry);
                player.setDataSource(mediaDataSource);

            } else {
                Uri qcmUri = QcmFileContentProvider.getContentUri(this, entry);
                player.setDataSource(this, qcmUri);
            }

        } else
            player.setDataSource(this, uri);

        return player;
    }


    /**
     * Compares against the test's exercise count; with 5 exercises item 3 gives true and item 4
     * false, and with no test the count is 0 so the answer is false.
     */
    protected boolean hasNextExercise() {
        return viewPager != null && viewPager.getCurrentItem() < getExerciseCount() - 1;
    }

    /*
    Navigation vers la page précédente, ou demande de sortie depuis la première page
    */
    public void goPrevious(boolean withMotion) {
        if (viewPager.getCurrentItem() == 0) {
            onBackPressed();
            return;
        }

        if (withMotion)
            pageScroller.scrollToPrevious();
        else
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    /**
     * Navigator à la page suivante, ou fin du test depuis la dernière page
     *
     * @param withTransitionEffect spécifie si la transition vers l'exercice suivant est accompagné d'un effet de style
     */
    public void navigateNext(boolean withTransitionEffect) {
        if (hasNextExercise() || !isLastPage()) {
            goNextPage(withTransitionEffect);
        } else {
            TestManager manager = getTestManager();
            if (manager != null && !manager.finishCurrentTest()) {
                endTest();
            }
        }
    }

    /*
    Met à jour l'icône de défilement selon la position dans la page
     */
    @Override
    public void onScrolled(NestedScrollView scrollView) {
        if (scrollView.getScrollY() >= scrollView.getMaxScrollAmount()  / 4)
            scrollIcon.setImageResource(R.drawable.ic_scroll_end);
        else if (scrollView.getScrollY() >= scrollView.getMaxScrollAmount() / 6)
            scrollIcon.setImageResource(R.drawable.ic_scroll_down_to_end);
        else
            scrollIcon.setImageResource(R.drawable.ic_scroll_down);
    }

    /**
     * Unlike navigateNext this never ends the test; setCurrentItem past the last page has no
     * further page to show.
     */
    protected void goNextPage(boolean withTransitionEffect) {
        if (withTransitionEffect)
            pageScroller.scrollToNext();
        else
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    /*
    whether current page is the last exercise of the current running test
     */
    protected boolean isLastPage() {
        return viewPager == null || pagerAdapter == null || viewPager.getCurrentItem() == pagerAdapter.getCount() - 1;
    }

    /**
     * Callback du changement d'état du drawerLayout
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * Clearing focus in the opened drawer keeps a field in it from taking focus and opening the
     * keyboard.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        ViewUtils.clearFocus(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Comes from the runner singleton, so it can outlive this activity and may be null before any
     * package has run.
     */
    @Override
    public QPackage getQPackage() {
        return QRunner.getInstance().getLastRunQPackage();
    }

    /**
     * @return si le runner est en pause
     */
    public boolean isRunnerPaused() {
        return QRunner.getInstance().isPaused();
    }

    public boolean isRunnerRunning() {
        return QRunner.getInstance().isRunning();
    }

    /**
     * True only after releaseActivity has completed once.
     */
    public boolean isReleased() {
        return destroyed;
    }

    /*
    Faire defiler vers la page précédente
     */
    public void previous(View source) {
        goPrevious(true);
    }

    @Override
    public TestManager getTestManager() {
        return QRunner.getInstance().getTestManager();
    }

    /*
    Faire defiler vers la page suivante
     */
    public final void goNext() {
        navigateNext(true);
    }

    public void next(View source) {
        goNext();
    }

    /**
     * Dragging hides the scroll hint; any other state (idle or settling) relabels the navigation
     * for the page the pager now shows.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                scrollIcon.setVisibility(View.INVISIBLE);
                break;
            default:
                updateNavigation(viewPager.getCurrentItem());
        }
    }

    /**
     * Set by onStart and never reset here, so setLayoutResId keeps throwing after the first start.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * @return le style de décoration de l'activité
     */
    @Override
    public ThemeStyle getThemeStyle() {
        return themeStyle = themeStyle != null ? themeStyle : new ThemeStyle();
    }

    /**
     * Donne le nombre d'exercices a afficher sur le viewPager...
     *
     * @return le nombre de page à decliner dans l'affichage
     */
    public int getPageCount() {
        return pagerAdapter != null ? pagerAdapter.getCount() : 0;
    }

    /**
     * @return le fragment de l'exercice en cours...
     */
    public ExerciseFragment getCurrentPage() {
        // Reads the pager only when an adapter exists; the adapter may answer null for a page it
        // has not created.
        return pagerAdapter != null ? pagerAdapter.getPage(viewPager.getCurrentItem()) : null;
    }

    /**
     * @return l'index de la page en cours...
     */
    public int getCurrentPageIndex() {
        // -1 is returned before findViews has found the pager.
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    /*
    Point d'extension appelé avec le paquet à exécuter
     */
    protected void onRunnerStarted(QPackage qPackage) {
    }

    /**
     * Affiche l'exercice sur le tableau de bord
     *
     * @param selected l'exercice à afficher
     */
    @Override
    public void updateExercise(Exercise selected) {
        TestManager runner = getTestManager();
        if (runner == null)
            return;

        if (runner.getCurrentTest() != null) {
            dashBoard.showExercise(selected);
        }
    }

    /**
     * A page's answers changed: the dashboard shows it, then the screen judges it.
     */
    @Override
    public void notifyExerciseChanged(Exercise exercise) {
        // The dashboard is updated before onExerciseChanged, so an overriding onExerciseChanged
        // already sees the dashboard showing the change.
        updateExercise(exercise);
        onExerciseChanged(exercise);
    }

    /**
     * Called when an exercise's answers changed (the quiz judges and submits them here).
     */
    public void onExerciseChanged(Exercise exercise) {
    }

    /**
     * How the player runs its test: plainly, or as a training (its exercises judged one by one,
     * with feedback on each).
     */
    public static class Model {
        /**
         * Both switches default to false, which is the plain mode; they are saved with writeTo and
         * read back by Builder.from.
         */
        boolean trainingMode;
        boolean feedback;

        public boolean isTrainingMode() {
            return trainingMode;
        }

        public boolean isFeedbackEnabled() {
            return feedback;
        }

        /**
         * The keys must stay the same as those read in Builder.from, or a recreated screen falls
         * back to the plain model.
         */
        void writeTo(Bundle state) {
            state.putBoolean("exercise_model_training_mode", trainingMode);
            state.putBoolean("exercise_model_feedback", feedback);
        }
    }

    public static class Builder {
        final Model model = new Model();

        /**
         * A model as the saved state gives it (a plain one without state).
         */
        public static Builder from(Bundle state) {
            Builder builder = new Builder();
            if (state != null) {
                builder.model.trainingMode = state.getBoolean("exercise_model_training_mode");
                builder.model.feedback = state.getBoolean("exercise_model_feedback");
            }
            return builder;
        }

        public Builder enableTrainingMode() {
            model.trainingMode = true;
            return this;
        }

        public Builder enableFeedback() {
            model.feedback = true;
            return this;
        }

        public Model build() {
            return model;
        }
    }

    /**
     * Called before the content is set: the model the screen runs with (it may also choose the
     * screen's layout with setContentLayout).
     */
    protected Model buildExerciseModel(Bundle state) {
        // Called in onCreate before setContentView, with the saved state or null on a fresh
        // launch; its result replaces the model field.
        return Builder.from(state).build();
    }

    public Model getModel() {
        return model;
    }

    /**
     * The screen's layout (before the content is set).
     */
    protected void setContentLayout(int layoutResId) {
        // Must be called before setContentView in onCreate: setLayoutResId throws once onStart has
        // run.
        setLayoutResId(layoutResId);
    }

    /**
     * Called once a test has started running (after its first page is shown).
     *
     * @return true when handled
     */
    protected boolean onTestStart(QPackage qPackage, Test test) {
        // Called at the end of onStartRunning, after the dashboard reset and the first page
        // selection; its result is not used there.
        return false;
    }

    /**
     * Drops the screen's pending delayed actions (on reset, at the end of the test, on destroy).
     */
    protected void clearPendingActions() {
    }

    /**
     * Builds the swipe countdown of screens that have one, once their views are found.
     */
    protected void setupSwipeController() {
    }

    /**
     * Whether the next button leads somewhere: another exercise, or the end of the test.
     */
    @Override
    public boolean canAdvance() {
        // On the last page this is still true while the test is running, because next then ends
        // the test; after the end it is true only while pages remain.
        return hasNextExercise() || !isLastPage() || (getTestManager() != null && getTestManager().isTestRunning());
    }

    /**
     * Supprime un listener du tiroir...
     *
     * @param listener le listener à perdre
     */
    public void removeDrawerListener(DrawerLayout.DrawerListener listener){
        getDrawerConfig().getDrawerLayout().removeDrawerListener(listener);
    }

    /**
     * Ajoute un listener au tiroir...
     *
     * @param listener le listener à rajouter
     */
    public void addDrawerListener(DrawerLayout.DrawerListener listener){
        getDrawerConfig().getDrawerLayout().addDrawerListener(listener);
    }


    /**
     * Suppression d'un listener d'écoute sur les pages du viewPager
     *
     * @param listener le listener à retirer
     * @return si le listener a été retiré
     */
    public boolean removePageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Returns true whenever the pager exists, whether or not the listener had been registered.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(listener);
            return true;
        }
        return false;
    }

    /**
     * Ajout d'un listener d'écoute sur les pages du viewPager
     *
     * @param listener le listener à rajouter
     * @return si le listener a été rajouté
     */
    public boolean addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Returns false only when the pager has not been found yet, in which case the listener is
        // not kept.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            return true;
        }
        return false;
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    /*
    Restaure l'état de l'interface après recréation de l'activité
     */
    void restoreState() {
        // A missing play_state falls back to 6, the finished-in-place mode. The pages can be
        // rebuilt only if the runner singleton still holds a prepared package; otherwise the
        // session-expired alert is shown.
        playState = savedState.getInt("play_state", 6);

        if (QRunner.getInstance().isPrepared())
            setupTest();
        else
            showSessionExpired();
    }

    /*
    Affiche l'erreur de chargement
     */
    void showErrorMessage() {
        // Shown by onRunnerPrepared whenever preparation failed or produced no usable test.
        CommonDialog.showAlert(this, R.string.title_error, R.string.err_loading_data_failed_message, R.string.label_close);
    }

    void showSessionExpired() {
        // The event is logged before the alert so a dismissed dialog still leaves a trace.
        getLogger().logEvent("exercise.signal", "error_test_session_expired");
        CommonDialog.showAlert(this, R.string.text_session_expired, R.string.err_test_expired_message, R.string.label_close);
    }

    /**
     * Registers this activity for drawer events, truncates the questionnaire title to 20
     * characters for the drawer when a valid test exists, and keeps the drawer disabled; the
     * dashboard fragment is found by its id, and many methods use it later without a null check.
     */
    @Override
    protected void configureDashBoard(DrawerConfig drawerConfig) {
        drawerConfig.setListener(this);
        drawerConfig.setTitleRes(0);
        drawerConfig.setDrawerId(R.id.drawer_dashboard);

        TestManager runner = getTestManager();
        if (runner != null && runner.getCurrentTest().isValid()) {
            drawerConfig.setTitle(IconUtils.truncate(runner.getCurrentTest().getQuestionnaire().getTitle(), 20));
        }

        drawerConfig.setDrawerEnabled(false);

        dashBoard = (ExerciseDashBoard) getSupportFragmentManager().findFragmentById(R.id.fragment_exercise_board);
    }

    /*
    preparer l'affichage la premier page: page0
     */
    void setupTest() {
        pagerAdapter = createPagerAdapter();

        Test runTest = getTestManager().getCurrentTest();
        if (runTest.isValid()) {

            setTitle(runTest.getQuestionnaire().getTitle());
            updatePageCounter(0);

            viewPager.setAdapter(pagerAdapter);

            onTestReady(runTest);
        } else
            showLoadError(runTest);
    }

    /**
     * The message differs depending on whether the test is still running; the dialog is also
     * passed to the analytics log.
     */
    protected void confirmCancel() {
        Dialog cancel = CommonDialog.showConfirm(
                this,
                R.string.text_title_leave_activity,
                getTestManager() != null && getTestManager().isTestRunning() ? R.string.summary_exercise_leave_running : R.string.summary_exercise_leave_finished,
                R.string.action_yes,
                R.string.action_no
        );

        Analytics.getInstance().logEvent("exercise.signal", getReaderName(), "test_request_cancellation", cancel, getTestManager());
    }


    /*
    Interception de la touche de retour arrière
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    /**
     * Returns true only when something was being spoken and has been stopped.
     */
    @Override
    public boolean stopSpeech() {
        if (!isTtsReady()) {
            return false;
        }

        if (speech.isSpeaking()) {
            speech.stop();
            return true;
        }

        return false;
    }

    /**
     * Switches a finished test to correction or review. A config value other than 1 gives
     * correction (playState 10), locking answers and turning on the dashboard's review mode; 1
     * gives review (playState 12), marking pages corrected. Only the current page is changed here.
     * Other pages get the same treatment from onPageSelected as they are selected, which
     * selectPage(0) triggers when the pager is elsewhere.
     */
    @Override
    public void refresh() {
        final Test test = getCurrentTest();
        if (test == null) {
            // The alert and toast appear only when logEvent returns true.
            if (getLogger().logEvent("exercise.signal", "error_correct_null_test")) {
                CommonDialog.showAlert(this, R.string.title_error, R.string.message_no_data_error, R.string.action_ok);

                ToastUtils.makeToastFromResource(this, R.string.message_result_copy_sheet_not_available, Toast.LENGTH_LONG).show();
            }

            return;
        }

        setTitle(getString(R.string.exercise_activity_execution_informations) + ": " + getCurrentTest().getTitle());

        int pageIndex = viewPager.getCurrentItem();

        if (test.getQuestionnaire().getConfig().getShowCorrectionMode() != 1) {
            playState = 10;
        /*
        Un correction incitative est demandée
         */
            pagerAdapter.getPage(pageIndex).lockAnswer();
            if (dashBoard != null) {
                dashBoard.setReviewMode(true);
            }

            Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_request_correction", getTestManager());
        } else {
            playState = 12;
        /*
        Juste une revelation...
         */
            pagerAdapter.getPage(pageIndex).markCorrected();

            Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_request_review", getTestManager());
        }

        selectPage(0);
    }

    /**
     * Closes the drawer, then either runs the scoring flow (auto-correction enabled in the
     * questionnaire config, or forced by the launch extra) and returns true, or shows a message
     * that correction is disabled and returns false.
     */
    @Override
    public boolean requestFinish() {
        closeNavigation();

        if (getTestManager().getCurrentTest().getQuestionnaire().getConfig().isAutoCorrectionEnable()
                || getIntent().getBooleanExtra("force_allow_test_correction", false)) {
            showTestEndDialog();
            return true;
        } else {
            Dialog dialog = CommonDialog.showAlert(this, R.string.text_requesting_evaluation, R.string.message_auto_correction_disabled, R.string.label_close);
            Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_end_message_only", dialog, getTestManager());
            return false;
        }
    }

    /**
     * Null when the runner has no manager; callers such as refresh rely on that null.
     */
    public Test getCurrentTest() {
        TestManager manager = getTestManager();
        return manager != null ? manager.getCurrentTest() : null;
    }

    @Override
    public boolean isTtsReady() {
        // Means only that the engine object exists; initTts clears it on failure or for an
        // unsupported language.
        return speech != null;
    }

    /**
     * Everything is queued with QUEUE_ADD after whatever is already playing: the question, then
     * 800 ms of silence if the question has its own sound. Then, for a closed question with at
     * least two propositions, each one gets 600 ms silence, its letter, 200 ms silence and its
     * text. Three propositions are announced as A, B, C. Utterance ids carry the exercise id and
     * index so a listener can match them.
     */
    @Override
    public boolean speakExercise(Exercise exercise, UtteranceProgressListener listener) {
        int index = 0;
        if (!isTtsReady()) {
            return false;
        }

        String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z"};
        List<Qcm.Proposition> answers = exercise.getAnswers();
        // The check uses the length of the letters array, so each proposition gets a letter and
        // index never runs past the array.
        if (letters.length < answers.size()) {
            return false;
        }

        Analytics.getInstance().logEvent("exercise.signal", "ExerciseActivity", "test_exercise_spelling", getTestManager());

        if (exercise.getQuestion() != null) {
            String text = SpeechText.toSpeech(exercise.getQuestion());
            if (text != null) {
                speech.speak(text, TextToSpeech.QUEUE_ADD, null, "question[" + exercise.getId() + "]");
            }
        }

        if (exercise.getQuestion() != null && !StringUtils.isEmpty(exercise.getQuestion().getSoundUri())) {
            speech.playSilentUtterance(800, TextToSpeech.QUEUE_ADD, "silence_question_visual_media[" + exercise.getId() + "]");
        }

        if (answers.size() > 1 && !exercise.getQcm().isTypeOpen()) {
            for (Qcm.Proposition proposition : answers) {
                speech.playSilentUtterance(600, TextToSpeech.QUEUE_ADD, "silence_start_proposition[" + exercise.getId() + "][" + index + "]");
                speech.speak(letters[index], TextToSpeech.QUEUE_ADD, null, "proposition[" + exercise.getId() + "][" + index + "]");
                speech.playSilentUtterance(200, TextToSpeech.QUEUE_ADD, "silence_ending_proposition[" + exercise.getId() + "][" + index + "]");
                speech.speak(SpeechText.toSpeech(proposition), TextToSpeech.QUEUE_ADD, null);
                index++;
            }
        }

        // The listener is attached after queuing; it replaces any listener set by an earlier call.
        if (listener != null) {
            speech.setOnUtteranceProgressListener(listener);
        }

        return true;
    }

    /**
     * Built once and cached: the launch extra if given, otherwise "android:" plus the class's
     * canonical name, which is null for anonymous or local classes and then appears as
     * "android:null".
     */
    public String getReaderName() {
        return readerName != null ? readerName : (readerName = "android:" + getClass().getCanonicalName());
    }

    /*
    Affiche la valeur du compteur...
     */
    protected void updatePageCounter(int index) {
        // The counter is one-based: index 2 in a test of 10 exercises shows "3/10".
        dashBoard.setPageIndex(index);
        ((TextView) findViewById(R.id.text_view_page_counter)).setText((index + 1) + "/" + getExerciseCount());
    }

    /*
    Demande le saut vers une page spécifique
     */
    public void goToPage(final int position) {
        viewPager.setCurrentItem(position, true);
        getDrawerConfig().closeDrawer();
    }

    /*
    Affiche la boite de sélection de page pour y saisir un nombre, interpreté comme un index de page...
     */
    public void showPageDialog() {
        Dialogs.createInputDialog(this, R.drawable.ic_dashboard_page_dialog, getString(R.string.text_enter_number), getString(R.string.summary_input_go_to_page), null, getString(R.string.go_to_page),
                new CompletionCallback() {
                    public void onInput(String input) {
                        if (!StringUtils.isEmpty(input)) {
                            int number = IconUtils.parsePageNumber(input) - 1;

                            goToPage(number > 0 ? number : 0);

                            if (number >= getPageCount()) {
                                ToastUtils.makeToastFromResource(ExerciseActivity.this, R.string.msg_page_index_out_of_range, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToastUtils.makeToastFromResource(ExerciseActivity.this, R.string.msg_input_field_empty, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        onInput((String) result);
                    }
                }).setInputType(2);
    }

    /**
     * Only event code 4 is handled; it ends the run in place without the score request
     * (shouldBackToActivity false).
     */
    @Override
    public void onEventDispatchCanceled(int event) {
        if (event == 4) {
            finishRun(false);
        }
    }

    /**
     * Reads reader name and play_state from the launch intent, then settings, theme style and
     * model. The model is built before setContentView so a subclass can still change the layout
     * there. The listeners are registered on the runner singleton and must be removed in
     * onDestroy. Errors while inflating or theming only show an alert, and the keyboard stays
     * hidden at start.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        savedState = state;
        Intent intent = getIntent();

        if (intent != null) {
            readerName = intent.getStringExtra("readerName");
            playState = intent.getIntExtra("play_state", 0);
        }

        loadSettings(intent, state);
        loadThemeStyle(intent, state);
        model = buildExerciseModel(state);

        try {
            QRunner.getInstance().registerStateListener(this);
            QRunner.getInstance().registerEventDispatchCanceledListener(this);
            setContentView(layoutResId);
            applyTheme(themeStyle);

        } catch (Exception e) {
            e.printStackTrace();
            CommonDialog.showAlert(this, R.string.title_error, R.string.err_loading_data_failed_message, R.string.label_close);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Only colors that are set are applied. The status bar color needs the translucent flag
     * cleared and system bar background drawing enabled, otherwise setStatusBarColor has no
     * visible effect.
     */
    protected void applyTheme(ThemeStyle style) {
        Integer color;
        if ((color = style.getActionBarColor()) != null) {
            if (toolbar != null) {
                toolbar.setBackgroundColor(color);
            }

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                View customView = bar.getCustomView();
                if (customView != null) {
                    customView.setBackgroundColor(color);
                }
            }
        }

        if (style.getStatusBarColor() != null) {
            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(style.getStatusBarColor());
            }
        }
    }


    /**
     * Null when there are no exercises or the position is past the end; e.g. 4 exercises and
     * position 4 gives null.
     */
    @Override
    public Exercise getExercise(int position) {
        List<Exercise> exercises = getExercises();
        return exercises != null && exercises.size() > position ? exercises.get(position) : null;
    }


    @Override
    public List<Exercise> getExercises() {
        TestManager runner = getTestManager();
        return runner != null ? runner.getCurrentTest().getExercises() : null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once true, setLayoutResId refuses further layout changes.
        started = true;
    }

    /**
     * While a test is running, a partial wake lock is taken for at most the test's remaining time,
     * so the timer can keep running with the screen stopped. It is released by onRestart, by the
     * end of the test or by onDestroy. Each stop creates a new lock object and stores it in
     * wakeLock.
     */
    @Override
    protected void onStop() {
        super.onStop();
        TestManager runner = getTestManager();

        if (powerManager != null && runner != null && runner.isTestRunning()) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExerciseActivity:background_play");

            if (!wakeLock.isHeld()) {
                wakeLock.acquire(runner.getTestTimeLeft());
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exercise_activity, menu);
        return true;
    }

    /**
     * The reset item is shown only in correction or review. The sound item is handled only when
     * restart is allowed (bit 2 clear): a sync icon while preparing, a problem icon after a
     * timeout, a disabled icon after an error, and otherwise a repeat-one or repeat icon depending
     * on whether the prepared track is playing. With no player and no error it keeps its menu
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem reset = menu.findItem(R.id.action_reset);
        if (reset != null) {
            reset.setVisible(getPlayState() == 10 || getPlayState() == 12);
        }

        if (getSettings().allowsRestart()) {
            if (soundState == SOUND_DOWNLOADING) {
                MenuItem play = menu.findItem(R.id.action_play_sound);
                play.setIcon(R.drawable.ic_sync_white_24dp);
                menu.findItem(R.id.action_play_sound).setVisible(true);

            } else {
                if (soundState == SOUND_DOWNLOAD_TIMEOUT || soundState == SOUND_DOWNLOAD_ERROR) {
                    MenuItem playSound = menu.findItem(R.id.action_play_sound);
                    playSound.setIcon(soundState == SOUND_DOWNLOAD_TIMEOUT ? R.drawable.ic_sync_problem_white_24dp : R.drawable.ic_sync_disabled_white_24dp);
                    menu.findItem(R.id.action_play_sound).setVisible(true);

                } else if (soundPlayer != null) {
                    menu.findItem(R.id.action_play_sound).setVisible(true);
                    menu.findItem(R.id.action_play_sound).setIcon(soundPlayer.isPlaying() ? R.drawable.ic_repeat_one_white_24dp : R.drawable.ic_repeat_white_24dp);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The sound item toggles a prepared track and stores the new intent in ambianceEnabled, e.g. a
     * playing track is paused and ambianceEnabled becomes false. A track that is still preparing
     * only shows the not-ready toast. After a timeout or an error any leftover player is released
     * and playSound starts a new attempt; if releasing throws, the retry is skipped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_reset) {
            requestFinish();

        } else if (itemId == android.R.id.home) {
            confirmCancel();

        } else if (itemId == R.id.drawer_toggle) {
            if (getDrawerConfig().isOpen()) {
                getDrawerConfig().closeDrawer();
            } else {
                getDrawerConfig().openDrawer(GravityCompat.END);
            }

        } else if (itemId == R.id.action_play_sound) {
            if (soundPlayer != null && soundState == SOUND_READY) {
                if (ambianceEnabled = !soundPlayer.isPlaying()) {
                    soundPlayer.start();
                } else {
                    soundPlayer.pause();
                }
                invalidateOptionsMenu();

            } else if (soundState == SOUND_DOWNLOAD_TIMEOUT || soundState == SOUND_DOWNLOAD_ERROR || soundState == SOUND_DOWNLOADING) {
                Toast toast = ToastUtils.makeToastFromResource(this, R.string.msg_sound_not_ready, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.END | Gravity.TOP, 0, 20);
                toast.show();

                if (soundState == SOUND_DOWNLOAD_ERROR || soundState == SOUND_DOWNLOAD_TIMEOUT) {

                    if (soundPlayer != null) {
                        try {
                            releaseSoundPlayer();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return super.onOptionsItemSelected(item);
                        }
                    }

                    playSound();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Retries with the runner's last run package, the same one the original attempt used.
     */
    protected boolean playSound() {
        return playSoundFor(getQPackage());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /*
    Callback de changement de page
     */
    @Override
    public void onPageSelected(int position) {
        if (isLastPage()) {
            onLastPageReached();
        }

        if (QRunner.getInstance().isRunning()) {
            getTestManager().selectExercise(position);
        } else {
            if (playState == 10) {
                ExerciseFragment fragment = getPage(position);
                if (fragment != null) {
                    fragment.lockAnswer();
                }
            } else if (playState == 12) {
                ExerciseFragment fragment = getPage(position);
                if (fragment != null) {
                    fragment.markCorrected();
                }
            }

            selectPage(position);

            if (getDrawerConfig().isOpen()) {
                getDrawerConfig().closeDrawer();
            }

            ViewUtils.hideKeyboard(getRootView());
        }

        if (lastPageIndex != position) {
            ExerciseFragment newFragment = pagerAdapter.getPage(position);
            if (lastPageIndex >= 0) {
                ExerciseFragment oldFragment = pagerAdapter.getPage(lastPageIndex);
                if (oldFragment != null) {
                    oldFragment.onFragmentPaused();
                }
            }

            if (newFragment != null) {
                newFragment.onFragmentResumed();
            }
        }

        lastPageIndex = position;
    }


    @Override
    protected void onPause() {
        // Pausing keeps the playback position, which onResume relies on to tell a track that was
        // already playing from one never started.
        super.onPause();
        if (soundPlayer != null && soundPlayer.isPlaying()) {
            soundPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only a track that has played before (position above 0) and that the user left
        // enabled; a prepared track never started, for example because replay is not allowed,
        // stays silent.
        if (ambianceEnabled && soundPlayer != null && soundPlayer.getCurrentPosition() > 0) {
            soundPlayer.start();
        }
    }

    /**
     * Posted callbacks are dropped first so a pending sound timeout cannot run against a destroyed
     * activity. The static sound player is released only when finishing, so a recreated instance
     * can keep the same track. The runner is released after super.onDestroy, only when finishing
     * and not already released.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        clearPendingActions();

        ExerciseFragment fragment = getCurrentPage();
        if (fragment != null)
            fragment.onFragmentPaused();

        QRunner.getInstance().unregisterStateListener(this);
        QRunner.getInstance().unregisterEventDispatchCanceledListener(this);

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (speech != null)
            speech.shutdown();

        if (isFinishing() && soundPlayer != null) {
            releaseSoundPlayer();
        }

        ToastUtils.cancelAll();

        super.onDestroy();

        if (isFinishing() && !isReleased()) {
            releaseActivity();
        }
    }

    /**
     * Releases at most once: the queues are cleared, the state listener unregistered, the runner
     * released when shouldReleaseRunner allows it, and the hook called. It returns true only the
     * first time.
     */
    public final boolean releaseActivity() {
        if (!destroyed) {
            pendingCallbacks.clear();
            pendingTasks.clear();

            QRunner runner = QRunner.getInstance();
            /*
            faire le ménage
             */
            runner.unregisterStateListener(this);

            if (shouldReleaseRunner()) {
                runner.release();
            }

            onReleaseResources();
            destroyed = true;
            return true;
        }

        return false;
    }

    /**
     * @return si le runner doit être libéré avec l'activité
     */
    public boolean shouldReleaseRunner() {
        return releaseRunnerOnDestroy;
    }

    /**
     * Raw queues of Runnables: pendingCallbacks run before the score dialog is built, pendingTasks
     * before a reset, and releaseActivity clears both; nothing in this class adds to them.
     */
    final ConcurrentLinkedQueue pendingCallbacks = new ConcurrentLinkedQueue();
    final ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();


    /**
     * Tags the test with the reader name and sets playState to 1. A recreated run restores the
     * finished state if needed and returns to the saved page (0 if none was saved); a fresh run
     * goes through checkRunnerState unless skipped. The current fragment is then resumed, the
     * dashboard reset and the page selected. It is final, so subclasses use onTestStart and
     * shouldSkipStart instead.
     */
    @Override
    public final boolean onStartRunning(QPackage qPackage, Test test) {
        test.putExtra("quasatro_reader_name", getReaderName());
        playState = 1;

        boolean skipito = false;
        int pageIndex = 0;

        if (hasSavedState()) {
            restoreTest(qPackage, test);
            pageIndex = savedState.getInt("pageIndex");

        } else if (!shouldSkipStart(qPackage, test)) {
            skipito = checkRunnerState(qPackage, test);
        }
        
        /*
        Mémoriser la page courante du ViewPager
         */
        lastPageIndex = viewPager.getCurrentItem();

        /*
        Notifier la vue en cours d'execution...
         */
        ExerciseFragment fragment = getCurrentPage();
        if (fragment != null)
            fragment.onFragmentResumed();

        /*
        Information du tableau de bord
         */
        if (dashBoard != null)
            dashBoard.reset();
        selectPage(pageIndex);
        onTestStart(qPackage, test);
        
        return skipito;
    }


    /**
     * The track is only paused, not released, so a later replay of the test can restart it.
     * Pending actions are dropped before the end-of-test flow with its score request.
     */
    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        if (soundPlayer != null)
            soundPlayer.pause();
        clearPendingActions();

        onTestFinished(qPackage, test, true);

        return false;
    }

    /*
    Réinitialisation de l'interface graphique
     */
    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        savedState = null;
        playState = 1;
        clearPendingActions();
        pagerAdapter.detachFrom(viewPager);
        selectPage(0);

        getDrawerConfig().closeDrawer();

        if (dashBoard != null) {
            dashBoard.setReviewMode(false);
        }
        return false;
    }

    /**
     * Coming back to the foreground ends the need for the background wake lock taken in onStop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        releaseWakeLock();
    }


    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        ToastUtils.cancelAll();
        ToastUtils.makeToastFromResource(this, R.string.msg_test_cancelled, Toast.LENGTH_SHORT).show();

        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * The source string only chooses between the downloading and preparing messages.
     */
    @Override
    public boolean onRunnerPrepare(String s) {
        showPreparingDialog(s);
        return false;
    }

    /**
     * An error, a missing manager or an invalid test each end with the error alert and the
     * progress dismissed. A valid test gets the launch extras, TTS, the drawer title (20
     * characters at most) and its pages, and the progress is dismissed only after setupTest has
     * attached them.
     */
    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        if (result.hasError()) {
            result.getError().printStackTrace();

            dismissProgress();
            showErrorMessage();

        } else {
            TestManager runner = getTestManager();
            if (runner != null) {

                try {
                    if (runner.getCurrentTest().isValid()) {
                        Test test = runner.getCurrentTest();

                        copyExtrasToTest(test);

                        initTts();

                        getDrawerConfig().setTitle(IconUtils.truncate(runner.getCurrentTest().getQuestionnaire().getTitle(), 20));

                        setupTest();

                    } else {
                        // Thrown only to reach the shared catch below, so an invalid test is
                        // reported like any other failure.
                        throw new IllegalArgumentException("Given test to execute is not valid");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage();
                    dismissProgress();
                    return false;
                }

            } else {
                dismissProgress();
                showErrorMessage();
                return false;
            }
            dismissProgress();
        }
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * The title shows the remaining time with a leading space; with the drawer open, the drawer's
     * title prefix comes first and the dashboard timer is refreshed too.
     */
    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        String time = " " + ToolKits.timeToString(getTestManager().getCurrentTest().getTimeLeft());
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            DrawerConfig drawerConfig = getDrawerConfig();
            if (drawerConfig != null && drawerConfig.isOpen()) {
                actionBar.setTitle(drawerConfig.getTitlePrefix() + time);
                dashBoard.refreshTimer();
            } else {
                actionBar.setTitle(time);
            }

            if (isDrawerOpen()) {
                dashBoard.refreshTimer();
            }
        }

        return false;
    }

    /**
     * Follows the runner: the scroll hint is hidden, the dashboard and pager move to the new
     * position, the drawer closes and the keyboard is hidden.
     */
    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise,int position) {
        scrollIcon.setVisibility(View.INVISIBLE);
        dashBoard.setCurrentExercise(position);
        selectPage(position);

        if (getDrawerConfig().isOpen()) {
            getDrawerConfig().closeDrawer();
        }

        ViewUtils.hideKeyboard(getRootView());

        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        ToastUtils.cancelAll();
        ToastUtils.makeToastFromResource(this, R.string.msg_test_time_out, Toast.LENGTH_SHORT).show();
        return false;
    }


    /**
     * Nothing is written when there is no test manager. Otherwise the saved keys are the ones read
     * back later: is_test_running by restoreTest and onTestFinished, pageIndex by onStartRunning,
     * play_state by restoreState, the ambiance switch by onRestoreInstanceState, the model keys by
     * Builder.from, the two parcels by loadSettings and loadThemeStyle, and the runner bundle only
     * when it holds something.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TestManager runner = getTestManager();
        if (runner == null) {
            return;
        }

        com.quasatro.core.utils.Bundle runnerBundle = new com.quasatro.core.utils.Bundle();
        QRunner.getInstance().saveInstanceState(runnerBundle);

        /*
        état  de la session de test: l'utilisation différenciera le mode de revue
         */
        outState.putBoolean("is_test_running", runner.isTestRunning());

        /*
        index de la page en cours d'execution
         */
        if (viewPager != null)
            outState.putInt("pageIndex", viewPager.getCurrentItem());

        /*
        Etat de l'interface graphique
         */
        outState.putInt("play_state", playState);

        /*
        Etat du son d'ambiance...
         */
        outState.putBoolean("test_ambiance_sound_track_enable_state", ambianceEnabled);
        model.writeTo(outState);

        /*
        paramètres de lecture
         */
        if (settings != null)
            outState.putParcelable(settingsKey, settings);

        if (themeStyle != null)
            outState.putParcelable(themeStyleKey, themeStyle);

        /*
        état du runner...
         */
        if (!runnerBundle.isEmpty()) {
            outState.putBundle("test_runner_bundle", DateFormatter.toAndroidBundle(runnerBundle));
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * A missing ambiance entry reads as false, so the track is not restarted on resume. The runner
     * state is restored only when the singleton is not already running, since a surviving runner
     * keeps its own state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        ambianceEnabled = inState.getBoolean("test_ambiance_sound_track_enable_state", false);
        Bundle runnerBundle = inState.getBundle("test_runner_bundle");

        if (runnerBundle != null && !runnerBundle.isEmpty()) {
            if (!QRunner.getInstance().isRunning()) {
                com.quasatro.core.utils.Bundle options = DateFormatter.toQBundle(runnerBundle);
                QRunner.getInstance().restoreInstanceState(options);
            }
        }
    }

    /**
     * The counter opens the page dialog; the scroll hint vibrates for 90 ms and scrolls the
     * current page back via resetScroll.
     */
    @Override
    public void onClick(View v) {
        if (v == pageCounter) {
            showPageDialog();
        } else if (v.getId() == R.id.view_next_exercise_indicator) {
            final ExerciseFragment fragment = getPage(viewPager.getCurrentItem());

            ViewUtils.vibrate(this, 90);

            if (fragment != null) {
                fragment.resetScroll();
            }
        }
    }

    /**
     * Does nothing while finishing. The pager is moved only when it shows another page, which
     * avoids re-entering onPageSelected for the same page, but the navigation labels are updated
     * every time.
     */
    @Override
    public void selectPage(int pageIndex) {
        if (viewPager != null && !isFinishing()) {
            if (viewPager.getCurrentItem() != pageIndex) {
                viewPager.setCurrentItem(pageIndex, true);
            }
            updateNavigation(pageIndex);
        }
    }

    /**
     * Opens the drawer only when it is closed and returns whether it was open before; an open
     * drawer is left as it is.
     */
    public boolean toggleNavigation() {
        boolean msg = isDrawerOpen();
        if (!msg)
            getDrawerConfig().toggleDrawer();
        return msg;
    }

    /**
     * Returns whether the drawer was open, which is also whether this call closed it.
     */
    public boolean closeNavigation() {
        boolean msg = isDrawerOpen();
        if (msg)
            getDrawerConfig().closeDrawer();

        return msg;
    }

    /**
     * Uses views found by findViews, so it must run after them; the pager's page listener is this
     * activity, which drives onPageSelected.
     */
    @Override
    protected void setupListeners() {
        pageCounter.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        scrollIcon.setOnClickListener(this);
        setupSwipeController();
    }

    /**
     * The layout of each page comes from the theme style, with the basic page container as
     * default.
     */
    protected ExercisePagerAdapter createPagerAdapter() {
        TestManager runner = getTestManager();
        ExercisePagerAdapter adapter = new ExercisePagerAdapter(runner.getCurrentTest(), getSupportFragmentManager());
        adapter.setLayoutResId(getThemeStyle().getLayoutResIdOrDefault(R.layout.qm_page_container_basic_green));
        return adapter;
    }

    /**
     * An offscreen limit of 2 keeps two pages on each side of the current one alive, so getPage
     * can answer for neighbouring pages.
     */
    @Override
    protected void findViews() {
        pageCounter = (TextView) findViewById(R.id.text_view_page_counter);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (com.android.qmaker.core.uis.views.ViewPager) findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(2);
        scrollIcon = (ImageView) findViewById(R.id.view_next_exercise_indicator);
        previousButton = (Button) findViewById(R.id.navigation_button_previous);
        nextButton = (Button) findViewById(R.id.navigation_button_next);
    }

    /**
     * Besides the action bar, this sets up the power manager used by onStop, the animated page
     * scroller used by the navigation methods, and the default questionnaire loader, all before
     * initTest prepares the test.
     */
    @Override
    protected void setupToolbar() {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        pageScroller = new Actions(viewPager);
        pageScroller.setScrollConfig(new Actions.ScrollConfig(10, 25));

        useDefaultLoader();
    }

    /*
    Fixe le layout de l'interface
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
        if (isStarted()) {
            throw new IllegalStateException("Activity is already started..");
        }
    }

    /**
     * prepareTest handles a fresh launch (or only TTS on recreation), then a recreated screen
     * rebuilds its pages from the runner through restoreState.
     */
    @Override
    protected void initTest() {
        prepareTest();
        if (hasSavedState()) {
            restoreState();
        }
    }

    /**
     * Opening an external URI needs a launcher Intent parcelled in the launch extras; its data is
     * replaced by the URI and started. Missing extras or a failing start are caught and give
     * false.
     */
    @Override
    public boolean startExternal(String uri) {
        try {
            Intent internalIntent = getIntent().getExtras().getParcelable("intent_uri_launcher");
            if (internalIntent != null) {
                internalIntent.setData(Uri.parse(uri));
                startActivity(internalIntent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    boolean started = false;

    /**
     * Only a test that was started can be reset: queued pendingTasks run first, in queue order and
     * without being removed, then the manager resets the test. It returns false when there is
     * nothing to reset.
     */
    @Override
    public boolean reset() {
        TestManager runner = getTestManager();
        if (runner != null && runner.wasTestStarted()) {
            Iterator tasks = ExerciseActivity.this.pendingTasks.iterator();

            while (tasks.hasNext()) {
                ((Runnable) tasks.next()).run();
            }

            runner.resetTest();
            return true;
        }
        return false;
    }

    /**
     * The player's text sizes as the player settings keep them (services.PlayerPreferences); a
     * size that was never set is null and its getter answers the default it is given.
     */
    public static class TextSizes {
        /**
         * Each size may be null, meaning it was never set; the getters then answer the default
         * they are given.
         */
        final Float maxQuestionTextSize, minQuestionTextSize, answerProposalsTextSize, commentTextSize;

        public TextSizes(Float maxQuestionTextSize, Float minQuestionTextSize, Float answerProposalsTextSize, Float commentTextSize) {
            this.maxQuestionTextSize = maxQuestionTextSize;
            this.minQuestionTextSize = minQuestionTextSize;
            this.answerProposalsTextSize = answerProposalsTextSize;
            this.commentTextSize = commentTextSize;
        }

        /**
         * The int default is boxed as a Float, e.g. a default of 18 with no stored size gives
         * 18.0f.
         */
        public Float getMaxQuestionTextSize(int defaultValue) {
            return maxQuestionTextSize != null ? maxQuestionTextSize : Float.valueOf(defaultValue);
        }

        public Float getMinQuestionTextSize(int defaultValue) {
            return minQuestionTextSize != null ? minQuestionTextSize : Float.valueOf(defaultValue);
        }

        public Float getAnswerProposalsTextSize(int defaultValue) {
            return answerProposalsTextSize != null ? answerProposalsTextSize : Float.valueOf(defaultValue);
        }

        public Float getCommentTextSize(int defaultValue) {
            return commentTextSize != null ? commentTextSize : Float.valueOf(defaultValue);
        }
    }

    /**
     * The player's media options as the player settings keep them (services.PlayerPreferences).
     */
    public static class PlaybackOptions {
        /**
         * Plain holder of three switches fixed at construction; the getters return them unchanged.
         */
        final boolean ambienceSoundAutoPlay, questionMediaLooped, soundAutoPlay;

        public PlaybackOptions(boolean ambienceSoundAutoPlay, boolean questionMediaLooped, boolean soundAutoPlay) {
            this.ambienceSoundAutoPlay = ambienceSoundAutoPlay;
            this.questionMediaLooped = questionMediaLooped;
            this.soundAutoPlay = soundAutoPlay;
        }

        public boolean isAmbienceSoundAutoPlay() {
            return ambienceSoundAutoPlay;
        }

        public boolean isQuestionMediaLooped() {
            return questionMediaLooped;
        }

        public boolean isSoundAutoPlay() {
            return soundAutoPlay;
        }
    }
}
