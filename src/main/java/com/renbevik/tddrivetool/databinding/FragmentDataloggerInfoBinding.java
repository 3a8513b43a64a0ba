/*
 * Gives typed access to the views of the fragment_datalogger_info layout and holds the DataLogger
 * whose values those views show. Callers get an instance from the static inflate or bind
 * factories. The overloads without a component pass DataBindingUtil.getDefaultComponent() to the
 * overloads that take one, and those hand the layout id to ViewDataBinding. A concrete subclass
 * passes the located views to the constructor and implements setDataLogger. getDataLogger only
 * returns what that setter stored.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;

import model.DataLogger;

/**
 * Abstract because the subclass decides how a new DataLogger reaches the views. The base class
 * only declares the view fields and the factories.
 */
public abstract class FragmentDataloggerInfoBinding extends ViewDataBinding {
  @NonNull
  public final TextView condition1;

  @NonNull
  public final TextView condition2;

  @NonNull
  public final TextView days;

  /**
   * Typed as a plain View. The subclass only casts it from its slot and never sets text or clears
   * a tag on it.
   */
  @NonNull
  public final View devider1;

  /**
   * Like devider1, this view and judgiment2Pgr are only located by id. No DataLogger value is
   * written into either image.
   */
  @NonNull
  public final ImageView judgiment1Pgr;

  @NonNull
  public final ImageView judgiment2Pgr;

  @NonNull
  public final TextView level1;

  @NonNull
  public final TextView level2;

  @NonNull
  public final TextView minutes;

  @NonNull
  public final TextView pretriggerData;

  @NonNull
  public final TextView samplingTime;

  @NonNull
  public final TextView source1;

  @NonNull
  public final TextView source2;

  @NonNull
  public final TextView triggerOperator;

  /**
   * Null until setDataLogger runs, so getDataLogger returns null for a fresh binding.
   */
  @Bindable
  protected DataLogger mDataLogger;

  /**
   * Parameter order is fixed: the subclass passes views cast from array slots in exactly this
   * order, so reordering parameters silently swaps fields. _localFieldCount is the number of
   * observable fields the binding tracks, and the subclass passes 0.
   */
  protected FragmentDataloggerInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView condition1, TextView condition2, TextView days, View devider1,
      ImageView judgiment1Pgr, ImageView judgiment2Pgr, TextView level1, TextView level2,
      TextView minutes, TextView pretriggerData, TextView samplingTime, TextView source1,
      TextView source2, TextView triggerOperator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.condition1 = condition1;
    this.condition2 = condition2;
    this.days = days;
    this.devider1 = devider1;
    this.judgiment1Pgr = judgiment1Pgr;
    this.judgiment2Pgr = judgiment2Pgr;
    this.level1 = level1;
    this.level2 = level2;
    this.minutes = minutes;
    this.pretriggerData = pretriggerData;
    this.samplingTime = samplingTime;
    this.source1 = source1;
    this.source2 = source2;
    this.triggerOperator = triggerOperator;
  }

  /**
   * The implementation stores the argument, marks the binding dirty and asks for a rebind. Null is
   * allowed and clears the bound texts on the next pass.
   */
  public abstract void setDataLogger(@Nullable DataLogger dataLogger);

  @Nullable
  public DataLogger getDataLogger() {
    return mDataLogger;
  }

  @NonNull
  public static FragmentDataloggerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the app-wide default component, which may be null if none was registered.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_datalogger_info, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static FragmentDataloggerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates fragment_datalogger_info into root. attachToRoot decides whether
    // the new view is added to root or only gets root's layout parameters.
    return ViewDataBinding.<FragmentDataloggerInfoBinding>inflateInternal(inflater, R.layout.fragment_datalogger_info, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDataloggerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_datalogger_info, null, false, component)
   */
  @NonNull
  @Deprecated
  public static FragmentDataloggerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the inflated root is detached and its layout parameters
    // are not resolved against any parent.
    return ViewDataBinding.<FragmentDataloggerInfoBinding>inflateInternal(inflater, R.layout.fragment_datalogger_info, null, false, component);
  }

  /**
   * Binds an already-inflated view instead of inflating a new one.
   */
  public static FragmentDataloggerInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static FragmentDataloggerInfoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only if view is the root of fragment_datalogger_info, since the layout id
    // selects which binding class is created.
    return (FragmentDataloggerInfoBinding)bind(component, view, R.layout.fragment_datalogger_info);
  }
}
