/*
 * Wires the media buttons of a comment media dialog once its layout is built. For users without
 * the images or sounds feature, those buttons open the dialog's media menu, and each gated entry
 * in it gets the premium suffix and an unlock prompt for the matching media type as its click. The
 * type travels with the menu as a Pair of images or sounds and the PopupMenu, handed to
 * bindMediaMenu through the callback.
 */
package app.premium;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.billing.dialogs.PremiumDialogs;
import app.dialog.CommonDialog;
import app.dialogs2.EntityMediaDialog;
import app.promise.ResultCallback2;
import app.resources.ResIdsBlockF;

import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.Pair;

class ProposalMediaBinder implements CommonDialog.ViewCallback {
    final EditorPremiumController contoller;
    final EntityMediaDialog dialog;

    ProposalMediaBinder(EditorPremiumController controller, EntityMediaDialog dialog) {
        this.contoller = controller;
        this.dialog = dialog;

    }

    @Override
    public void beforeLayout(CommonDialog dialog, View rootView) {

    }

    @Override
    public void afterLayout(final CommonDialog commonDialog, final View rootView) {


        // Without a content view there is nothing to bind, and the buttons keep their own
        // listeners.
        if (dialog.getContentView() == null) {
            return;
        }

        final View imageEdit = dialog.getContentView().findViewById(ResIdsBlockF.btn_image);
        final View soundEditButton = dialog.getContentView().findViewById(ResIdsBlockF.btn_sound_edit);
        final View imageEditButton = dialog.getContentView().findViewById(ResIdsBlockF.btn_image_edit);
        final View soundEdit = dialog.getContentView().findViewById(ResIdsBlockF.btn_sound);

        final Provider<MenuItem, Boolean> predicate = (item) -> isMediaMenuItem(item);

        final ResultCallback2 callback = (ResultCallback2<Pair<String, PopupMenu>>) (payload) -> bindMediaMenu(predicate, payload);

        final View.OnClickListener imageMenu = (view) -> onImagesClick(dialog, callback, view);
        final View.OnClickListener soundMenu = (view) -> onSoundsClick(dialog, callback, view);

        // Each feature is checked once when the layout is done; both the edit button and the plain
        // button get the same listener, and missing views are skipped.
        if (!contoller.hasFeature("qcm_proposal_media_images")) {
            if (imageEdit != null) {
                imageEdit.setOnClickListener(imageMenu);
            }
            if (imageEditButton != null) {
                imageEditButton.setOnClickListener(imageMenu);
            }

        }

        if (!contoller.hasFeature("qcm_proposal_media_sounds")) {

            if (soundEditButton != null) {
                soundEditButton.setOnClickListener(soundMenu);
            }

            if (soundEdit != null) {

                soundEdit.setOnClickListener(soundMenu);
            }
        }

    }


    /**
     * Gated items get the premium suffix. The more entry hands the listener to each child of its
     * submenu instead of taking it itself; other gated items take it directly.
     */
    private void bindMediaMenu(Provider predicate, Pair<String, PopupMenu> payload) {
        final MenuItem.OnMenuItemClickListener clickListener = (item) -> onMediaSelected(payload, item);
        Menu menuItems = payload.second.getMenu();
        for (int i = 0; i < menuItems.size(); i++) {
            final MenuItem menuItem = menuItems.getItem(i);

            if ((Boolean) predicate.get(menuItem)) {
                contoller.appendPriceSuffix(menuItem, null);
                if (menuItem.getItemId() == ResIdsBlockF.menu_media_more) {
                    Menu sizeItems = menuItem.getSubMenu();
                    if (sizeItems != null) {
                        for (int j = 0; j < sizeItems.size(); j++) {
                            sizeItems.getItem(j).setOnMenuItemClickListener(clickListener);
                        }
                    }
                } else {
                    menuItem.setOnMenuItemClickListener(clickListener);
                }
            }
        }
    }

    /**
     * Consumes the click and prompts for qcm_proposal_media_images or qcm_proposal_media_sounds,
     * depending on which menu was opened.
     */
    private boolean onMediaSelected(Pair<String, PopupMenu> payload, MenuItem item) {
        String type = payload.first;
        PremiumDialogs.showUnlockSimple((FragmentActivity) contoller.getActivity(), "qcm_proposal_media_" + type);
        return true;
    }

    /**
     * Unlike the controller's isMediaItem, this also covers menu_media_more and the sound actions;
     * a null item counts as gated too.
     */
    private static Boolean isMediaMenuItem(MenuItem m) {
        if (m == null) {
            return Boolean.TRUE;
        }
        int id = m.getItemId();
        return id == ResIdsBlockF.action_camera || id == ResIdsBlockF.action_gallery_images ||
                id == ResIdsBlockF.action_link_images || id == ResIdsBlockF.menu_media_more || id == ResIdsBlockF.action_record || id == ResIdsBlockF.action_gallery_sounds || id == ResIdsBlockF.action_link_sounds
                || id == ResIdsBlockF.action_gallery_other || id == ResIdsBlockF.action_link_other;

    }

    /**
     * Shows the image menu at the anchor and passes it to the callback tagged images, which then
     * gates its entries.
     */
    private static void onImagesClick(EntityMediaDialog dialog, ResultCallback2 callback, View anchor) {
        callback.onResult(Pair.create("images", dialog.showImageMenu(anchor)));
    }

    /**
     * Same as onImagesClick for the sound menu, tagged sounds.
     */
    private static void onSoundsClick(EntityMediaDialog dialog, ResultCallback2 callback, View anchor) {
        callback.onResult(Pair.create("sounds", dialog.showSoundMenu(anchor)));
    }


}
