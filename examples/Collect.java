import java.io.File;

import garrilor.Logger;
import garrilor.QM;
import garrilor.WinRegistry;
import garrilor.ZipFile;

/**
 * Reads a registry export of the older layout, prints its work path and queue managers, and zips
 * each queue manager's data directory.
 *
 * java -cp target/classes examples/Collect.java EXPORT ZIP
 */
public class Collect
{
	public static void main(String[] args) throws Exception
	{
		// Any root key but the newer layout's reads the older layout
		WinRegistry registry = new WinRegistry(args[0], "", Logger.getInstanceOf());
		System.out.println("work path: " + registry.getWork_path());

		ZipFile zip = new ZipFile(new File(args[1]));
		if (registry.getQueueManagers() != null)
		{
			for (QM qm : registry.getQueueManagers())
			{
				System.out.println(qm.getQmName() + ": data " + qm.getDataPath() + ", directory "
				    + qm.getQmDirectory() + ", log " + qm.getLogPath() + ", installation "
				    + qm.getInstallName() + ", ephemeral prefix " + qm.getEphemeralPrefix()
				    + ", sockets prefix " + qm.getSocketsPrefix());
				zip.addFiles(new File(qm.getDataPath()), true, true, true, false);
			}
		}
		zip.close();
	}
}
