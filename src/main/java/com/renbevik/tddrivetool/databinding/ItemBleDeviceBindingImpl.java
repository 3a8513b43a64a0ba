/*
 * Shows one BLEDevice in the item_ble_device card by copying its name, address and strength into
 * three TextViews. The delete button is only located by id. setDeviceList sets dirty bit 0x1 and
 * invalidateAll sets bit 0x2, and each then requests a rebind. executeBindings later takes and
 * clears the flags under the object's lock, reads the three getters and writes the texts. A null
 * device leaves all three texts null.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

public class ItemBleDeviceBindingImpl extends ItemBleDeviceBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Only the delete button is found by id, in slot 4. Slots 0 to 3 are found through binding
     * tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.delete, 4);
    }

    public ItemBleDeviceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots, 0 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemBleDeviceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is the root CardView itself, so the root doubles as the cardView field rather
        // than a separate private root view. bindings[1] becomes deviceName and bindings[2]
        // becomes deviceAddress.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Clears the lookup tags, including the root's, so they are not read as binding tags
        // later.
        this.cardView.setTag(null);
        this.deviceAddress.setTag(null);
        this.deviceName.setTag(null);
        this.deviceStrength.setTag(null);
        setRootTag(root);
        // Schedules a first pass so a freshly made card is bound even before setDeviceList.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment drops a pending 0x1 bit. That is harmless, since bit 0x2 alone
                // rebinds everything.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, including the all-ones start value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the id setDeviceList notifies. Any other id returns false.
        if (2 == variableId) {
            setDeviceList((com.renbevik.tddrivetool.models.BLEDevice) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDeviceList(@Nullable com.renbevik.tddrivetool.models.BLEDevice DeviceList) {
        // The field write is unlocked and only the flag update is synchronized.
        this.mDeviceList = DeviceList;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing in one locked step means a setter called mid-pass leaves a bit
            // for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.renbevik.tddrivetool.models.BLEDevice deviceList = mDeviceList;
        java.lang.String deviceListGetStrength = null;
        java.lang.String deviceListGetAddress = null;
        java.lang.String deviceListGetName = null;

        // Mask 0x3 covers both bits. When deviceList is null, the getters are skipped and all
        // strings stay null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (deviceList != null) {
                    // read deviceList.strength
                    deviceListGetStrength = deviceList.getStrength();
                    // read deviceList.address
                    deviceListGetAddress = deviceList.getAddress();
                    // read deviceList.name
                    deviceListGetName = deviceList.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Strength is shown as the string the device returns, without formatting here.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.deviceAddress, deviceListGetAddress);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.deviceName, deviceListGetName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.deviceStrength, deviceListGetStrength);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (count 0), so field changes are never handled.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): deviceList
        flag 1 (0x2L): null
    flag mapping end*/
}
