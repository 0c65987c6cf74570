package androidx.databinding;

/** The app's binding component, which the data binding compiler would generate: the app binds no adapters. */
public interface DataBindingComponent {
}
