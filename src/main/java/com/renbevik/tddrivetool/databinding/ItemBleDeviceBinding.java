/*
 * Gives typed access to the views of the item_ble_device layout, a card showing one BLE device's
 * name, address and signal strength plus a delete button. It also holds the device those views
 * show. The static inflate and bind factories create instances. The overloads without a component
 * pass DataBindingUtil.getDefaultComponent() on to the overloads that take one. The subclass
 * supplies the located views and implements setDeviceList.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.models.BLEDevice;

/**
 * Abstract so the subclass decides how a BLEDevice reaches the texts. This class fixes only the
 * fields and the factories.
 */
public abstract class ItemBleDeviceBinding extends ViewDataBinding {
  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageButton delete;

  @NonNull
  public final TextView deviceAddress;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceStrength;

  /**
   * Holds a single BLEDevice, not a collection. It is null until setDeviceList runs, and
   * getDeviceList returns it as stored.
   */
  @Bindable
  protected BLEDevice mDeviceList;

  /**
   * Views arrive in this parameter order from the subclass's array slots. The three TextView
   * parameters must not be reordered.
   */
  protected ItemBleDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView cardView, ImageButton delete, TextView deviceAddress, TextView deviceName,
      TextView deviceStrength) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardView = cardView;
    this.delete = delete;
    this.deviceAddress = deviceAddress;
    this.deviceName = deviceName;
    this.deviceStrength = deviceStrength;
  }

  /**
   * The implementation stores the device, marks the binding dirty and requests a rebind. Null
   * blanks the three texts.
   */
  public abstract void setDeviceList(@Nullable BLEDevice deviceList);

  @Nullable
  public BLEDevice getDeviceList() {
    return mDeviceList;
  }

  @NonNull
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_ble_device, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_ble_device. attachToRoot decides whether the card is added to root or only
    // takes root's layout parameters.
    return ViewDataBinding.<ItemBleDeviceBinding>inflateInternal(inflater, R.layout.item_ble_device, root, attachToRoot, component);
  }

  @NonNull
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_ble_device, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false returns a detached card without parent-derived layout parameters.
    return ViewDataBinding.<ItemBleDeviceBinding>inflateInternal(inflater, R.layout.item_ble_device, null, false, component);
  }

  /**
   * Binds an existing view instead of inflating a new one.
   */
  public static ItemBleDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemBleDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view is the root of item_ble_device.
    return (ItemBleDeviceBinding)bind(component, view, R.layout.item_ble_device);
  }
}
