/*
 * Declares the binding for an item_documents row that shows one ParamFile: a filename text view, a
 * handle image, an options button and an inner LinearLayout. Each factory resolves to
 * R.layout.item_documents. The non-deprecated inflate and bind methods forward to the deprecated
 * ones with DataBindingUtil's default component. setParamFile is abstract, so writing the model
 * into the views is left to the subclass.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.models.ParamFile;

@SuppressWarnings("unchecked")
public abstract class ItemDocumentsBinding extends ViewDataBinding {
    /**
     * Holds the file model last given to setParamFile, returned by getParamFile; it is null until
     * set.
     */
    @Bindable
    protected ParamFile mParamFile;
    @NonNull
    public final TextView colFilename;
    @NonNull
    public final AppCompatImageView docHandle;
    @NonNull
    public final ImageButton docOptions;
    @NonNull
    public final LinearLayout fileItem;
    /**
     * The four views are stored as handed in, already cast by the subclass; _localFieldCount goes
     * to ViewDataBinding unchanged.
     */
    protected ItemDocumentsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView colFilename, AppCompatImageView docHandle, ImageButton docOptions, LinearLayout fileItem) {
        super( _bindingComponent, _root, _localFieldCount);
        this.colFilename = colFilename;
        this.docHandle = docHandle;
        this.docOptions = docOptions;
        this.fileItem = fileItem;
    }
    public abstract void setParamFile(@Nullable ParamFile ParamFile);

    @Nullable
    public ParamFile getParamFile() {
        return mParamFile;
    }
    @NonNull
    public static ItemDocumentsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemDocumentsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // attachToRoot true adds the row to root; false uses root only for layout parameters, and
        // root may be null.
        return ViewDataBinding.<ItemDocumentsBinding>inflateInternal(inflater, R.layout.item_documents, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemDocumentsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemDocumentsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With no parent, the row is returned unattached and without parent layout parameters.
        return ViewDataBinding.<ItemDocumentsBinding>inflateInternal(inflater, R.layout.item_documents, null, false, bindingComponent);
    }
    @NonNull
    public static ItemDocumentsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemDocumentsBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // Expects the root view of an inflated item_documents layout and casts the result to this
        // binding type.
        return (ItemDocumentsBinding)bind(bindingComponent, view, R.layout.item_documents);
    }
}
