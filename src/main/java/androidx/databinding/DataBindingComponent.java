package androidx.databinding;

/**
 * The component interface the data-binding compiler generates for the app. The layouts use only
 * static binding adapters, so it declares no getters; ViewDataBinding and the mappers take it as a
 * type.
 */
public interface DataBindingComponent {
}
