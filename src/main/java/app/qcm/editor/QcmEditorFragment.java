package app.qcm.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.android.quasatro.core.uis.views.ImageScaleUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;
import com.quasatro.quizzer.core.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.cache.FileLoader;
import app.core.AnalyticsProvider;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.UrlDialog;
import app.dialogs2.AudioRecordDialog;
import app.dialogs2.EntityDialogBase;
import app.dialogs2.EntityMediaDialog;
import app.dialogs2.ProposalSettingsDialog;
import app.events.Analytics;
import app.promise.AudioPlayerFactory;
import app.fragment.BaseQcmFragment;
import app.promise.CompletionCallback;
import app.promise.PropositionList;
import app.promise.PropositionStateListener;
import app.qcm.util.MediaUtils;
import app.qcm.util.QcmTypeResources;
import app.selector.QcmTypeSelector;
import editing.EditorHost;
import popup.PopupItemListener;

/**
 * One page of the editor: the question of one Qcm, its propositions (each with its truth and its
 * option menu: media, clue, answer check) and its comment (with its media). What is typed goes
 * straight into the Qcm, so the questionnaire holding it always has the page's content. validate()
 * tells whether the page can be left: a question and one proposition at least. Each option is
 * told on the event bus first ("show_proposal_option", "edit_proposition_media", ...): the premium
 * gates bind what they lock, and an answer of false means one of them took the option over.
 */
public class QcmEditorFragment extends BaseQcmFragment implements PropositionList {

    /** Told when the page is shown (active) or hidden. */
    public interface EditorStateListener {
        void onActiveChanged(QcmEditorFragment fragment, boolean active);
    }

    /** Told each time the content of the page changes (set by the pager adapter). */
    public interface ContentListener {
        void onContentChanged(QcmEditorFragment fragment);
    }

    /**
     * What a page that is not loaded keeps of its question: the Qcm, and the URIs of its media.
     */
    public static class ResourceState {
        final Qcm qcm;
        final List<String> resourceUris;

        ResourceState(Qcm qcm) {
            this.qcm = qcm;
            this.resourceUris = qcm != null ? qcm.getResourceUris() : new ArrayList<String>();
        }

        public static ResourceState of(Qcm qcm) {
            return new ResourceState(qcm);
        }

        public Qcm getQcm() {
            return qcm;
        }

        public List<String> getResourceUris() {
            return resourceUris;
        }
    }

    Qcm qcm = new Qcm("");
    boolean validated;
    boolean active;
    boolean binding;
    EditText questionInput;
    EditText commentInput;
    View commentMedia;
    Button typeButton;
    LinearLayout propositionContainer;
    final ArrayList<String> addedResources = new ArrayList<>();
    final ArrayList<String> removedResources = new ArrayList<>();
    final ConcurrentLinkedQueue<EditorStateListener> stateListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<CompletionCallback<Boolean>> completions = new ConcurrentLinkedQueue<>();
    ContentListener contentListener;
    PropositionStateListener propositionStateListener;
    /** The entity whose photo or picked media is awaited, with the file of the photo. */
    Qcm.QcmEntity pendingMediaTarget;
    File pendingPhoto;

    public static QcmEditorFragment newInstance(Qcm qcm) {
        QcmEditorFragment fragment = new QcmEditorFragment();
        if (qcm != null)
            fragment.qcm = qcm;
        return fragment;
    }

