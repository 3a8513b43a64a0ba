/*
 * Routes DataBindingUtil's binding lookups to the app's generated mapper by adding it to the
 * merged mapper's list.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates on first use. It merges the app's own mapper, which in
 * turn lists the base adapters mapper as a dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.renbevik.tddrivetool.DataBinderMapperImpl());
  }
}
