/*
 * Fills an item_trend_list row from a ParamFile. setParamFile stores the file, sets dirty bit 0x1
 * and requests a rebind, and invalidateAll sets bit 0x2. executeBindings later takes and clears
 * the bits under the object's lock and, when either is set, reads fileName and createdOn and
 * writes them through TextViewBindingAdapter.setText. The constructor finds five views, three by
 * tag and two by id, then calls invalidateAll so the first pass always runs.
 */
package com.renbevik.tddrivetool.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

/**
 * Shows a ParamFile's file name in colFilename and its createdOn text in the unnamed view at slot
 * 2.
 */
public class ItemTrendListBindingImpl extends ItemTrendListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Id-only views take slots 3 and 4, after the tagged slots 0 to 2 used by the root and the
        // two bound texts.
        sViewsWithIds = new SparseIntArray();
        // mapBindings searches the root for these ids and puts the views in those slots, which the
        // constructor then casts to fileItem and fileOptions.
        sViewsWithIds.put(R.id.file_item, 3);
        sViewsWithIds.put(R.id.file_options, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView2;

    public ItemTrendListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots, since the highest index used is 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemTrendListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 becomes colFilename and slots 3 and 4 the id-only views; the root at slot 0 is
        // kept only as mboundView0.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.ImageButton) bindings[4]
            );
        // The bound views' layout tags only marked their slots for mapBindings, so each is cleared
        // once mapped.
        this.colFilename.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        // Stores this binding on the root, where DataBindingUtil finds it for that view.
        setRootTag(root);
        // Forces a first pass so both texts are written before any ParamFile is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 marks a full rebind. It replaces the all-ones starting value instead of
                // ORing into it.
                mDirtyFlags = 0x2l;
        }
        // Runs outside the lock; it only schedules executeBindings, which takes the lock on its
        // own.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit counts, so a binding that has not yet run its first pass reports pending
            // work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 5 is accepted, and other ids return false. notifyPropertyChanged must
        // use the same id.
        if (5 == variableId) {
            // A non-null value of another type throws ClassCastException here; null is accepted.
            setParamFile((com.renbevik.tddrivetool.models.ParamFile) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setParamFile(@Nullable com.renbevik.tddrivetool.models.ParamFile ParamFile) {
        // Stored before the flag is set, so the pass that the flag triggers reads this file.
        this.mParamFile = ParamFile;
        synchronized(this) {
            mDirtyFlags |= 0x1l;
        }
        notifyPropertyChanged(5);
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
            // Flags are read and cleared under the lock, so a setParamFile call during binding
            // sets the flag again.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String paramFileCreatedOn = null;
        com.renbevik.tddrivetool.models.ParamFile paramFile = mParamFile;
        java.lang.String paramFileFileName = null;

        // Bit 0x1 means a new file and 0x2 a full rebind; either rebuilds both texts. Example:
        // setParamFile on a fresh binding leaves 0x2 | 0x1 = 0x3, and 0x3 & 0x3 is nonzero, so
        // both values are read.
        if ((dirtyFlags & 0x3l) != 0) {



                // A null ParamFile leaves both strings null, which clears the row.
                if (paramFile != null) {
                    // read paramFile.createdOn
                    paramFileCreatedOn = paramFile.getCreatedOn();
                    // read paramFile.fileName
                    paramFileFileName = paramFile.getFileName();
                }
        }
        // With no bit set nothing is written, and the texts keep what they showed.
        if ((dirtyFlags & 0x3l) != 0) {

            // TextViewBindingAdapter.setText does nothing when the text is unchanged, so rebinding
            // the same file costs no layout.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.colFilename, paramFileFileName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, paramFileCreatedOn);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): paramFile
        flag 1 (0x2L): null
    flag mapping end*/
}
