/*
 * Fills a device-info row from one Parameter model, putting its name in the label and its set
 * value in the value text view. The three views are found once in a three-slot array, with slot 0
 * the root LinearLayout. setParameter stores the model, sets a dirty bit and requests a rebind.
 * executeBindings takes and clears the bits under the lock, then writes both texts. The dirty
 * long, guarded by synchronized(this), is the only state the setter and the binding pass share.
 */
package com.renbevik.tddrivetool.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemDeviceInfoBindingImpl extends ItemDeviceInfoBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Without includes or an id table, each of the three slots is filled from a tagged view in
        // the layout.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ItemDeviceInfoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots cover indexes 0 to 2, the root plus the two text views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemDeviceInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.deviceInfoLabel.setTag(null);
        this.deviceInfoValue.setTag(null);
        // The root layout is kept privately because the base class exposes only the two text
        // views; its tag is cleared like theirs.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with 0x2, which the 0x3 mask in executeBindings treats
                // as a full rebind.
                mDirtyFlags = 0x2l;
        }
        requestRebind();
    }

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
        // Only id 4 is handled, matching notifyPropertyChanged(4) in setParameter; other ids
        // return false, and a wrong object type makes the cast throw.
        if (4 == variableId) {
            setParameter((com.renbevik.tddrivetool.models.Parameter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setParameter(@Nullable com.renbevik.tddrivetool.models.Parameter Parameter) {
        this.mParameter = Parameter;
        synchronized(this) {
            // ORs in 0x1, so a pending full rebind from invalidateAll is not lost.
            mDirtyFlags |= 0x1l;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags together means a setParameter during this pass
            // triggers a new pass instead of being cleared.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.renbevik.tddrivetool.models.Parameter parameter = mParameter;
        java.lang.String parameterSetValue = null;
        java.lang.String parameterParamName = null;

        // Example: the constructor leaves 0x2 and setParameter adds 0x1, giving 0x3; 0x3 & 0x3 is
        // not 0, so both texts are rewritten.
        if ((dirtyFlags & 0x3l) != 0) {



                // A null model leaves both strings null, so label and value are emptied.
                if (parameter != null) {
                    // read parameter.setValue
                    parameterSetValue = parameter.getSetValue();
                    // read parameter.paramName
                    parameterParamName = parameter.getParamName();
                }
        }
        if ((dirtyFlags & 0x3l) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.deviceInfoLabel, parameterParamName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.deviceInfoValue, parameterSetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): parameter
        flag 1 (0x2L): null
    flag mapping end*/
}
