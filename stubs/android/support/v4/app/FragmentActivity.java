// Stand-in for the old support library's android.support.v4.app.FragmentActivity, which Glide
// 3.7.0 (served) names in its Glide.with(...) overloads. The app's activities are androidx ones,
// so Glide takes its android.app.Activity path; this class only has to exist.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
