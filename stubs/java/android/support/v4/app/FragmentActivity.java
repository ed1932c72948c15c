// Stand-in: an empty class under the old support library's name, which Glide 3.8.0's
// Glide.with(FragmentActivity) overload names; the support library itself is not used by this app.
package android.support.v4.app;

public class FragmentActivity {
}
