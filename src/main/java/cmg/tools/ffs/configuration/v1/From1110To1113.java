/*
 * Brings a configuration and its files up from the v1.0.110 layout by text search and regex
 * replacement. check follows the same path as From1109To1110.check: first the repository named in
 * the configuration's first <Repository file="..."/>, then each <File> entry in turn. For a
 * sequence file, checkRepository runs on its first repository reference. If the file names the
 * Diameter plugin, the <Value> of every <Data> block whose <Datatype> is XMLDocument is passed as
 * a request file name to checkDiameterRequest. Only repository and request files are rewritten,
 * each after a .v1_b110 copy is made, and the result is true if any of them was.
 */
package cmg.tools.ffs.configuration.v1;

import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FileLoader;

/**
 * Class that handles configuration conversion from v1.0.110 to v1.0.113
 *
 */

public class From1110To1113
{

    public From1110To1113()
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
        String stringToFind = "<Repository file=\"";
        int index = fileContent.indexOf(stringToFind);
        String respositoryFileName = fileContent.substring(index);
        index = respositoryFileName.indexOf("\"/>");
        respositoryFileName = respositoryFileName.substring(stringToFind.length(), index);
        boolean flag = checkRepository(respositoryFileName);
        if (!fileConverted)
        {
            fileConverted = flag;
        }

        index = -1;
        flag = false;

        int lastIndex = -1;
        stringToFind = "<File>";
        do
        {
            // Starting one past the last match visits each <File> entry once; the text between
            // <File> and the next </File> is the name of the sequence file.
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
     * Verifies that the current repository does not contain errors.
     * If so it will correct them.
     */
    private static boolean checkRepository(String respositoryFileName)
            throws Exception
    {

        boolean shallReWriteFile = false;

        String respositoryFileContent = FileLoader.loadFile(respositoryFileName);

        // Every step= in the file, in any element, becomes stepsize=. The new text does not
        // contain step=, so a second run finds nothing to change here.
        String stringToFind = "step=";
        int index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("step=", "stepsize=");
        }

        stringToFind = "<Ascending";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            // <Ascending and <Decreasing both become <Step, in opening and closing tags alike.
            // Matching is on the prefix, so any tag name that begins with these words is renamed
            // too. These capitalised names are the ones the v1.0.109 step writes.
            respositoryFileContent = respositoryFileContent.replaceAll("\\<Ascending", "\\<Step");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</Ascending", "\\</Step");
        }