    public void setContentListener(ContentListener listener) {
        this.contentListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutId(R.layout.fragment_qcm_editor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        questionInput = view.findViewById(R.id.qma_edt_question);
        commentInput = view.findViewById(R.id.commentView);
        commentMedia = view.findViewById(R.id.comment_media);
        propositionContainer = view.findViewById(R.id.propositionContainer);
        typeButton = view.findViewById(R.id.qcm_type_view_id);
        typeButton.setOnClickListener(v -> showQcmTypePopup());
        view.findViewById(R.id.qcm_options_view_id).setOnClickListener(v -> showOptionsSheet());
        view.findViewById(R.id.comment_button).setOnClickListener(v -> showCommentEditor());
        view.findViewById(R.id.btn_image_media).setOnClickListener(v -> showCommentMediaMenu(v, qcm.getFirstComment(), false, null, (ImageView) v));
        view.findViewById(R.id.sound_button).setOnClickListener(v -> showCommentEditor());
        questionInput.addTextChangedListener(new Watcher() {
            @Override
            void onChanged(String text) {
                if (qcm.getQuestion() == null)
                    qcm.setQuestion((Qcm.Question) getQuestionOrDefault());
                getQuestionOrDefault().setLabel(text);
                if (!TextUtils.isEmpty(text))
                    questionInput.setError(null);
            }
        });
        commentInput.addTextChangedListener(new Watcher() {
            @Override
            void onChanged(String text) {
                Qcm.Comment comment = qcm.getFirstComment();
                if (comment == null) {
                    if (TextUtils.isEmpty(text))
                        return;
                    qcm.addComment(comment = new Qcm.Comment(""));
                }
                comment.setLabel(text);
            }
        });
        bind();
    }

    /** Shows the Qcm in the views. */
    void bind() {
        if (questionInput == null)
            return;
        binding = true;
        try {
            Qcm.Question question = qcm.getQuestion();
            questionInput.setText(question != null && question.getLabel() != null ? question.getLabel() : "");
            typeButton.setText(QcmTypeResources.getTypeLabelForType(getContext(), qcm.getType() != null ? qcm.getType() : "auto"));
            Qcm.Comment comment = qcm.getFirstComment();
            commentInput.setText(comment != null && comment.getLabel() != null ? comment.getLabel() : "");
            commentMedia.setVisibility(comment != null && !comment.getUriMap().isEmpty() ? View.VISIBLE : View.GONE);
            commentMedia.findViewById(R.id.btn_image_media).setVisibility(comment != null && comment.getImageUri() != null ? View.VISIBLE : View.GONE);
            commentMedia.findViewById(R.id.layout_sound).setVisibility(comment != null && comment.getSoundUri() != null ? View.VISIBLE : View.GONE);
            propositionContainer.removeAllViews();
            for (Qcm.Proposition proposition : qcm.getPropositions())
                addRow(proposition);
        } finally {
            binding = false;
        }
    }

    View addRow(final Qcm.Proposition proposition) {
        View row = LayoutInflater.from(propositionContainer.getContext()).inflate(R.layout.item_proposition_edit, propositionContainer, false);
        CheckBox truth = row.findViewById(android.R.id.checkbox);
        final EditText input = row.findViewById(android.R.id.input);
        truth.setChecked(proposition.getTruth());
        input.setText(proposition.getLabel() != null ? proposition.getLabel() : "");
        row.findViewById(R.id.editButton).setOnClickListener(v -> showPropositionMenu(v, proposition));
        truth.setOnCheckedChangeListener((button, checked) -> {
            proposition.setTruth(checked);
            onPropositionChanged(proposition, 1);
        });
        input.addTextChangedListener(new Watcher() {
            @Override
            void onChanged(String text) {
                proposition.setLabel(text);
                if (!TextUtils.isEmpty(text))
                    input.setError(null);
                onPropositionChanged(proposition, 0);
            }
        });
        propositionContainer.addView(row);
        return row;
    }

    void onPropositionChanged(Qcm.Proposition proposition, int activity) {
        if (binding)
            return;
        if (propositionStateListener != null)
            propositionStateListener.onStateChanged(qcm.getPropositions(), proposition, activity);
        notifyContentChanged();
    }

    void notifyContentChanged() {
        if (binding)
            return;
        validated = false;
        if (contentListener != null)
            contentListener.onContentChanged(this);
    }

    /** Edits the page's question as the text watchers write it. */
    abstract class Watcher implements TextWatcher {
        abstract void onChanged(String text);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (binding)
                return;
            onChanged(s.toString());
            notifyContentChanged();
        }
    }

