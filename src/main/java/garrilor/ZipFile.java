package garrilor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive of single files and directory trees. It skips the archive itself and any
 * entry name already written.
 */
public class ZipFile {
	/** Standard Copyright Notice */
	public static final String SHORT_COPYRIGHT_STRING =
		"(c) Copyright IBM Corporation 2005, 2008";

	/** Standard SCCS ID */
	public static final String SCCSID =
		"@(#) MQMBID sn=p940-016-251008 su=f957d47a17fac92e5ee99e3c0e497737e112aed5 pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/ZipFile.java";

	/** Long License Notice */
	public static final String LONG_COPYRIGHT_STRING =
		"Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Copy chunk size: bytes for raw copies, chars for converted ones.
	 */
	private final static int buffer_size = 8192;

    private FileOutputStream outf;
	private ZipOutputStream out;
	private File outFile;
	private Logger logger;
	
	/**
	 * Path string of the archive. A file counts as the archive itself only when its path is
	 * spelled exactly the same way.
	 */
	private String Filename;
	public String getFilename() { return Filename; }
	/**
	 * Entry names already written. ZipOutputStream rejects a duplicate name with ZipException, so
	 * repeats are skipped before putNextEntry.
	 */
	private Set<String> outFiles;

	/**
	 * Creates or truncates the output file at once. The archive is complete only after close().
	 */
	public ZipFile(File iOutFile) throws Exception {
		// iOutFile is the zip file
		outFile = iOutFile;
		logger = Logger.getInstanceOf();
		
		outf = new FileOutputStream(outFile);
		outFiles = new HashSet<String>();
		
		out = new ZipOutputStream(new BufferedOutputStream(outf));
		Filename = outFile.getPath();
		
		logger.log("","created new zipfile called " + Filename, 'V');
	}

	/**
	 *  Add a file to zip file
	 *
	 * @param  iFilename        Filename to add
	 * @param  irelative_path   Relative path in zip archive
	 * @param  iAddContent      Should the file content be added?
	 * @param  iKeepDirs        Maintain the file path/directory name?
	 * @param  iEbcdic          Convert the file content from ebcdic to ascii?
	 * @return                  True if successful, otherwise false
	 */
	public boolean addFile(String iFilename, String irelative_path, boolean iAddContent, boolean iKeepDirs, boolean iEbcdic)
	        throws Exception {
		// Returns false when the path is not an existing regular file or when any step throws. A
		// duplicate entry name, or iAddContent false, still returns true.
		boolean ret = true;
		InputStreamReader in = null;
		FileInputStream finstr = null;

		try {

			File fileIn = new File(iFilename);
			String filename = fileIn.getName();
			logger.log("addFile", " file: " + filename + " fullname: " + iFilename);

			// If file doesn't exist or isn't a file log this and don't add it
			if (!fileIn.exists() || !fileIn.isFile()) {
			    ret = false;
				logger.log("", "failed to find file " + iFilename);
			} else {
				// This is a plain string comparison against the archive's own path.
				if (!iFilename.equals(Filename)) {
				    // Do not add the output zip to itself
					if (iAddContent) {

						finstr = new FileInputStream(iFilename);
						in = null;

						// Read an ebcdic file and convert into ascii
						BufferedInputStream bufIn = null;
						if (iEbcdic) {
							// If Cp037 is unavailable, the reader constructor throws and the bytes
							// are copied unconverted instead.
							try {
								logger.log("Attempting to convert file from ebcdic to ascii");
								in = new java.io.InputStreamReader(finstr, "Cp037");
							} catch (Exception e) {
								logger.log("Cannot use Cp037 - Files will be added, but not converted to ascii:" + e);
								bufIn = new BufferedInputStream(finstr, buffer_size);
							}
						} else {
							bufIn = new BufferedInputStream(finstr, buffer_size);
						}

						// create a new zip entry
						ZipEntry entry = null;

						// don't strip the file path
						if (iKeepDirs) {
							// Name rules, in order. A given relative path is used as is. An
							// absolute path loses its leading separators, so /var/mqm/qm.ini gives
							// var/mqm/qm.ini. A drive path such as C:\MQ\qm.ini loses its first
							// three characters. replaceAll treats Registry.SEPARATOR as a regular
							// expression.
							if (irelative_path != null) {
								entry = new ZipEntry(irelative_path.replaceAll(Registry.SEPARATOR, "/"));
							} else if (iFilename.indexOf(File.separator) == 0) {
								// removed leading path separator
								String entryName = iFilename.substring(1).replaceAll(Registry.SEPARATOR, "/");
								while (entryName.indexOf(File.separator) == 0) {
									entryName = entryName.substring(1).replaceAll(Registry.SEPARATOR, "/");
								}
								entry = new ZipEntry(entryName);
							} else if (iFilename.indexOf(':') == 1) {
								// on Windows system should remove drive names for neatness
								entry = new ZipEntry(iFilename.substring(3).replaceAll(Registry.SEPARATOR, "/"));
							} else {
								entry = new ZipEntry(iFilename.replaceAll(Registry.SEPARATOR, "/"));
							}
						} else {
							logger.log("Adding '" + filename + "' without directory structure.");
							entry = new ZipEntry(filename);
						}

						// Set the time in the zip entry to be the time the file was
						// last modified
						entry.setTime(fileIn.lastModified());
						// A repeated name is skipped while the method still reports success.
						if (!outFiles.add(entry.getName())) {
							// already in the zip file
							finstr.close();
							return ret;
						}

					    // Create new entry in zip file
					    out.putNextEntry(entry);

                        // bufIn is null only when the Cp037 reader was created.
                        if (bufIn != null) {
                            // Create a buffer for reading the files
                            byte[] buf = new byte[buffer_size];
                            int len = 0;

                            // Transfer bytes from the file to the ZIP file
                            while ((len = bufIn.read(buf, 0, buffer_size)) != -1) {
                                out.write(buf, 0, len);
                            }

                            bufIn.close();
                        }
    			    // Convert the ebcdic files
    				else {
				        char[] buf2 = new char[buffer_size];
    					int len = 0;
				        while ((len = in.read(buf2, 0, buffer_size)) != -1) {
					    	 // Decoded EBCDIC characters are re-encoded with the platform default
					    	 // charset.
					    	 byte[] outBytes = new String(buf2, 0, len).getBytes();
					    	 out.write(outBytes, 0, outBytes.length);
				        }
				        in.close();
    				}

						out.closeEntry();

						finstr.close();

					} // if iAddContent

					logger.log("", "added file " + iFilename);
				} // if not the zip file
			}

		} catch (Exception e) {
			// Any failure, including one part way through an entry, is logged and returned as
			// false rather than thrown.
			ret = false;
			logger.log("Error: writing file (" + outFile.getName() + ") " + e.getMessage(), true);
			if (finstr != null) {
				finstr.close();
			}

		}

		return ret;

	} // end of method addFile

