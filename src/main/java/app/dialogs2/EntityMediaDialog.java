/*
 * Edits one quiz entity's label and attaches an image and a sound to it, showing previews inside
 * the dialog. Taps on the preview image or the media buttons open popup menus. Each choice first
 * passes the Analytics dispatch gate and then starts a capture, pick, link, remove, view, crop or
 * rescale action. Camera, gallery and recorder results return through onActivityResult under
 * request codes 110, 111 and 112. URL entries return through a separate UrlDialog that hides this
 * dialog and then shows it again. setImage and setSound store URIs on the shared entity as soon as
 * they arrive, and only the positive button stores the label and passes the entity to the
 * callback. onPostLayout binds every view field, so entity must be set before the layout is built.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.events.Analytics;
import app.image.ImageLoader;

import app.dialog.CommonDialog;
import app.dialog.CropDialog;
import app.dialog.DialogFactory;
import app.dialog.SoundPreviewDialog;
import app.dialog.UrlDialog;
import app.dialog.ZoomCropDialog;

import app.media.ActionBarHelper;

import app.promise.AudioPlayerFactory;
import app.promise.CompletionCallback;

import app.qcm.util.MediaUtils;

import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.RawResIds;
import app.res.StringResIds;
import app.resources.ResIdsBlockF;

import utils.StringUtils;
import app.utils.ViewUtils;

import com.android.quasatro.core.uis.views.ImageScaleUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.Qcm;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;

public class EntityMediaDialog extends CommonDialog implements View.OnClickListener, View.OnLongClickListener
{
    ImageView imageView;
    ImageView imageButton;
    ImageView soundButton;
    View soundLayout;
    /**
     * Plays the attached sound in the sound row; it is built in onPostLayout and stopped whenever
     * the sound is cleared or the dialog is destroyed.
     */
    ActionBarHelper playbackController;
    AudioPlayerFactory soundPlayerFactory;
    /**
     * Optional; receives the entity after the positive button is pressed, and the press is simply
     * not reported when this is null.
     */
    CompletionCallback callback;
    /**
     * Shared, mutable entity that every media action writes into directly, so changes stick even
     * if the dialog is later cancelled.
     */
    Qcm.QcmEntity entity;
    /**
     * Holds both previews; it is shown whenever any media is set and hidden only by
     * refreshMediaVisibility.
     */
    View mediaContainer;

    /**
     * Returns whether a sound is now attached. An empty URI only resets the row and stops
     * playback; it leaves the entity's stored sound URI as it was, so callers that mean to remove
     * it must null it first, as clearSound does.
     */
    private boolean setSound(String uri)
    {
        if (StringUtils.isEmpty(uri)) {
            if (playbackController != null)
                playbackController.stop();
            soundButton.setImageResource(DrawableResIds.ic_sound_add);
            soundLayout.setVisibility(View.GONE);
            return false;
        } else {
            soundLayout.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.VISIBLE);
            soundButton.setImageResource(DrawableResIds.ic_sound_edit);
            entity.setSoundUri(uri);
            return true;
        }
    }

    /**
     * Returns whether an image is now attached. A non-empty URI is stored on the entity before
     * loading starts, so it is kept even if the load fails. Each hook of the load callback adds
     * nothing and returns false.
     */
    private boolean setImage(String uri)
    {
        if (StringUtils.isEmpty(uri)) {
            imageView.setVisibility(View.GONE);
            imageButton.setImageResource(DrawableResIds.ic_image_add);
            return false;
        } else {
            imageButton.setImageResource(DrawableResIds.ic_image_edit);
            imageView.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.VISIBLE);
            entity.setImageUri(uri);
            getImageLoader().load(uri, imageView, new ImageLoader.ImageCallback() {
                @Override
                public boolean onStart(ImageLoader.ImageHolder holder)
                {
                    return false;
                }

                @Override
                public void onComplete(ImageLoader.ImageHolder holder, boolean success)
                {

                }

                @Override
                public boolean onError(ImageLoader.ImageHolder holder, Throwable error)
                {
                    return false;
                }

                @Override
                public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp)
                {
                    return false;
                }
            });
            return true;
        }
    }

    private PopupMenu.OnMenuItemClickListener createImageMenuListener(final Qcm.QcmEntity qcmEntity, final ImageView imageView)
    {
        return item -> applyImageMenuItem(qcmEntity, imageView, item);
    }

    /**
     * Forwards to the Analytics singleton; a false result stops the menu handlers before they run
     * any action.
     */
    private boolean callPlugin(String method, Object... args)
    {
        return Analytics.getInstance().dispatch(method, args);
    }

    private File createTempImageFile()
    {
        // Both this method and startCapture ask the disk cache for the same name, and
        // onActivityResult rebuilds the camera photo's URI from this call for request code 110.
        // Crop output is written under the same name.
        return getImageLoader().getDiskCache().createFile("EditQcmEntityDialog");
    }

    /**
     * Handles only crop and scale items and returns false for anything else, so the caller can go
     * on to the source actions. The chosen scale is stored as a ScaleType name under the
     * "quasatro_image_scale_type" extra and applied right away; for example, the fit-xy item
     * stores "FIT_XY". Choosing the default removes the key, and when extras is null nothing is
     * removed but true is still returned.
     */
    private boolean applyImageMenuItem(Qcm.QcmEntity entity, ImageView imageView, MenuItem item)
    {
        if (item.getItemId() == IdResIds.action_crop) {
            cropImage();
            return true;
        } else if (item.getItemId() == IdResIds.action_scale_default) {
            AbstractMap extras = entity.getExtras();
            if (extras != null) {
                extras.remove("quasatro_image_scale_type");
                ImageScaleUtils.apply(imageView, entity);
            }
            return true;
        }

        String scaleType = null;
        if (item.getItemId() == IdResIds.action_scale_center_crop)
            scaleType = "CENTER_CROP";
        else if (item.getItemId() == IdResIds.action_scale_center_inside)
            scaleType = "CENTER_INSIDE";
        else if (item.getItemId() == IdResIds.action_scale_center)
            scaleType = "CENTER";
        else if (item.getItemId() == IdResIds.action_scale_fit_center)
            scaleType = "FIT_CENTER";
        else if (item.getItemId() == IdResIds.action_scale_fit_end)
            scaleType = "FIT_END";
        else if (item.getItemId() == IdResIds.action_scale_fit_start)
            scaleType = "FIT_START";
        else if (item.getItemId() == IdResIds.action_scale_fit_xy)
            scaleType = "FIT_XY";

        if (scaleType != null) {
            entity.putExtra("quasatro_image_scale_type", scaleType);
            ImageScaleUtils.apply(imageView, entity);
            return true;
        }

        return false;
    }

    private void showImageMenuLater(View anchor)
    {
        showImageMenu(anchor);
    }

    private MediaPlayer createSoundPlayer() throws IOException
    {
        return soundPlayerFactory.createPlayer(entity.getSoundUri());
    }

    private void onSoundUrlEntered(final FragmentActivity activity, String uri)
    {
        showDialog(activity);
        setSound(uri);
    }

    private void onSoundUrlDismissed(final FragmentActivity activity, DialogInterface dialog)
    {
        showDialog(activity);
    }

    private void onImageUrlEntered(final FragmentActivity activity, String uri)
    {
        showDialog(activity);
        setImage(uri);
    }

    private void onImageUrlDismissed(final FragmentActivity activity, DialogInterface dialog)
    {
        showDialog(activity);
    }

    /**
     * Always returns false once an action runs. Scale and crop items are tried first through the
     * image listener. Because that listener already handles crop, the crop branch below is reached
     * only when imageView is null.
     */
    private boolean onImageMenuItemSelected(MenuItem menuItem)
    {
        // Registered handlers may veto the menu action.
        if (!callPlugin("select_proposal_option", menuItem, entity, "images"))
            return false;

        if (imageView != null && createImageMenuListener(entity, imageView).onMenuItemClick(menuItem))
            return true;
        if (menuItem.getItemId() == IdResIds.action_camera)
            captureImage();
        else if (menuItem.getItemId() == ResIdsBlockF.action_gallery_images)
            pickImage();
        else if (menuItem.getItemId() == ResIdsBlockF.action_link_images)
            chooseImageUrl();
        else if (menuItem.getItemId() == IdResIds.action_remove)
            clearImage();
        else if (menuItem.getItemId() == IdResIds.action_view)
            viewImage();
        else if (menuItem.getItemId() == IdResIds.action_crop)
            cropImage();
        return false;
    }

    /**
     * Uses the same gate as the image menu but tags the call with "sounds". Play previews whatever
     * sound URI the entity holds at that moment.
     */
    private boolean onSoundMenuItemSelected(MenuItem menuItem)
    {
        if (!callPlugin("select_proposal_option", menuItem, entity, "sounds"))
            return false;

        if (menuItem.getItemId() == IdResIds.action_record)
            recordSound();
        else if (menuItem.getItemId() == ResIdsBlockF.action_gallery_sounds)
            pickSound();
        else if (menuItem.getItemId() == ResIdsBlockF.action_link_sounds)
            chooseSoundUrl();
        else if (menuItem.getItemId() == IdResIds.action_remove)
            clearSound();
        else if (menuItem.getItemId() == IdResIds.action_play)
            SoundPreviewDialog.show(getActivity(), soundPlayerFactory, entity.getSoundUri());
        return false;
    }

    private void pickSound()
    {
        // Request code 112 is shared with recordSound, so onActivityResult treats a picked file
        // and a recording alike, taking the sound URI from the returned intent's data string.
        MediaUtils.pickAudio(this, 112);
    }

    private void recordSound()
    {
        MediaUtils.recordAudio(this, 112);
    }

    private void chooseSoundUrl()
    {
        String url = null;
        try {
            if (entity != null)
                url = entity.getSoundUri();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (url != null && !url.startsWith("http"))
            url = null;

        // This dialog is dismissed before the URL dialog opens. Both the entered and the cancel
        // handlers call showDialog with the activity captured here to bring it back.
        dismiss();
        final FragmentActivity activity = getActivity();
        UrlDialog.newUrlDialog(activity, DrawableResIds.ic_sound_link, getString(StringResIds.url_title), url, getString(StringResIds.url_hint),
                enteredUrl -> onSoundUrlEntered(activity, (String) enteredUrl)).setRequireUrl(true)
                .addCancelListener(dialog -> onSoundUrlDismissed(activity, dialog));
    }

    private void captureImage()
    {
        // Passes the entity's class simple name as the entity id, so it is the same for every
        // entity of one class.
        startCapture(110, entity.getClass().getSimpleName());
    }

    private void pickImage()
    {
        MediaUtils.pickImage(this, 111);
    }

    /**
     * Mirrors chooseSoundUrl for images: only http-style URIs are pre-filled, and the dialog comes
     * back through showDialog on enter or cancel.
     */
    private void chooseImageUrl()
    {
        String url = null;
        try {
            if (entity != null)
                url = entity.getImageUri();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (url != null && !url.startsWith("http"))
            url = null;
        dismiss();
        final FragmentActivity activity = getActivity();
        UrlDialog.newUrlDialog(activity, DrawableResIds.ic_image_link, getString(StringResIds.url_title), url, getString(StringResIds.url_hint),
                enteredUrl -> onImageUrlEntered(activity, (String) enteredUrl)).setRequireUrl(true)
                .addCancelListener(dialog -> onImageUrlDismissed(activity, dialog));
    }

    private void viewImage()
    {
        String url = entity.getImageUri();
        // Does nothing when no image is set; both the long press and the view menu item lead here.
        if (!StringUtils.isEmpty(url))
            ZoomCropDialog.create(getActivity(), getImageLoader(), url);
    }

    /**
     * The non-short-circuit |= makes both setters run, so both rows are refreshed even when a
     * sound is present. For example, no sound and one image give false | true, so the container
     * stays visible.
     */
    private void refreshMediaVisibility()
    {
        boolean ok = setSound(entity.getSoundUri());
        ok |= setImage(entity.getImageUri());
        mediaContainer.setVisibility(ok ? View.VISIBLE : View.GONE);
    }

    private void clearSound()
    {
        // The URI is nulled before the refresh so setSound takes its empty branch, which stops
        // playback and hides the sound row.
        entity.setSoundUri(null);
        refreshMediaVisibility();
    }

    private void clearImage()
    {
        entity.setImageUri(null);
        refreshMediaVisibility();
    }

    /**
     * Ticks the menu item that matches the stored scale type, ignoring case, so "fit_xy" ticks the
     * fit-xy item. An empty value ticks the default item, and any unrecognised value ticks
     * center-crop.
     */
    private void checkScaleTypeMenuItem(Menu menu, String scaleType)
    {
        int id;
        if (StringUtils.isEmpty(scaleType)) {
            id = IdResIds.action_scale_default;
        } else {
            switch (scaleType.toUpperCase()) {
                case "CENTER_CROP":
                    id = IdResIds.action_scale_center_crop;
                    break;
                case "CENTER":
                    id = IdResIds.action_scale_center;
                    break;
                case "FIT_START":
                    id = IdResIds.action_scale_fit_start;
                    break;
                case "FIT_END":
                    id = IdResIds.action_scale_fit_end;
                    break;
                case "FIT_XY":
                    id = IdResIds.action_scale_fit_xy;
                    break;
                case "FIT_CENTER":
                    id = IdResIds.action_scale_fit_center;
                    break;
                case "CENTER_INSIDE":
                    id = IdResIds.action_scale_center_inside;
                    break;
                default:
                    id = IdResIds.action_scale_center_crop;
            }
        }
        menu.findItem(id).setChecked(true);
    }

    private void startCapture(final int requestCode, String entityId)
    {
        // The camera is handed a file from the image cache; on success onActivityResult reads the
        // photo back from this same file under code 110.
        MediaUtils.captureFragmentImage(this, requestCode, getImageLoader().getDiskCache().createFile("EditQcmEntityDialog"),
                entityId);
    }

    private void cropImage()
    {
        final FragmentActivity activity = getActivity();
        try {
            final String src = entity.getImageUri();
            // http, https and ftp URLs are refused with a message, so only local sources (or a
            // null one, which does not match) reach the crop dialog.
            if (src != null && src.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                DialogFactory.showMessage(activity, DrawableResIds.ic_warning, getString(StringResIds.crop_unavailable_title),
                        getString(StringResIds.crop_remote_image_message), new String[]{getString(StringResIds.ok)}, null);
            } else {
                CropDialog.create(activity, getImageLoader(), src
                        , new CropDialog.CropCompleteListener()
                {
                    @Override
                    public void onCropImageComplete(CropImageView v, CropImageView.CropResult result)
                    {
                        // The preview updates at once with the cropped bitmap, before any URI is
                        // stored.
                        imageView.setImageBitmap(result.getBitmap());
                        String uri;
                        try {
                            File file = createTempImageFile();
                            try (FileOutputStream s = new FileOutputStream(file)) {
                                // The cropped bitmap is written as PNG; the quality value of 100
                                // does not matter for a lossless format.
                                result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, s);
                            }
                            uri = "file://" + file.getAbsolutePath();
                        } catch (IOException e) {
                            // The file could not be written: keep the image inline instead.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                            // Fallback when the file cannot be written: the PNG bytes are embedded
                            // in the URI itself, URL-safe Base64 encoded behind a fixed prefix.
                            uri = "base64://url-safe/" + Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE);
                        }
                        if (uri == null)
                            return;

                        // Only the entity's URI changes here. setImage is not called, so the
                        // already shown bitmap is not reloaded.
                        entity.setImageUri(uri);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting up the crop is logged and reported to the user with a long
            // toast.
            ToastUtils.makeToastFromResource(activity, StringResIds.crop_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onButtonClicked(final DialogInterface dialog, int captionResId)
    {
        // Other buttons leave the label untouched and do not call the callback, but media changes
        // already written to the entity are kept.
        if (captionResId == DialogInterface.BUTTON_POSITIVE) {
            String text = getInputText();
            // Blank input is stored as a null label, not an empty string.
            entity.setLabel(StringUtils.isEmpty(text) ? null : text);
            if (callback != null)
                callback.onComplete(entity);
        }
    }

    @Override
    protected void onPostLayout(View v)
    {
        imageView = (ImageView) v.findViewById(IdResIds.image);
        soundLayout = v.findViewById(IdResIds.sound_layout);
        mediaContainer=v.findViewById(IdResIds.media_layout);
        imageButton = (ImageView) v.findViewById(IdResIds.image_button);
        soundButton = (ImageView) v.findViewById(IdResIds.sound_button);
        imageView.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        soundLayout.findViewById(IdResIds.sound_options).setOnClickListener(this);
        // The player supplier reads entity.getSoundUri() each time it is called, so the controller
        // follows later setSound changes without being rebuilt.
        playbackController = new ActionBarHelper.Builder().setPlayerSupplier(() -> createSoundPlayer()).setAutoRelease(true).setPlayButton(IdResIds.sound_play).setProgressId(IdResIds.sound_progress).setTimeViewId(IdResIds.sound_time).setRootView(soundLayout).build(getActivity());
        getInputView().setText(entity.getLabel());
        // Runs after the views are bound, because setSound and setImage use the view fields.
        refreshMediaVisibility();
    }

    public PopupMenu showImageMenu(View imageView)
    {
        PopupMenu popup = new PopupMenu(imageView.getContext(), imageView);
        // An entity without an image gets the smaller empty-image menu.
        popup.inflate(StringUtils.isEmpty(entity.getImageUri()) ? RawResIds.menu_image_empty : RawResIds.menu_image);
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            popup.getMenu().findItem(IdResIds.action_camera).setVisible(false);
        if (entity == null || StringUtils.isEmpty(entity.getImageUri()))
            popup.getMenu().findItem(IdResIds.action_remove).setVisible(false);
        // View is offered only when the menu is anchored on the preview image, not on the image
        // button.
        popup.getMenu().findItem(IdResIds.action_view).setVisible(imageView == this.imageView);
        checkScaleTypeMenuItem(popup.getMenu(), entity.getExtras().getString("quasatro_image_scale_type"));
        popup.show();
        // The listener is attached after show(); the popup still delivers later selections to it.
        popup.setOnMenuItemClickListener(menuItem -> onImageMenuItemSelected(menuItem));

        return popup;
    }

    public PopupMenu showSoundMenu(View soundButton)
    {
        PopupMenu popup = new PopupMenu(soundButton.getContext(), soundButton);
        popup.inflate(RawResIds.menu_sound);
        // Remove is hidden when there is no sound to remove.
        if (entity == null || StringUtils.isEmpty(entity.getSoundUri()))
            popup.getMenu().findItem(IdResIds.action_remove).setVisible(false);
        popup.show();
        popup.setOnMenuItemClickListener(menuItem -> onSoundMenuItemSelected(menuItem));

        return popup;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel and any other non-OK result only show different toasts; no media changes.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_CANCELED)
                ToastUtils.makeToastFromResource(getActivity(), StringResIds.action_cancelled, Toast.LENGTH_SHORT).show();
            else
                ToastUtils.makeToastFromResource(getActivity(), StringResIds.action_failed,
                        Toast.LENGTH_SHORT).show();
        } else {
            if (requestCode == 111 || requestCode == 110) {
                String uri;
                // The camera result intent is not read for code 110; the URI points at the cache
                // file given to the camera in startCapture.
                if (requestCode == 110)
                    uri = "file://" + createTempImageFile().getAbsolutePath();
                else
                    uri = data.getDataString();
                setImage(uri);
            } else if (requestCode == 112) {
                setSound(data.getDataString());
            }
        }

        // Runs for every result, OK or not, and returns focus to the label field: it opens the
        // keyboard and, when that is not possible, just requests focus.
        if (getActivity() != null && !ViewUtils.showKeyboard(getActivity(), getInputView()))
            getInputView().requestFocus();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops playback so the sound does not go on after the dialog is gone.
        if (playbackController != null)
            playbackController.stop();
    }

    @Override
    public boolean onLongClick(View v)
    {
        viewImage();
        // Returning false leaves the long press unconsumed, so the view may still deliver a click
        // and open the image menu.
        return false;
    }

    @Override
    public void onClick(final View buttonView)
    {
        if (buttonView.getId() == IdResIds.image_button || buttonView == imageView) {
            // A tap on the preview while the keyboard is open and the label has focus first hides
            // the keyboard. The menu is then posted 200 ms later so it is anchored after the
            // layout settles.
            if (buttonView == imageView && ViewUtils.isKeyboardOpen(getActivity()) && getInputView().hasFocus()) {
                hideKeyboard();
                // Let the keyboard close before anchoring the popup.
                imageView.postDelayed(() -> showImageMenuLater(buttonView), 200);
            } else {
                showImageMenu(buttonView);
            }
        } else if (buttonView.getId() == IdResIds.sound_button || buttonView.getId() == IdResIds.sound_options) {
            // The sound button and the options control in the sound row open the same menu.
            showSoundMenu(buttonView);
        }
    }
}
