/*
 * A Writer that sends text to the Android debug log one line at a time. Characters collect in the
 * buffer, each newline logs them under the tag, and flush or close logs any unfinished line.
 */
package app.util;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {
	private StringBuilder buffer = new StringBuilder(128);
	private final String tag;

	public LogWriter(String tag) {
		this.tag = tag;
	}

	private void flushLine() {
		// An empty buffer logs nothing, so "a\n\nb" logs only "a" and keeps "b" until the next
		// newline or flush.
		if (buffer.length() > 0) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void close() {
		flushLine();
	}

	@Override
	public void flush() {
		flushLine();
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		int i = 0;
		while (i < len) {
			char c = cbuf[off + i];
			if (c == '\n') {
				flushLine();
			} else {
				buffer.append(c);
			}
			i++;
		}
	}
}
