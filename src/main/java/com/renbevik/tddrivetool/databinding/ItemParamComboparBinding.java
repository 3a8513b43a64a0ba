/*
 * Turns an item_param_combopar layout into a binding object that owns the row's LinearLayout and
 * the ParamItemData it shows. Every inflate and bind helper ends in ViewDataBinding's
 * inflateInternal or bind with the item_param_combopar layout id, and the shorter overloads fill
 * in DataBindingUtil's default component. ItemParamComboparBindingImpl supplies setParamItem and
 * writes the item's texts into the row. A caller inflates or binds once, then calls setParamItem
 * whenever the row should show another item.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.ddfparserlibrary.dataModel.ParamItemData;
import com.renbevik.tddrivetool.R;

/**
 * Typed handle for the item_param_combopar layout: the row container and the ParamItemData it
 * shows.
 */
@SuppressWarnings("unchecked")
public abstract class ItemParamComboparBinding extends ViewDataBinding {
    /**
     * Written only through setParamItem; the subclass's executeBindings reads it when it rewrites
     * the texts.
     */
    @Bindable
    protected ParamItemData mParamItem;
    /**
     * The row itself. No binding expression writes to it, so callers set its click listener.
     */
    @NonNull
    public final LinearLayout paramItemLayout;
    /**
     * The subclass passes the views it has found by slot, and 0 as the local field count since it
     * watches no observable fields.
     */
    protected ItemParamComboparBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout paramItemLayout) {
        super( _bindingComponent, _root, _localFieldCount);
        this.paramItemLayout = paramItemLayout;
    }
    /**
     * Implementations store the item and schedule a rebind, so the texts change on a later pass,
     * not during this call.
     */
    public abstract void setParamItem(@Nullable ParamItemData ParamItem);

    /**
     * Null until setParamItem is called.
     */
    @Nullable
    public ParamItemData getParamItem() {
        return mParamItem;
    }
    /**
     * With attachToRoot false, root only supplies layout params and the caller must add the view.
     */
    @NonNull
    public static ItemParamComboparBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemParamComboparBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Both four-argument inflate paths end here, with the layout id fixed to
        // item_param_combopar.
        return ViewDataBinding.<ItemParamComboparBinding>inflateInternal(inflater, R.layout.item_param_combopar, root, attachToRoot, bindingComponent);
    }
    /**
     * No parent is given, so the root layout params from the layout file are not applied.
     */
    @NonNull
    public static ItemParamComboparBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemParamComboparBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        return ViewDataBinding.<ItemParamComboparBinding>inflateInternal(inflater, R.layout.item_param_combopar, null, false, bindingComponent);
    }
    /**
     * view must be the root of an item_param_combopar layout, because the result is cast to this
     * type.
     */
    @NonNull
    public static ItemParamComboparBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemParamComboparBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // ViewDataBinding.bind returns the general binding type, so this cast is where a view from
        // another layout fails.
        return (ItemParamComboparBinding)bind(bindingComponent, view, R.layout.item_param_combopar);
    }
}
