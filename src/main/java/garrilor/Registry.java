package garrilor;

import java.io.File;
import java.util.regex.Pattern;

/**
 * System values shared by the collector's classes.
 */
public class Registry
{
	// The JVM's os.name property, "OS/400" on that system
	public static final String OS_NAME = System.getProperty("os.name");

	// A regular expression that matches File.separator, for replaceAll
	public static final String SEPARATOR = Pattern.quote(File.separator);
}
