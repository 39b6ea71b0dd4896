/*
 * Connection modes plus an ordinal lookup, where get(2) gives TCP and a negative or too-large
 * ordinal such as 6 gives Error.
 */
package tw.com.fensavia.streaminglib;

public enum ConnectionMode {
    Error, None, TCP, UDP, Server, Relay;

    private static final ConnectionMode[] values = values();

    public static ConnectionMode get(final int ordinal) {
        ConnectionMode mode;
        try {
            mode = values[ordinal];
        } catch (final ArrayIndexOutOfBoundsException e) {
            mode = Error;
        }
        return mode;
    }
}
