package cmg.tools.ffs.configuration.v1;

import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FileLoader;

/**
 * Class that checks if the configuration need to be converted from v1.0.113
 * because of the changes in v1.0.113c
 *
 */

public class From1113To1113c
{

    public From1113To1113c()
    {
    }

    /**
     * Does configuration check and conversion.
     *
     * @throws Exception
     */
    public static boolean check(String configFile)
            throws Exception
    {

        boolean fileConverted = false;

        String fileContent = FileLoader.loadFile(configFile);

        // Everything from each <Repeat> up to, but not including, the next </TestSequence> after it
        // is removed. This step rewrites the configuration file itself.
        String stringToFind = "<Repeat>";
        int index;

        do
        {
            // Each removal deletes the match, so the search restarts from the beginning. The loop
            // ends once no <Repeat> is left.
            index = fileContent.indexOf(stringToFind);
            if (-1 != index)
            {
                fileConverted = true;
                String contentBefore = "";
                if (index > 0)
                {
                    contentBefore = fileContent.substring(0, index);
                }
                int indexEnd = fileContent.indexOf("</TestSequence>", index);
                if (-1 != indexEnd)
                {
                    fileContent = contentBefore + fileContent.substring(indexEnd);
                }
                else
                {
                    // A <Repeat> with no </TestSequence> after it aborts the step before anything
                    // is saved.
                    throw new Exception("The test session file is corrupt. Can not convert.");
                }
            }
        } while (index > -1);

        if (fileConverted)
        {
            convertAndSaveNewFile(fileContent, configFile);
        }

        return fileConverted;

    }

    /**
     * Copies a file to a new name, rewrites the files and saves it.
     */
    private static void convertAndSaveNewFile(String content, String filename)
            throws Exception
    {
        FileCopy.copy(filename, filename + ".v1_b113"); // Keep a backup of the original file
        FileLoader.saveFile(content, filename);
    }
}
