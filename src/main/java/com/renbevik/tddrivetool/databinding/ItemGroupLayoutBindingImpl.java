/*
 * Binds one group row. It finds the row's views once, keeps the current GroupTB in mGroup, and
 * writes three of its strings into text views. setGroup, or setVariable with id 7, records the
 * change as a dirty bit and schedules a rebind. executeBindings later takes and clears the bits
 * under the lock and, if either bit is set, copies the group's fields into the views. mDirtyFlags
 * is the only state shared between the setter side and the binding pass, so every access to it
 * goes through synchronized(this).
 */
package com.renbevik.tddrivetool.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

/**
 * Shows a GroupTB's display id in textView, its name in grpNameView and its parameter range in
 * grpDescrView.
 */
public class ItemGroupLayoutBindingImpl extends ItemGroupLayoutBinding {

    /**
     * Null because the layout includes no other binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The two containers have only an id and take slots 4 and 5, after the tagged slots 0 to 3
        // used by the root and the three bound texts.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.paramRange, 4);
        sViewsWithIds.put(R.id.groupInfo, 5);
    }

    public ItemGroupLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 slots, since the highest index used is 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    /**
     * bindings holds the views found by mapBindings, indexed by slot. Each cast must match the
     * view type at that slot.
     */
    private ItemGroupLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is the root, so itemLayout is the row itself.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[1]
            );
        // The binding tags are cleared from the bound views now that mapBindings has found them,
        // and setRootTag then stores this binding on the root.
        this.grpDescrView.setTag(null);
        this.grpNameView.setTag(null);
        this.itemLayout.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
        // Forces a first pass so the texts are written before any group is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 marks a full rebind. It replaces the all-ones starting value instead of
                // ORing into it.
                mDirtyFlags = 0x2l;
        }
        requestRebind();
    }

    /**
     * True until the first executeBindings, since mDirtyFlags starts with every bit set.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 7 is accepted, and other ids return false. notifyPropertyChanged must
        // use the same id.
        if (7 == variableId) {
            setGroup((com.renbevik.tddrivetool.database.entity.GroupTB) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the group before marking flag 0, so the next executeBindings reads the new value. A
     * null group is accepted.
     */
    public void setGroup(@Nullable com.renbevik.tddrivetool.database.entity.GroupTB Group) {
        this.mGroup = Group;
        synchronized(this) {
            mDirtyFlags |= 0x1l;
        }
        // Tells listeners of variable 7 that the group changed, before the rebind is scheduled.
        notifyPropertyChanged(7);
        // Schedules rather than runs the bind, so several setGroup calls before it runs are bound
        // once, with the last group.
        super.requestRebind();
    }

    /**
     * The local field count is 0, so this never requests a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared under the lock, so a setGroup call during binding sets
            // the flag again.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String groupGroupName = null;
        java.lang.String groupGroupShowId = null;
        // mGroup is read once into a local, so all three texts come from the same group even if
        // setGroup runs meanwhile.
        com.renbevik.tddrivetool.database.entity.GroupTB group = mGroup;
        java.lang.String groupParamRange = null;

        // 0x3 covers both flags. After setGroup the flags are 0x1, and 0x1 & 0x3 = 1. After
        // invalidateAll they are 0x2, and 0x2 & 0x3 = 2. Either way the texts are rewritten.
        if ((dirtyFlags & 0x3l) != 0) {



                // A null group leaves all three strings null, which clears the row.
                if (group != null) {
                    // read group.groupName
                    groupGroupName = group.getGroupName();
                    // read group.groupShowId
                    groupGroupShowId = group.getGroupShowId();
                    // read group.paramRange
                    groupParamRange = group.getParamRange();
                }
        }
        if ((dirtyFlags & 0x3l) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.grpDescrView, groupParamRange);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.grpNameView, groupGroupName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, groupGroupShowId);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): group
        flag 1 (0x2L): null
    flag mapping end*/
}
