// Stand-in for androidx.databinding:viewbinding (Google's Maven only): the interface that the view
// binding classes inside PowerMenu implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
