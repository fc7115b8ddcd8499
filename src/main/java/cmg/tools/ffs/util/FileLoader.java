package cmg.tools.ffs.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Convinience class to help getting a file into a java string.
 *
 */
public class FileLoader {

	/**
	 * Returns a String containing the file.
	 * @param filePath the path to the file
	 * @return a String representation of the file
	 * @throws FileNotFoundException is the file was not found
	 * @throws IOException if there was an I/O problem loading the file.
	 */
    public static String loadFile(String filePath) throws FileNotFoundException, IOException {
        Logger loggerFramework = Logger.getLogger("ffs.logfile");
        if (loggerFramework.isLoggable(Level.FINE)) {
            StringBuilder theLogMessage = new StringBuilder();
            theLogMessage.append("*** Loading file: ");
            theLogMessage.append(filePath);
            loggerFramework.fine(theLogMessage.toString());
        }
        return readFile(filePath);
    }

    private static String readFile(String file) throws IOException, FileNotFoundException {
        int chunk = 2048;
        StringBuilder loaded = new StringBuilder();
        char[] buf = new char[chunk];
        FileReader reader = new FileReader(file);
        try {
            int len = reader.read(buf, 0, chunk);
            while (len >= 0) {
                loaded.append(buf, 0, len);
                len = reader.read(buf, 0, chunk);
            }
            reader.close();
            return loaded.toString();
        }
        catch ( IOException e ) {
            try {
                reader.close();
            }
            catch ( Exception ignored ) {
                // nothing to do here, e ist thrown anyway.
            }
            throw e;
        }
    }

	/**
	 * Saves a object to a file. The object will be using the {@link Object#toString()} method
	 * and saved into the given file.
	 * @param contents the object to save
	 * @param theFileName the file name to save to
	 * @throws Exception if there is an error saving the file.
	 */
    public static void saveFile(Object contents, String theFileName) throws Exception {
        FileWriter out = null;
        try {
            out = new FileWriter(theFileName);
            out.write(contents.toString());
            out.close();
        }
        catch ( MalformedURLException e ) {
            throw e;
        }
        catch ( IOException e ) {
            if ( null != out ) {
                out.close();
            }
            throw e;
        }
    }
}
