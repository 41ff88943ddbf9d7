/*
 * Edits the background sound of the QcmFile held by a PackageEditor from a bottom sheet. A label
 * and an icon show whether a sound is set, and a popup menu offers play, record, pick, web URL and
 * delete. Every change goes through the UriHolder built in initUriHolder. Its get reads the file
 * summary's sound URI. Its set stores or deletes the "sounds" resource, then commits when
 * commitOnChange is true. Stored and deleted paths are queued in the editor's pending append and
 * delete lists, and registered validators can veto a new sound. The editor must be set before the
 * view is created, as newInstance does; without a file the sheet shows an error and dismisses
 * itself.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.dialog.UrlDialog;

import app.cache.DateFormatter;
import app.cache.EntryMediaDataSource;
import app.cache.NullableParcelable;

import app.promise.AudioPlayerFactory;
import app.promise.CompletionCallback;

import app.qcm.util.MediaUtils;

import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.RawResIds;
import app.res.StringResIds;

import com.android.qmaker.core.app.editor.PackageEditor;
import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;

import app.function.Getter;
import app.function.Setter;

import app.utils.FileUtils2;
import utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AmbianceEditBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Being both Getter and Setter lets the menu, the audio dialog and activity results read and
     * replace the sound URI through one object; callers cast the values to String.
     */
    interface UriHolder extends Getter, Setter {}

    /**
     * Receives the file, a fixed path key ("background_sound_resource" in this class) and the
     * candidate value wrapped in a NullableParcelable.
     */
    public interface ResourceValidator {
        public abstract boolean validate(QcmFile qcmFile, String path, NullableParcelable represent);
    }

    Intent resultIntent;
    PackageEditor editor;
    protected DialogInterface.OnDismissListener dismissListener;
    /**
     * Built in onViewCreated, so it is null before then; the menu, playback and activity results
     * all go through it.
     */
    UriHolder uriHolder;
    private View contentView;
    private View menuButton;
    private View playButton;
    private ImageView iconView;
    private TextView labelView;
    DialogInterface.OnShowListener showListener;
    /**
     * Holds ResourceValidator objects in the order DateFormatter.insert gives them from their
     * priority; the queue is raw, so entries are cast when run.
     */
    ConcurrentLinkedQueue validators = new ConcurrentLinkedQueue<>();
    /**
     * Turns true on the first onStart even when no listener is set, so showListener fires at most
     * once, and a listener set after that first start is never called.
     */
    boolean showDispatched = false;
    public static String DIALOG_TAG = "AmbianceEditBottomSheetDialog";
    int layoutId = LayoutResIds.ambianceEditLayout;
    /**
     * When true, each change made through the holder ends with file.commitChanges(); when false,
     * no commit is made here.
     */
    boolean commitOnChange = true;

    /**
     * Fields are set directly and the sheet is shown at once under DIALOG_TAG; the editor backs
     * every file access, and the listener is forwarded from onDismiss.
     */
    public static AmbianceEditBottomSheetDialog newInstance(FragmentActivity activity, PackageEditor editor, DialogInterface.OnDismissListener listener) {
        AmbianceEditBottomSheetDialog dialog = new AmbianceEditBottomSheetDialog();
        dialog.editor = editor;
        dialog.dismissListener = listener;
        dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        return dialog;
    }

    /**
     * Opens AudioEditDialog on the current sound with autoplay on; any URI it reports is written
     * back through the holder, including null from its delete item.
     */
    private void playSound(UriHolder uriHolder) {
        final FragmentActivity activity = getActivity();

        AudioEditDialog.newInstance(activity, new AudioPlayerFactory() {
            @Override
            public MediaPlayer createPlayer(String source) throws IOException {
                final Uri uri = Uri.parse(source);
                final MediaPlayer player = new MediaPlayer();


                if(source.startsWith("res/")) {
                    QPackage.Section.Entry e = getFile().getResource().getEntry(source);

                    if(e.getUriString().startsWith("content://"+activity.getPackageName()))
                        player.setDataSource(activity, QcmFileContentProvider.getContentUri(activity, e));
                    else
                        player.setDataSource(new EntryMediaDataSource(e));

                }

                else
                    player.setDataSource(activity, uri);

                return player;
            }
        }, (String) uriHolder.get(), true, new CompletionCallback<String>() {
            @Override
            public void onComplete(String uri) {
                uriHolder.set(uri);

            }
        });
    }



    private PopupMenu showSoundMenu(View anchor, final UriHolder uriHolder) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(RawResIds.audioMenu);

        // With no sound there is nothing to delete, so delete is hidden; with a sound, the play
        // item is made visible.
        if(StringUtils.isEmpty((CharSequence) uriHolder.get())) {
            menu.getMenu().findItem(IdResIds.deleteMenuItemId).setVisible(false);
        }

        else {
            menu.getMenu().findItem(IdResIds.playMenuItemId).setVisible(true);
        }


            menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == IdResIds.playMenuItemId) {
                    playSound(uriHolder);
                }

                else if(item.getItemId() == IdResIds.recordMenuItemId) {
                    // Record and pick use request code 2; onActivityResult ignores the code and
                    // takes any RESULT_OK data as the new sound.
                    MediaUtils.recordAudio(AmbianceEditBottomSheetDialog.this, 2);
                } else if (item.getItemId() == IdResIds.pickAudioMenuItemId) {
                    MediaUtils.pickAudio(AmbianceEditBottomSheetDialog.this, 2);
                } else if (item.getItemId() == IdResIds.pickUrlMenuItemId) {
                    pickUrl(uriHolder);
                }

                else if(item.getItemId() == IdResIds.deleteMenuItemId){
                    uriHolder.set(null);
                }

                return false;
            }
        });
        return menu;
    }

    /**
     * Opens the sound menu for outside callers; the holder must already exist, so call it only
     * after onViewCreated.
     */
    public PopupMenu showMenu(View anchor) {
        return showSoundMenu(anchor, uriHolder);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!showDispatched && showListener != null) {
            showListener.onShow(getDialog());
        }

        showDispatched = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUriHolder also refreshes the label, which needs labelView and iconView from
        // onCreateView.
        playButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        playButton.setOnLongClickListener(longClickListener);
        initUriHolder();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted. Null data only refreshes the label. Failures while setting
        // the holder show an error toast, and the finally block refreshes the label either way.
        if(resultCode == Activity.RESULT_OK) {
            try {
                this.resultIntent = data;
                if(data != null) {
                    uriHolder.set(data.getDataString());

                }
            }

            catch (Exception e) {
                ToastUtils.makeToastFromResource(getActivity(), StringResIds.errorMessage, Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();


            }

            finally {
               updateSoundLabel();
            }
        }

    }



    /**
     * Reads the file summary directly rather than the holder; fills soundLabelFormat with the set
     * or not-set text. When there is no file it returns early, after ensureFileLoaded has
     * dismissed the sheet.
     */
    private void updateSoundLabel() {

        if(!ensureFileLoaded())
            return;

        boolean hasSound = !TextUtils.isEmpty(getFile().getSummary().getSoundUri());
        labelView.setText(getString(StringResIds.soundLabelFormat, getString(hasSound ? StringResIds.soundSetLabel : StringResIds.soundNotSetLabel)));

        if(hasSound)
            iconView.setImageResource(DrawableResIds.soundSetIcon);

        else
            iconView.setImageResource(DrawableResIds.soundUnsetIcon);

    }

    /**
     * Queues a path for the editor to append, at most once. Returns true only when the list exists
     * and did not already hold the path; a null path, a null list or a repeat returns false.
     */
    private boolean addToEditorResources(String path) {
        if(path == null)
            return false;

        List list = editor.getPendingAppendUris();
        if(list != null && !list.contains(path)) {
            list.add(path);
            return true;
        }

        return false;
    }
    /**
     * Same rule as addToEditorResources, applied to the editor's pending delete list.
     */
    private boolean addToTrash(String path) {
        if(path == null)
            return false;

        List list = editor.getPendingDeleteUris();
        if(list != null && !list.contains(path)) {
            list.add(path);
            return true;
        }

        return false;
    }

    /**
     * Guard for file access: with no editor or no file, it shows an error, dismisses the sheet and
     * returns false.
     */
    private boolean ensureFileLoaded() {
        if(getFile() == null) {
            ToastUtils.makeToastFromResource(getActivity(), StringResIds.errorMessage, Toast.LENGTH_SHORT)
                    .show();

            dismiss();
            return false;
        }

        return true;
    }


    // A validator returning true rejects the value; every validator is consulted.
    private boolean runValidators(String path, Object value) {
        // Every validator sees the same wrapped value, and |= does not short-circuit, so all of
        // them run even after one rejects. Example: results false, true, false leave invalid true,
        // and the method returns false.
        if(!validators.isEmpty()) {
            final NullableParcelable e = new NullableParcelable(value);
            boolean invalid = false;

            for(Object v : validators)
                invalid|=((ResourceValidator)v).validate(editor.getFile(), path, e);

            return !invalid;
        }

        return true;
    }

    private void initUriHolder() {
        this.uriHolder = new UriHolder() {
            @Override
            public String get() {
                 // Reads from the file on every call; the holder keeps no copy of the URI.
                 return getFile().getSummary().getSoundUri();
            }

            // Reached only through set. Returns at once when there is no file.
            public void applySoundUri(String uri) {

                if(!ensureFileLoaded())
                    return;




                try {
                    QcmFile file = getFile();

                    // A non-null URI is stored as the "sounds" resource named background_sound.
                    // Null removes everything under the "sounds" path, queues the old summary URI
                    // for deletion and clears the summary field before the label refresh.
                    if(uri != null) {


                        setSoundResource("sounds", "background_sound", uri);
                        updateSoundLabel();
                    }

                    else {
                        file.getResEditor().deleteByPath("sounds");
                        addToTrash(file.getSummary().getSoundUri());
                        file.getSummary().setSoundUri(uri);
                        ToastUtils.makeToastFromResource(getActivity(), StringResIds.soundRemovedMessage, Toast.LENGTH_SHORT)
                                .show();
                        updateSoundLabel();
                    }

                    // The commit follows either branch. An IOException from the deletion or from
                    // the commit shows an error toast and skips the remaining steps.
                    if(commitOnChange)
                        file.commitChanges();


                }

                catch (IOException e) {
                    ToastUtils.makeToastFromResource(getActivity(), StringResIds.errorMessage, Toast.LENGTH_LONG)
                            .show();
                    e.printStackTrace();
                }


            }

            @Override
            public void set(Object value) {
                applySoundUri((String) value);

            }
        };

        updateSoundLabel();



    }



    /**
     * Only a value starting with "http" is offered for editing; a resource path, a content URI or
     * no sound opens the URL dialog empty.
     */
    private void pickUrl(final UriHolder holder) {
        final FragmentActivity activity = getActivity();

        final String current = (String) holder.get();
        final String url = current == null || !current.startsWith("http") ? "" : current;


        UrlDialog.newUrlDialog(getActivity(),
                DrawableResIds.webIcon,
                getString(StringResIds.urlDialogTitle),
                url,
                getString(StringResIds.urlPositiveText),
                new CompletionCallback<String>() {
                    @Override
                    public void onComplete(String url) {

                        if(!url.startsWith("http"))
                            url = "http://"+url;

                        if(url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            holder.set(url);
                        }

                        else {
                            // On rejection the holder is left unchanged and only the icon and a
                            // toast respond.
                            iconView.setImageResource(DrawableResIds.soundUnsetIcon);


                            ToastUtils.makeToastFromResource(activity, StringResIds.invalidUrlMessage, Toast.LENGTH_LONG)
                                    .show();
                        }


                        updateSoundLabel();
                    }
                });

    }


    /**
     * Validators see the URL under the key "background_sound_resource", and a veto returns
     * silently. Exceptions while storing are only logged, so the caller still refreshes the label
     * and may commit.
     */
    private void setSoundResource(String type, final String name, final String url) {
        try {

            if (!runValidators("background_sound_resource", url))
                return;


            storeResource(getFile().getResEditor(), name, type, url);

            ToastUtils.makeToastFromResource(getActivity(), StringResIds.soundSavedMessage, Toast.LENGTH_SHORT)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    // Stores the resource from a web URL, a content URI or a file path and returns its path; a null url deletes it.
    private String storeResource(QcmFile.ResEditor editor, String name, String type, String url)  throws IOException {
        if(url == null) {
            // Only a path that deleteByType actually returns is queued for deletion.
            String path = editor.deleteByType(type);

            if(path != null) {
                addToTrash(path);
            }

            return null;
        }

        boolean isNew;
        String path;


        if (url.startsWith("http://") || url.startsWith("https://")) {

            // Web URLs are stored by reference and count as new only when the URI map holds a
            // different value for this type. Example: setting the same URL twice gives isNew false
            // the second time, so it is queued once.
            isNew = !Objects.equals(editor.getUriMap().get(type), url);
            path = editor.set(type, url);



        } else if (url.startsWith("content")) {
            final Uri uri = Uri.parse(url);
            final Context context = getContext();

            // Newness is checked before set writes the content, so replacing an existing
            // background_sound entry does not queue it again.
            isNew = !editor.getResEntry(type, name).exists();

            path = editor.set(type, context.getContentResolver()
                    .openInputStream(uri), name);



        } else {

            // Anything else is treated as a file path resolved by DirectoryFileIoInterface and
            // copied under the same name.
            File file = DirectoryFileIoInterface.resolveFile(url);
            isNew = !editor.getResEntry(type, name).exists();
            path  = editor.set(type, new FileInputStream(file), name);

        }

        if(isNew) {
            addToEditorResources(path);
        }

        // Runs for new and replaced entries alike, so a path queued for deletion earlier is taken
        // off that list once it is stored again.
        removeFromTrash(path);

        return path;
    }


    /**
     * Inverse of addToTrash: returns true only when the path was queued and has now been removed.
     */
    private boolean removeFromTrash(String path) {
        if(path == null)
            return false;

        List list = editor.getPendingDeleteUris();
        if(list != null && list.contains(path)) {
            list.remove(path);
            return true;
        }

        return false;
    }


    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.showListener = onShowListener;
    }



    /**
     * Ordering by priority is left to DateFormatter.insert, and its boolean result is returned as
     * is.
     */
    public boolean addValidator(ResourceValidator validator, int priority) {
        return DateFormatter.insert(validators, validator, true, priority);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated once and reused if the fragment's view is created again; the child
        // views are looked up on every call.
        if(contentView == null) {
            contentView = inflater.inflate(layoutId, container, false);
        }

        iconView = contentView.findViewById(IdResIds.iconViewId);
        labelView = contentView.findViewById(IdResIds.labelViewId);
        playButton = contentView.findViewById(IdResIds.playButtonId);
        menuButton = contentView.findViewById(IdResIds.menuButtonId);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Validators are dropped with the view, so a recreated view starts with none and they must
        // be added again.
        validators.clear();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons open the same menu, anchored on the icon rather than on the tapped
            // view.
            if(v == playButton || v == menuButton) {
                showMenu(iconView);
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            // Long-pressing play skips the menu and opens the player; returning false leaves the
            // long press unconsumed.
            if(playButton == v) {
                playSound(uriHolder);
            }

            return false;
        }
    };


    public ImageView getIconView() {
        return iconView;
    }

    private QcmFile getFile() {

        // Null when no editor is set; ensureFileLoaded turns that case into an error and a
        // dismissal.
        return editor != null ? editor.getFile() : null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener passed to newInstance hears the dismissal after the fragment's own
        // handling.
        if(dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    public View getMenuButton() {
        return menuButton;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paired with onAttach: FileUtils2 is told a task started when the fragment attaches and
        // finished when it detaches.
        FileUtils2.onTaskFinished(getActivity());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FileUtils2.onTaskStarted(getActivity());
    }
}
