package cmg.tools.ffs.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Copies a file byte for byte, overwriting the target. A failure is logged, not thrown.
 */
public final class FileCopy {

	private FileCopy() {
	}

	public static void copy(String from, String to) {
		try {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} catch (NoSuchFileException e) {
			Logger.getLogger("ffs.logfile").fine("Nothing to copy, '" + from + "' does not exist.");
		} catch (IOException e) {
			Logger.getLogger("ffs.logfile").warning("Could not copy '" + from + "' to '" + to + "': " + e);
		}
	}
}
