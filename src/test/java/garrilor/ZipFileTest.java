/*
 * Tests garrilor.ZipFile by adding files from a temporary folder, closing the archive, and reading
 * it back through java.util.zip into a map from entry name to content. The cases cover: how
 * addFile names entries, duplicate names, missing files, text written in EBCDIC, and how addFiles
 * walks a tree with a name pattern and an exclusion.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, byte[] content) throws Exception
	{
		File file = new File(dir, name);
		// Names such as "QM1/errors/AMQERR01.LOG" need their parent folders created before the
		// file can be written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	// Entry name to content, read back with java.util.zip
	private Map<String, String> entries(File zip) throws Exception
	{
		Map<String, String> entries = new HashMap<String, String>();
		// The class is named in full because garrilor.ZipFile, in the same package, takes the
		// short name.
		java.util.zip.ZipFile archive = new java.util.zip.ZipFile(zip);
		for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();)
		{
			ZipEntry entry = e.nextElement();
			InputStream in = archive.getInputStream(entry);
			// The \A delimiter makes the whole stream a single token. An empty entry has no token,
			// so "" is stored for it.
			Scanner scanner = new Scanner(in, "US-ASCII").useDelimiter("\\A");
			entries.put(entry.getName(), scanner.hasNext() ? scanner.next() : "");
			in.close();
		}
		archive.close();
		return entries;
	}

	@Test
	public void addFileNamesEntries() throws Exception
	{
		File qmIni = write(tmp.getRoot(), "QM1/qm.ini", "Log:\n".getBytes("US-ASCII"));
		File zipFile = new File(tmp.getRoot(), "out.zip");
		ZipFile zip = new ZipFile(zipFile);

		// With a null name, the entry is named after the file's path; see the check below.
		assertTrue(zip.addFile(qmIni.getPath(), null, true, true, false));
		assertTrue(zip.addFile(qmIni.getPath(), "config/qm.ini", true, true, false));
		// the same name again is skipped, and still reported as added
		assertTrue(zip.addFile(qmIni.getPath(), "config/qm.ini", true, true, false));
		// A file that doesn't exist returns false and adds no entry.
		assertFalse(zip.addFile(new File(tmp.getRoot(), "missing").getPath(), null, true, true, false));
		zip.close();

		Map<String, String> entries = entries(zipFile);
		// There are two entries: the path-named one, and config/qm.ini, stored once despite being
		// added twice.
		assertEquals(2, entries.size());
		// The expected name is the absolute path without its leading slash, so "/tmp/x/QM1/qm.ini"
		// becomes "tmp/x/QM1/qm.ini".
		assertEquals("Log:\n", entries.get(qmIni.getPath().substring(1)));
		assertEquals("Log:\n", entries.get("config/qm.ini"));
	}

	@Test
	public void addFileConvertsEbcdic() throws Exception
	{
		// The text is encoded as Cp037, an EBCDIC code page, so the file's bytes differ from the
		// ASCII text read back below.
		File trace = write(tmp.getRoot(), "AMQ1.TRC", "QM1 ended normally\n".getBytes("Cp037"));
		File zipFile = new File(tmp.getRoot(), "out.zip");
		ZipFile zip = new ZipFile(zipFile);

		assertTrue(zip.addFile(trace.getPath(), null, true, false, true));
		zip.close();

		assertEquals("QM1 ended normally\n", entries(zipFile).get("AMQ1.TRC"));
	}

	@Test
	public void addFilesFiltersAndExcludes() throws Exception
	{
		File qmgrs = new File(tmp.getRoot(), "qmgrs");
		write(qmgrs, "QM1/errors/AMQERR01.LOG", "error log".getBytes("US-ASCII"));
		write(qmgrs, "QM1/errors/AMQ1.FDC", "ffst".getBytes("US-ASCII"));
		write(qmgrs, "QM1/skip/AMQERR02.LOG", "excluded".getBytes("US-ASCII"));
		File zipFile = new File(tmp.getRoot(), "out.zip");
		ZipFile zip = new ZipFile(zipFile);

		// "*.LOG" leaves out AMQ1.FDC. The skip folder is left out even though the argument is
		// "SKIP".
		assertTrue(zip.addFiles(qmgrs, true, true, true, "*.LOG", false, "qmgrs", "SKIP"));
		zip.close();

		Map<String, String> entries = entries(zipFile);
		assertEquals(1, entries.size());
		// The one entry name starts with "qmgrs/" and continues with the path below the walked
		// folder.
		assertEquals("error log", entries.get("qmgrs/QM1/errors/AMQERR01.LOG"));
	}

	@Test
	public void addFilesFollowsTreeAndLeavesOutArchive() throws Exception
	{
		File dir = tmp.getRoot();
		write(dir, "QM1/qm.ini", "Log:\n".getBytes("US-ASCII"));
		write(dir, "QM1/errors/AMQERR01.LOG", "error log".getBytes("US-ASCII"));
		File zipFile = new File(dir, "out.zip");
		ZipFile zip = new ZipFile(zipFile);

		// out.zip sits inside the walked folder, yet only two entries result, so the archive being
		// written is not added to itself.
		assertTrue(zip.addFiles(dir, true, true, true, false));
		zip.close();

		Map<String, String> entries = entries(zipFile);
		// For example, a root of "/tmp/x" gives the base "tmp/x/".
		String base = dir.getPath().substring(1) + "/";
		assertEquals(2, entries.size());
		assertEquals("Log:\n", entries.get(base + "QM1/qm.ini"));
		assertEquals("error log", entries.get(base + "QM1/errors/AMQERR01.LOG"));
	}
}
