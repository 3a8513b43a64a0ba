/*
 * Maps ten layout resource ids and their root view tags to binding classes. getDataBinder turns a
 * resource id into a local code through INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag
 * against the one string expected for that layout, and then either builds the matching binding or
 * throws. getLayoutId maps a tag string back to a resource id, and convertBrIdToString maps BR ids
 * back to property names. Both reverse tables sit in nested holder classes whose static blocks run
 * on first use. Unknown ids or tags give null or 0 rather than an exception.
 */
package com.renbevik.tddrivetool;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renbevik.tddrivetool.databinding.FragmentDataloggerInfoBindingImpl;
import com.renbevik.tddrivetool.databinding.FragmentSettingsUserBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemBleDeviceBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemDashboardCardBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemDeviceInfoBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemDocumentsBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemFileListBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemGroupLayoutBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemParamComboparBindingImpl;
import com.renbevik.tddrivetool.databinding.ItemTrendListBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes run from 1 to 10 and must stay positive and distinct, because getDataBinder treats
   * 0 as a layout this mapper does not handle. SparseIntArray returns 0 for a missing key.
   */
  private static final int LAYOUT_FRAGMENTDATALOGGERINFO = 1;

  private static final int LAYOUT_FRAGMENTSETTINGSUSER = 2;

  private static final int LAYOUT_ITEMBLEDEVICE = 3;

  private static final int LAYOUT_ITEMDASHBOARDCARD = 4;

  private static final int LAYOUT_ITEMDEVICEINFO = 5;

  private static final int LAYOUT_ITEMDOCUMENTS = 6;

  private static final int LAYOUT_ITEMFILELIST = 7;

  private static final int LAYOUT_ITEMGROUPLAYOUT = 8;

  private static final int LAYOUT_ITEMPARAMCOMBOPAR = 9;

  private static final int LAYOUT_ITEMTRENDLIST = 10;

  /**
   * Keyed by resource id, valued by local code; filled once by the static block below when this
   * class loads.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(10);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_datalogger_info, LAYOUT_FRAGMENTDATALOGGERINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings_user, LAYOUT_FRAGMENTSETTINGSUSER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_ble_device, LAYOUT_ITEMBLEDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dashboard_card, LAYOUT_ITEMDASHBOARDCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_device_info, LAYOUT_ITEMDEVICEINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_documents, LAYOUT_ITEMDOCUMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_file_list, LAYOUT_ITEMFILELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_group_layout, LAYOUT_ITEMGROUPLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_param_combopar, LAYOUT_ITEMPARAMCOMBOPAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_trend_list, LAYOUT_ITEMTRENDLIST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an id that was never put, so a layout missing from the
    // table skips the switch and reaches the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A view with no tag can't be matched to a layout, so it fails with an exception rather than
      // returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag string. For example, R.layout.item_ble_device gives code
      // 3, and only the tag "layout/item_ble_device_0" builds ItemBleDeviceBindingImpl; any other
      // tag throws IllegalArgumentException naming the layout.
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTDATALOGGERINFO: {
          // Calling equals on the literal means a tag that is not a String just fails the
          // comparison instead of causing a cast error.
          if ("layout/fragment_datalogger_info_0".equals(tag)) {
            return new FragmentDataloggerInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_datalogger_info is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGSUSER: {
          if ("layout/fragment_settings_user_0".equals(tag)) {
            return new FragmentSettingsUserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings_user is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBLEDEVICE: {
          if ("layout/item_ble_device_0".equals(tag)) {
            return new ItemBleDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_ble_device is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDASHBOARDCARD: {
          if ("layout/item_dashboard_card_0".equals(tag)) {
            return new ItemDashboardCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_dashboard_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDEVICEINFO: {
          if ("layout/item_device_info_0".equals(tag)) {
            return new ItemDeviceInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_device_info is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDOCUMENTS: {
          if ("layout/item_documents_0".equals(tag)) {
            return new ItemDocumentsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_documents is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFILELIST: {
          if ("layout/item_file_list_0".equals(tag)) {
            return new ItemFileListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_file_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGROUPLAYOUT: {
          if ("layout/item_group_layout_0".equals(tag)) {
            return new ItemGroupLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_group_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPARAMCOMBOPAR: {
          if ("layout/item_param_combopar_0".equals(tag)) {
            return new ItemParamComboparBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_param_combopar is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTRENDLIST: {
          if ("layout/item_trend_list_0".equals(tag)) {
            return new ItemTrendListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_trend_list is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids with no local code.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Even for a known layout, this overload only checks that the first view has a tag and then
    // returns null in every case; it never builds a binding from several views.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value returned for a tag with no entry.
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup runs its static block, so the tag table is built on
    // the first getLayoutId call rather than when this class loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // HashMap returns null for a missing key; the check turns that into 0 instead of letting
    // unboxing throw a NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id with no entry, such as 8 or -1, and that null is
    // returned unchanged; id 0 gives "_all".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A capacity of 1 fits the single dependency added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Reverse of BR: keys 0 to 7 must match the BR constants, or convertBrIdToString reports the
   * wrong property name for an id.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(9);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "paramItem");
      sKeys.put(2, "device_list");
      sKeys.put(3, "dataLogger");
      sKeys.put(4, "parameter");
      sKeys.put(5, "paramFile");
      sKeys.put(6, "user");
      sKeys.put(7, "group");
    }
  }

  /**
   * Maps tag strings to resource ids. Each key must equal the tag tested in the matching
   * getDataBinder case, so both places change together when a layout is added or renamed.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(10);

    static {
      sKeys.put("layout/fragment_datalogger_info_0", com.renbevik.tddrivetool.R.layout.fragment_datalogger_info);
      sKeys.put("layout/fragment_settings_user_0", com.renbevik.tddrivetool.R.layout.fragment_settings_user);
      sKeys.put("layout/item_ble_device_0", com.renbevik.tddrivetool.R.layout.item_ble_device);
      sKeys.put("layout/item_dashboard_card_0", com.renbevik.tddrivetool.R.layout.item_dashboard_card);
      sKeys.put("layout/item_device_info_0", com.renbevik.tddrivetool.R.layout.item_device_info);
      sKeys.put("layout/item_documents_0", com.renbevik.tddrivetool.R.layout.item_documents);
      sKeys.put("layout/item_file_list_0", com.renbevik.tddrivetool.R.layout.item_file_list);
      sKeys.put("layout/item_group_layout_0", com.renbevik.tddrivetool.R.layout.item_group_layout);
      sKeys.put("layout/item_param_combopar_0", com.renbevik.tddrivetool.R.layout.item_param_combopar);
      sKeys.put("layout/item_trend_list_0", com.renbevik.tddrivetool.R.layout.item_trend_list);
    }
  }
}
