/*
 * Plays one sound in a small dialog and lets the user replace or remove it, reporting each new URI
 * to a CompletionCallback. newInstance fills the fields and shows the dialog. onCreateDialog
 * builds an EditorDialog, whose onCreate builds a looping MediaPlayerControl from the caller's
 * AudioPlayerFactory and the current URI, and starts it when autoPlay is set. The menu button
 * leads to recording, picking a file, a web URL or deletion. New sources from activity results or
 * the URL dialog are switched into the running player and then reported, while deletion reports
 * null and closes the dialog. The player is released when the dialog window detaches.
 */
package app.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.UrlDialog;

import app.media.MediaPlayerControl;

import app.promise.AudioPlayerFactory;
import app.promise.CompletionCallback;

import app.qcm.util.MediaUtils;

import app.res.DimenResIds;
import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.RawResIds;
import app.res.StringResIds;

import com.android.quasatro.core.uis.views.ToastUtils;

import utils.StringUtils;

public class AudioEditDialog extends DialogFragment {
    /**
     * Current source; activity results and the URL dialog update it before the listener hears of
     * the change.
     */
    String soundUri;
    /**
     * Created in EditorDialog.onCreate; activity results and URL picks call setSource on it, so
     * they rely on the dialog having been created.
     */
    MediaPlayerControl player;
    EditorDialog dialog;

    /**
     * Shown at once. These fields are not saved in arguments, so a copy rebuilt by the fragment
     * manager has no factory, URI or listener, and closes (onCreate).
     */
    public static final AudioEditDialog newInstance(FragmentActivity activity, AudioPlayerFactory playerFactory, String uri, boolean autoPlay, CompletionCallback listener) {
        final AudioEditDialog dialog = new AudioEditDialog();
        dialog.resultListener = listener;
        dialog.playerFactory = playerFactory;
        dialog.soundUri = uri;
        dialog.autoPlay = autoPlay;
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (playerFactory == null)
            dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // EditorDialog is an inner class, so it reads this fragment's factory, URI and autoPlay
        // directly.
        return dialog = new EditorDialog(getActivity());
    }



    public void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(RawResIds.audioMenu);

        // The delete item is hidden when there is no URI to remove.
        if(StringUtils.isEmpty(soundUri)) {
            menu.getMenu().findItem(IdResIds.deleteMenuItemId).setVisible(false);
        }

        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == IdResIds.recordMenuItemId) {
                    // Record and pick use request code 2; onActivityResult does not check the
                    // code.
                    MediaUtils.recordAudio(AudioEditDialog.this, 2);
                } else if (item.getItemId() == IdResIds.pickAudioMenuItemId) {
                    MediaUtils.pickAudio(AudioEditDialog.this, 2);
                } else if (item.getItemId() == IdResIds.pickUrlMenuItemId) {
                    pickFromWeb();
                }

                else if(item.getItemId() == IdResIds.deleteMenuItemId){
                    // Deletion is reported as null, which the bottom sheet turns into removing its
                    // sound, and then the dialog closes.
                    if(resultListener != null) {
                       resultListener.onComplete(null);
                    }

                    dismiss();
                }

                return false;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK is taken as a new source. The player switches first, and the listener
        // hears only when that succeeds; a failure shows an error toast.
        if(resultCode == Activity.RESULT_OK) {

            try {

                soundUri = data.getDataString();
                player.setSource(Uri.parse(soundUri));

                if(resultListener != null)
                    resultListener.onComplete(data.getDataString());
            }

            catch (Exception e) {
                ToastUtils.makeToastFromResource(getActivity(), StringResIds.errorMessage, Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();
            }
        }

    }

    View anchorView;
    CompletionCallback resultListener;
    static String TAG = "audio_edit_dialog";
    private AudioPlayerFactory playerFactory;
    private boolean autoPlay;


    class EditorDialog extends Dialog {


        public EditorDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The layout is set here, so anchorView and the player exist only once the dialog is
            // created.
            setContentView(LayoutResIds.audioEditLayout);

            anchorView = findViewById(IdResIds.anchorViewId);
            anchorView.setMinimumWidth(getContext().getResources().getDimensionPixelSize(DimenResIds.audioEditMinWidth));

            // Looping is on, so the sound repeats; the control ids name views found inside
            // anchorView.
            player = new MediaPlayerControl.Builder()
                    .setDataSource(playerFactory, soundUri)
                    .setLooping(true)
                    .setSeekBarId(IdResIds.seekBarId)
                    .setPlayButtonId(IdResIds.audioPlayButtonId)
                    .setLoadingViewId(IdResIds.loadingViewId)
                    .setRootView(anchorView)
                    .build(getOwnerActivity());

            if(autoPlay)
                player.play();

            anchorView.findViewById(IdResIds.audioMenuButtonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }


            });
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            if(player != null)
                player.release();
        }
    }

    private void pickFromWeb() {
        final FragmentActivity activity = getActivity();
        // The current URI is offered for editing as is, whatever its form.
        UrlDialog.newUrlDialog(getActivity(),
                DrawableResIds.webIcon,
                getString(StringResIds.urlDialogTitle),
                soundUri,
                getString(StringResIds.urlPositiveText),
                new CompletionCallback<String>() {
                    @Override
                    public void onComplete(String url) {

                        if(!url.startsWith("http"))
                            url = "http://"+url;

                        if(url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            // The listener is called only after setSource returns; an exception
                            // ends in an error toast with no report.
                            try {
                                soundUri = url;
                                player.setSource(Uri.parse(soundUri));

                                if(resultListener != null)
                                    resultListener.onComplete(url);
                            }

                            catch (Exception e) {
                                ToastUtils.makeToastFromResource(activity, StringResIds.errorMessage, Toast.LENGTH_LONG)
                                        .show();
                                e.printStackTrace();
                            }
                        }

                        else {
                            ToastUtils.makeToastFromResource(activity, StringResIds.invalidUrlMessage, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
    }
}
