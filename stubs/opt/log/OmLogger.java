// Stand-in for the opt.log logging library, which can't be had here: a static logger and its level.
package opt.log;

public class OmLogger {
	public interface Logger {
		void info(String message);
	}

	public static Logger logger;
	public static int logLevel;

	public static void setLogger(Logger newLogger) {
		logger = newLogger;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}
}
