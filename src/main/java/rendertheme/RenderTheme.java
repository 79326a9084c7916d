/*
 * Theme contract: loads path data from a stream, gives colours for background choices and names,
 * and exposes a Painter.
 */
package rendertheme;

import app.paint.Painter;
import app.paint.PathData;

import java.io.InputStream;

public interface RenderTheme  {
   
    public enum Background {BLACK, CYAN, TRANSPARENT, WHITE };

    Painter getFileStream();
    
    int getColor(RenderTheme.Background background);
    
    PathData load(InputStream inputStream);

    int getColorValue(String color);

}
