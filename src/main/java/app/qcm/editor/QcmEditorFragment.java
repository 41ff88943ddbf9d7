package app.qcm.editor;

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

import androidx.appcompat.widget.PopupMenu;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.Pair;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.cache.FileLoader;
import app.dialog.UrlDialog;
import app.dialogs2.ProposalSettingsDialog;
import app.events.Analytics;
import app.fragment.BaseQcmFragment;
import app.promise.CompletionCallback;
import app.promise.PropositionList;
import app.promise.PropositionStateListener;
import app.qcm.util.QcmTypeResources;
import app.selector.QcmTypeSelector;
import popup.PopupItemListener;

/**
 * One page of the editor: the question of one Qcm, its propositions (each with its truth) and its
 * comment. What is typed goes straight into the Qcm, so the questionnaire holding it always has
 * the page's content. validate() tells whether the page can be left: a question and one
 * proposition at least.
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
    Button typeButton;
    LinearLayout propositionContainer;
    final ArrayList<String> addedResources = new ArrayList<>();
    final ArrayList<String> removedResources = new ArrayList<>();
    final ConcurrentLinkedQueue<EditorStateListener> stateListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<CompletionCallback<Boolean>> completions = new ConcurrentLinkedQueue<>();
    ContentListener contentListener;
    PropositionStateListener propositionStateListener;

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
        propositionContainer = view.findViewById(R.id.propositionContainer);
        typeButton = view.findViewById(R.id.qcm_type_view_id);
        typeButton.setOnClickListener(v -> showQcmTypePopup());
        view.findViewById(R.id.qcm_options_view_id).setOnClickListener(v -> showOptionsSheet());
        questionInput.addTextChangedListener(new Watcher() {
            @Override
            void onChanged(String text) {
                getQuestionOrDefault().setLabel(text);
                if (qcm.getQuestion() == null)
                    qcm.setQuestion((Qcm.Question) getQuestionOrDefault());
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

    /** A question and one proposition at least. */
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
     * any proposition filled in; the fields at fault show why. The completion callbacks learn a
     * successful check.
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
                ((EditText) first.findViewById(android.R.id.input)).setError(getString(R.string.noPropositionMessage));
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
     * The image menu of a comment. The callback sees each choice first when interceptFirst is
     * set, and takes it by returning true; otherwise a link sets the comment's image and remove
     * takes it away.
     */
    public PopupMenu showCommentMediaMenu(View anchor, final Qcm.Comment comment, final boolean interceptFirst, final PopupMenu.OnMenuItemClickListener callback, final ImageView button) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(R.menu.menu_image);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (interceptFirst && callback != null && callback.onMenuItemClick(item))
                    return true;
                if (item.getItemId() == R.id.action_url) {
                    UrlDialog.newUrlDialog(getActivity(), 0, getString(R.string.iconUrlHint), comment.getImageUri(), getString(R.string.hint_url), result -> {
                        String uri = (String) result;
                        String former = comment.getImageUri();
                        if (former != null && former.startsWith("res/"))
                            removedResources.add(former);
                        comment.setImageUri(uri);
                        notifyContentChanged();
                    });
                    return true;
                } else if (item.getItemId() == R.id.action_remove) {
                    String former = comment.getImageUri();
                    if (former != null && former.startsWith("res/"))
                        removedResources.add(former);
                    comment.setImageUri(null);
                    if (button != null)
                        button.setImageDrawable(null);
                    notifyContentChanged();
                    return true;
                }
                return !interceptFirst && callback != null && callback.onMenuItemClick(item);
            }
        });
        menu.show();
        return menu;
    }
}
