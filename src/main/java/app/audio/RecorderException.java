/*
 * Checked exception whose message is also kept in reason and returned by getReason.
 */
package app.audio;

public final class RecorderException extends Exception {
    public final String reason;

    public RecorderException(String reason) {
        super(reason);
        this.reason = reason;
    }

    public final String getReason() {
        return this.reason;
    }
}
