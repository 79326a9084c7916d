package testsupport;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow selects no tab when the first one is added; a device's TabHost
 * does, and EditorActivity and PlaySummaryActivity add their first tab's fragment then. These
 * empty shadows leave TabHost and TabSpec to their own code. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
