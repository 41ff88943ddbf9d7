/*
 * Lets the user type or pick a title that is matched, ignoring case, against icon items loaded
 * from an item store, and previews the matching item's icon and description. onPostLayout wires
 * the views once: it fills a popup menu, an autocomplete adapter and a lower-cased title map from
 * the store. afterTextChanged then looks up each edit in that map. On a match it shows the item
 * through showIcon; otherwise it restores the default icon and description. updateStatus compares
 * a hash of an item's string form with the first hash captured by setSelectedIcon to decide
 * whether confirm shows and whether the negative button reads cancel or clear. The positive button
 * hands a matched item to the completion callback, or passes the trimmed text to the subclass's
 * onManualTitle.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.dialog.CommonDialog;
import app.cache.ScaledBitmapListener;
import app.promise.CompletionCallback;
import app.promise.ItemStore;
import app.resources.ResIdsBlockA;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import com.quasatro.core.interfaces.IconItem;

import utils.IconUtils;
import utils.StringUtils;

import resources.Dimens;
import app.res2.IdRes;

import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

abstract class AbstractIconDialog extends CommonDialog implements TextWatcher, AdapterView.OnItemSelectedListener, ImageLoader.ImageCallback {
    TextView descriptionView;
    /**
     * Descriptions longer than this are shown truncated, and the show-more toggle becomes visible.
     */
    final int maxDescriptionLength=160;
    List allIcons=new ArrayList();
    /**
     * Keys are lower-cased titles. A later item whose lower-cased title equals an earlier one
     * replaces it, so lookups return the last such item.
     */
    HashMap iconsByTitle=new LinkedHashMap();
    AutoCompleteTextView titleInput;
    /**
     * Captured at first layout so the no-match color can be undone when the text matches again.
     */
    int defaultTitleColor=0;




    AbstractIconDialog() {
    }

    /**
     * A null description becomes empty, and when truncated IconUtils cuts it to
     * maxDescriptionLength. It goes through the overridden setMessage, so if no default
     * description has been captured yet, this text becomes it.
     */
    private void showDescription(String s, boolean truncated)
    {
        s = IconUtils.orDefault(s, "");
        setMessage(truncated ? IconUtils.truncate(s, maxDescriptionLength) : s);

    }



    /**
     * Picks the display path from the icon's form. A Drawable is set directly. A digits-only value
     * converting to a positive int is loaded as a resource id. Any other non-empty string is
     * loaded through the loader, scaled. Callbacks return to this dialog's onStart and onComplete.
     * Nothing happens when the preview view or icon is null.
     */
    private void loadIconImage(Object icon){
        ImageLoader loader= getImageLoader();
        ImageView imageView = (ImageView)getContentView().findViewById(IdRes.iconPreview);

        if(imageView!=null && icon!=null){
            if(icon instanceof Drawable){
                imageView.setImageDrawable((Drawable)icon);
            }
            else if(TextUtils.isDigitsOnly(icon.toString()) && IconUtils.toInt(icon)>0){
                loader.loadResource(IconUtils.toInt(icon), imageView, AbstractIconDialog.this);
            }
            else if (!TextUtils.isEmpty(String.valueOf(icon)) && loader !=null){
                // The icon dimension in pixels is converted back to dp and reduced by 8; for
                // example 96 px at density 2.0 gives 48, then 40.
                final int size=(int)(getResources().getDimensionPixelSize(Dimens.iconSize) / getResources().getDisplayMetrics().density) -8;
                loader.load(String.valueOf(icon), imageView, new ScaledBitmapListener(size, AbstractIconDialog.this));
            }
        }
    }

    /**
     * Makes the item current, then refreshes the message, toggle, confirm label and icon before
     * updateStatus decides button visibility. The item's URI is used as the icon when non-empty;
     * otherwise the default icon is used.
     */
    private void showIcon(IconItem iconItem)
    {
        selectedIcon=iconItem;

        if (!TextUtils.isEmpty(StringUtils.trimmed(iconItem.getDescription()))) {
            // For example, a 200-character description is truncated with the toggle visible, while
            // one of exactly 160 is shown whole with the toggle gone.
            boolean truncated = iconItem.getDescription().length() > maxDescriptionLength;
            showDescription(iconItem.getDescription()+"", truncated);
            descriptionView.setVisibility(truncated ? View.VISIBLE : View.GONE);
        }
        else {
            setMessage(defaultDescription);
            descriptionView.setVisibility(View.GONE);
        }

        titleInput.dismissDropDown();

        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceIds.confirmButtonLabel);

        if (!TextUtils.isEmpty(iconItem.getIconUri()))
            setIcon(iconItem.getIconUri());
        else
            setIcon(defaultIcon);

        updateStatus(iconItem);

    }

    /**
     * Hook run when typed text matches no item; by default it resets the negative button to
     * cancel.
     */
    protected void onTitleEdited(Editable s) {
        setNegativeButtonText(getString(ResourceIds.cancelButtonLabel));
    }

    @Override
    public boolean onError(ImageLoader.ImageHolder imageHolder, Throwable e) {
        return false;
    }

    IconItem selectedIcon;
    Object defaultIcon;
    /**
     * Baseline hash for detecting a changed choice; zero means none has been captured yet.
     */
    protected int selectedIconHash=0;

    /**
     * Only the first non-null item sets the baseline; later calls change the selection but keep
     * it. If an item's string hashes to zero, the baseline stays uncaptured and the next item sets
     * it.
     */
    public void setSelectedIcon(IconItem selectedIcon) {
        this.selectedIcon = selectedIcon;
        if(selectedIcon!=null && selectedIconHash==0){
            selectedIconHash=selectedIcon.toString().hashCode();
        }
    }

    protected void onIconCleared(IconItem iconItem) {

    }

    /**
     * For example, if the baseline came from item A and A is shown again, the hashes match:
     * confirm hides and the negative button reads clear. Showing item B instead makes confirm
     * visible and the negative button read cancel. A null item only dismisses the drop-down.
     */
    protected void updateStatus(IconItem iconItem) {

        titleInput.dismissDropDown();

        if(iconItem!=null){
            final int newHash=iconItem.toString().hashCode();
            boolean modified=newHash!=selectedIconHash;

            if(getDialog().getButton(DialogInterface.BUTTON_POSITIVE)!=null){
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(modified ? View.VISIBLE : View.GONE);
            }

            setNegativeButtonText(getString(modified ? ResourceIds.cancelButtonLabel : ResourceIds.clearButtonLabel));
        }
    }

    public IconItem getSelectedIcon() {
        return selectedIcon;
    }

    ItemStore iconRepository;

    public void setIconRepository(ItemStore iconRepository) {
        this.iconRepository = iconRepository;
    }

    protected abstract void onManualTitle(String title);

    /**
     * Runs when the input becomes blank; the negative button then offers to skip.
     */
    protected void showEmptyState() {
        setNegativeButtonText(getString(ResourceIds.skipButtonLabel));
    }


    /**
     * Gives the preview a neutral background while the image loads.
     */
    @Override
    public boolean onStart(ImageLoader.ImageHolder imageHolder) {
        imageHolder.view.setBackgroundResource(ResIdsBlockE.iconItemBackground);
        return false;
    }

    /**
     * The keyboard is shown when auto-focus is on and hidden otherwise; both modes resize the
     * layout around it. Outside touches do not cancel, so the dialog closes only through its
     * buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);

        if (isAutoFocus())
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder imageHolder, Bitmap bitmap) {
        return false;
    }

    /**
     * Holds the first message ever set, whether by a caller or by showDescription. This text is
     * restored whenever the input matches no item.
     */
    String defaultDescription;
    @Override
    public CommonDialog setMessage(String message) {

        if(defaultDescription==null){
            defaultDescription=message;
        }

        return super.setMessage(message);
    }

    /**
     * With no matched item, the trimmed typed text goes to onManualTitle. With an item, the
     * onIconCleared hook runs and then the callback completes with the item; without a callback
     * nothing happens. Other buttons are not handled here.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        if(which==DialogInterface.BUTTON_POSITIVE){
            if(selectedIcon ==null){
                onManualTitle(titleInput.getText().toString().trim());
            }
            else if(iconListener !=null){
                onIconCleared(selectedIcon);
                iconListener.onComplete(selectedIcon);
            }
        }
    }

    CompletionCallback iconListener;

    /**
     * Setup runs only on the first layout, detected by titleInput still being null, so repeat
     * layouts add no duplicate listeners or menu entries. The focus request at the end runs on
     * every layout.
     */
    @Override
    protected void onPostLayout(View contentView) {
        super.onPostLayout(contentView);



        if(defaultIcon==null){
            // The icon present at first layout becomes the fallback shown when the typed title
            // matches nothing.
            defaultIcon=icon;
        }

        if(titleInput ==null){

            View okButton = getDialog().getButton(DialogInterface.BUTTON_POSITIVE);

            // Confirm stays hidden until text is entered or a changed item is shown.
            okButton.setVisibility(View.GONE);

            ViewGroup iconPanel = (ViewGroup) contentView.findViewById(ResIdsBlockF.descriptionContainer);
            titleInput = (AutoCompleteTextView) contentView.findViewById(ResIdsBlockF.titleInput);
            descriptionView = (TextView) iconPanel.findViewById(ResIdsBlockF.descriptionView);
            defaultTitleColor=titleInput.getCurrentTextColor();
            menuButton=contentView.findViewById(ResIdsBlockF.menuButton);
            // The repository must be set before the first layout.
            allIcons=iconRepository.findAll();

            final PopupMenu popupMenu=new PopupMenu(getActivity(), menuButton);

            if(allIcons ==null || allIcons.isEmpty()){
                menuButton.setVisibility(View.INVISIBLE);
            }
            else {
                // A title's array index equals its list position, which is also its menu item id
                // and order; the menu click handler depends on this to index back into allIcons.
                String[] allTitles=(allIcons !=null) ? new String[allIcons.size()] : new String[0];

                int count=0;

                for (Iterator iterator = allIcons.iterator(); iterator.hasNext(); ){

                    IconItem iconItem = (IconItem) iterator.next();
                    allTitles[count]=iconItem.getTitle();

                    popupMenu.getMenu().add(0, count, count, allTitles[count]);
                    iconsByTitle.put(String.valueOf(allTitles[count]).toLowerCase(), iconItem);
                    count++;
                }

                ArrayAdapter adapter=new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, allTitles);

                // Suggestions appear after a single typed character.
                titleInput.setThreshold(1);
                titleInput.setAdapter(adapter);

                titleInput.setHint(inputHint);

                // The text watcher is attached only afterwards, so this initial text triggers no
                // lookup; a preset item is shown explicitly further down.
                titleInput.setText(selectedIcon !=null ? selectedIcon.getTitle() : "");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int index=item.getItemId();
                        final IconItem iconItem= (IconItem) allIcons.get(index);
                        // Setting the text fires afterTextChanged, which looks up and shows the
                        // item.
                        titleInput.setText(iconItem.getTitle());
                        return false;
                    }
                });

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.show();
                    }
                });

                if(menuButton !=null){
                    menuButton.setAnimation(AnimationUtils.loadAnimation(getContext(), ResIdsBlockA.fadeIn));
                }
            }

            titleInput.addTextChangedListener(this);
            titleInput.setOnItemSelectedListener(this);

            View.OnClickListener descriptionViewClick = new View.OnClickListener() {

                public void onClick(View v) {

                    // The current message length less 3 decides the next state. A message longer
                    // than maxDescriptionLength plus 3 is treated as fully shown, so it is
                    // truncated and the label offers more. Otherwise the full text is shown and
                    // the label offers less.
                    if (selectedIcon !=null && !StringUtils.isBlank(selectedIcon.getDescription())) {
                        boolean truncated = getMessageView().getText().length() - 3 > maxDescriptionLength;
                        showDescription(String.valueOf(selectedIcon.getDescription()), truncated);
                        descriptionView.setText(truncated ? ResourceIds.showMoreLabel : ResourceIds.showLessLabel);
                    }
                }
            };

            descriptionView.setOnClickListener(descriptionViewClick);

            this.getMessageView().setOnClickListener(descriptionViewClick);

            // A preset item is shown, and the toggle visibility is re-applied from the raw
            // description length.
            if (selectedIcon!=null) {
                showIcon(selectedIcon);
                descriptionView.setVisibility(StringUtils.length(selectedIcon.getDescription())> maxDescriptionLength ? View.VISIBLE : View.GONE);
            }

        }

        if (isAutoFocus()) {
            titleInput.requestFocus();
        }
    }

    @Override
    protected void onDialogShown(View parent) {
        super.onDialogShown(parent);
    }

    /**
     * For example, typing "Star" looks up "star". A match restores the normal text color and shows
     * the item. A miss clears the selection, restores the default icon and description, colors the
     * text as unmatched, relabels confirm and calls onTitleEdited. Blank or whitespace-only text
     * clears the selection and calls showEmptyState. The lookup key is not trimmed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean isEmpty=s ==null || TextUtils.isEmpty(String.valueOf(s).trim());

        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if(!isEmpty){
            // Narrows the suggestion list by the confirm button's width plus 10 px.
            titleInput.setDropDownWidth(titleInput.getWidth() - getDialog().getButton(DialogInterface.BUTTON_POSITIVE).getWidth()-10);


            String key=String.valueOf(s).toLowerCase();
            if (iconsByTitle.containsKey(key)) {

                IconItem iconItem= (IconItem) iconsByTitle.get(key);
                titleInput.setTextColor(defaultTitleColor);
                showIcon(iconItem);
            }
            else {
                selectedIcon = null;
                loadIconImage(defaultIcon);
                getMessageView().setText(defaultDescription);
                titleInput.setTextColor(getResources().getColor(ResIdsBlockC.colorNoMatch));

                descriptionView.setVisibility(View.INVISIBLE);
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceIds.noMatchingIconLabel);

                onTitleEdited(s);

            }
        }
        else{
            selectedIcon=null;
            showEmptyState();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    View menuButton;

    /**
     * Once the load state changed and the source is not digits-only (not a resource id), the
     * preview gets the selected background; otherwise the neutral one.
     */
    @Override
    public void onComplete(ImageLoader.ImageHolder imageHolder, boolean loadStateChanged) {
        imageHolder.view.setBackgroundResource(loadStateChanged && !TextUtils.isDigitsOnly(imageHolder.source) ? ResIdsBlockE.selectedIconBackground : ResIdsBlockE.iconItemBackground);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }




}
