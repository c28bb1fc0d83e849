package de.rendavia.mticket.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds LayoutBlockViews from LayoutForm models into a container and keeps a flat list of all
 * their fields.
 */
public final class LayoutBlockManager {
    private final Context context;
    private final ViewGroup container;
    private final boolean useNoBackground;
    /**
     * getBlocks and getFields return these live lists, so clearBlocks also empties any list a
     * caller kept.
     */
    private List<LayoutBlockView> blocks = new ArrayList<>();
    private List<LayoutFieldView> fieldItems = new ArrayList<>();
    private BaseFragment activity;

    public LayoutBlockManager(@NonNull final BaseFragment activity, @NonNull final ViewGroup container, final boolean useNoBackground) {
        this.context = container.getContext();
        this.activity = activity;
        this.container = container;
        this.useNoBackground = useNoBackground;
    }

    /**
     * @return A list of all currently available {@link LayoutBlockView blocks}.
     */
    public final List<LayoutBlockView> getBlocks() {
        return blocks;
    }

    public final List<LayoutFieldView> getFields() {
        return fieldItems;
    }

    public final void clearBlocks() {
        container.removeAllViews();
        blocks.clear();
        fieldItems.clear();
    }

    public final void addBlocks(List<LayoutForm> models) {
        for (LayoutForm model : models) {
            LayoutBlockView view = new LayoutBlockView(context, model, activity, useNoBackground);
            // Fields are appended block by block, so the flat list keeps the order shown on
            // screen.
            fieldItems.addAll(view.getFields());
            blocks.add(view);

            container.addView(view);
        }
    }

    /**
     * Set all fields of all blocks in this form editable or not.
     *
     * @param editable True when the field should be editable
     */
    public final void setBlocksEditable(boolean editable) {
        if (blocks == null) {
            return;
        }
        for (LayoutBlockView block : blocks) {
            block.setEditable(editable);
        }
    }

    /**
     * While loading, the fields can't be edited.
     */
    public final void setLoading(boolean loading) {
        setBlocksEditable(!loading);
    }

    /**
     * @return Returns true, if any of the current visible blocks contains subproducts.
     */
    public final boolean hasMissingFields() {
        // Despite the name, this reports whether any block has a visible subproduct field.
        for (LayoutBlockView blockView : blocks) {
            if (blockView.hasActiveSubproducts()) {
                return true;
            }
        }
        return false;
    }
}
