/*
 * Measures how many hops away a host is by running the system ping command with an increasing TTL
 * until a reply arrives. probe calls the static three-argument ping, which builds a command line
 * for runProcess, and searches the printed text for a received count. A "Time to live exceeded"
 * line means the TTL was too low, so the next TTL is tried. Any other outcome is thrown as a
 * ProbeException subclass. The instance ping variants also go through runProcess, but probe does
 * not use them.
 */
package tw.com.fensavia.streaminglib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HopProbe {

    public final static String TAG = "HopProbe";

    /**
     * Passes 1 as the -w value for each ping.
     */
    public static int probe(final String ip, final int maxTTL) throws ProbeException {
        return probe(ip, maxTTL, 1);
    }

    public static int probe(final String ip, final int maxTTL, final int timeout) throws ProbeException {
        int retval = -1;
        // With maxTTL 5, if TTL 1 and 2 print "Time to live exceeded" and TTL 3 reports 1
        // received, the method returns 3.
        for (int ttl = 1; (ttl <= maxTTL); ttl++) {
            final String result = ping(ip, ttl, timeout);
            final Pattern pattern = Pattern.compile("(\\d+) received");
            final Matcher matcher = pattern.matcher(result);
            try {
                // A count of 0 falls through to the checks below, and 0 without the TTL-exceeded
                // text throws TimeoutException.
                if (matcher.find() && Integer.parseInt(matcher.group(1)) > 0) {
                    retval = ttl;
                    break;
                } else if (!result.contains("Time to live exceeded")) {
                    throw new TimeoutException("Timeout on #" + ttl + " hop");
                } else if (ttl == maxTTL) {
                    // Reaching maxTTL while replies still say TTL exceeded throws, rather than
                    // returning -1.
                    throw new TTLExceededException("Max TTL too small");
                }
            } catch (final NumberFormatException e) {
                // The group is all digits, so parsing fails only on a count too large for an int;
                // probing then stops and -1 is returned.
                break;
            }
        }
        // -1 is also returned when maxTTL is below 1, because the loop never runs.
        return retval;
    }

    public static class ProbeException extends Exception {
        private static final long serialVersionUID = 5338569729886447588L;

        public ProbeException() {
        }

        public ProbeException(final String detail) {
            super(detail);
        }
    }

    public static class TTLExceededException extends ProbeException {
        private static final long serialVersionUID = -6081936852535349476L;

        public TTLExceededException() {
        }

        public TTLExceededException(final String detail) {
            super(detail);
        }
    }

    public static class TimeoutException extends ProbeException {
        private static final long serialVersionUID = -2441414448769694939L;

        public TimeoutException() {
        }

        public TimeoutException(final String detail) {
            super(detail);
        }
    }

    public String ping(final String ip) {
        return runProcess("ping -c 1 " + ip);
    }

    public String ping(final String ip, final int ttl) {
        return runProcess("ping -c 1 -t " + ttl + " " + ip);
    }

    public static String ping(final String ip, final int ttl, final int timeout) {
        return runProcess("ping -c 1 -t " + ttl + " -w " + timeout + " " + ip);
    }

    public String ping(final String ip, final String options) {
        return runProcess("ping " + options + " " + ip);
    }

    /**
     * Reads the process's standard output in 4096-char blocks until end of stream and returns it
     * as one string. Standard error is not read, and the process is not waited for. An IOException
     * from starting or reading the process yields an empty string.
     */
    private static String runProcess(final String process) {
        String retval = "";

        try {
            final Process exec = Runtime.getRuntime().exec(process);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            final char[] data = new char[4096];
            final StringBuffer buffer = new StringBuffer();
            int i;
            while ((i = reader.read(data)) > 0) {
                buffer.append(data, 0, i);
            }
            reader.close();
            retval = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retval;
    }
}