	/**
	 * Add files to zip file
	 *
	 * @param  iFilename           dir to process
	 * @return					   True if successful
	 */
	public boolean addFiles(File iFilename, boolean iAddContent, boolean iKeepDirs, boolean iFollowDirsLinks, boolean iEbcdic) {
		// Uses no filter, no relative path and no exclusion.
		return addFiles(iFilename, iAddContent, iKeepDirs, iFollowDirsLinks, "", iEbcdic, "", null);
	}
	
	/**
	 *  Add files to zip file
	 *
	 * @param  iFilename 		dir to process
	 * @param  iAddContent 		content of files added if true
	 * @param  iKeepDirs 		keep directories as part of files if true
	 * @param  iFollowDirsLinks subdirectories are processed if true
	 * @param  iFilter 			filename filter, where '*' matches any characters
	 * @param  iEbcdic 			file content converted from ebcdic to ascii if true
	 * @param  iRelative_path 	base path used to filter out certain parts of absolute path
	 * @param  iExcludeName 	files or directories with this name are not processed
	 * @return                  true or false
	 */
	public boolean addFiles(File iFilename, boolean iAddContent, boolean iKeepDirs, boolean iFollowDirsLinks, String iFilter, boolean iEbcdic, String iRelative_path, String iExcludeName) {
		boolean ret = true;
		String file4name = "";
		
		try {
			// if this exists and it is a directory
			if (!(iFilename.exists() && iFilename.isDirectory())) {
				logger.log("", "failed to find directory " + iFilename.getPath());
			} else {
				File[] listOfFiles = null;
				// An empty filter or "*" takes every entry unfiltered.
				if (iFilter.equals("") || iFilter.equals("*")) {
					listOfFiles = iFilename.listFiles();
				} else {
					// pick out the files of interest
					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							if (new File(dir.getPath() + File.separator + name).isDirectory()) {
								return true;
							} else {
								// Dots are escaped before '*' becomes ".*", otherwise the dot of
								// ".*" would be escaped too, so AMQ*.FDC becomes AMQ.*\.FDC. Other
								// regex characters pass through, and the whole name must match.
								// Directories always pass so recursion still reaches them.
								return name.matches(iFilter.replace(".", "\\.").replace("*", ".*"));
							}
						}
					};
					
					try {
						// A bad pattern throws from inside listFiles. listOfFiles then stays null
						// and nothing is added from this directory.
						listOfFiles = iFilename.listFiles(filter);
					} catch (PatternSyntaxException pse) {
						logger.log("Syntax error in a regular-expression pattern: " + iFilter + ", matching 0 files");
					}
				}
				
				// listFiles also returns null on an I/O error.
				if ((listOfFiles == null) || (listOfFiles != null) && (listOfFiles.length < 1)){
					logger.log("no files found in directory " + iFilename.getPath());
				} else {
					for (int i = 0; i < listOfFiles.length; i++) {

						// The name is compared case-insensitively and excludes directories as well
						// as files.
						if (iExcludeName != null && listOfFiles[i].getName().equalsIgnoreCase(iExcludeName)) {
							logger.log("Skipping excluded file " + iExcludeName);
						} else {
							// prepare file name for zip entry and log statements
							file4name = iFilename.getPath() + File.separator + listOfFiles[i].getName();
							
							if (!file4name.equals(Filename)) {
							    // Do not add the output file to the zip
				
								File file = new File(file4name);
				
								String altEbcdicSuffix = "";
								boolean nativeEbcdic = iEbcdic;
								if (file.exists() && file.isFile()) {
									// On OS/400 an ebcdic file is added twice: converted to ascii,
									// then unconverted with an "_orig" suffix
									for (int tryOS400Ascii = 0; tryOS400Ascii < 2; tryOS400Ascii++) {
	
										// if zipping an OS/400 system, then try twice
										if ((Registry.OS_NAME.equals("OS/400")) && (tryOS400Ascii == 1) && (iEbcdic)) {
											// second time through only
											nativeEbcdic = false;
											// The second pass copies raw bytes under the name with
											// "_orig" appended. On other systems, or without
											// iEbcdic, the loop runs once.
											altEbcdicSuffix = "_orig";
										} else if (tryOS400Ascii == 1) { // only one pass otherwise - exit now
											break;
										}
	
										if (iAddContent) {
											boolean writingToZip = false;
											FileInputStream finstr = null;
											try {
												InputStreamReader in = null;
												BufferedInputStream bufIn = null;
												finstr = new FileInputStream(file4name);
	
												// Read an ebcdic file and convert into ascii
												if (nativeEbcdic) {
													try {
														logger.log("Attempting to convert file from ebcdic to ascii");
														in = new java.io.InputStreamReader(finstr, "Cp037");
													} catch (Exception e) {
														// Fall back to reading as stream
														logger.log("Cannot use Cp037 - Files will be added, but not converted to ascii:" + e);
														bufIn = new BufferedInputStream(finstr, buffer_size);
													}
												} else {
													bufIn = new BufferedInputStream(finstr, buffer_size);
												}
												// writingToZip is true from here until
												// putNextEntry and around each zip write and
												// closeEntry. It is false during reads from the
												// source and while the source is opened. An
												// exception with it true is rethrown; one with it
												// false only skips this file.
												writingToZip = true;
	
												// create a new zip entry
												ZipEntry entry = null;
	
												// don't strip the file path
												if (iKeepDirs) {
	
													if (iRelative_path.length() > 0) {
														// The entry name starts at the first occurrence of
														// iRelative_path. For example,
														// /var/mqm/qmgrs/QM1/qm.ini with qmgrs gives
														// qmgrs/QM1/qm.ini.
														entry = new ZipEntry(file4name.substring(file4name.indexOf(iRelative_path)).replaceAll(Registry.SEPARATOR, "/") + altEbcdicSuffix);
													} else if (file4name.indexOf(File.separator) == 0) {
														// removed leading path separator
														String entry_name = file4name.substring(1).replaceAll(Registry.SEPARATOR, "/");
														while (entry_name.indexOf(File.separator) == 0) {
															entry_name = entry_name.substring(1).replaceAll(Registry.SEPARATOR, "/");
														}
														entry = new ZipEntry(entry_name + altEbcdicSuffix);
													} else if (file4name.indexOf(':') == 1) {
														// on Windows system should remove drive names for neatness
														entry = new ZipEntry(file4name.substring(3).replaceAll(Registry.SEPARATOR, "/") + altEbcdicSuffix);
													} else {
														entry = new ZipEntry(file4name.replaceAll(Registry.SEPARATOR, "/") + altEbcdicSuffix);
													}
												} else {
													// same as above, only adding suffix at end
													String filename = listOfFiles[i].getName();
													filename += altEbcdicSuffix;
													logger.log("Adding '" + filename + "' without directory structure.");
													entry = new ZipEntry(filename);
												}
	
												// Set the time in the zip entry to be the time the file was
												// last modified
												entry.setTime(file.lastModified());
												// continue moves on to the next pass without the
												// "added file" log.
												if (!outFiles.add(entry.getName())) {
													// already in the zip file
													finstr.close();
													continue;
												}

											    // Create new entry in zip file
											    out.putNextEntry(entry);
			
										    	writingToZip = false;
			
											    if (bufIn != null) {
											        // Create a buffer for reading the files
											        byte[] buf = new byte[buffer_size];
											        int len = 0;
												    // Transfer bytes from the file to the ZIP file
											        while ((len = bufIn.read(buf, 0, buffer_size)) != -1) {
											            writingToZip = true;
											            out.write(buf, 0, len);
											            writingToZip = false;
											        }
											        bufIn.close();
											    } 
											    // Convert the ebcdic files
											    else {
											        int len2 = 0;
											        char[] buf2 = new char[buffer_size];
											        while ((len2 = in.read(buf2, 0, buffer_size)) != -1) {
													    // Convert the buffer to String so the ebcdic files can be converted
											        	byte[] outBytes = new String(buf2, 0, len2).getBytes();
											            writingToZip = true;
													    out.write(outBytes, 0, outBytes.length);
											            writingToZip = false;
											        }
											        in.close();		
											    }
			
												writingToZip = true;
												out.closeEntry();
												writingToZip = false;

												finstr.close();
											} catch (Exception e) {
												logger.log("Error including file " + file4name + ", " + e.getMessage());
												if (finstr != null) {
													finstr.close();
												}
	
												// Errors while writing the zip file are fatal; read errors only skip this file
												if (writingToZip) {
													// The rethrown exception reaches the outer catch,
													// which stops this directory and returns false.
													throw e;
												}
												logger.log("ERROR: Cannot read from file " + file4name + " due to an exception:", true);
												logger.log("  " + e.getMessage(), true);
	
											}
										}  // if iAddContent

										logger.log("", "added file " + file4name);
				
										if ((Registry.OS_NAME.equals("OS/400")) && (tryOS400Ascii == 1)) {
											nativeEbcdic = iEbcdic; // to iEbcdic
											altEbcdicSuffix = "";
										}

									} // for loop
	
								} else {
								    // Reached for paths that are not existing regular files.
								    // Directories are followed only with iFollowDirsLinks;
								    // anything else is skipped without a log.
								    if (file.isFile()) {
								        logger.log("", "failed to find file " + file4name);
								    } else if ((file.isDirectory()) && iFollowDirsLinks) {
								        // Now go recursive
								        logger.log("ZipFile", file4name + " is a directory, attempting to add files from within");
								        if (iRelative_path.length() > 0) {
									        // The child's relative path keeps its own path from
									        // iRelative_path onward, so nested entries share the
									        // same base.
									        addFiles(file, iAddContent, iKeepDirs, iFollowDirsLinks, iFilter, iEbcdic, file4name.substring(file4name.indexOf(iRelative_path)), iExcludeName);
								        } else {
									        addFiles(file, iAddContent, iKeepDirs, iFollowDirsLinks, iFilter, iEbcdic, "", iExcludeName);
								        }
								    }
								} // end else
							}
						}
					} // end for loop for all files given
				} // if files found
			} // if valid directory given as input

		} catch (Exception e) {
			// file4name names the last file tried, or is empty if the failure came before any.
			ret = false;
			logger.log("Error: adding file (" + file4name + ") " + e.getMessage());
		}
		return ret;
	} // end of method addFiles

	/**
	 *  Close zip file
	 *
	 * @exception  IOException
	 */
	public void close()
	        throws IOException {

		// Closing the ZipOutputStream writes the central directory; an archive that is never
		// closed cannot be read.
		out.flush();
		out.close();
		outf.close();
	}

} // end of class ZipFile
