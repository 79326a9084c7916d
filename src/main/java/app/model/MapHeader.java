/*
 * Package-private holder of map header values: file size, creation time, latitude and longitude
 * bounds, version, tile size, offsets and a debug flag.
 */
package app.model;

class MapHeader {
    long fileSize;
    long creationTime;
    long minLatitude;
    long minLongitude;
    int version;
    int tileSize;
    long maxLatitude;
    long maxLongitude;
    long indexOffset;
    long mapOffset;
    boolean hasDebugInfo;
}
