// Stand-in for AndroidX's AppCompatActivity, which no registry reachable here serves: the app's
// activities call only what android.app.Activity already has.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
