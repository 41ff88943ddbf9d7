/*
 * A dialog fragment for editing a Subject's title and icon. Tapping the icon opens a popup menu
 * whose entries show, crop, capture, pick, link or remove the icon. Capture and pick go through
 * permission checks and startActivityForResult, and both share request codes 34 and 33 with their
 * permission requests. onActivityResult then hands the chosen URI to setIconFromUri, which copies
 * local and content images into the app's subject image folder and updates the item, the loader
 * cache and the preview. Crop and remove first change the preview and then use a ConfirmDialog
 * whose action commits the change and whose other button restores the stored icon. Between a
 * camera launch and its result, the output path is kept in iconView's content description.
 */
package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.cache.PermissionUtils;
import app.dialog.DialogFactory;
import app.dialog.CropDialog;
import app.dialog.UrlDialog;
import app.dialog.ZoomCropDialog;
import app.promise.CompletionCallback;
import app.core.AnalyticsProvider;
import app.res.StringResIds;
import resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import utils.IOUtils;
import utils.NumberUtils;
import utils.StringUtils;
import app.image.ImageLoader;
import app.widget.ConfirmDialog;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.utils.QFileUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubjectIconDialog extends BaseFragment<Subject> implements View.OnClickListener, ImageLoader.ImageCallback {


    /**
     * Bound in onPostLayout; besides showing the icon, it holds the camera output path in its
     * content description and anchors the permission Snackbar.
     */
    ImageView iconView;


    /**
     * Local paths, file URIs and content URIs are copied into the "subjects" images folder under
     * the item id with ':' replaced by '_', and that absolute path is stored instead; http, https
     * or ftp URLs are stored as given. Returns true once the item, the cache and the preview are
     * updated, and false on an IOException or a null uri, the latter also showing a toast.
     */
    private boolean setIconFromUri(String uri) {
        if (uri != null) {
            try {
                Uri uriToSet = Uri.parse(uri);
                QcmMaker domain = QcmMaker.getInstance();
                if (uriToSet.getScheme() == null || "file".equals(uriToSet.getScheme()) || uri.startsWith("content://")) {
                    InputStream inputStream;
                    if (uri.startsWith("content://")) {
                        inputStream = getActivity().getContentResolver().openInputStream(uriToSet);
                    } else {
                        inputStream = new FileInputStream(uri.replaceFirst("^file://", ""));
                    }
                    File iconDir = domain.getResourceFile("subjects", "images/");
                    iconDir.mkdirs();
                    // This deletes the file named by the raw id while the copy below uses the
                    // sanitized name; for an id without ':' both are the same file, which is
                    // removed before being rewritten.
                    File iconFile = new File(iconDir, getItem().getId());
                    if (iconFile.exists()) {
                        iconFile.delete();
                    }
                    File iconFileSaved = new File(iconDir, getItem().getId().replaceAll("\\:", "_"));
                    IOUtils.copyStream(inputStream, new FileOutputStream(iconFileSaved));
                    // The stored value becomes a plain absolute path with no scheme, which
                    // deleteIconFile and saveCroppedIcon later treat as a local file.
                    uri = iconFileSaved.getAbsolutePath();
                }
                getItem().setIconUri(uri);
                // The same subject always maps to the same file path, so the cache entry must be
                // dropped or the loader would keep showing the previous bitmap.
                getImageLoader().getCache().invalidate(uri);
                setIcon(uri);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.makeToastFromResource(getActivity(), ResourceIds.iconUriMissing, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Creates a uniquely named "JPEG_<timestamp>_….jpg" in the app's external Pictures directory;
     * the camera writes straight into it.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        iconView.setContentDescription("file://" + image.getAbsolutePath());
        return image;
    }

    /**
     * A local icon is only unlinked from the subject if the file delete succeeds; a remote URI is
     * simply cleared.
     */
    private void deleteIconFile() {
        Subject subject = getItem();
        if (subject != null) {
            Uri uri = Uri.parse(subject.getIconUri());
            if(uri==null){
                return;
            }
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                File iconFile = new File(uri.getPath());
                if (iconFile.delete()) {
                    subject.setIconUri(null);
                }
            } else {
                subject.setIconUri(null);
            }
        }

    }


    /**
     * Opens the current icon URI in a ZoomCropDialog; this backs the "show icon" menu entry.
     */
    private void shareIcon() {
        ZoomCropDialog.create(getActivity(), getImageLoader(), getItem().getIconUri());
    }

    /**
     * The cropped bitmap is previewed at once. The ConfirmDialog's cancel button restores the
     * stored URI, and its action overwrites the local icon file as a quality-100 PNG, invalidates
     * the cache and refreshes the views. Remote icons are left untouched, and any failure shows a
     * toast.
     */
    private void saveCroppedIcon(final Bitmap bitmap) {
        setIcon(bitmap);
        ConfirmDialog.show(getActivity(), getString(ResourceIds.iconUpdatedMessage), getString(ResourceIds.cancelLabel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIcon(getItem().getIconUri());
                ToastUtils.makeToastFromResource(getContext(), ResourceIds.cancelLabel, Toast.LENGTH_LONG).show();
            }
        }, new ConfirmDialog.Callback() {
            @Override
            public void onAction(PopupWindow popupWindow) {


                try {
                    URI iconURI = QFileUtils.createURI(getItem().getIconUri());
                    if (iconURI.getScheme() == null || "file".equals(iconURI.getScheme())) {
                        // The stream is closed in finally, so the file handle is released even if
                        // compress throws.
                        FileOutputStream out = new FileOutputStream(iconURI.getPath());
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            out.close();
                        }
                        getImageLoader().getCache().invalidate(getItem().getIconUri());
                        refreshViews();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.makeToastFromResource(getContext(), ResourceIds.operationFailed, Toast.LENGTH_LONG).show();

                }


            }
        });
    }

    /**
     * Captures directly whenever the cached storage flag is false, a forced grant is set or
     * WRITE_EXTERNAL_STORAGE is held; otherwise it requests the permission with code 34, which
     * onRequestPermissionsResult maps back to capture.
     */
    private void checkWritePermissionAndCapture() {

        boolean granted = PermissionUtils.isStorageGrantedCached(getActivity());
        if (!granted || PermissionUtils.isForceGranted() || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                startCameraCapture();
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.makeToastFromResource(getActivity(), ResourceIds.operationFailed, Toast.LENGTH_LONG).show();
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34);
        }

    }

    /**
     * Same decision as for capture, but it checks READ_EXTERNAL_STORAGE and uses code 33, which
     * maps back to the gallery picker.
     */
    private void checkReadPermissionAndPick() {

        boolean granted = PermissionUtils.isStorageGrantedCached(getActivity());
        if (!granted || PermissionUtils.isForceGranted() || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            pickImageFromGallery();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 33);
        }
    }

    private void promptIconUrl() {

        // Prefills the URL dialog only with a null URI or one starting with "http", so local file
        // paths are never shown as URLs.
        final String uri = getItem().getIconUri() != null && !getItem().getIconUri().startsWith("http") ? null : getItem().getIconUri();
        UrlDialog.newUrlDialog(getActivity(), DrawableIds.urlDialogIcon, getString(ResourceIds.iconUrlTitle), uri, getString(ResourceIds.iconUrlHint), new CompletionCallback<String>() {
            public void onUrlEntered(String url) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                String regex = "^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
                if (url.matches(regex)) {
                    setIconFromUri(url);
                } else {
                    ToastUtils.makeToastFromResource(getContext(), ResourceIds.invalidUrl, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onComplete(String result) {
                onUrlEntered(result);
            }
        });
    }

    /**
     * Shows the default icon as a preview; undo restores the stored URI, while the confirm action
     * deletes the file and clears the URI.
     */
    private void promptRemoveIcon() {
        setIcon(DrawableIds.defaultSubjectIcon);
        ConfirmDialog.show(getActivity(), getString(ResourceIds.iconRemovedMessage), getString(StringResIds.undoLabel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.makeToastFromResource(getActivity(), ResourceIds.cancelLabel, Toast.LENGTH_LONG).show();
                setIcon(getItem().getIconUri());
            }
        }, new ConfirmDialog.Callback() {
            @Override
            public void onAction(PopupWindow popupWindow) {
                deleteIconFile();
            }
        });
    }


    /**
     * Fills the "%charCount" placeholder in the message and hint with "1", and loads the subject's
     * own icon only when its URI is non-empty. The button labels are set after showDialog, after
     * every other setting.
     */
    public static SubjectIconDialog newInstance(final FragmentActivity activity, final ImageLoader imageLoader, Subject item, CompletionCallback<Subject> listener) {

        SubjectIconDialog subjectEditorDialog = new SubjectIconDialog();
        subjectEditorDialog.callback = listener;
        subjectEditorDialog.setContentLayout(LayoutIds.dialogSubjectEditor);
        subjectEditorDialog.setImageLoader(imageLoader);
        subjectEditorDialog.setTitle(activity.getString(ResourceIds.subjectDialogTitle));
        subjectEditorDialog.setMessage(activity.getString(ResourceIds.subjectDialogMessage).replace("%charCount", "1"));
        subjectEditorDialog.setInputHint(activity.getString(ResourceIds.subjectInputHint).replace("%charCount", "1"));
        subjectEditorDialog.setCancelableOnTouchOutside(false);
        subjectEditorDialog.setCancelable(false);

        subjectEditorDialog.setIcon(DrawableIds.defaultSubjectIcon);
        if (item != null) {
            if (!StringUtils.isEmpty(item.getTitle())) {
                subjectEditorDialog.setInputText(item.getTitle());
            }
            if (!StringUtils.isEmpty(item.getIconUri())) {
                subjectEditorDialog.setIcon(item.getIconUri());
            }


        }
        // The input regex comes from AnalyticsProvider, so what titles are accepted is decided
        // there.
        subjectEditorDialog.setInputRegex(AnalyticsProvider.getInstance().getRegex());
        subjectEditorDialog.setEditableItem(item);
        subjectEditorDialog.setAutoFocus(false);
        subjectEditorDialog.setInputType(InputType.TYPE_CLASS_TEXT);

        subjectEditorDialog.setInputLabel(activity.getString(ResourceIds.subjectInputLabel));
        if (imageLoader != null) {
            imageLoader.setPlaceholder(DrawableIds.imagePlaceholder);
            imageLoader.setFallback(DrawableIds.imageError);
        }

        subjectEditorDialog.setInputEnabled(true);
        // The dialog registers itself, so the onStart, onError and onSuccess below decide the icon
        // background.
        subjectEditorDialog.setImageCallback(subjectEditorDialog);
        subjectEditorDialog.showDialog(activity, "QDialog");

        subjectEditorDialog.setNegativeButtonText(activity.getString(ResourceIds.cancelButton));
        subjectEditorDialog.setPositiveButtonText(activity.getString(ResourceIds.confirmButton));
        return subjectEditorDialog;
    }

    @Override
    public boolean onStart(ImageLoader.ImageHolder holder) {
        return false;
    }

    @Override
    public boolean onError(ImageLoader.ImageHolder holder, Throwable error) {
        // A failed load leaves the "empty" background behind the fallback image.
        holder.view.setBackgroundResource(DrawableIds.iconBackgroundEmpty);
        return false;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bitmap) {
        // The "filled" background is used only when an item exists and NumberUtils.isEmpty reports
        // the holder's bitmap as not empty; otherwise the empty one is used.
        if (getItem() == null || NumberUtils.isEmpty(holder.bitmap)) {
            holder.view.setBackgroundResource(DrawableIds.iconBackgroundEmpty);
        } else {
            holder.view.setBackgroundResource(DrawableIds.iconBackgroundFilled);
        }
        return false;
    }

    @Override
    public void onComplete(ImageLoader.ImageHolder holder, boolean selected) {

    }

    /**
     * The new subject gets a generated id at once, because setIconFromUri names the copied file
     * after the id.
     */
    public static SubjectIconDialog newInstanceWithTitle(final FragmentActivity activity, final ImageLoader imageLoader, String title, CompletionCallback<Subject> listener) {
        Subject subject = new Subject();
        subject.setTitle(title);
        subject.setId(AnalyticsProvider.getInstance().generateId());
        return newInstance(activity, imageLoader, subject, listener);
    }


    /**
     * The authority must match a FileProvider entry declared for "<package>.provider.file", or
     * getUriForFile throws. The result comes back with code 34, the same code as the
     * write-permission request.
     */
    private void startCameraCapture() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {

                String authority = getActivity().getPackageName() + ".provider.file";

                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        authority,
                        photoFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(intent, 34);
            }
        }

    }

    private void cropIcon() {
        try {


            // Icons that match the web-URL pattern are not cropped: the event is logged and an
            // info dialog explains why. A null icon URI throws here and ends up in the crop-failed
            // toast.
            if (getItem().getIconUri().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                AnalyticsTracker.getInstance(getActivity()).logWebLinkCrop("QDialog");
                DialogFactory.createDialog(getActivity(), DrawableIds.infoIcon, getString(ResourceIds.webIconCropTitle),
                        getString(ResourceIds.webIconCropMessage),
                        new String[]{getString(ResourceIds.dismissLabel)}, null);

                return;
            }
            URI iconUri = QFileUtils.createURI(getItem().getIconUri());

            CropDialog.create(getActivity(), getImageLoader(), iconUri.getPath(), new CropDialog.CropCompleteListener() {

                @Override
                public void onCropImageComplete(CropImageView cropImageView, CropImageView.CropResult cropResult) {

                    saveCroppedIcon(cropResult.getBitmap());

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (getContext() != null)
                ToastUtils.makeToastFromResource(getContext(), ResourceIds.cropFailed, Toast.LENGTH_LONG).show();

        }

    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, 33);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. Codes 33 and 34 rerun the pick or the capture, and
        // QMService is started after any granted request, whatever its code. A denied or empty
        // result shows a Snackbar anchored to iconView.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 33:
                    pickImageFromGallery();
                    break;
                case 34:

                    try {
                        startCameraCapture();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
            }

            QMService.startService(getActivity());
        } else {
            Snackbar.make(iconView, ResourceIds.permissionDenied, Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.dismissLabel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
        }
    }

    @Override
    protected void onItemUpdated(EditableIconItem item) {
        // The cast assumes the edited item is always a Subject, which holds for this dialog's
        // generic type.
        notifyIconChanged((Subject) item);
    }

    protected void notifyIconChanged(Subject item) {
        item.notifyUpdated();
    }

    /**
     * The positive button is enabled for a negative timestamp or one after a fixed cutoff parsed
     * with QSummary.DATE_FORMAT. If reading or parsing throws, the button keeps its current state.
     */
    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        iconView = ((ImageView) view.findViewById(ViewIds.subjectIcon));
        iconView.setOnClickListener(this);
        try {
            long updatedAt = editableItem.getUpdatedAtTimeStamp();
            getPositiveButton().setEnabled(updatedAt < 0 || updatedAt > QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showIconMenu(View anchor) {
        PopupMenu pop = new PopupMenu(anchor.getContext(), anchor);
        pop.inflate(MenuIds.subjectIconMenu);

        // The remove, crop and show entries are only made visible when the subject has an icon
        // URI, since all three act on it.
        if (!StringUtils.isEmpty(getItem().getIconUri())) {
            pop.getMenu().findItem(ViewIds.menuRemoveIcon).setVisible(true);
            pop.getMenu().findItem(ViewIds.menuCropIcon).setVisible(true);
            pop.getMenu().findItem(ViewIds.menuShowIcon).setVisible(true);
        }
        pop.show();
        AnalyticsTracker.getInstance(getActivity()).logSubjectIconMenu(getItem());
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                if (item.getItemId() == ViewIds.menuShowIcon) {
                    shareIcon();
                } else if (item.getItemId() == ViewIds.menuCropIcon) {
                    cropIcon();
                } else if (item.getItemId() == ViewIds.menuTakePhoto) {
                    checkWritePermissionAndCapture();
                } else if (item.getItemId() == ViewIds.menuPickImage) {
                    checkReadPermissionAndPick();
                } else if (item.getItemId() == ViewIds.menuIconUrl) {
                    promptIconUrl();
                } else if (item.getItemId() == ViewIds.menuRemoveIcon)
                    promptRemoveIcon();
                // The listener is attached after show, which is fine because a selection can only
                // happen later; returning false does not change which actions run.
                return false;
            }
        });


    }

    /**
     * On RESULT_OK, code 34 reads the camera path from iconView's content description and code 33
     * reads the picked URI from the intent. A successful update offers a crop 800 ms later. A
     * cancelled result and any other result each show their own toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final FragmentActivity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 34 || requestCode == 33) {

                String uriToSet = null;
                if (requestCode == 34) {
                    if (iconView == null) {
                        ToastUtils.makeToastFromResource(activity, ResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    uriToSet = "" + iconView.getContentDescription();
                } else if (requestCode == 33) {
                    uriToSet = data.getData().toString();
                }

                if (setIconFromUri(uriToSet)) {
                    // The crop prompt is posted on iconView with an 800 ms delay, so it appears
                    // after the preview has been updated.
                    iconView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ConfirmDialog.show(activity, getString(ResourceIds.iconUpdatedMessage), getString(ResourceIds.cropLabel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cropIcon();
                                }
                            }, null);
                        }
                    }, 800);

                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            ToastUtils.makeToastFromResource(getContext(), ResourceIds.actionCancelled, Toast.LENGTH_LONG).show();
        } else {
            ToastUtils.makeToastFromResource(getContext(), ResourceIds.actionFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the icon view opens the menu; other views that reach this listener are ignored.
        if (v.getId() == ViewIds.subjectIcon) {
            showIconMenu(v);
        }
    }
}
