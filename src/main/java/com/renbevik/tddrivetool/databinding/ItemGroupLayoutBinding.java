/*
 * Declares the binding for an item_group_layout row that shows one GroupTB entity. It exposes
 * three LinearLayouts and three TextViews, with separate views for the group's name and
 * description. Each factory resolves to R.layout.item_group_layout. The non-deprecated inflate and
 * bind methods forward to the deprecated ones with DataBindingUtil's default component. setGroup
 * is abstract, so how the group reaches the views is left to the subclass.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.database.entity.GroupTB;

@SuppressWarnings("unchecked")
public abstract class ItemGroupLayoutBinding extends ViewDataBinding {
    /**
     * Holds the group last given to setGroup and returned by getGroup; it is null until set.
     */
    @Bindable
    protected GroupTB mGroup;
    @NonNull
    public final LinearLayout groupInfo;
    @NonNull
    public final TextView grpDescrView;
    @NonNull
    public final TextView grpNameView;
    @NonNull
    public final LinearLayout itemLayout;
    @NonNull
    public final LinearLayout paramRange;
    @NonNull
    public final TextView textView;
    /**
     * Stores the six views in the order received, so a subclass must pass them in this parameter
     * order with matching types; _localFieldCount goes to ViewDataBinding unchanged.
     */
    protected ItemGroupLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout groupInfo, TextView grpDescrView, TextView grpNameView, LinearLayout itemLayout, LinearLayout paramRange, TextView textView) {
        super( _bindingComponent, _root, _localFieldCount);
        this.groupInfo = groupInfo;
        this.grpDescrView = grpDescrView;
        this.grpNameView = grpNameView;
        this.itemLayout = itemLayout;
        this.paramRange = paramRange;
        this.textView = textView;
    }
    public abstract void setGroup(@Nullable GroupTB Group);

    @Nullable
    public GroupTB getGroup() {
        return mGroup;
    }
    @NonNull
    public static ItemGroupLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemGroupLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // attachToRoot true adds the inflated row to root; false uses root only for layout
        // parameters, and root may be null.
        return ViewDataBinding.<ItemGroupLayoutBinding>inflateInternal(inflater, R.layout.item_group_layout, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemGroupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemGroupLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With no parent, the row is returned unattached and without parent layout parameters; the
        // caller must add it to a container.
        return ViewDataBinding.<ItemGroupLayoutBinding>inflateInternal(inflater, R.layout.item_group_layout, null, false, bindingComponent);
    }
    @NonNull
    public static ItemGroupLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemGroupLayoutBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // Expects the root view of an inflated item_group_layout and casts the result to this
        // binding type.
        return (ItemGroupLayoutBinding)bind(bindingComponent, view, R.layout.item_group_layout);
    }
}
