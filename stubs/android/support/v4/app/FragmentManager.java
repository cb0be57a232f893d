// Stand-in for the old support library's android.support.v4.app.FragmentManager, which Glide 3.7.0
// (served) names in its RequestManagerRetriever. The app runs on androidx, so Glide never takes
// its support-library path; this class only has to exist for the class to load.
package android.support.v4.app;

public class FragmentManager {
}
