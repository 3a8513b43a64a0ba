/*
 * Gives typed access to the views of the fragment_settings_user layout: four editable fields,
 * their labels, the asterisk marks, and clear and submit buttons. It also holds the UserInfo those
 * fields show. Callers create it through the static inflate or bind factories. The overloads
 * without a component supply DataBindingUtil.getDefaultComponent() and delegate to the overloads
 * that take one. The subclass passes the located views to the constructor and implements setUser,
 * and getUser returns what that setter stored.
 */
package com.renbevik.tddrivetool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.R;
import com.renbevik.tddrivetool.models.UserInfo;

/**
 * Abstract so the subclass can decide how UserInfo values reach the EditTexts. This class fixes
 * only the view fields and the factories.
 */
public abstract class FragmentSettingsUserBinding extends ViewDataBinding {
  @NonNull
  public final TextView astCompany;

  @NonNull
  public final TextView astContact;

  @NonNull
  public final Button clear;

  @NonNull
  public final EditText company;

  @NonNull
  public final TextView companyLabel;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView emailLabel;

  @NonNull
  public final EditText fullName;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final EditText phone;

  @NonNull
  public final TextView phoneLabel;

  @NonNull
  public final Button submit;

  /**
   * Null until setUser runs, so getUser returns null for a fresh binding.
   */
  @Bindable
  protected UserInfo mUser;

  /**
   * The subclass passes views cast from array slots in exactly this parameter order. Swapping two
   * parameters of the same type would compile and silently swap the fields.
   */
  protected FragmentSettingsUserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView astCompany, TextView astContact, Button clear, EditText company,
      TextView companyLabel, EditText email, TextView emailLabel, EditText fullName,
      TextView nameLabel, EditText phone, TextView phoneLabel, Button submit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.astCompany = astCompany;
    this.astContact = astContact;
    this.clear = clear;
    this.company = company;
    this.companyLabel = companyLabel;
    this.email = email;
    this.emailLabel = emailLabel;
    this.fullName = fullName;
    this.nameLabel = nameLabel;
    this.phone = phone;
    this.phoneLabel = phoneLabel;
    this.submit = submit;
  }

  /**
   * The implementation stores the argument, marks the binding dirty and requests a rebind. Null
   * clears the four fields on the next pass.
   */
  public abstract void setUser(@Nullable UserInfo user);

  @Nullable
  public UserInfo getUser() {
    return mUser;
  }

  @NonNull
  public static FragmentSettingsUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component, which may be null if none was registered.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_settings_user, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static FragmentSettingsUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates fragment_settings_user. attachToRoot decides whether the result is added to root or
    // only takes root's layout parameters.
    return ViewDataBinding.<FragmentSettingsUserBinding>inflateInternal(inflater, R.layout.fragment_settings_user, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSettingsUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_settings_user, null, false, component)
   */
  @NonNull
  @Deprecated
  public static FragmentSettingsUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false give a detached root whose layout parameters are not resolved
    // against a parent.
    return ViewDataBinding.<FragmentSettingsUserBinding>inflateInternal(inflater, R.layout.fragment_settings_user, null, false, component);
  }

  /**
   * Binds an existing view instead of inflating a new one.
   */
  public static FragmentSettingsUserBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static FragmentSettingsUserBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if view is the root of fragment_settings_user, because the layout id
    // decides which binding class is made.
    return (FragmentSettingsUserBinding)bind(component, view, R.layout.fragment_settings_user);
  }
}
