/*
 * Gives typed access to the views of the item_dashboard_card layout: a card with title, value and
 * unit texts, a favourite toggle, a handle image, and an overlay with cancel, delete and replace
 * buttons. It also holds the Parameter the card is bound to. The static inflate and bind factories
 * create instances. The overloads without a component pass DataBindingUtil.getDefaultComponent()
 * to the overloads that take one. A subclass supplies the located views and implements
 * setParameter, and getParameter returns the stored field.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.models.Parameter;

/**
 * Abstract, so the code that puts Parameter values into these views lives in a subclass. This
 * class holds only the view references and the factories.
 */
public abstract class ItemDashboardCardBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton buttonCancel;

  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final Button buttonReplace;

  @NonNull
  public final CardView card1;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView cardUnit;

  @NonNull
  public final TextView cardValue;

  @NonNull
  public final ToggleButton favButton;

  @NonNull
  public final AppCompatImageView handle;

  @NonNull
  public final LinearLayout layoutValue;

  @NonNull
  public final RelativeLayout overlayCard;

  /**
   * Null until setParameter is called, so getParameter returns null for a new binding.
   */
  @Bindable
  protected Parameter mParameter;

  /**
   * Views arrive in this fixed order. Several parameters share a type (two Buttons, three
   * TextViews), so a reorder would compile yet swap fields.
   */
  protected ItemDashboardCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton buttonCancel, Button buttonDelete, Button buttonReplace, CardView card1,
      TextView cardTitle, TextView cardUnit, TextView cardValue, ToggleButton favButton,
      AppCompatImageView handle, LinearLayout layoutValue, RelativeLayout overlayCard) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonCancel = buttonCancel;
    this.buttonDelete = buttonDelete;
    this.buttonReplace = buttonReplace;
    this.card1 = card1;
    this.cardTitle = cardTitle;
    this.cardUnit = cardUnit;
    this.cardValue = cardValue;
    this.favButton = favButton;
    this.handle = handle;
    this.layoutValue = layoutValue;
    this.overlayCard = overlayCard;
  }

  /**
   * Subclasses store the Parameter here and decide when the views are refreshed. Null is an
   * accepted argument.
   */
  public abstract void setParameter(@Nullable Parameter parameter);

  @Nullable
  public Parameter getParameter() {
    return mParameter;
  }

  @NonNull
  public static ItemDashboardCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component, which may be null if none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_dashboard_card, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemDashboardCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_dashboard_card. attachToRoot decides whether the card is added to root or only
    // takes its layout parameters.
    return ViewDataBinding.<ItemDashboardCardBinding>inflateInternal(inflater, R.layout.item_dashboard_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemDashboardCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_dashboard_card, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemDashboardCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false returns a detached card without parent-derived layout parameters.
    return ViewDataBinding.<ItemDashboardCardBinding>inflateInternal(inflater, R.layout.item_dashboard_card, null, false, component);
  }

  /**
   * Binds an already-inflated view rather than creating one.
   */
  public static ItemDashboardCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemDashboardCardBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if view is the root of item_dashboard_card, since the layout id chooses
    // the binding class.
    return (ItemDashboardCardBinding)bind(component, view, R.layout.item_dashboard_card);
  }
}
