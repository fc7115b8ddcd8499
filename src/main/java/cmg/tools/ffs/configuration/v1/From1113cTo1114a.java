package cmg.tools.ffs.configuration.v1;

import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FileLoader;

/**
 * Class that checks if the configuration need to be converted from v1.0.113c
 * because of the changes in v1.0.114a
 *
 */

public class From1113cTo1114a
{

    public From1113cTo1114a()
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

        // Only the sequence files listed in <File> entries are checked. The configuration and
        // repository files are left untouched.
        String fileContent = FileLoader.loadFile(configFile);

        int index = -1;
        boolean flag = false;

        int lastIndex = -1;
        String stringToFind = "<File>";
        do
        {
            index = fileContent.indexOf(stringToFind, lastIndex + 1);
            if (-1 < index)
            {
                lastIndex = index;
                String testcaseFilename = fileContent.substring(index);
                int index_end = testcaseFilename.indexOf("</File>");
                testcaseFilename = testcaseFilename.substring(stringToFind.length(), index_end);
                flag = checkTestsequenceFile(testcaseFilename);
                if (!fileConverted)
                {
                    fileConverted = flag;
                }
            }
        } while (-1 != index);
        return fileConverted;
    }

    /**
     * Verifies that the current Sequence file does not contain errors.
     * If so it will correct them.
     */
    private static boolean checkTestsequenceFile(String testcaseFilename)
            throws Exception
    {

        boolean fileConverted = false;
        String fileContent = FileLoader.loadFile(testcaseFilename);
        // contentToReturn collects the processed text, and fileContent holds the part not yet
        // scanned.
        String contentToReturn = "";

        String stringToFind = "cmg.tools.ffs.plugins.diameter.Diameter";
        int index = fileContent.indexOf(stringToFind);
        if (-1 != index)
        {
            index = -1;
            stringToFind = "<Data>";
            String stringToFindAtEnd = "</Data>";
            do
            {
                // Look for "<Data>".
                index = fileContent.indexOf(stringToFind);
                if (-1 < index)
                {
                    // Find the end of Data
                    int index_end = fileContent.indexOf(stringToFindAtEnd);
                    if (-1 < index_end)
                    {
                        // Get the <Data>..</Data> content
                        String dataContent = fileContent.substring(index, index_end);
                        // Look for the <Name>.
                        String newstringToFind = "<Name>";
                        String newstringToFindEnd = "</Name>";
                        int index_tmp_1 = dataContent.indexOf(newstringToFind);
                        int index_tmp_2 = dataContent.indexOf(newstringToFindEnd);
                        if (-1 < index_tmp_1 && -1 < index_tmp_2)
                        {
                            String name = dataContent.substring(index_tmp_1 + newstringToFind.length(), index_tmp_2);

                            // Every Data Name is set to DiameterRequest, but only a name outside
                            // the three listed ones marks the file for saving. For example, a file
                            // whose names are all PBit is not saved, but when another name
                            // triggers a save, PBit is written as DiameterRequest too.
                            if (!name.equals("DiameterRequest") && !name.equals("PBit") && !name.equals("RequestType"))
                            {
                                fileConverted = true;
                            }

                            String tmpContent = dataContent.substring(0, index_tmp_1 + newstringToFind.length());
                            tmpContent = tmpContent + "DiameterRequest";
                            tmpContent = tmpContent + dataContent.substring(index_tmp_2);

                            // The output appends the text before <Data>, the edited block, and
                            // then the "</Data>" tag itself.
                            contentToReturn = contentToReturn + fileContent.substring(0, index);
                            contentToReturn = contentToReturn + tmpContent;
                            contentToReturn = contentToReturn + fileContent.substring(index_end, index_end + stringToFindAtEnd.length());

                            // Remove the Data content from the source.
                            fileContent = fileContent.substring(index_end + stringToFindAtEnd.length());

                        }
                        else
                        {
                            // A Data block without both Name tags aborts the step with this file
                            // unsaved. Sequence files handled earlier may already have been
                            // rewritten.
                            throw new Exception("Corrupt test sequence file.");
                        }
                    }
                    else
                    {
                        // A <Data> without a </Data> aborts the step too.
                        throw new Exception("Corrupt test sequence file.");
                    }
                }
            } while (-1 != index);
        }
        // Text after the last Data block is appended unchanged.
        contentToReturn = contentToReturn + fileContent;

        if (fileConverted)
        {
            convertAndSaveNewFile(contentToReturn, testcaseFilename);
        }
        return fileConverted;
    }

    /**
     * Copies a file to a new name, rewrites the files and saves it.
     */
    private static void convertAndSaveNewFile(String content, String filename)
            throws Exception
    {
        FileCopy.copy(filename, filename + ".v1_b113c"); // Keep a backup of the original file
        FileLoader.saveFile(content, filename);
    }
}