    public Qcm getQcm() {
        return qcm;
    }

    /** Shows another Qcm on this page. */
    public void setQcm(Qcm qcm) {
        this.qcm = qcm != null ? qcm : new Qcm("");
        validated = false;
        bind();
    }

    /**
     * Puts the content of the given Qcm in the page's own Qcm (the questionnaire keeps holding the
     * same object); the views are shown again when refresh is set.
     */
    public void loadQcm(Qcm source, boolean refresh) {
        copyContent(source, qcm);
        validated = false;
        if (refresh)
            bind();
        notifyContentChanged();
    }

    /** Copies what a Qcm holds into another one. */
    public static void copyContent(Qcm from, Qcm to) {
        Qcm source = Qcm.copy(from);
        to.setId(source.getId());
        to.setType(source.getType());
        to.setQuestion(source.getQuestion());
        to.setPropositions(source.getPropositions());
        to.getComments().clear();
        to.getComments().addAll(source.getComments());
        to.getExtras().clear();
        to.getExtras().putAll(source.getExtras());
        to.setPropositionRandomizationType(source.getPropositionRandomizationType());
    }

    public void refresh() {
        bind();
    }

    public Qcm.QcmEntity getQuestionOrDefault() {
        Qcm.Question question = qcm.getQuestion();
        return question != null ? question : new Qcm.Question("");
    }

    public EditText getQuestionInput() {
        return questionInput;
    }

