/*
 * Keeps the four EditTexts of fragment_settings_user filled from one UserInfo: company, email,
 * fullName and phone. setUser sets dirty bit 0x1 and invalidateAll sets bit 0x2, and each then
 * requests a rebind. executeBindings later takes and clears the flags under the object's lock,
 * reads the four getters and writes them into the fields. Labels, asterisks and the two buttons
 * are only located by id and never receive values. A null UserInfo empties all four fields.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

public class FragmentSettingsUserBindingImpl extends FragmentSettingsUserBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.name_label, 5);
        sViewsWithIds.put(R.id.email_label, 6);
        sViewsWithIds.put(R.id.phone_label, 7);
        sViewsWithIds.put(R.id.ast_contact, 8);
        sViewsWithIds.put(R.id.company_label, 9);
        sViewsWithIds.put(R.id.ast_company, 10);
        sViewsWithIds.put(R.id.clear, 11);
        sViewsWithIds.put(R.id.submit, 12);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentSettingsUserBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 slots, 0 to 12, matching the highest index put into sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentSettingsUserBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order must follow the superclass parameters. For example, bindings[1] becomes
        // fullName, bindings[4] becomes company and bindings[12] becomes submit.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[8]
            , (android.widget.Button) bindings[11]
            , (android.widget.EditText) bindings[4]
            , (android.widget.TextView) bindings[9]
            , (android.widget.EditText) bindings[2]
            , (android.widget.TextView) bindings[6]
            , (android.widget.EditText) bindings[1]
            , (android.widget.TextView) bindings[5]
            , (android.widget.EditText) bindings[3]
            , (android.widget.TextView) bindings[7]
            , (android.widget.Button) bindings[12]
            );
        // Clears the tags used only to locate these views, so they are not mistaken for binding
        // tags later.
        this.company.setTag(null);
        this.email.setTag(null);
        this.fullName.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.phone.setTag(null);
        // Marks the root with this binding, then schedules the first pass, so the fields are
        // written even before setUser is called.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs. A pending 0x1 bit is dropped, but bit 0x2 alone
                // still triggers a full rebind.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True whenever any bit is set, including the all-ones start value before the first
            // pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 6 is the id setUser notifies. Other ids return false so the caller knows no such
        // variable exists here.
        if (6 == variableId) {
            setUser((com.renbevik.tddrivetool.models.UserInfo) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUser(@Nullable com.renbevik.tddrivetool.models.UserInfo User) {
        // Only the flag update is locked, not the field write.
        this.mUser = User;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy and clear happen in one locked step, so a setUser during binding leaves a new
            // bit for another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.renbevik.tddrivetool.models.UserInfo user = mUser;
        java.lang.String userGetCompany = null;
        java.lang.String userGetPhone = null;
        java.lang.String userGetEmail = null;
        java.lang.String userGetFullName = null;

        // Either bit in mask 0x3 makes all four getters run. With a null user they are skipped and
        // every string stays null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (user != null) {
                    // read user.company
                    userGetCompany = user.getCompany();
                    // read user.phone
                    userGetPhone = user.getPhone();
                    // read user.email
                    userGetEmail = user.getEmail();
                    // read user.fullName
                    userGetFullName = user.getFullName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // These writes go into editable fields, so each rebind replaces whatever text they
            // hold with the model values.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.company, userGetCompany);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.email, userGetEmail);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fullName, userGetFullName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.phone, userGetPhone);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (count 0), so nothing here reacts to field changes.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): user
        flag 1 (0x2L): null
    flag mapping end*/
}
