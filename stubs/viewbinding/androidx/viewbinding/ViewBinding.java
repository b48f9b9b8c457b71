// Stand-in for androidx.viewbinding.ViewBinding (the registry serves no viewbinding artifact):
// the one interface that generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
