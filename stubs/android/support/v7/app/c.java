// Stand-in for the support library's activity base that the screens extend: an Activity, nothing more.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
