// Stand-in for the old support library's android.support.v4.app.Fragment, which Glide 3.7.0
// (com.github.bumptech.glide:glide, served) names in its Glide.with(...) overloads. The app runs
// on androidx, so no object is ever of this type; the class only has to exist for Glide's
// signatures and instanceof checks.
package android.support.v4.app;

public class Fragment {
}
