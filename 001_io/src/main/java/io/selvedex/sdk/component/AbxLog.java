/*
 * Routes SDK log messages to an optional observer and, only while QA mode is on, to Android logcat
 * under the tag "abxrm". Every level method notifies the observer first, then returns unless
 * qaMode is set, then passes the message to logChunked, which splits it into pieces of at most
 * 4000 characters for writeLog. The exception overloads first build their text with
 * getMessageWithThrowable, which adds the current thread name and a stack trace. qaMode and
 * logObserver are shared static state, set by setQAMode, checkDebugAppInstalled and
 * setLogObserver.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.utils.CommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class AbxLog {

	/**
	 * Shared switch read by every level method; while false, messages reach only the observer and
	 * never logcat.
	 */
	public static boolean qaMode = false;
	public static final int MAX_LOG_LENGTH = 20000;
	/**
	 * Receives every message at every level whether or not QA mode is on; null means nobody is
	 * notified.
	 */
	public static IPairObserver<Integer, String> logObserver;

	public static void setQAMode(boolean enabled) {
		qaMode = enabled;
	}

	/**
	 * Sets QA mode from whether one specific debug package is installed; getApplicationInfo throws
	 * when it is absent, and any exception counts as not found, so this overwrites any earlier
	 * setQAMode value.
	 */
	public static void checkDebugAppInstalled(Context context) {
		boolean found;

		try {
			context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
			found = true;
		} catch (Exception e) {
			found = false;
		}

		qaMode = found;

		if (qaMode) {
			d("QA MODE!", true);
		}
	}

	public static void v(String message, boolean qaModeOnly) {
		// The observer is notified before the QA check, so it sees the message even when logcat
		// output is suppressed.
		notifyObserver(Log.VERBOSE, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.VERBOSE);
	}

	public static void d(String message, boolean qaModeOnly) {
		notifyObserver(Log.DEBUG, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.DEBUG);
	}

	public static void i(String message, boolean qaModeOnly) {
		notifyObserver(Log.INFO, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.INFO);
	}

	public static void w(String message, boolean qaModeOnly) {
		notifyObserver(Log.WARN, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.WARN);
	}

	public static void w(Exception exception, boolean qaModeOnly) {
		// With a null message, getMessageWithThrowable returns just the thread part and the stack
		// trace.
		String message = getMessageWithThrowable(null, exception);
		notifyObserver(Log.WARN, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.WARN);
	}

	public static void w(String message, Exception exception, boolean qaModeOnly) {
		message = getMessageWithThrowable(message, exception);
		notifyObserver(Log.WARN, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.WARN);
	}

	public static void e(String message, boolean qaModeOnly) {
		notifyObserver(Log.ERROR, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.ERROR);
	}

	public static void e(Exception exception, boolean qaModeOnly) {
		String message = getMessageWithThrowable(null, exception);
		notifyObserver(Log.ERROR, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.ERROR);
	}

	public static void e(String message, Exception exception, boolean qaModeOnly) {
		message = getMessageWithThrowable(message, exception);
		notifyObserver(Log.ERROR, message);

		if (!qaMode) {
			return;
		}

		String logTag = "abxrm";

		logChunked(logTag, message, Log.ERROR);
	}

	// Writes the message in pieces of at most 4000 characters
	public static void logChunked(String tag, String message, int logLevel) {
		// Recurses on the remainder, so a 9000-character message is written as 4000, 4000 and 1000
		// characters in order; an empty message is written once as an empty string.
		if (message.length() > 4000) {
			writeLog(tag, message.substring(0, 4000), logLevel);
			logChunked(tag, message.substring(4000), logLevel);
		} else {
			writeLog(tag, message, logLevel);
		}
	}

	/**
	 * Maps an android.util.Log level constant to the matching call; any other value matches no
	 * case and writes nothing.
	 */
	public static void writeLog(String tag, String message, int logLevel) {
		switch (logLevel) {
			case Log.ASSERT: {
				Log.wtf(tag, message);
				break;
			}
			case Log.ERROR: {
				Log.e(tag, message);
				break;
			}
			case Log.WARN: {
				Log.w(tag, message);
				break;
			}
			case Log.INFO: {
				Log.i(tag, message);
				break;
			}
			case Log.DEBUG: {
				Log.d(tag, message);
				break;
			}
			case Log.VERBOSE: {
				Log.v(tag, message);
				break;
			}
		}
	}

	public static void setLogObserver(IPairObserver<Integer, String> observer) {
		logObserver = observer;
	}

	public static void notifyObserver(Integer logLevel, String message) {
		if (logObserver != null) {
			logObserver.update(logLevel, message);
		}
	}


	/**
	 * Walks the whole cause chain and returns an empty string if any link is an
	 * UnknownHostException, so host lookup failures are logged without a trace; otherwise prints
	 * the full trace of tr into a string.
	 */
	public static String getStackTraceString(Throwable tr) {
		Throwable t = tr;
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return "";
			}
			t = t.getCause();
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static String getMessageWithThrowable(String message, Throwable throwable) {
		StringBuilder builder = new StringBuilder();
		// A null throwable returns the message unchanged, which may itself be null.
		if (CommonUtils.isNull(throwable)) {
			return message;
		}

		if (!CommonUtils.isNullOrEmpty(message)) {
			builder.append("\"");
			builder.append(message);
			builder.append("\" ");
		}

		// Example: message "send failed" from thread "main" gives "\"send failed\" on main"
		// followed by a newline and the trace.
		String threadName = Thread.currentThread().getName();
		if (!CommonUtils.isNullOrEmpty(threadName)) {
			builder.append("on ");
			builder.append(threadName);
		}

		String stackTraceString = getStackTraceString(throwable);
		if (!CommonUtils.isNullOrEmpty(stackTraceString)) {
			builder.append("\n");
			builder.append(stackTraceString);
		}

		return builder.toString();
	}

}
