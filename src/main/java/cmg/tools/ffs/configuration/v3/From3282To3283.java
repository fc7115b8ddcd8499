/*
 * Upgrades a configuration file in place by adding a snapshotInConsole attribute derived from
 * snapshotTime, after first saving a backup copy. check returns true only when it actually rewrote
 * the file.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FileLoader;

public class From3282To3283 {

	public static boolean check(String configFile) throws Exception
	{
		boolean converted = false;
		String fileContent = FileLoader.loadFile(configFile);

		String stringToFind = "snapshotInConsole=\"";
		// If the new attribute appears anywhere in the text, the file counts as already converted
		// and is left untouched.
		if (0 <= fileContent.indexOf(stringToFind))
		{
			// No need for conversion.
			return converted;
		}

		// Find the value of the snapshotTime attribute
		stringToFind = "snapshotTime=\"";
		int beginIndex = fileContent.indexOf(stringToFind);
		// Without a snapshotTime there is nothing to convert.
		if (0 > beginIndex)
		{
			return converted;
		}
		int endIndex = fileContent.indexOf("\"", beginIndex + stringToFind.length());
		// The value is the text between the opening quote and the next quote; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException, which reaches the caller.
		int snapshotTime = Integer.valueOf(fileContent.substring(beginIndex + stringToFind.length(), endIndex));
		// Add the snapshotInConsole attribute right after snapshotTime
		String stringToReplace = stringToFind + snapshotTime + "\"";
		String stringReplacement = stringToReplace;
		// A positive time turns console snapshots on, so snapshotTime="30" becomes
		// snapshotTime="30" snapshotInConsole="true", while "0" gets "false".
		stringReplacement += snapshotTime > 0 ? " snapshotInConsole=\"true\"" : " snapshotInConsole=\"false\"";
		// replaceAll treats the target as a regular expression and rewrites every occurrence with
		// the value taken from the first one.
		fileContent = fileContent.replaceAll(stringToReplace, stringReplacement);
		
		convertAndSaveNewFile(fileContent, configFile);
		converted = true;
		return converted;
	}

	private static void convertAndSaveNewFile(String content, String filename)
            throws Exception
    {
        // The backup is written before the file is overwritten, so the previous contents remain in
        // the .v3_b282 copy.
        FileCopy.copy(filename, filename + ".v3_b282");

        FileLoader.saveFile(content, filename);
    }
}
