/*
 * Shows one Parameter model on a dashboard card by copying its name, unit and set value into three
 * text views. The constructor finds the views once through an eleven-slot array: slots 0 to 3 hold
 * the card and its text views, and slots 4 to 10 come from the id table below. setParameter stores
 * the model and sets a dirty bit, then asks for a rebind. executeBindings later reads and clears
 * the bits and writes the texts. The dirty long, guarded by synchronized(this), is the only state
 * the setter and the binding pass share.
 */
package com.renbevik.tddrivetool.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

public class ItemDashboardCardBindingImpl extends ItemDashboardCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each entry maps a view id to its slot in the bindings array; for example favButton goes
        // to slot 4, which the constructor then casts to ToggleButton.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.favButton, 4);
        sViewsWithIds.put(R.id.handle, 5);
        sViewsWithIds.put(R.id.layout_value, 6);
        sViewsWithIds.put(R.id.overlayCard, 7);
        sViewsWithIds.put(R.id.button_cancel, 8);
        sViewsWithIds.put(R.id.button_replace, 9);
        sViewsWithIds.put(R.id.button_delete, 10);
    }

    public ItemDashboardCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count of 11 must exceed the highest index in use, 10 for button_delete, or the
        // lookup has nowhere to put that view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ItemDashboardCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must match the base constructor's parameter order, since each slot is
        // cast to the type declared at that position.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[8]
            , (android.widget.Button) bindings[10]
            , (android.widget.Button) bindings[9]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ToggleButton) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[7]
            );
        // These four views are the ones executeBindings writes to; their tags are cleared once
        // they have been found through the bindings array.
        this.card1.setTag(null);
        this.cardTitle.setTag(null);
        this.cardUnit.setTag(null);
        this.cardValue.setTag(null);
        setRootTag(root);
        // Queues a first pass so the texts are set even if setParameter is never called; with no
        // parameter, all three get null text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so any earlier bits are replaced by 0x2 alone; the 0x3
                // test in executeBindings still sees it and rebinds everything.
                mDirtyFlags = 0x2l;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from any setter or invalidateAll call until executeBindings clears the
            // flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 4 is accepted, the same id that setParameter reports through
        // notifyPropertyChanged. Any other id returns false and changes nothing, and a
        // non-Parameter object makes the cast throw ClassCastException.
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
            // Bit 0x1 is ORed in, so a pending 0x2 from invalidateAll is kept.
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
            // Reading and clearing happen in one locked step, so bits set by a setParameter during
            // this pass wait for the next pass instead of being wiped out.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String parameterParamName = null;
        com.renbevik.tddrivetool.models.Parameter parameter = mParameter;
        java.lang.String parameterParamUnit = null;
        java.lang.String parameterSetValue = null;

        // Example: after the constructor the flags are 0x2, and after setParameter they are 0x3;
        // 0x3 & 0x3 is not 0, so the model is read and the texts are written.
        if ((dirtyFlags & 0x3l) != 0) {



                // With a null model the three strings stay null, so the text views are emptied
                // rather than keeping old values.
                if (parameter != null) {
                    // read parameter.paramName
                    parameterParamName = parameter.getParamName();
                    // read parameter.paramUnit
                    parameterParamUnit = parameter.getParamUnit();
                    // read parameter.setValue
                    parameterSetValue = parameter.getSetValue();
                }
        }
        if ((dirtyFlags & 0x3l) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardTitle, parameterParamName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardUnit, parameterParamUnit);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardValue, parameterSetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): parameter
        flag 1 (0x2L): null
    flag mapping end*/
}
