/*
 * Declares a callback that logs an event name with detail text, possibly throwing JSONException.
 */
package app.audio;

import org.json.JSONException;

public interface EventLogger {
    void logEvent(String event, String detail) throws JSONException;
}
