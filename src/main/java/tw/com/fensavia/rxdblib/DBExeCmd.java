/*
 * Runs the command in args with standard error merged into standard output, copies everything it
 * prints into a buffer until the stream ends, then waits for the process. On any exception it logs
 * it and returns whatever text was read so far, possibly empty.
 */
package tw.com.fensavia.rxdblib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs a shell command such as chmod and returns what it printed.
 */
public class DBExeCmd {
	private static final String TAG = "DBExeCmd";

	public static String exec(String[] args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			process.waitFor();
		} catch (Exception e) {
			Log.e(TAG, "exec failed", e);
		}
		return out.toString();
	}
}
