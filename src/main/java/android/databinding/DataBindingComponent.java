package android.databinding;

/**
 * The app's data-binding component, which data binding's code generator writes for each app. The
 * app has no binding adapters with instance methods, so it has no members.
 */
public interface DataBindingComponent {
}
