package garrilor;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads values from a queue manager's qm.ini.
 */
public class QmIniFile
{
	private static final String CLASSNAME = "QmIniFile";

	/**
	 * Returns the LogPath value of the Log stanza, as written. A stanza starts with its name and a
	 * colon at the start of a line; its indented Name=Value lines follow. Lines starting with ";"
	 * or "#" are comments. Throws when the file can't be read or holds no such value.
	 */
	public static String getLogDirectory(String qmIniPath, Logger logger) throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(qmIniPath));
		try
		{
			boolean logStanza = false;
			String input;
			while ((input = br.readLine()) != null)
			{
				String line = input.trim();
				if (line.equals("") || line.startsWith(";") || line.startsWith("#"))
					continue;
				if (!Character.isWhitespace(input.charAt(0)) && line.endsWith(":"))
				{
					logStanza = line.equalsIgnoreCase("Log:");
				}
				else if (logStanza)
				{
					int equals = line.indexOf('=');
					if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase("LogPath"))
					{
						String logPath = line.substring(equals + 1).trim();
						logger.log(CLASSNAME, "found log path " + logPath + " in " + qmIniPath);
						return logPath;
					}
				}
			}
		}
		finally
		{
			br.close();
		}
		throw new Exception("no LogPath in the Log stanza of " + qmIniPath);
	}
}
