package com.solrozo.qcm.page.settings;

import pages.RefreshablePage;

import storage.AssetIoInterface;

import app.dialog.Dialogs;
import app.dialog.LoadingDialog;
import app.dialogs.MessageDialog;

import progress.DialogProgress;

import app.cache.DocumentFileUtils;
import app.cache.PromiseDialogHelper;
import app.cache.ButtonSpec;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import app.promise.FragmentPager;
import com.solrozo.qcm.engines.QcmMaker;
import app.cache.DocumentUriUtils;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.interfaces.StreamReader;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.CachedStreamIoInterface;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.QxtParser;
import com.quasatro.core.utils.UriTransformerIoInterface;

import resources.Drawables;
import resources.Ids;
import resources.Integers;
import resources.Menus;
import resources.Raws;
import resources.Strings;
import resources.Xmls;

import replay.ReplayHandler;

import services.Entitlement;
import services.PlayModes;
import services.PlayerPreferences;
import services.QPackageLoader;
import services.Questionnaires;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

import utils.NumberUtils;

import tasks.ActivityTasks;

import promise.Promise;

public class PlayerSettingPage extends SettingPage implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Label inside the list row that holds Ids.quiz_to_use_label. It is captured when that row
     * attaches and stays null until then, so updateQuizLabel does nothing before the row is shown.
     */
    TextView quizLabelView;

    /**
     * Filled in onCreatePreferences. Every reference except quizToUsePreviewPref is used without a
     * null check, so the XML must declare each key with the matching preference type, or the cast
     * or the listener wiring throws.
     */
    ListPreference defaultPlayModePref;
    SeekBarPreference maxQuestionLabelTextSizePref;
    SeekBarPreference minQuestionLabelTextSizePref;
    SeekBarPreference answerProposalsLabelTextSizePref;
    SeekBarPreference commentLabelTextSizePref;
    SwitchPreference soundAutoPlayPref;
    SwitchPreference pageAutoSwipePref;
    SwitchPreference autoAdaptToQuizLanguagePref;
    SwitchPreference ambienceSoundAutoPlayPref;
    SwitchPreference loopQuestionMediaPref;
    SwitchPreference answerAutoSubmissionPref;
    SwitchPreference gestureAutoSwipePauseOnTouchPref;
    SwitchPreference gestureSwipeToMoveNextPref;
    CheckBoxPreference replayHandlerMixedPref;
    CheckBoxPreference replayHandlerSimplePref;
    CheckBoxPreference replayHandlerAdvancedPref;
    /**
     * The only preference reference that is checked for null before it gets a listener.
     */
    Preference quizToUsePreviewPref;

    /**
     * Answers only for ids starting with the demo prefix and returns null for any other id. The
     * QSystem is built on the first matching call and then reused from the field.
     */
    QSystemProvider qSystemProvider = new QSystemProvider() {
        QSystem system;
        @Override
        public QSystem getQSystem(String systemId) {
            if(systemId!= null&&systemId.startsWith("preview://embedded/demo")){
                if (system ==null){
                    // Three layers: raw asset access, a stream cache on top of it, and a URI
                    // rewriter (toDemoUri) on top of that. The QSystem reads through the rewriter,
                    // so any URI it asks for is mapped onto the cache keys stored below.
                    final AssetIoInterface ban = new AssetIoInterface(getActivity());
                    CachedStreamIoInterface cachedStreamIoInterface = new CachedStreamIoInterface(ban, false);
                    UriTransformerIoInterface utr = new UriTransformerIoInterface(cachedStreamIoInterface, PlayerSettingPage::toDemoUri);
                    system = new QSystem(utr);
                    // Reads the asset through ban directly, skipping the cache and the rewriter.
                    // It applies the properties from the raw resource to the parsed questionnaire
                    // and caches the serialized text under both the qcmbin and the qcmsum keys.
                    try (InputStream in = ban.openInputStream(QFileUtils.createURI("assets:///demo.qcm#qcmbin"));
                         InputStream props = getResources().openRawResource(Raws.demo_quiz_properties)) {
                        Questionnaire questionnaire = QFileUtils.readQuestionnaireStream(in, StreamReader.DEFAULT);
                        Questionnaires.Properties.apply(questionnaire, QxtParser.parse(props));
                        final byte[] content = questionnaire.toString().getBytes();
                        cachedStreamIoInterface.putInCache("assets:///demo.qcm#qcmbin", new ByteArrayInputStream(content));
                        cachedStreamIoInterface.putInCache("assets:///demo.qcm#qcmsum", new ByteArrayInputStream(content));
                    }catch (Exception e){
                        // On failure the trace is printed and the QSystem built above is still
                        // returned. Because the field is no longer null, later calls reuse it
                        // without retrying the load.
                        e.printStackTrace();

                    }
                }
                return system;
            }
            return null;
        }
    };

    /**
     * The cleared keys are exactly the 17 keys bound to fields on this screen. The widgets are
     * then reset from the values PlayerPreferences now reports. setValue and setChecked do not
     * call the change listeners, so this reload writes those values back without logging or
     * warning dialogs.
     */
    public void reset() {
        final FragmentActivity activity = getActivity();
        final PlayerPreferences prefs = PlayerPreferences.getInstance();
        prefs.clear(
                "player_quiz_to_use_for_preview",
                "player_max_question_label_text_size",
                "player_min_question_label_text_size",
                "player_answer_proposals_label_text_size",
                "player_comment_label_text_size",
                "replay_handler_simple",
                "replay_handler_advanced",
                "replay_handler_mixed",
                "player_auto_adapt_to_quiz_language",
                "player_default_play_mode",
                "allow_ambience_sound_auto_play_on_starting",
                "loop_question_media",
                "player_sound_auto_play",
                "player_answer_auto_submission",
                "player_page_auto_swipe",
                "player_gesture_auto_swipe_pause_on_touch",
                "player_gesture_swipe_to_move_next");

        QuizActivity.QuizTextSizes config = prefs.getQuizTextSizes(activity);
        applyQuizSettings(Pair.create(prefs.getPlaybackOptions(), config));
    }

    /**
     * Shows the default dialog fragment for the three built-in dialog preference types itself, so
     * that the play mode dialog can get its help hook before it is shown.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        getCallbackFragment();

        // Walks up the parent fragments; none of them handles the dialog display
        for (Fragment fragment = this; fragment != null; fragment = fragment.getParentFragment()) {
        }
        getContext();
        getActivity();

        // A dialog already present under the standard tag ends the call, so a quick second tap
        // cannot stack a second dialog.
        if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        final PreferenceDialogFragmentCompat f;
        if (preference instanceof EditTextPreference) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else {
            // Any other dialog preference type throws, since this override has no way to build its
            // dialog.
            if (!(preference instanceof MultiSelectListPreference)) {
                throw new IllegalArgumentException("Cannot display dialog for an unknown Preference type: "
                        + preference.getClass().getSimpleName()
                        + ". Make sure to implement onPreferenceDisplayDialog() to handle displaying a custom dialog for this Preference.");
            }
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }

        // The observer is added before show(), so its onStart runs once the dialog exists and its
        // views can be found.
        attachPlayModeHelp(preference, f);
        // The preference dialog fragments find their preference through the target fragment, so
        // this link is needed for the dialog to read and write the value.
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");

    }

    /**
     * Adds a help link only to the "player_default_play_mode" dialog. Dialogs for other keys are
     * shown unchanged.
     */
    private void attachPlayModeHelp(Preference preference, DialogFragment f) {
        switch (preference.getKey()) {
            case "player_default_play_mode":
                f.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onStart(LifecycleOwner owner) {
                        final Dialog dialog = f.getDialog();
                        TextView helpView;
                        if (dialog != null && (helpView = dialog.findViewById(Ids.play_mode_help)) != null)
                            helpView.setOnClickListener(this::open);

                        // The observer removes itself after the first start, so the click handler
                        // is set at most once per dialog even if the dialog is started again.
                        f.getLifecycle().removeObserver(this);
                    }

                    private void open(View v) {
                        // The ${app.language} placeholder is passed on as is in the navigator
                        // address.
                        QcmMaker.getNavigator().open(getActivity(), "qcmmakerstd://activities/MarkdownActivity?intent_data=https://docs.example/documentations/play-modes/body-${app.language}.md");
                    }
                });
                break;
        }
    }

    /**
     * Returning true without calling super marks every tree click as handled. No preference on
     * this screen starts its intent or fragment through the default path.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return true;
    }

    /**
     * Called with the result of the replay warning dialog; only a result whose lowest bit is set
     * unchecks the box. For example, 3 unchecks and 2 leaves it checked. setChecked does not call
     * the change listener, so the confirmed uncheck is stored without coming back into
     * onPreferenceChange and showing the dialog again.
     */
    private static void uncheckReplayOnFlag(CheckBoxPreference preference, Integer integer) {
        if ((integer & 1) == 1) {
            preference.setChecked(false);
        }
    }

    /**
     * Only page 0 is refreshed, and only if it is a RefreshablePage. An activity that is no pager
     * (the settings screen itself, for one) has no page to refresh.
     */
    private static void refreshActiveFragment(Activity activity, int flags) {
        if (!(activity instanceof FragmentPager))
            return;
        final FragmentPager app = (FragmentPager) activity;
        Fragment f = app.getFragment(0);

        if (f instanceof RefreshablePage) {

            ((RefreshablePage) f).refresh();

        }

    }

    private static void refreshQuizLabel(PlayerSettingPage page) {
        page.updateQuizLabel();
    }

    private static URI toDemoUri(URI originUri) {
        final String fragment = originUri.getFragment();
        return QFileUtils.createURI(new Uri.Builder()
                .scheme("assets")
                .authority("")
                .path("/demo.qcm")
                .fragment(fragment)
                .build().toString());
    }

    /**
     * Uses the same lowest-bit test as the replay warning. The toast is shown before reset() runs.
     */
    private void onResetConfirmed(FragmentActivity activity, Integer integer) {
        if ((integer & 1) == 1) {
            ToastUtils.makeToast(activity, activity.getString(Strings.message_settings_reset), Toast.LENGTH_SHORT).show();
            reset();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.action_reset) {
            showResetDialog();
        } else if (item.getItemId() == Ids.action_preview_quiz || item.getItemId() == Ids.action_preview_exercise) {
            // With no stored preview URI, the built-in demo is played, and the provider registered
            // in onCreate resolves it.
            String quiz = PlayerPreferences.getInstance().getPreviewQuizUri();
            QcmMaker.getInstance().newPlayerLauncher().setActivityClass(item.getItemId() == Ids.action_preview_quiz ?
                            QuizActivity.class : ExerciseActivity.class).setQuizUri(quiz != null ? quiz
                            : "preview://embedded/demo").start(getActivity());

            // The event name ends with the lower-cased item title. For example, a title of "Quiz"
            // gives "settings_preview_quiz", and a null title gives "settings_preview_".
            QcmMaker.getTracker().logEvent("settings_preview_".concat(String.valueOf(item.getTitle() != null ? item.getTitle() : "").toLowerCase()));

        } else if (item.getItemId() == Ids.action_help) {
            Dialogs.showAlert(getActivity(), Drawables.ic_help, getString(Strings.title_player_settings_help), getString(Strings.message_player_settings_help));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the list view already exists when the attach listener is added.
        onCreateListView();
    }

    private void onCreateListView() {
        // Every child attached triggers a label refresh. The label view is replaced only when
        // the child holds Ids.quiz_to_use_label, so other children reuse the last one found.
        getListView().addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View child) {

            }

            @Override
            public void onChildViewAttachedToWindow(View child) {
                TextView v = child.findViewById(Ids.quiz_to_use_label);
                if (v != null)
                    quizLabelView = v;
                // Runs on every attached row, even when this row has no label, and uses the last
                // label view that was captured.
                refreshQuizLabel(PlayerSettingPage.this);
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        setPreferencesFromResource(Xmls.player_settings, rootKey);

        defaultPlayModePref = (ListPreference) findPreference("player_default_play_mode");
        maxQuestionLabelTextSizePref = (SeekBarPreference) findPreference("player_max_question_label_text_size");
        minQuestionLabelTextSizePref = (SeekBarPreference) findPreference("player_min_question_label_text_size");
        answerProposalsLabelTextSizePref = (SeekBarPreference) findPreference("player_answer_proposals_label_text_size");
        commentLabelTextSizePref = (SeekBarPreference) findPreference("player_comment_label_text_size");
        soundAutoPlayPref = (SwitchPreference) findPreference("player_sound_auto_play");
        pageAutoSwipePref = (SwitchPreference) findPreference("player_page_auto_swipe");
        autoAdaptToQuizLanguagePref = (SwitchPreference) findPreference("player_auto_adapt_to_quiz_language");
        ambienceSoundAutoPlayPref = (SwitchPreference) findPreference("allow_ambience_sound_auto_play_on_starting");
        loopQuestionMediaPref = (SwitchPreference) findPreference("loop_question_media");
        answerAutoSubmissionPref = (SwitchPreference) findPreference("player_answer_auto_submission");
        gestureAutoSwipePauseOnTouchPref = (SwitchPreference) findPreference("player_gesture_auto_swipe_pause_on_touch");
        gestureSwipeToMoveNextPref = (SwitchPreference) findPreference("player_gesture_swipe_to_move_next");
        replayHandlerMixedPref = (CheckBoxPreference) findPreference("replay_handler_mixed");
        replayHandlerSimplePref = (CheckBoxPreference) findPreference("replay_handler_simple");
        replayHandlerAdvancedPref = (CheckBoxPreference) findPreference("replay_handler_advanced");
        quizToUsePreviewPref = findPreference("player_quiz_to_use_for_preview");

        if (quizToUsePreviewPref != null) {
            quizToUsePreviewPref.setOnPreferenceClickListener(this);
        }

        // All 16 bound preferences except the preview entry get the change listener.
        replayHandlerMixedPref.setOnPreferenceChangeListener(this);
        replayHandlerSimplePref.setOnPreferenceChangeListener(this);
        replayHandlerAdvancedPref.setOnPreferenceChangeListener(this);
        answerAutoSubmissionPref.setOnPreferenceChangeListener(this);
        gestureAutoSwipePauseOnTouchPref.setOnPreferenceChangeListener(this);
        gestureSwipeToMoveNextPref.setOnPreferenceChangeListener(this);
        defaultPlayModePref.setOnPreferenceChangeListener(this);
        maxQuestionLabelTextSizePref.setOnPreferenceChangeListener(this);
        minQuestionLabelTextSizePref.setOnPreferenceChangeListener(this);
        answerProposalsLabelTextSizePref.setOnPreferenceChangeListener(this);
        commentLabelTextSizePref.setOnPreferenceChangeListener(this);
        soundAutoPlayPref.setOnPreferenceChangeListener(this);
        pageAutoSwipePref.setOnPreferenceChangeListener(this);
        autoAdaptToQuizLanguagePref.setOnPreferenceChangeListener(this);
        ambienceSoundAutoPlayPref.setOnPreferenceChangeListener(this);
        loopQuestionMediaPref.setOnPreferenceChangeListener(this);


        // Only 13 get the click listener; the three replay checkboxes are left out.
        defaultPlayModePref.setOnPreferenceClickListener(this);
        maxQuestionLabelTextSizePref.setOnPreferenceClickListener(this);
        minQuestionLabelTextSizePref.setOnPreferenceClickListener(this);
        answerProposalsLabelTextSizePref.setOnPreferenceClickListener(this);
        commentLabelTextSizePref.setOnPreferenceClickListener(this);
        soundAutoPlayPref.setOnPreferenceClickListener(this);
        pageAutoSwipePref.setOnPreferenceClickListener(this);
        autoAdaptToQuizLanguagePref.setOnPreferenceClickListener(this);
        ambienceSoundAutoPlayPref.setOnPreferenceClickListener(this);
        loopQuestionMediaPref.setOnPreferenceClickListener(this);
        gestureAutoSwipePauseOnTouchPref.setOnPreferenceClickListener(this);
        answerAutoSubmissionPref.setOnPreferenceClickListener(this);
        gestureSwipeToMoveNextPref.setOnPreferenceClickListener(this);

        Entitlement status = QcmMaker.getEntitlement();

        // The preview picker is hidden only when an entitlement exists and is inactive. A null
        // entitlement leaves it visible.
        if (status != null && !status.isActive())
            quizToUsePreviewPref.setVisible(false);


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The base returns false when one of its registered listeners claimed the change. The
        // change is then rejected before any rule here runs.
        final boolean stopChange = super.onPreferenceChange(preference, newValue);
        if (!stopChange) {
            return false;
        }
        CheckBoxPreference[] defModePrefs = new CheckBoxPreference[]{
                replayHandlerMixedPref,
                replayHandlerSimplePref,
                replayHandlerAdvancedPref};
        // Reached for every change to one of the three replay checkboxes. Unchecking a checked one
        // is handled first; any other change makes the changed box the only checked one.
        if (Objects.equals(preference.getKey(), "replay_handler_mixed") || Objects.equals(preference.getKey(), "replay_handler_simple") || Objects.equals(preference.getKey(), "replay_handler_advanced")) {
            if (preference instanceof CheckBoxPreference) {
                final CheckBoxPreference cp = (CheckBoxPreference) preference;
                // Unchecking the active replay handler is never applied directly. The change is
                // rejected, and a confirmation dialog decides whether uncheckReplayOnFlag clears
                // the box afterwards.
                if (cp.isChecked() && newValue == Boolean.FALSE) {
                    MessageDialog dialog = MessageDialog.show(getActivity(), Drawables.ic_warning, getActivity().getString(Strings.label_warning_player_replay_handler), getActivity().getString(Strings.message_warning_player_replay_handler), getString(Strings.message_confirm), new String[]{
                            getActivity().getString(Strings.action_cancel),
                            getActivity().getString(Strings.action_confirm)
                    }, o -> uncheckReplayOnFlag(cp, (Integer) o));
                    dialog.setNeutralButton(getString(Strings.label_neutral_button), -1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        dialog.setFlags(1);
                    }
                    return false;
                }
            }

            // Only the changed replay handler stays checked
            for (CheckBoxPreference modePref : defModePrefs) {
                modePref.setChecked(Objects.equals(modePref.getKey(), preference.getKey()));
            }

        } else if (Objects.equals(preference.getKey(), "player_max_question_label_text_size") ||
                Objects.equals(preference.getKey(), "player_min_question_label_text_size") ||
                Objects.equals(preference.getKey(), "player_comment_label_text_size") ||
                Objects.equals(preference.getKey(), "player_answer_proposals_label_text_size")) {

            // Buckets the size for logging only. For example, 42 gives "big", 28 to 40 give
            // "normal", and 27 gives "small". The reassignment is local, so the preference still
            // stores the raw integer when true is returned.
            final int value = NumberUtils.toInt(newValue);
            final String qt = value > 40 ? "big" : value >= 28 ? "normal" : "small";
            newValue = qt;
        }

        // For text sizes, the logged value is the bucket name, not the number.
        QcmMaker.getTracker().logPreferenceChange(preference.getKey(), newValue, "PlayerSettingPage");
        final String key = "player_default_play_mode";

        if (Objects.equals(preference.getKey(), key)) {

            // Looks for newValue among the entry values, and its index becomes the default play
            // mode. If the value is not found, nothing is set and no refresh is scheduled.
            final CharSequence[] modeEntries = defaultPlayModePref.getEntryValues();
            int i = 0;
            for (i = 0; i < modeEntries.length; i++) {
                if (Objects.equals(modeEntries[i], newValue)) {
                    PlayModes.setDefault(i, getActivity());
                    // The cancel and the schedule use the same tag, so a refresh still pending
                    // from an earlier change under that tag is dropped before a new one with zero
                    // delay is queued.
                    ActivityTasks.cancel("PlayerSettingPage");
                    ActivityTasks.schedule(QcmMaker.getInstance(), QcmMaker.getMainHandler(), PlayerSettingPage::refreshActiveFragment, ActivityTasks.DEFAULT_MODE, 0L, "PlayerSettingPage");
                    break;
                }
            }
        }

        // Returning true lets the preference store newValue.
        return true;
    }

    /**
     * Shows the loading text followed by "..", then replaces it with the display name of the
     * stored preview URI. With no stored URI, the label keeps the loading text.
     */
    private void updateQuizLabel() {
        if (quizLabelView != null) {
            quizLabelView.setText(getString(Strings.message_loading).concat(".."));
            //Update quiz name
            String s = PlayerPreferences.getInstance().getPreviewQuizUri();
            if (s != null) {
                Uri uri = Uri.parse(s);
                if (uri != null) {
                    s = DocumentUriUtils.getDisplayName(getActivity(), uri);
                    quizLabelView.setText(s);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled from outside its buttons, and its result goes to
     * onResetConfirmed.
     */
    private void showResetDialog() {
        final FragmentActivity activity = getActivity();
        MessageDialog.show(activity, Drawables.ic_reset, activity.getString(Strings.title_reset_settings), activity.getString(Strings.message_reset_settings), activity.getString(Strings.message_confirm), new String[]{
                activity.getString(Strings.action_cancel),
                activity.getString(Strings.action_confirm)
        }, integer -> onResetConfirmed(activity, (Integer) integer)).setNeutralButton(activity.getString(Strings.label_neutral_button), -1).
                setDefaultButton(-1).setFlags(1).cancelable(false);
    }

    private void pickQuizFile() {
        final FragmentActivity activity = getActivity();
        ToastUtils.makeToastFromResource(activity, Strings.message_loading, Toast.LENGTH_LONG).show();

        // Only zip and octet-stream documents are offered. The picked Uri is read from the first
        // slot of the ButtonSpec.
        Dialogs.pickFile(activity, o -> onUriPicked((ButtonSpec) o), QcmMaker.getPickerOptions(), "application/zip", "application/octet-stream");
    }

    private void onUriPicked(ButtonSpec s) {
        // The picked Uri is taken from the first slot of the ButtonSpec.
        final Uri uri = (Uri) s.first;
        importQuizUri(uri);
    }

    private void importQuizUri(Uri uri) {

        final FragmentActivity activity = getActivity();

        final QPackageLoader reader = QPackageLoader.getInstance();

        // Loading runs as a promise. On success the package URI is stored and the label updated;
        // on failure an alert explains the error.
        final Promise c = reader.load(uri)
                .then(qPackage -> onPackageLoaded(activity, (QPackage) qPackage)).error(ex -> showImportError(activity, uri, (Throwable) ex));

        final LoadingDialog progressDialog = Dialogs.createProgressDialog()
                .cancelable(false);

        // Any dismissal of the progress dialog cancels the load.
        progressDialog.setOnDismissListener(di -> cancelOnDismiss(c, di));

        final ButtonSpec opt = new ButtonSpec(new DialogProgress(progressDialog), null, 500L);

        // The promise and the progress dialog are handed together to PromiseDialogHelper.
        PromiseDialogHelper.fromPromise(activity, c, null, opt);

    }

    private static void cancelOnDismiss(Promise c, DialogInterface di) {
        c.cancel();

    }

    private static void showImportError(FragmentActivity activity, Uri uri, Throwable ex) {

        final String msg = activity.getString(Strings.message_quiz_import_failed);
        final String qcmExt = ".qcm";
        final String alert;
        String fileName;
        // The hint about the expected file type is left out when the URI text contains ".qcm"
        // anywhere, or when it is a document URI whose file name ends with ".qcm". For example, a
        // document named quiz.zip gets the hint.
        if (uri.toString().contains(qcmExt) || (DocumentsContract.isDocumentUri(activity, uri) && (fileName = DocumentFileUtils.getFileName(activity, uri)) != null && fileName.endsWith(qcmExt)))
            alert = msg;
        else alert = msg + "\n\n" + activity.getString(Strings.message_qcm_file_expected);

        Dialogs.showAlert(activity, Drawables.ic_warning, activity.getString(Strings.title_quiz_import_failed), alert);
    }

    private void onPackageLoaded(FragmentActivity activity, QPackage qPackage) {

        // Stores the loaded package URI under the same key that updateQuizLabel and the preview
        // menu actions read.
        PlayerPreferences.getInstance().edit().putString("player_quiz_to_use_for_preview", qPackage.getUriString());

        // The activity was captured when the import started, so the label is updated only if it is
        // still running.
        if (activity != null && !activity.isFinishing()) {
            updateQuizLabel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous provider holds this fragment, so this registration must stay paired with
        // the unregister in onDestroy().
        Quasatro.registerQSystemProvider(qSystemProvider);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(Menus.settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Goes on only when the base lets the click through.
        if (!super.onPreferenceClick(preference)) {
            return false;
        }

        if (Objects.equals(preference.getKey(), "player_quiz_to_use_for_preview")) {
            pickQuizFile();
        }

        // Returning true marks these clicks as handled, so they do not reach
        // onPreferenceTreeClick.
        return true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        Quasatro.unregisterQSystemProvider(qSystemProvider);
    }

    /**
     * Pushes stored values into the widgets. pair.first holds the playback options and pair.second
     * holds the text sizes; a null side leaves its widgets untouched.
     */
    public boolean applyQuizSettings(Pair pair) {
        if (pair.second != null) {

            final ExerciseActivity.TextSizes q_data = (ExerciseActivity.TextSizes) pair.second;
            Float v;

            // Each getter gets the default from the resources. A null result leaves that slider as
            // it is, and a float value is cut to an int, so 17.9 becomes 17.
            if ((v = q_data.getMaxQuestionTextSize(getResources().getInteger(Integers.default_max_question_text_size))) != null) {
                maxQuestionLabelTextSizePref.setValue(v.intValue());
            }
            if ((v = q_data.getMinQuestionTextSize(getResources().getInteger(Integers.default_min_question_text_size))) != null) {
                minQuestionLabelTextSizePref.setValue(v.intValue());

            }
            if ((v = q_data.getAnswerProposalsTextSize(getResources().getInteger(Integers.default_answer_proposals_text_size))) != null) {
                answerProposalsLabelTextSizePref.setValue(v.intValue());

            }
            if ((v = q_data.getCommentTextSize(getResources().getInteger(Integers.default_comment_text_size))) != null) {
                commentLabelTextSizePref.setValue(v.intValue());

            }
        }

        if (pair.first != null) {
            ExerciseActivity.PlaybackOptions c_data = (ExerciseActivity.PlaybackOptions) pair.first;
            ambienceSoundAutoPlayPref.setChecked(c_data.isAmbienceSoundAutoPlay());
            loopQuestionMediaPref.setChecked(c_data.isQuestionMediaLooped());
            soundAutoPlayPref.setChecked(c_data.isSoundAutoPlay());

            // The four quiz-only switches are updated only for quiz playback options. Plain
            // exercise options leave them as they are.
            if (c_data instanceof QuizActivity.QuizPlaybackOptions) {
                QuizActivity.QuizPlaybackOptions q_data = (QuizActivity.QuizPlaybackOptions) c_data;
                pageAutoSwipePref.setChecked(q_data.isPageAutoSwipe());
                answerAutoSubmissionPref.setChecked(q_data.isAnswerAutoSubmission());
                gestureAutoSwipePauseOnTouchPref.setChecked(q_data.isAutoSwipePausedOnTouch());
                gestureSwipeToMoveNextPref.setChecked(q_data.isSwipeToMoveNext());

            }
        }

        // At most one replay checkbox ends up checked. A mode other than the three listed unchecks
        // all of them.
        ReplayHandler.Mode mode = PlayerPreferences.getInstance().getReplayMode();

        replayHandlerAdvancedPref.setChecked(mode == ReplayHandler.Mode.ADVANCED);
        replayHandlerSimplePref.setChecked(mode == ReplayHandler.Mode.SIMPLE);
        replayHandlerMixedPref.setChecked(mode == ReplayHandler.Mode.ADAPTIVELY);
        autoAdaptToQuizLanguagePref.setChecked(PlayerPreferences.getInstance().isAutoAdaptToQuizLanguage());

        updateQuizLabel();


        return false;
    }


}
