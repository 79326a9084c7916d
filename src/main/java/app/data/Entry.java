package app.data;

/**
 * An entry of an app.model.RouteGrid. The grid only holds entries; nothing reads one yet.
 */
public class Entry {
}
