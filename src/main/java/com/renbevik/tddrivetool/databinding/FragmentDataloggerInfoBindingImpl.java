/*
 * Keeps the fragment_datalogger_info views in step with one DataLogger by copying eleven of its
 * string getters into eleven TextViews. A 64-bit dirty-flag word records pending work:
 * setDataLogger sets bit 0x1 and invalidateAll sets bit 0x2, and each then requests a rebind.
 * Later, executeBindings takes and clears the flags under the object's lock, reads the getters
 * once and pushes the strings to the views. A null DataLogger leaves every string null, so all
 * eleven texts are set to null. onFieldChange returns false because the constructor registers zero
 * observable fields.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

import model.DataLogger;

public class FragmentDataloggerInfoBindingImpl extends FragmentDataloggerInfoBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps ids of views that carry no binding expression to their slots, 12 to 14. mapBindings
     * fills slots 0 to 11 by finding the bound views through their tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.judgiment1_Pgr, 12);
        sViewsWithIds.put(R.id.judgiment2_Pgr, 13);
        sViewsWithIds.put(R.id.devider1, 14);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentDataloggerInfoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 is the size of the bindings array: slots 0 to 14, matching the highest index used
        // below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private FragmentDataloggerInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast picks a slot for the next superclass parameter. For example, bindings[2]
        // becomes condition1 and bindings[12] becomes judgiment1Pgr, so slot numbers here must
        // match sViewsWithIds and the layout's tags.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (android.view.View) bindings[14]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        // Tags were only used to locate views. Clearing them stops a later bind from reading them
        // as binding tags.
        this.condition1.setTag(null);
        this.condition2.setTag(null);
        this.days.setTag(null);
        this.level1.setTag(null);
        this.level2.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.minutes.setTag(null);
        this.pretriggerData.setTag(null);
        this.samplingTime.setTag(null);
        this.source1.setTag(null);
        this.source2.setTag(null);
        this.triggerOperator.setTag(null);
        // Marks the root so a later lookup of the binding from this view returns this object.
        setRootTag(root);
        // Schedules the first binding pass, so views show the (initially null) DataLogger without
        // any setter call.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, which drops a pending 0x1 bit. That is harmless because
                // executeBindings rebinds everything when either bit is set.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts. Because the field starts as all ones, this is true until the
            // first executeBindings runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 3 is the property id that setDataLogger also notifies. Any other id returns false, so
        // the caller knows this binding has no such variable.
        if (3 == variableId) {
            setDataLogger((DataLogger) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDataLogger(@Nullable DataLogger DataLogger) {
        // The field is written outside the lock and only the flag change is synchronized. Callers
        // should set it from the thread that runs bindings.
        this.mDataLogger = DataLogger;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells registered property listeners that id 3 changed before the rebind is scheduled.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared in one locked step. A setter that runs while the views
            // are being updated sets a fresh bit and gets another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads the field once, so all eleven texts come from the same object even if the field is
        // reassigned meanwhile.
        DataLogger dataLogger = mDataLogger;
        java.lang.String dataLoggerGetDescription2 = null;
        java.lang.String dataLoggerGetDescription1 = null;
        java.lang.String dataLoggerGetOperator1 = null;
        java.lang.String dataLoggerGetOperator2 = null;
        java.lang.String dataLoggerGetTriggerOperator = null;
        java.lang.String dataLoggerGetTimeLog = null;
        java.lang.String dataLoggerGetPowerOnDay = null;
        java.lang.String dataLoggerGetValue1 = null;
        java.lang.String dataLoggerGetPowerOnMin = null;
        java.lang.String dataLoggerGetValue2 = null;
        java.lang.String dataLoggerGetSamplingTime = null;

        // Mask 0x3 covers both the setter bit and the invalidate bit. Either one alone, for
        // example flags 0x2 after invalidateAll, re-reads every getter.
        if ((dirtyFlags & 0x3L) != 0) {



                if (dataLogger != null) {
                    // read dataLogger.description2
                    dataLoggerGetDescription2 = dataLogger.getDescription2();
                    // read dataLogger.description1
                    dataLoggerGetDescription1 = dataLogger.getDescription1();
                    // read dataLogger.operator1
                    dataLoggerGetOperator1 = dataLogger.getOperator1();
                    // read dataLogger.operator2
                    dataLoggerGetOperator2 = dataLogger.getOperator2();
                    // read dataLogger.triggerOperator
                    dataLoggerGetTriggerOperator = dataLogger.getTriggerOperator();
                    // read dataLogger.timeLog
                    dataLoggerGetTimeLog = dataLogger.getTimeLog();
                    // read dataLogger.powerOnDay
                    dataLoggerGetPowerOnDay = dataLogger.getPowerOnDay();
                    // read dataLogger.value1
                    dataLoggerGetValue1 = dataLogger.getValue1();
                    // read dataLogger.powerOnMin
                    dataLoggerGetPowerOnMin = dataLogger.getPowerOnMin();
                    // read dataLogger.value2
                    dataLoggerGetValue2 = dataLogger.getValue2();
                    // read dataLogger.samplingTime
                    dataLoggerGetSamplingTime = dataLogger.getSamplingTime();
                }
        }
        // Same mask as above. Reading values and writing views are split into two blocks, so no
        // view changes until all getters have run.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.condition1, dataLoggerGetOperator1);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.condition2, dataLoggerGetOperator2);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.days, dataLoggerGetPowerOnDay);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.level1, dataLoggerGetValue1);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.level2, dataLoggerGetValue2);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.minutes, dataLoggerGetPowerOnMin);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pretriggerData, dataLoggerGetTimeLog);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.samplingTime, dataLoggerGetSamplingTime);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.source1, dataLoggerGetDescription1);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.source2, dataLoggerGetDescription2);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.triggerOperator, dataLoggerGetTriggerOperator);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (count 0), so there is never a field change to react
        // to.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): dataLogger
        flag 1 (0x2L): null
    flag mapping end*/
}
