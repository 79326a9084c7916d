package rendertheme;

import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import org.junit.Test;

public class BuiltinThemeTest {

    /** The theme is read from the app's own resources (here the test's osmarender/osmarender.xml). */
    @Test
    public void builtinThemeOpensFromTheAppsResources() throws Exception {
        try (InputStream in = BuiltinTheme.OSMARENDER.openStream()) {
            assertNotNull(in);
        }
    }
}
