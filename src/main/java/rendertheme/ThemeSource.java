/*
 * A serializable theme location that can open its content stream.
 */
package rendertheme;

import java.io.InputStream;
import java.io.Serializable;

public interface ThemeSource extends Serializable {

    String getPath();

    InputStream openStream();
}
