/*
 * Copies two strings from a ParamItemData into two text views. setParamItem stores the item, sets
 * dirty bit 0x1 and asks for a rebind, and invalidateAll sets bit 0x2. executeBindings later takes
 * and clears the bits under the object's lock and, when either is set, reads itemIndex and
 * itemName and writes them through TextViewBindingAdapter.setText. The constructor maps the three
 * tagged views and calls invalidateAll, so a first pass always runs.
 */
package com.renbevik.tddrivetool.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Shows a ParamItemData's itemIndex in the unnamed view at slot 1 and its itemName in the one at
 * slot 2.
 */
public class ItemParamComboparBindingImpl extends ItemParamComboparBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No ids are mapped, so the root and both texts come from their binding tags in slots 0
        // to 2.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;

    public ItemParamComboparBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 slots: the root row and the two text views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemParamComboparBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is the root, so paramItemLayout is the row itself.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            );
        this.mboundView1 = (android.widget.TextView) bindings[1];
        // Each bound view's layout tag only marked its slot for mapBindings, so once mapped the
        // tag is cleared and the view's tag is free again.
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.paramItemLayout.setTag(null);
        // Puts this binding on the root view, where DataBindingUtil finds it when asked for the
        // binding of that view.
        setRootTag(root);
        // Schedules a first pass so both texts are written even when no item is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 marks a full rebind and falls inside the 0x3 mask checked in
                // executeBindings.
                mDirtyFlags = 0x2l;
        }
        // Called after the lock is released; it only schedules executeBindings, which takes the
        // lock itself.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit counts, including the all-ones start value, so a new binding reports pending
            // work until its first pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only variable id 1 is accepted, and other ids return false. notifyPropertyChanged uses the
     * same id.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            // A non-null variable of another type throws ClassCastException here; null is accepted
            // and later clears both texts.
            setParamItem((com.renbevik.ddfparserlibrary.dataModel.ParamItemData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setParamItem(@Nullable com.renbevik.ddfparserlibrary.dataModel.ParamItemData ParamItem) {
        // The field is set before the flag, so a pass triggered by that flag reads this item.
        this.mParamItem = ParamItem;
        synchronized(this) {
            mDirtyFlags |= 0x1l;
        }
        // Tells listeners registered for property id 1 that the item changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * The local field count is 0, so this is never asked about a field and never requests a
     * rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared under the lock, so flags set during the pass schedule
            // another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String paramItemItemName = null;
        com.renbevik.ddfparserlibrary.dataModel.ParamItemData paramItem = mParamItem;
        java.lang.String paramItemItemIndex = null;

        // Bit 0x1 (item set) or 0x2 (full rebind) rebuilds both texts. Example: invalidateAll in
        // the constructor leaves 0x2, a setParamItem before the first pass ORs in 0x1, and 0x3 &
        // 0x3 is nonzero, so one pass writes both values.
        if ((dirtyFlags & 0x3l) != 0) {



                // A null item clears both texts.
                if (paramItem != null) {
                    // read paramItem.itemName
                    paramItemItemName = paramItem.getItemName();
                    // read paramItem.itemIndex
                    paramItemItemIndex = paramItem.getItemIndex();
                }
        }
        // With no bit set, the texts keep whatever they showed before.
        if ((dirtyFlags & 0x3l) != 0) {

            // TextViewBindingAdapter.setText skips the write when the new text equals the current
            // one.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, paramItemItemIndex);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, paramItemItemName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): paramItem
        flag 1 (0x2L): null
    flag mapping end*/
}
