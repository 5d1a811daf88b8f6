package garrilor;

import java.util.logging.Level;

/**
 * The collector's one logger. It hands every message on to java.util.logging: level 'V'
 * (verbose) as FINE, errors as SEVERE, all else as INFO.
 */
public class Logger
{
	private static final Logger instance = new Logger();

	private final java.util.logging.Logger jdkLogger = java.util.logging.Logger.getLogger("garrilor");

	public static Logger getInstanceOf()
	{
		return instance;
	}

	public void log(String msg)
	{
		log(msg, false);
	}

	public void log(String msg, boolean error)
	{
		jdkLogger.logp(error ? Level.SEVERE : Level.INFO, null, null, msg);
	}

	public void log(String source, String msg)
	{
		log(source, msg, 'I');
	}

	public void log(String source, String msg, char level)
	{
		jdkLogger.logp(level == 'V' ? Level.FINE : Level.INFO, source, null, msg);
	}
}
