/*
 * Holds one queue manager's settings as seven strings that are fixed at construction, and the
 * getters return them unchanged. WinRegistry's getQueueManagers returns a list of these; the
 * example prints each one and zips its data path.
 */
package garrilor;

/**
 * A queue manager found in the registry export.
 */
public class QM
{
	private final String qmName;
	private final String dataPath;
	private final String qmDirectory;
	private final String logPath;
	private final String installName;
	private final String ephemeralPrefix;
	private final String socketsPrefix;

	/**
	 * All seven parameters are Strings, so arguments given in the wrong order still compile;
	 * callers must keep this order.
	 */
	public QM(String qmName, String dataPath, String qmDirectory, String logPath,
	    String installName, String ephemeralPrefix, String socketsPrefix)
	{
		this.qmName = qmName;
		this.dataPath = dataPath;
		this.qmDirectory = qmDirectory;
		this.logPath = logPath;
		this.installName = installName;
		this.ephemeralPrefix = ephemeralPrefix;
		this.socketsPrefix = socketsPrefix;
	}

	public String getQmName()
	{
		return qmName;
	}

	public String getDataPath()
	{
		return dataPath;
	}

	public String getQmDirectory()
	{
		return qmDirectory;
	}

	public String getLogPath()
	{
		return logPath;
	}

	public String getInstallName()
	{
		return installName;
	}

	public String getEphemeralPrefix()
	{
		return ephemeralPrefix;
	}

	public String getSocketsPrefix()
	{
		return socketsPrefix;
	}
}
