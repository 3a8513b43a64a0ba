/*
 * Declares the binding for an item_device_info row: a public label and value text view, plus a
 * Parameter model kept for the concrete subclass to display. The inflate and bind factories all
 * resolve to R.layout.item_device_info. The non-deprecated ones forward to the deprecated ones
 * with DataBindingUtil's default component. setParameter is abstract, so pushing the model into
 * the views is left to the subclass.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.models.Parameter;

@SuppressWarnings("unchecked")
public abstract class ItemDeviceInfoBinding extends ViewDataBinding {
    /**
     * Holds the model last given to setParameter and returned by getParameter; it is null until
     * set.
     */
    @Bindable
    protected Parameter mParameter;
    @NonNull
    public final TextView deviceInfoLabel;
    @NonNull
    public final TextView deviceInfoValue;
    /**
     * _localFieldCount goes to ViewDataBinding unchanged; the two views are stored as handed in by
     * the subclass, already cast.
     */
    protected ItemDeviceInfoBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView deviceInfoLabel, TextView deviceInfoValue) {
        super( _bindingComponent, _root, _localFieldCount);
        this.deviceInfoLabel = deviceInfoLabel;
        this.deviceInfoValue = deviceInfoValue;
    }
    public abstract void setParameter(@Nullable Parameter Parameter);

    @Nullable
    public Parameter getParameter() {
        return mParameter;
    }
    @NonNull
    public static ItemDeviceInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Supplies the default component so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemDeviceInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // With attachToRoot true the inflated row is added to root; with false, root only supplies
        // layout parameters and may be null.
        return ViewDataBinding.<ItemDeviceInfoBinding>inflateInternal(inflater, R.layout.item_device_info, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemDeviceInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // A null parent and false mean the row is neither attached nor given parent layout
        // parameters; the caller must add it somewhere.
        return ViewDataBinding.<ItemDeviceInfoBinding>inflateInternal(inflater, R.layout.item_device_info, null, false, bindingComponent);
    }
    @NonNull
    public static ItemDeviceInfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemDeviceInfoBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view is expected to be the root of an inflated item_device_info layout; the result
        // is cast to this binding type.
        return (ItemDeviceInfoBinding)bind(bindingComponent, view, R.layout.item_device_info);
    }
}
