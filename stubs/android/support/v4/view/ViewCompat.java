// Stand-in for the one support-v4 ViewCompat member hellocharts calls (no registry here serves
// support-v4): hands on to the framework's View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
