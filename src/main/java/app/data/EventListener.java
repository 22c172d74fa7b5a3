/*
 * Declares a listener that takes coded records, exposes a Report delegate and flushes.
 */
package app.data;

import metrics.EventRecord;

import metrics.Report;

public interface EventListener {
    Report getDelegate();

    void onRecord(long value, EventRecord.Code eventCode, String message);

    void flush();
}
