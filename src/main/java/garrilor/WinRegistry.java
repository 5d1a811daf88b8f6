package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to load values for a Windows MQ installation.
 *
 */

public class WinRegistry

{
	////////////////////////////////////////////////////////////////////////////
	//	Module Constants
	////////////////////////////////////////////////////////////////////////////

	public static final String SHORT_COPYRIGHT_STRING =
		"(c) Copyright IBM Corporation 2005, 2011";
	public static final String SCCSID =
		"@(#) MQMBID sn=p940-016-251008 su=f957d47a17fac92e5ee99e3c0e497737e112aed5 pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/WinRegistry.java";
	public static final String LONG_COPYRIGHT_STRING =
		"Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final String CLASSNAME = "WinRegistry";

	// root key of the newer registry layout
	private static String REGKEY_NEWROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";

	/**
	 * Keeps the leading "[" so that every key built from it compares directly against raw key
	 * lines of the export.
	 */
	private static String REGKEY_OLDROOT =
	    "[HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries\\CurrentVersion";
	/**
	 * The exact key line of the old root, with both brackets.
	 */
	private static String REGKEY_OLDROOTBASE = REGKEY_OLDROOT + "]";
	private static String REGKEY_CONFIGBASE = REGKEY_OLDROOT + "\\Configuration";
	private static String REGKEY_CONFIGQMGR = REGKEY_OLDROOT
	    + "\\Configuration\\QueueManager";
	/**
	 * The exact line of the QueueManager parent key, which must not be taken as a queue manager of
	 * its own.
	 */
	private static String REGKEY_CONFIGQMGRBASE = REGKEY_CONFIGQMGR + "]";
	/**
	 * Prefix shared by the key line of every individual queue manager.
	 */
	private static String REGKEY_CONFIGQMGRSTEM = REGKEY_CONFIGQMGR + "\\";

	////////////////////////////////////////////////////////////////////////////
	//	Members
	////////////////////////////////////////////////////////////////////////////

	// Regkey info used for checking valid entries
	private String regkey_CONFIGQMGR_NAME = "";
	/**
	 * Both stay empty until the first queue manager key is found, and validLine accepts every line
	 * while either is empty.
	 */
	private String regkey_CONFIGQMGR_NAMELOG = "";

	// Logger class
	private Logger logger;

	// Queue managers found in settings
	private List<QM> qm_list;

	// Work path found in settings
	private String work_path = "";

	/**
	 * Returns "" when no WorkPath value was seen.
	 */
	public String getWork_path()
	{
		return work_path;
	}

	private void setWork_path(String work_path)
	{
		this.work_path = work_path;

		logger.log(CLASSNAME, "found work path " + work_path, 'V');
	}

	////////////////////////////////////////////////////////////////////////////
	//	Constructor
	////////////////////////////////////////////////////////////////////////////

