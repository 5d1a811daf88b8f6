/*
 * Tests WinRegistry against reg export files written into a temporary folder. They cover the older
 * layout, read with an empty root key, where the work path and each queue manager are checked; the
 * newer layout, where only the root's work path is read; and exports or configuration keys that
 * are missing. Each test builds an export with the export helper, constructs WinRegistry, and
 * asserts on getWork_path and getQueueManagers.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WinRegistryTest
{
	/**
	 * The opening bracket but no closing one lets each use append a subkey and then "]" to form a
	 * section header.
	 */
	private static final String OLDROOT = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries\\CurrentVersion";
	private static final String QMGRS = OLDROOT + "\\Configuration\\QueueManager";
	/**
	 * There is no bracket because this string is also passed to the constructor as the root key.
	 */
	private static final String NEWROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes the lines as reg export does: UTF-16 with a byte order mark, CRLF line ends
	private String export(String... lines) throws Exception
	{
		// The header line and the blank line after it come before the first key, as in a real
		// export.
		StringBuilder text = new StringBuilder("Windows Registry Editor Version 5.00\r\n\r\n");
		for (String line : lines)
			text.append(line).append("\r\n");
		File file = tmp.newFile("export.reg");
		FileOutputStream out = new FileOutputStream(file);
		// Java's UTF-16 encoder writes a big-endian byte order mark before the text.
		out.write(text.toString().getBytes("UTF-16"));
		out.close();
		return file.getPath();
	}

	private void assertQm(QM qm, String name, String dataPath, String logPath)
	{
		assertEquals(name, qm.getQmName());
		assertEquals(dataPath, qm.getDataPath());
		assertEquals(logPath, qm.getLogPath());
	}

	@Test
	public void readsOlderLayout() throws Exception
	{
		String prefix = tmp.getRoot().getPath();
		File qm2 = new File(prefix + File.separator + "qmgrs" + File.separator + "QM2");
		qm2.mkdirs();
		FileOutputStream ini = new FileOutputStream(new File(qm2, "qm.ini"));
		// The Service stanza's LogPath and the ";" commented line must both be passed over. The
		// reader then matches "logpath = /var/mqm/log/QM2/ " ignoring case and trims it to
		// "/var/mqm/log/QM2/".
		ini.write(("#* qm.ini *#\nService:\n   LogPath=/not/this/\nLog:\n   LogPrimaryFiles=3\n"
		    + ";  LogPath=/commented/\n   logpath = /var/mqm/log/QM2/ \n").getBytes("US-ASCII"));
		ini.close();

		// QM1 has a dword value and an empty value mixed in. QM2's Log key has no LogPath, so its
		// log path must come from the qm.ini above. QM4 has no Log key.
		String path = export(OLDROOT + "]",
		    "\"WorkPath\"=\"C:\\\\ProgramData\\\\MQ\"",
		    "",
		    OLDROOT + "\\Configuration]",
		    "",
		    QMGRS + "]",
		    "",
		    QMGRS + "\\QM1]",
		    "\"Name\"=\"QM1\"",
		    "\"Flags\"=dword:00000001",
		    "\"Empty\"=\"\"",
		    "\"Prefix\"=\"C:\\\\ProgramData\\\\MQ\"",
		    "\"Directory\"=\"QM1\"",
		    "\"DataPath\"=\"C:\\\\data\\\\QM1\"",
		    "",
		    QMGRS + "\\QM1\\Log]",
		    "\"LogPath\"=\"C:\\\\logs\\\\QM1\\\\\"",
		    "",
		    QMGRS + "\\QM2]",
		    "\"Name\"=\"QM2\"",
		    "\"Prefix\"=\"" + prefix + "\"",
		    "\"Directory\"=\"QM2\"",
		    "\"EphemeralPrefix\"=\"/var/mqm/ephem\"",
		    "\"InstallationName\"=\"Installation1\"",
		    "",
		    QMGRS + "\\QM2\\Log]",
		    "\"LogType\"=\"CIRCULAR\"",
		    "",
		    QMGRS + "\\QM3]",
		    "\"Name\"=\"QM3\"",
		    "\"DataPath\"=\"C:\\\\data\\\\QM3\"",
		    "",
		    QMGRS + "\\QM3\\Log]",
		    "\"LogPath\"=\"C:\\\\logs\\\\QM3\\\\\"",
		    "",
		    QMGRS + "\\QM4]",
		    "\"Name\"=\"QM4\"",
		    "\"DataPath\"=\"" + prefix + File.separator + "QM4\"",
		    "",
		    QMGRS + "\\QM5]",
		    "\"Name\"=\"QM5\"",
		    "\"DataPath\"=\"C:\\\\data\\\\QM5\"",
		    "",
		    QMGRS + "\\QM5\\Log]",
		    "\"LogPath\"=\"C:\\\\logs\\\\QM5\\\\\"");

		WinRegistry registry = new WinRegistry(path, "", Logger.getInstanceOf());
		assertEquals("C:\\ProgramData\\MQ", registry.getWork_path());

		List<QM> qms = registry.getQueueManagers();
		// Five queue managers are exported, and four come back. QM4 is missing: it has no Log key,
		// and its data path holds no qm.ini.
		assertEquals(4, qms.size());
		assertQm(qms.get(0), "QM1", "C:\\data\\QM1", "C:\\logs\\QM1\\");
		// QM2's export has no DataPath, yet the expected value is prefix/qmgrs/QM2, the folder
		// that holds its qm.ini.
		assertQm(qms.get(1), "QM2", qm2.getPath(), "/var/mqm/log/QM2/");
		assertEquals("QM2", qms.get(1).getQmDirectory());
		assertEquals("Installation1", qms.get(1).getInstallName());
		assertEquals("/var/mqm/ephem", qms.get(1).getEphemeralPrefix());
		// No sockets prefix is exported, so the expected value is the ephemeral prefix.
		assertEquals("/var/mqm/ephem", qms.get(1).getSocketsPrefix());
		assertQm(qms.get(2), "QM3", "C:\\data\\QM3", "C:\\logs\\QM3\\");
		assertQm(qms.get(3), "QM5", "C:\\data\\QM5", "C:\\logs\\QM5\\");
	}

	@Test
	public void readsWorkPathOfNewerLayout() throws Exception
	{
		// The Installation1 subkey has its own WorkPath of C:\other, and the assertion below shows
		// that the root's value wins.
		String path = export("[" + NEWROOT + "]",
		    "\"Flags\"=dword:00000001",
		    "\"WorkPath\"=\"C:\\\\ProgramData\\\\MQ\"",
		    "",
		    "[" + NEWROOT + "\\Installation1]",
		    "\"WorkPath\"=\"C:\\\\other\"");

		WinRegistry registry = new WinRegistry(path, NEWROOT, Logger.getInstanceOf());
		assertEquals("C:\\ProgramData\\MQ", registry.getWork_path());
		// The newer layout gives an empty list, not null.
		assertTrue(registry.getQueueManagers().isEmpty());
	}

	@Test
	public void missingExportOrConfiguration() throws Exception
	{
		String missing = new File(tmp.getRoot(), "missing.reg").getPath();
		try
		{
			new WinRegistry(missing, NEWROOT, Logger.getInstanceOf());
			fail("a missing export of the newer layout must throw");
		}
		catch (FileNotFoundException expected)
		{
		}
		// With the older layout, a missing export does not throw; the list is null instead.
		assertNull(new WinRegistry(missing, "", Logger.getInstanceOf()).getQueueManagers());

		String path = export(OLDROOT + "]",
		    "\"WorkPath\"=\"C:\\\\ProgramData\\\\MQ\"",
		    "",
		    OLDROOT + "\\Services]");
		// An export without the Configuration key also yields a null list.
		assertNull(new WinRegistry(path, "", Logger.getInstanceOf()).getQueueManagers());
	}
}
