/*
 * A lighter proposition list on the paired proposition view that uses its own item layout. At bind
 * time it adds only the cross and edit buttons and the media toggle. Both buttons, when present,
 * forward clicks to onPropositionClick and are shown or hidden together by advancedOptionEnabled;
 * there is no drag or long-click handling. The setters store a flag and refresh only when the view
 * is not blocked and is dirty.
 */
package app.quiz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.android.quasatro.core.uis.views.PairedPropositionView;
import com.quasatro.core.entities.Qcm;

import app.res.IdResIds;
import app.res.LayoutResIds;
import adapters.PropositionAdapter;

public class SimplePropositionListView extends PairedPropositionView {

    boolean mediaSectionEnabled = true;
    boolean advancedOptionEnabled = true;

    public SimplePropositionListView(Context context) {
        this(context, null);
    }

    public SimplePropositionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimplePropositionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setItemLayout(LayoutResIds.simplePropositionItem);
    }

    @Override
    public PropositionAdapter.PropositionViewHolder createViewHolder(int viewType) {
        return super.createViewHolder(viewType);
    }

    @Override
    public void bindProposition(final PropositionAdapter.PropositionViewHolder holder, final Qcm.Proposition proposition, final int position) {
        super.bindProposition(holder, proposition, position);

        final View crossButton = holder.getContentView().findViewById(IdResIds.crossButton);
        final View editButton = holder.getContentView().findViewById(IdResIds.editButton);

        // The click listener is built only when the row has at least one of the buttons. Unlike
        // the drag-enabled list, both buttons are wired with no menu type to pick between them.
        if(null != crossButton || null != editButton){

            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimplePropositionListView.this.onPropositionClick(v, holder, proposition, position);
                }
            };

            if(null != crossButton) {
                crossButton.setOnClickListener(onClickListener);
                crossButton.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }

            if(null != editButton){
                editButton.setOnClickListener(onClickListener);
                editButton.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }

        }

        // Media views are only hidden; with the flag true they are left untouched here.
        if(!mediaSectionEnabled){
            if(null != holder.mediaImage) holder.mediaImage.setVisibility(View.GONE);
            if(null != holder.mediaIcon) holder.mediaIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Flags are read in bindProposition, so without a refresh they reach rows only when those rows
     * are next bound.
     */
    public void setAdvancedOptionEnable(boolean advancedOptionEnabled) {
        this.advancedOptionEnabled = advancedOptionEnabled;
        if(!isBlocked() && isDirty()) refresh();
    }

    public void setMediaSectionEnable(boolean mediaSectionEnabled){
        this.mediaSectionEnabled = mediaSectionEnabled;
        if(!isBlocked() && isDirty()) refresh();
    }

}