	public WinRegistry(String filePath, String rootKey, Logger iLogger) throws Exception
	{
		// Reads the registry export at filePath. With REGKEY_NEWROOT as rootKey, only WorkPath
		// under the newer root is read. Any other rootKey walks the older layout for WorkPath and
		// queue managers. A missing file is an error only for REGKEY_NEWROOT; otherwise the queue
		// manager list is set to null.
		logger = iLogger;
		qm_list = new ArrayList<QM>();

		BufferedReader br = null;

		// Read in registry file
		try
		{
			// the registry export is read as UTF-16
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-16"));
		}
		catch (FileNotFoundException e)
		{
			// only throw exception if we're expecting to see a file
			if (rootKey.equals(REGKEY_NEWROOT))
				throw e;

			// A null list, not an empty one, tells callers that there was no export to read for
			// this layout.
			qm_list = null;
		}

		if (br != null)
		{
			logger.log(CLASSNAME, "opened file " + filePath);

			boolean loop = true;
			String input = "";
			boolean configurationFound = false;
			boolean queueManagerFound = false;
			boolean logPathFound = false;

			// These variables need saving between individual loop passes and also need
			// 	to exist for registry files without a qmgr
			String qmgrName = "";
			String prefix = "";
			String qmgrDir = "";
			String logPath = "";
			String dataPath = "";
			String installationName = "";
			String ephemeralPrefix = "";
			String socketsPrefix = "";
			String currentKey = "";

			// False makes the next pass reuse the current line, so the key that ended one queue
			// manager can also open the next.
			boolean readLine = true;
			int state = 0;

			// The newer layout starts at state 7 and the older one at state 0. State 6 ends the
			// loop.
			if (rootKey.equals(REGKEY_NEWROOT))
				state = 7;

			while (loop)
			{
				if (readLine)
				{
					input = br.readLine();
				}

				readLine = true;

				logger.log(CLASSNAME, "read line: " + input, 'V');

				// Find current key
				if (input == null && (state == 3 || state == 4))
				{
					// End of file inside a queue manager: state 3 closes it as the next key would,
					// and the next pass, at end of file again, stops the loop.
					input = "";
					state = 3;
				}
				else if (input == null)
				{
					// End of file. State 6 stops the loop on this same pass.
					state = 6;
				}
				else
				{
					input = input.trim();
					// Blank lines are skipped without changing state.
					if (input.equals(""))
						continue;
					if (input.startsWith("[") == true)
					{
						// Remembers the latest key line, so state 3 can tell whether a value
						// belongs to the queue manager's main key.
						currentKey = input;
					}
				}

				switch (state)
				{
					case 0:
						if (0 == input.compareTo(REGKEY_OLDROOTBASE))
						{
							logger.log(CLASSNAME, "found ..\\Configuration]", 'V');
							state++;
						}
						break;
					case 1:
						// Matches only quoted string values with non-empty name and data. DWORD
						// values and empty strings do not match.
						Pattern workPathPattern =
						    Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
						Matcher workPathMatcher = workPathPattern.matcher(input);
						if (workPathMatcher.matches())
						{
							logger.log(CLASSNAME, "found " + input);
							// Names compare case-insensitively. Data exported as
							// C:\\ProgramData\\IBM\\MQ is stored as C:\ProgramData\IBM\MQ.
							if (0 == workPathMatcher.group(1).compareToIgnoreCase("WorkPath"))
							{
								// de-scape the \\s and store workpath
								setWork_path(workPathMatcher.group(2).replace("\\\\", "\\"));
							}
						}
						else
						{
							// Otherwise check for the new key value
							if (input.startsWith(REGKEY_CONFIGQMGRBASE))
							{
								state++;
								logger.log(CLASSNAME + ":", " moving to state " + state
								    + " input=" + input);
							}
						}
						break;
					case 2:
						// REGKEY_CONFIGBASE has no closing bracket, so the Configuration key and
						// every key below it count.
						if (!configurationFound && input.startsWith(REGKEY_CONFIGBASE))
						{
							configurationFound = true;
						}

						// Start on the key of the next queue manager
						if ((input.startsWith(REGKEY_CONFIGQMGRSTEM) == true)
						    && (validLine(input) == true))
						{
							String qmname = input.substring(input.lastIndexOf('\\') + 1);
							queueManagerFound = true;
							logger.log(CLASSNAME, "found configuration for QueueManager "
							    + qmname);

							// The key line without its "]", for example [...\QueueManager\QM1.
							// Values count only while currentKey equals this plus "]".
							regkey_CONFIGQMGR_NAME = input.substring(0,
							    input.lastIndexOf(']'));
							// Prefix of this queue manager's Log subkey line, whose arrival moves
							// the parser to state 4.
							regkey_CONFIGQMGR_NAMELOG = regkey_CONFIGQMGR_NAME + "\\Log";
							state++;
							logger.log(CLASSNAME + ":", " moving to state " + state
							    + " input=" + input);

							logger.log(CLASSNAME, "qmgrName = " + regkey_CONFIGQMGR_NAME);
							logger.log(CLASSNAME, "qmgrLog = " + regkey_CONFIGQMGR_NAMELOG);
						}
						break;
					case 3:
						Pattern namesPattern =
						    Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
						Matcher namesMatcher = namesPattern.matcher(input);
						// Values count only under the queue manager's own key. Values under its
						// other subkeys are logged and dropped.
						if (namesMatcher.matches())
						{
							logger.log(CLASSNAME, "found " + input);

							// If this is from the current qmgr
							if (currentKey.equals(regkey_CONFIGQMGR_NAME + "]"))
							{
								// now check name nd values
								if (0 == namesMatcher.group(1).compareToIgnoreCase("Name"))
								{
									qmgrName = namesMatcher.group(2);
									logger.log(CLASSNAME, "found qm=" + qmgrName);
								}
								else if (0 == namesMatcher.group(1).compareToIgnoreCase("Prefix"))
								{
									// de-scape the \\s and store prefix
									prefix = namesMatcher.group(2).replace("\\\\", "\\");
								}
								else if (0 == namesMatcher.group(1).compareToIgnoreCase("DataPath"))
								{
									// de-scape the \\s and store datapath
									dataPath = namesMatcher.group(2).replace("\\\\", "\\");
								}
								else if (0 == namesMatcher.group(1)
								    .compareToIgnoreCase("Directory"))
								{
									// de-scape the \\s and store qmgrdir
									qmgrDir = namesMatcher.group(2).replace("\\\\", "\\");
								}
								else if (namesMatcher.group(1).equalsIgnoreCase("InstallationName"))
								{
									installationName = namesMatcher.group(2);
								}
								else if (0 == namesMatcher.group(1)
								    .compareToIgnoreCase("EphemeralPrefix"))
								{
									// de-scape the \\s and store prefix
									ephemeralPrefix = namesMatcher.group(2).replace("\\\\", "\\");
								}
							}
							else
							{
								logger.log(CLASSNAME,
								    "Ignoring name=value as not in QueueManager main stanza: "
								        + input, 'V');
							}
						}
						else if (input.startsWith(regkey_CONFIGQMGR_NAMELOG))
						{
							// This is the Log subkey of the current queue manager, where LogPath
							// is looked for.
							state++;
							logger.log(CLASSNAME + ":", " moving to state " + state + " input="
							    + input);
						}
						// Only a key line, or "" at end of file, closes the queue manager
						else if ((input.equals("") || input.startsWith("["))
						    && !input.startsWith(regkey_CONFIGQMGR_NAME + "]")
						    && !input.startsWith(regkey_CONFIGQMGR_NAME + "\\"))
						{
					 	    // create a QM; without a DataPath entry build it from Prefix and Directory
					 	    if (dataPath.equals("")) {
					 	        // Any key outside the current queue manager closes it. For
					 	        // example, Prefix C:\ProgramData\IBM\MQ and Directory QM1 give
					 	        // C:\ProgramData\IBM\MQ\qmgrs\QM1 on Windows.
					 	        dataPath = prefix + File.separator + "qmgrs" + File.separator + qmgrDir;
					 	    }
							// Without an EphemeralPrefix entry assume it and the
							// sockets prefix are identical to Prefix
					 	    if (ephemeralPrefix.equals("")) {
					 	        // An explicit EphemeralPrefix also becomes the sockets prefix.
					 	        ephemeralPrefix = prefix;
					 	        socketsPrefix = prefix;
					 	    } else {
					 	        socketsPrefix = ephemeralPrefix;
					 	    }

							// read logPath from QM.ini
							if (!logPathFound)
							{
								// qm.ini is read only when the Log subkey gave no LogPath. A
								// failed read leaves logPathFound false, so this queue manager is
								// not added.
								try
								{
									logPath = QmIniFile.getLogDirectory(dataPath
									    + File.separator + "qm.ini", logger);
									logPathFound = true;
								}
								catch (Exception e)
								{
									logger.log("Exception reading QM.ini - skipping qmgr");
								}
							}

							// A queue manager is added only when both its key and a log path were
							// found. The two flags are cleared only after an add.
							if (queueManagerFound && logPathFound)
							{
								addQm(qmgrName, dataPath, qmgrDir, logPath, installationName,
								    ephemeralPrefix, socketsPrefix);
								queueManagerFound = false;
								logPathFound = false;
							}
							// The fields are cleared whether or not the queue manager was added,
							// so no value carries into the next one.
							qmgrName = "";
							prefix = "";
							qmgrDir = "";
							logPath = "";
							installationName = "";
							dataPath = "";
							ephemeralPrefix = "";
							socketsPrefix = "";
							// reset the state, so we can start looking for the qmgr information for the next queue manager.
							if (input.startsWith(REGKEY_CONFIGQMGR)
							    && !input.startsWith(REGKEY_CONFIGQMGRBASE))
							{
								// The line that closed this queue manager is another queue
								// manager's key, so state 2 processes it again without reading a
								// new line.
								state = 2;
								readLine = false;
							}
							else
							{
								// From state 3 this is state 5, which skips ahead to the next
								// queue manager key.
								state = state + 2;
							}
							logger.log(CLASSNAME + ":", " moving to state " + state + " input="
							    + input);
						}
						break;
					case 4:
						// Once a LogPath is held, or at the next key, the parser moves back to state
						// 3, which reads the same line again.
						if (!logPathFound && !input.startsWith("["))
						{
							// check the log stanza for a log path
							Pattern logPattern = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
							Matcher logMatcher = logPattern.matcher(input);
							if (logMatcher.matches())
							{

								logger.log(CLASSNAME, "found " + input);

								if (0 == logMatcher.group(1).compareToIgnoreCase("LogPath"))
								{
									// de-scape the \\s and store config logpath
									logPath = logMatcher.group(2).replace("\\\\", "\\");
									logPathFound = true;
								}
							}
						}
						else
						{
							state--;
							readLine = false;
							logger.log(CLASSNAME + ":", " moving back to state " + state
							    + " input=" + input);
						}
						break;
					case 5:
						// Skip ahead to the key of the next queue manager
						if (input.startsWith(REGKEY_CONFIGQMGR)
						    && !input.startsWith(REGKEY_CONFIGQMGRBASE))
						{
							// The QueueManager parent key is excluded; only individual queue
							// manager keys restart state 2.
							state = 2;
							logger.log(CLASSNAME + ":", " moving to state " + state + " input="
							    + input);
						}
						break;
					case 6:
						// end of file
						loop = false;
						break;
					case 7:
						// REGKEY_NEWROOT is held without brackets, so they are added for the
						// comparison.
						if (input.equals("[" + REGKEY_NEWROOT + "]"))
						{
							logger.log(CLASSNAME, "found ..\\WebSphere MQ]", 'V');
							state++;
							logger.log(CLASSNAME + ":", " moving to state " + state + " input="
							    + input);
						}
						break;
					case 8:
						// Extract work path value
						Pattern newworkPathPattern = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
						Matcher newworkPathMatcher = newworkPathPattern.matcher(input);
						// Only values directly under the newer root are read. The next key ends
						// parsing, so no queue managers are collected for this layout.
						if (newworkPathMatcher.matches())
						{
							logger.log(CLASSNAME, "found " + input);
							if (newworkPathMatcher.group(1).equalsIgnoreCase("WorkPath"))
							{
								// de-scape the \\s and store workpath
								setWork_path(newworkPathMatcher.group(2).replace("\\\\", "\\"));
							}
						}
						else if (input.startsWith("["))
						{
							loop = false;
						}
						break;
				}
			} // while strings to read

			br.close();

			// check to see if we should actually be using this registry values - if no config and this is from a secondary installation
			if (!rootKey.equals(REGKEY_NEWROOT) && !configurationFound)
			{
				logger.log("Did not find Configuration in registry - previous values must be from primary");
				logger.log("qm_list has " + qm_list.size() + " entries in it (should be 0)");
				qm_list = null;
			}
		}
	} // end WinRegistry()

