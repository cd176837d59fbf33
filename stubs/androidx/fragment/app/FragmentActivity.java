// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment, which play-services-basement
// brings on a phone and which is not on the class path here). Play services' tasks check whether the
// activity a listener is bound to is one (LifecycleActivity); the host activities here are plain
// Activities, so only the type is needed and the plain-Activity path runs.
package androidx.fragment.app;

/**
 * Empty here; the androidx class extends ComponentActivity rather than Activity directly.
 */
public class FragmentActivity extends android.app.Activity {
}