        stringToFind = "<Decreasing";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("\\<Decreasing", "\\<Step");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</Decreasing", "\\</Step");
        }

        if (shallReWriteFile)
        {
            convertAndSaveNewFile(respositoryFileContent, respositoryFileName);
        }

        return shallReWriteFile;

    }

    /**
     * Verifies that the current Sequence file does not contain errors.
     * If so it will correct them.
     */
    private static boolean checkTestsequenceFile(String testcaseFilename)
            throws Exception
    {

        // Collects the result of the repository check and of every request file. fileContent below
        // is a local copy that is cut down while scanning and is never saved.
        boolean fileConverted = false;
        String fileContent = FileLoader.loadFile(testcaseFilename);

        // The repository check runs before the Diameter handling, and its result is counted in
        // fileConverted.
        String stringToFind = "<Repository file=\"";
        int index = fileContent.indexOf(stringToFind);
        if (-1 != index)
        {
            String respositoryFileName = fileContent.substring(index);
            index = respositoryFileName.indexOf("\"/>");
            respositoryFileName = respositoryFileName.substring(stringToFind.length(), index);
            fileConverted = checkRepository(respositoryFileName);
        }

        // This fully qualified name is the one the v1.0.109 step writes, and Configuration.check
        // runs that step first, so older sequence files already carry it.
        stringToFind = "cmg.tools.ffs.plugins.diameter.Diameter";
        index = fileContent.indexOf(stringToFind);
        if (-1 != index)
        {
            index = -1;
            boolean flag = false;
            stringToFind = "<Data>";
            String stringToFindAtEnd = "</Data>";
            do
            {
                // Look for "<Data>".
                index = fileContent.indexOf(stringToFind);
                // The search always starts at 0 because each handled block, and everything before
                // it, is cut off below; the loop stops when no <Data> is left.
                if (-1 < index)
                {
                    // Find the end of Data
                    int index_end = fileContent.indexOf(stringToFindAtEnd);
                    // Get the <Data>..</Data> content
                    String dataContent = fileContent.substring(index, index_end + stringToFindAtEnd.length());
                    // Remove the Data content from the source.
                    fileContent = fileContent.substring(index_end + stringToFindAtEnd.length());
                    // Look for the <Datatype>.
                    String datatypeString = "<Datatype>";
                    // Only blocks whose <Datatype> reads XMLDocument, in any letter case, are
                    // followed. For example,
                    // <Datatype>xmldocument</Datatype><Value>req1.xml</Value> sends req1.xml to
                    // checkDiameterRequest, while blocks without a <Datatype> or <Value> are
                    // skipped.
                    int index_tmp = dataContent.indexOf(datatypeString);
                    if (-1 != index_tmp)
                    {
                        index_end = dataContent.indexOf("</Datatype>");
                        String requestDataType = dataContent.substring(index_tmp + datatypeString.length(), index_end);
                        if (requestDataType.equalsIgnoreCase("XMLDocument"))
                        {
                            String newstringToFind = "<Value>";
                            index_tmp = dataContent.indexOf(newstringToFind);
                            if (-1 != index_tmp)
                            {
                                index_end = dataContent.indexOf("</Value>");
                                String requestFilename = dataContent.substring(index_tmp + newstringToFind.length(), index_end);
                                flag = checkDiameterRequest(requestFilename);
                                if (!fileConverted)
                                {
                                    fileConverted = flag;
                                }
                            }
                        }
                    }
                }

            } while (-1 != index);
        }

        return fileConverted;
    }

    /**
     * Copies a file to a new name, rewrites the files and saves it.
     */
    private static void convertAndSaveNewFile(String content, String filename)
            throws Exception
    {
        // The copy runs first, so if it throws, saveFile is not reached.
        FileCopy.copy(filename, filename + ".v1_b110"); // Keep a backup of the original file
        FileLoader.saveFile(content, filename);
    }

    /**
     * Verifies that the current Diameter Request file does not contain errors.
     * If so it will correct them.
     *
     */
    private static boolean checkDiameterRequest(String requestFilename)
            throws Exception
    {

        // The output is rebuilt piece by piece: the text before each <AVP tag, then the tag,
        // possibly with value="" added. The rest after the last tag is appended once the loop
        // ends.
        StringBuilder stringToWriteToFile = new StringBuilder();
        boolean shallReWriteFile = false;
        String requestFileContent = FileLoader.loadFile(requestFilename);
        int index = -1;
        int lastIndex = -1;

        String stringToFind = "<AVP";
        String stringToFindAtEnd = ">";
        do
        {
            // lastIndex stays -1, so each search starts at the front of the trimmed remainder. A
            // tag ends at the first > after <AVP, so the value= test looks only inside that
            // opening tag.
            index = requestFileContent.indexOf(stringToFind, lastIndex + 1);
            if (-1 < index)
            {
                int index_end = requestFileContent.indexOf(stringToFindAtEnd, index);
                String avpContent = requestFileContent.substring(index, index_end + stringToFindAtEnd.length());
                int index_tmp = avpContent.indexOf("value=");
                if (index_tmp < 0) // There is no "value" in AVP.
                {
                    // For example, <AVP code="1"> becomes <AVP code="1" value="">, and <AVP code="1"/>
                    // becomes <AVP code="1" value=""/>.
                    int tagEnd = avpContent.endsWith("/>") ? avpContent.length() - 2 : avpContent.length() - 1;
                    avpContent = avpContent.substring(0, tagEnd) + " value=\"\"" + avpContent.substring(tagEnd);
                    shallReWriteFile = true;
                }
                stringToWriteToFile.append(requestFileContent.substring(0, index)).append(avpContent);
                // Modify the source string.
                requestFileContent = requestFileContent.substring(index_end + stringToFindAtEnd.length());
            }

        } while (-1 != index);
        stringToWriteToFile.append(requestFileContent);
        // A file in which every AVP tag already has value= is neither backed up nor rewritten, and
        // the method returns false.
        if (shallReWriteFile)
        {
            convertAndSaveNewFile(stringToWriteToFile.toString(), requestFilename);
        }
        return shallReWriteFile;
    }
}
