/*
 * Callback contract through which rendering hands styles, layer boundaries and line, area, circle,
 * path, node and text draw requests, along with their Painter objects, to an implementing
 * renderer.
 */
package rendertheme;

import app.paint.Painter;
import app.paint.PathData;

public interface RenderCallback  {

    void setStyle(PathData style, boolean textKey, boolean isOverlay);

    void drawLine(String src, float strokeWidth, Painter stroke, Painter labelStroke);

    void drawArea(String src, float zoomLevel, Painter fill, Painter labelStroke);

    void drawCircle(float x, Painter fill, Painter stroke, int radius);

    void drawPath(Painter fill, Painter stroke, int symbol);

    void drawNode(Painter source, int color);

    void beginLayer(PathData style);

    void endLayer(PathData style);

    void drawText(String labelText, Painter labelStyle, Painter shieldStyle);
}
