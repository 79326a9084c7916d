/*
 * Holder of route data with final fields: flag bits, a list of entries, a two-dimensional tile
 * grid and a default tile. Only code in this package can construct it.
 */
package app.model;

import app.data.Entry;
import app.data.Tile;

import java.util.List;

public class RouteGrid {
    public final byte flags;
    public final List<Entry> entries;
    public final Tile[][] grid;
    public final Tile defaultTile;

    RouteGrid(byte flags, List<Entry> entries, Tile[][] grid, Tile defaultTile) {
        this.flags = flags;
        this.entries = entries;
        this.grid = grid;
        this.defaultTile = defaultTile;
    }
}
