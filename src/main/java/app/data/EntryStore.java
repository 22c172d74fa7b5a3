/*
 * Declares a closeable store of Event entries, with lookup, counting, insertion returning a long,
 * timestamp updates, bulk removal and update, and a query returning a WebAppBridge.
 */
package app.data;

import model.Event;

import model.Query;

import java.io.Closeable;

public interface EntryStore extends Closeable {
    boolean contains(Event event);

    int count();

    long insert(Event event);

    Iterable getAll();

    void updateTimestamp(Event event, long endMs);

    void removeAll(Iterable ids);

    Iterable findAll(Event event);

    WebAppBridge query(Event query, Query events);

    void updateAll(Iterable webAppBridge);
}