	////////////////////////////////////////////////////////////////////////////
	//	Methods
	////////////////////////////////////////////////////////////////////////////

	private void addQm(String qmName, String dataPath, String qmDirectory, String logPath,
	    String installName, String ephemeralPrefix, String socketsPrefix)
	{
		// Needs qm_list to be non-null, which holds whenever the file was opened.
		logger.log(CLASSNAME, "adding qm: " + qmName + ", inst: " + installName + ", data: "
		    + dataPath + ", log: " + logPath + ", ephem prefix: " + ephemeralPrefix
		    + ", sockets prefix: " + socketsPrefix);
		qm_list.add(new QM(qmName, dataPath, qmDirectory, logPath, installName, ephemeralPrefix,
		    socketsPrefix));
	}

	/**
	 * Null when the export was missing for the older layout or had no Configuration key. Empty for
	 * the newer layout.
	 */
	public List<QM> getQueueManagers()
	{
		return qm_list;
	}

	// Method checks to see that only the expected entries are being parsed/actioned;
	// these entries are dependant on finding "Configuration\QueueManager" in the input
	private boolean validLine(String input)
	{
		// Decides whether a QueueManager key line can start a new queue manager. With current key
		// [...\QM1, the line [...\QM1\Log] is accepted, [...\QM1\Channels] is rejected and
		// [...\QM2] is accepted.
		boolean valid = false;

		// If the current queue manager keys aren't set yet then all lines are valid
		if ((regkey_CONFIGQMGR_NAME.equalsIgnoreCase("") != true)
		    && (regkey_CONFIGQMGR_NAMELOG.equalsIgnoreCase("") != true))

		{
			// Keys below the current queue manager are invalid,
			// except for its Log key (queuemanagername\Log])

			if ((input.startsWith(regkey_CONFIGQMGR_NAME + "\\") == false)
			    || (input.equalsIgnoreCase(regkey_CONFIGQMGR_NAMELOG + "]") == true))
			{
				valid = true;
			}
		}
		else
		{
			valid = true;
		}
		return valid;
	}
} // end class WinRegistry
