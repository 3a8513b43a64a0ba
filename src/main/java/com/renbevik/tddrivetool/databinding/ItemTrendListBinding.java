/*
 * Gives code an item_trend_list row as one binding object holding the row's views and the
 * ParamFile variable. The inflate and bind helpers all hand the item_trend_list layout id to
 * ViewDataBinding, and the shorter overloads add DataBindingUtil's default component.
 * ItemTrendListBindingImpl supplies setParamFile and fills the two texts from the file.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.models.ParamFile;

/**
 * Typed handle for the item_trend_list layout: a name text, a row container, an options button and
 * the ParamFile shown.
 */
@SuppressWarnings("unchecked")
public abstract class ItemTrendListBinding extends ViewDataBinding {
    /**
     * Set only through setParamFile; read by the subclass on each rebind.
     */
    @Bindable
    protected ParamFile mParamFile;
    /**
     * Rewritten from the ParamFile's fileName on every pass, so text set on it directly is
     * replaced at the next rebind.
     */
    @NonNull
    public final TextView colFilename;
    /**
     * fileItem and fileOptions are found by id only. No binding expression writes to them, so
     * callers set their listeners.
     */
    @NonNull
    public final LinearLayout fileItem;
    @NonNull
    public final ImageButton fileOptions;
    /**
     * The views come in already found by the subclass: colFilename from its tag slot, fileItem and
     * fileOptions by id.
     */
    protected ItemTrendListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView colFilename, LinearLayout fileItem, ImageButton fileOptions) {
        super( _bindingComponent, _root, _localFieldCount);
        this.colFilename = colFilename;
        this.fileItem = fileItem;
        this.fileOptions = fileOptions;
    }
    /**
     * Implementations store the file and schedule a rebind rather than updating the views at once.
     */
    public abstract void setParamFile(@Nullable ParamFile ParamFile);

    /**
     * Null until setParamFile is called.
     */
    @Nullable
    public ParamFile getParamFile() {
        return mParamFile;
    }
    /**
     * With attachToRoot false, root only supplies layout params and the caller must add the view.
     */
    @NonNull
    public static ItemTrendListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemTrendListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // All four-argument inflate overloads end here, with the layout id fixed to
        // item_trend_list.
        return ViewDataBinding.<ItemTrendListBinding>inflateInternal(inflater, R.layout.item_trend_list, root, attachToRoot, bindingComponent);
    }
    /**
     * No parent is given, so the root layout params from the layout file are not applied.
     */
    @NonNull
    public static ItemTrendListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemTrendListBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        return ViewDataBinding.<ItemTrendListBinding>inflateInternal(inflater, R.layout.item_trend_list, null, false, bindingComponent);
    }
    /**
     * view must be the root of an item_trend_list layout, because the result is cast to this type.
     */
    @NonNull
    public static ItemTrendListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemTrendListBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        return (ItemTrendListBinding)bind(bindingComponent, view, R.layout.item_trend_list);
    }
}
