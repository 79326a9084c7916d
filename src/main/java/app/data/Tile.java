package app.data;

/**
 * A cell of an app.model.RouteGrid. The grid only holds tiles; nothing reads one yet.
 */
public class Tile {
}
