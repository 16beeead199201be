package org.garretro.util;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads a native library once, from beside the program's jar or from java.library.path
 *
 */
public class NativeLibraryLoader
{

	/**
	 * Names of the libraries already loaded.
	 */
	private static final Set<String> loaded = new HashSet<String>();

	/**
	 * Loads the library unless it is loaded already
	 * @param jars are jar names; the library is looked for in the folder of the first one on the class path
	 * @param libname is the library name (eg, libcamera), without ".so"
	 * @throws IOException when the library cannot be found or loaded
	 */
	public static synchronized void requireNative(String[] jars, String libname) throws IOException
	{
		// Synchronized so the check, the load and the add happen together across threads.
		if (loaded.contains(libname))
		{
			return;
		}
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			File jar = new File(entry).getAbsoluteFile();
			File lib = new File(jar.getParentFile(), libname + ".so");
			for (String jarname : jars)
			{
				// Only the entry's name and the file beside it are checked. The first matching
				// class-path entry wins.
				if (jar.getName().equals(jarname) && lib.isFile())
				{
					System.load(lib.getPath());
					loaded.add(libname);
					return;
				}
			}
		}
		// Falls back to java.library.path when no listed jar has the library beside it.
		try
		{
			// System.loadLibrary adds the "lib" and ".so" itself
			System.loadLibrary(libname.replaceFirst("^lib", ""));
		}
		catch (UnsatisfiedLinkError e)
		{
			throw new IOException("Unable to load native library " + libname, e);
		}
		// Recorded only after a successful load, so a failed load is tried again on the next call.
		loaded.add(libname);
	}

}