    public View findView(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    /** A question and one right proposition at least. */
    public boolean isCompleted() {
        return FileLoader.isComplete(qcm);
    }

    public boolean hasContent() {
        return FileLoader.hasContent(qcm);
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Checks that the page can be left: an empty question is refused, and so is a question without
     * a right proposition filled in; the fields at fault show why (the first proposition, else the
     * question). The completion callbacks learn a successful check.
     */
    public boolean validate() {
        boolean valid = true;
        Qcm.Question question = qcm.getQuestion();
        if (question == null || question.isBlank()) {
            valid = false;
            if (questionInput != null)
                questionInput.setError(getString(R.string.editor_question_empty));
        }
        if (!isCompleted() && valid) {
            valid = false;
            View first = propositionContainer != null && propositionContainer.getChildCount() > 0 ? propositionContainer.getChildAt(0) : null;
            if (first != null)
                ((EditText) first.findViewById(android.R.id.input)).setError(getString(R.string.qcm_error_default));
            else if (questionInput != null)
                questionInput.setError(getString(R.string.noPropositionMessage));
        }
        validated = valid;
        if (valid)
            for (CompletionCallback<Boolean> callback : completions)
                callback.onComplete(Boolean.TRUE);
        return valid;
    }

    /** Adds an empty proposition, false, and puts the focus on it. */
    public void addProposition() {
        Qcm.Proposition proposition = new Qcm.Proposition("", false);
        qcm.addProposition(proposition);
        if (propositionContainer != null)
            addRow(proposition).findViewById(android.R.id.input).requestFocus();
        onPropositionChanged(proposition, 2);
    }

    /** Empties the page: no question, no proposition, no comment. */
    @Override
    public void reset() {
        qcm.setQuestion(new Qcm.Question(""));
        qcm.setPropositions(new ArrayList<Qcm.Proposition>());
        qcm.getComments().clear();
        validated = false;
        bind();
        notifyContentChanged();
    }

    @Override
    public void clearAnswers() {
        for (Qcm.Proposition proposition : qcm.getPropositions())
            proposition.setTruth(false);
        bind();
        notifyContentChanged();
    }

    @Override
    public void setInputEnable(boolean value) {
        if (questionInput == null)
            return;
        questionInput.setEnabled(value);
        commentInput.setEnabled(value);
        for (int i = 0; i < propositionContainer.getChildCount(); i++) {
            View row = propositionContainer.getChildAt(i);
            row.findViewById(android.R.id.input).setEnabled(value);
            row.findViewById(android.R.id.checkbox).setEnabled(value);
        }
    }

    @Override
    public void setPropositionStateChangeListener(PropositionStateListener listener) {
        this.propositionStateListener = listener;
    }

    @Override
    public void setPropositions(List propositions) {
        qcm.setPropositions(propositions);
        bind();
        notifyContentChanged();
    }

    @Override
    public List getPropositions() {
        return qcm.getPropositions();
    }

    @Override
    public void refreshPropositions() {
        bind();
    }

    /** The view showing the propositions when it is of that class, else null. */
    public View getPropositionViewOfClass(Class type) {
        return type.isInstance(propositionContainer) ? propositionContainer : null;
    }

    public void onShown() {
        setActive(true);
    }

    public void onHidden() {
        setActive(false);
    }

    void setActive(boolean active) {
        if (this.active == active)
            return;
        this.active = active;
        for (EditorStateListener listener : stateListeners)
            listener.onActiveChanged(this, active);
    }

    public boolean isActive() {
        return active;
    }

    public void addStateListener(EditorStateListener listener) {
        if (listener != null && !stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public boolean removeStateListener(EditorStateListener listener) {
        return stateListeners.remove(listener);
    }

    public void addCompletion(CompletionCallback<Boolean> callback) {
        if (callback != null && !completions.contains(callback))
            completions.add(callback);
    }

    public boolean removeCompletion(CompletionCallback<Boolean> callback) {
        return completions.remove(callback);
    }

    /** The media of the question, its propositions and comments. */
    public int countResources() {
        return qcm.getResourceUris().size();
    }

    /** URIs of the resources this page put in the package since the last save. */
    public List<String> getAddedResources() {
        return addedResources;
    }

    /** URIs of the resources this page took out since the last save. */
    public List<String> getRemovedResources() {
        return removedResources;
    }

    /**
     * The popup of the question types, bound by whoever listens to "open_qcm_type_selector" (the
     * premium gates). A pick they don't handle becomes the question's type, and the item listener
     * learns it. When a listener takes the selector over (the gate refusing it), the popup is not
     * shown.
     */
    public Pair<PopupWindow, PopupItemListener> showQcmTypePopup() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        final PopupItemListener itemListener = new PopupItemListener();
        QcmTypeSelector selector = new QcmTypeSelector();
        if (!Analytics.getInstance().dispatch("open_qcm_type_selector", selector, popup, qcm))
            return new Pair<>(popup, itemListener);
        selector.populate(list, (v, type, position) -> {
            qcm.setType(type);
            bind();
            notifyContentChanged();
            itemListener.onItemSelected(v, type, position);
            popup.dismiss();
            return true;
        });
        popup.showAsDropDown(typeButton);
        return new Pair<>(popup, itemListener);
    }

    /**
     * The proposal settings of the question, which write into the Qcm; whoever listens to
     * "open_options_editor" (the premium gates) adds its validators once the sheet's views exist;
     * one that takes the sheet over (the gate refusing it) closes it.
     */
    public ProposalSettingsDialog showOptionsSheet() {
        ProposalSettingsDialog dialog = new ProposalSettingsDialog(getActivity(), 0);
        dialog.setQcm(qcm);
        dialog.setOnDismissListener(d -> notifyContentChanged());
        dialog.show();
        if (!Analytics.getInstance().dispatch("open_options_editor", dialog, qcm))
            dialog.dismiss();
        return dialog;
    }

    /**
     * The image menu of a comment, with its picture layout (the image's scale), told as
     * "show_edit_picture_layout_menu" before it shows. The callback sees each choice first when
     * interceptFirst is set, and takes it by returning true; otherwise a photo, a picked image or
     * a link sets the comment's image, remove takes it away and a layout sets its scale.
     */
    public PopupMenu showCommentMediaMenu(View anchor, final Qcm.Comment comment, final boolean interceptFirst, final PopupMenu.OnMenuItemClickListener callback, final ImageView button) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(R.menu.menu_image);
        menu.getMenu().findItem(R.id.action_view).setVisible(false);
        menu.getMenu().findItem(R.id.action_crop).setVisible(false);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (interceptFirst && callback != null && callback.onMenuItemClick(item))
                    return true;
                if (onPictureLayout(comment, item) || onMediaPick(comment, Qcm.QcmEntity.URI_TYPE_IMAGE, item))
                    return true;
                return !interceptFirst && callback != null && callback.onMenuItemClick(item);
            }
        });
        if (Analytics.getInstance().dispatch("show_edit_picture_layout_menu", comment, menu))
            menu.show();
        return menu;
    }

    static final int[] SCALE_ITEMS = {R.id.action_scale_center_crop, R.id.action_scale_center_inside, R.id.action_scale_center,
            R.id.action_scale_fit_center, R.id.action_scale_fit_start, R.id.action_scale_fit_end, R.id.action_scale_fit_xy};
    static final String[] SCALE_TYPES = {"CENTER_CROP", "CENTER_INSIDE", "CENTER", "FIT_CENTER", "FIT_START", "FIT_END", "FIT_XY"};

    /** A picture layout item sets the scale of the entity's image (default takes it away). */
    boolean onPictureLayout(Qcm.QcmEntity entity, MenuItem item) {
        if (item.getItemId() == R.id.action_scale_default)
            entity.getExtras().remove(ImageScaleUtils.EXTRA_SCALE_TYPE);
        else {
            int i = 0;
            while (i < SCALE_ITEMS.length && SCALE_ITEMS[i] != item.getItemId())
                i++;
            if (i == SCALE_ITEMS.length)
                return false;
            entity.putExtra(ImageScaleUtils.EXTRA_SCALE_TYPE, SCALE_TYPES[i]);
        }
        notifyContentChanged();
        return true;
    }

    /**
     * The option menu of a proposition, told as "show_proposal_option" before it shows: the
     * premium gates put their price on what they lock and take those picks over.
     */
    public PopupMenu showPropositionMenu(final View anchor, final Qcm.Proposition proposition) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(R.menu.menu_proposition_option);
        boolean hasClue = !TextUtils.isEmpty(proposition.getExtras().getString(CLUE));
        menu.getMenu().findItem(R.id.action_clue).setVisible(!hasClue);
        menu.getMenu().findItem(R.id.action_edit_clue).setVisible(hasClue);
        menu.getMenu().findItem(EVAL_REGEX.equals(proposition.getEvalType()) ? R.id.action_eval_regex : R.id.action_eval_equals).setChecked(true);
        menu.setOnMenuItemClickListener(item -> onPropositionOption(anchor, proposition, item));
        if (Analytics.getInstance().dispatch("show_proposal_option", menu, proposition))
            menu.show();
        return menu;
    }

    static final String CLUE = "quasatro_clue_text";
    static final String EVAL_EQUALS = "label_equals", EVAL_REGEX = "label_match_pattern";

    boolean onPropositionOption(View anchor, Qcm.Proposition proposition, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_images_extra)
            showPropositionMediaMenu(anchor, proposition, Qcm.QcmEntity.URI_TYPE_IMAGE);
        else if (id == R.id.action_sounds_extra)
            showPropositionMediaMenu(anchor, proposition, Qcm.QcmEntity.URI_TYPE_SOUND);
        else if (id == R.id.action_clue || id == R.id.action_edit_clue)
            showClueEditor(proposition);
        else if (id == R.id.action_eval_equals || id == R.id.action_eval_regex) {
            String evalType = id == R.id.action_eval_regex ? EVAL_REGEX : EVAL_EQUALS;
            if (Analytics.getInstance().dispatch("edit_proposal_eval_type", proposition, evalType)) {
                proposition.setEvalType(evalType);
                notifyContentChanged();
            }
        } else if (id == R.id.action_remove) {
            qcm.getPropositions().remove(proposition);
            forget(proposition.getImageUri());
            forget(proposition.getSoundUri());
            bind();
            notifyContentChanged();
        } else
            return false;
        return true;
    }

    /**
     * The image or sound menu of a proposition (type "images" or "sounds"), told as
     * "edit_proposition_media" before it shows.
     */
    public PopupMenu showPropositionMediaMenu(View anchor, final Qcm.Proposition proposition, final String type) {
        boolean images = Qcm.QcmEntity.URI_TYPE_IMAGE.equals(type);
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(images ? R.menu.menu_proposition_images : R.menu.menu_proposition_sounds);
        menu.getMenu().findItem(R.id.action_remove).setVisible(proposition.getUriMap().get(type) != null);
        menu.setOnMenuItemClickListener(item -> onMediaPick(proposition, type, item));
        if (Analytics.getInstance().dispatch("edit_proposition_media", menu, proposition, type))
            menu.show();
        return menu;
    }

    /**
     * A media pick for the entity's image or sound (type "images" or "sounds"): a photo, a picked
     * file, a link, a recording, or remove.
     */
    boolean onMediaPick(final Qcm.QcmEntity entity, final String type, MenuItem item) {
        int id = item.getItemId();
        pendingMediaTarget = entity;
        if (id == R.id.action_camera) {
            pendingPhoto = AnalyticsProvider.getImageLoader().getDiskCache().createFile("QcmEditorFragment");
            MediaUtils.captureFragmentImage(this, REQUEST_PHOTO, pendingPhoto, entity.getClass().getSimpleName());
        } else if (id == R.id.action_gallery_images || id == R.id.action_pick)
            MediaUtils.pickImage(this, REQUEST_IMAGE);
        else if (id == R.id.action_gallery_sounds)
            MediaUtils.pickAudio(this, REQUEST_SOUND);
        else if (id == R.id.action_link_images || id == R.id.action_link_sounds || id == R.id.action_url)
            UrlDialog.newUrlDialog(getActivity(), Qcm.QcmEntity.URI_TYPE_IMAGE.equals(type) ? R.drawable.ic_image_link : R.drawable.ic_sound_link, getString(R.string.url_title), entity.getUriMap().get(type), getString(R.string.url_hint),
                    uri -> setMedia(entity, type, (String) uri)).setRequireUrl(true);
        else if (id == R.id.action_record)
            showAudioRecorder(entity);
        else if (id == R.id.action_remove)
            setMedia(entity, type, null);
        else
            return false;
        return true;
    }

    static final int REQUEST_PHOTO = 110, REQUEST_IMAGE = 111, REQUEST_SOUND = 112;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || pendingMediaTarget == null)
            return;
        if (requestCode == REQUEST_PHOTO)
            setMedia(pendingMediaTarget, Qcm.QcmEntity.URI_TYPE_IMAGE, "file://" + pendingPhoto.getAbsolutePath());
        else if (requestCode == REQUEST_IMAGE && data != null)
            setMedia(pendingMediaTarget, Qcm.QcmEntity.URI_TYPE_IMAGE, data.getDataString());
        else if (requestCode == REQUEST_SOUND && data != null)
            setMedia(pendingMediaTarget, Qcm.QcmEntity.URI_TYPE_SOUND, data.getDataString());
    }

    /**
     * Records a sound for the entity; the recording is put in the package ("res/sounds/...") and
     * becomes the entity's sound.
     */
    public AudioRecordDialog showAudioRecorder(final Qcm.QcmEntity entity) {
        return AudioRecordDialog.newInstance(getActivity(), stream -> {
            try {
                QPackage.Section.Entry entry = ((EditorHost) getActivity()).getEditingFile().getResource()
                        .getEntry("sounds/" + MediaUtils.buildEntityKey(qcm, entity, Qcm.QcmEntity.URI_TYPE_SOUND, "3gp") + ".3gp");
                entry.write((InputStream) stream);
                ((InputStream) stream).close();
                addedResources.add(entry.getPath());
                setMedia(entity, Qcm.QcmEntity.URI_TYPE_SOUND, entry.getPath());
            } catch (java.io.IOException e) {
                e.printStackTrace();
                ToastUtils.makeToastFromResource(getActivity(), R.string.audioRecordError, Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    /**
     * Gives the entity this media of the type ("images" or "sounds"); a new one is first told as
     * "resource_added", and stays out when a premium gate refuses it.
     */
    void setMedia(Qcm.QcmEntity entity, String type, String uri) {
        if (uri != null && !Analytics.getInstance().dispatch("resource_added", uri, entity, type))
            return;
        String former = entity.getUriMap().get(type);
        if (former != null && !former.equals(uri))
            forget(former);
        if (Qcm.QcmEntity.URI_TYPE_IMAGE.equals(type))
            entity.setImageUri(uri);
        else
            entity.setSoundUri(uri);
        bind();
        notifyContentChanged();
    }

    /** A resource of the package that the page no longer uses is deleted at the next save. */
    void forget(String uri) {
        if (uri != null && uri.startsWith("res/"))
            removedResources.add(uri);
    }

    /**
     * The clue of a proposition, asked for once "edit_proposal_clue" goes on; the editor is told
     * as "open_proposal_clue_editor" (a premium gate may close it). An empty clue takes it away.
     */
    public CommonDialog showClueEditor(final Qcm.Proposition proposition) {
        if (!Analytics.getInstance().dispatch("edit_proposal_clue", proposition))
            return null;
        CommonDialog dialog = Dialogs.createInputDialog(getActivity(), getString(R.string.title_answer_clue), getString(R.string.description_answer_clue),
                proposition.getExtras().getString(CLUE), getString(R.string.title_answer_clue), new String[]{getString(R.string.ok), getString(R.string.cancel)}, text -> {
                    if (TextUtils.isEmpty((String) text))
                        proposition.getExtras().remove(CLUE);
                    else
                        proposition.putExtra(CLUE, text);
                    notifyContentChanged();
                });
        Analytics.getInstance().dispatch("open_proposal_clue_editor", dialog, proposition);
        return dialog;
    }

    /**
     * The comment of the question with its image and sound, edited on a copy that takes the
     * comment's place when confirmed; the dialog is told as "edit_qcm_comment" (the premium gates
     * bind its media buttons).
     */
    public EntityMediaDialog showCommentEditor() {
        final Qcm.Comment former = qcm.getFirstComment();
        EntityMediaDialog dialog = EntityDialogBase.createCommentDialog(getActivity(), AnalyticsProvider.getImageLoader(((EditorHost) getActivity()).getEditingFile()),
                (AudioPlayerFactory) getActivity(), edited -> onCommentEdited(former, (Qcm.Comment) edited), Qcm.QcmEntity.copy(former));
        Analytics.getInstance().dispatch("edit_qcm_comment", former, dialog);
        return dialog;
    }

    void onCommentEdited(Qcm.Comment former, Qcm.Comment edited) {
        for (String type : new String[]{Qcm.QcmEntity.URI_TYPE_IMAGE, Qcm.QcmEntity.URI_TYPE_SOUND}) {
            String uri = edited.getUriMap().get(type), formerUri = former != null ? former.getUriMap().get(type) : null;
            if (uri != null && !uri.equals(formerUri) && !Analytics.getInstance().dispatch("resource_added", uri, edited, type))
                edited.getUriMap().remove(type);
            if (formerUri != null && !formerUri.equals(edited.getUriMap().get(type)))
                forget(formerUri);
        }
        int index = qcm.getComments().indexOf(former);
        if (index >= 0)
            qcm.getComments().remove(index);
        if (!edited.isBlank())
            qcm.getComments().add(Math.max(index, 0), edited);
        bind();
        notifyContentChanged();
    }
}
