/*
 * Brings a configuration and the files it points to up from the v1.0.109 layout by editing their
 * text with string searches and regex replacements, not an XML parser. check reads the
 * configuration and passes the repository named in its first <Repository file="..."/> to
 * checkRepository. It then passes the name inside each <File>...</File> to checkTestsequenceFile,
 * which edits that sequence file and also runs checkRepository on the first repository the file
 * still references. Every changed file goes through convertAndSaveNewFile, which copies it to a
 * .v1_b109 name before overwriting it. The result is true when any of these files changed; the
 * configuration file itself is only read here.
 */
package cmg.tools.ffs.configuration.v1;

import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FileLoader;

/**
 * Class that handles configuration conversion from v1.0.109 to v1.0.110
 *
 */

public class From1109To1110
{

    public From1109To1110()
    {
    }

    /**
     * Does configuration check and conversion.
     */
    public static boolean check(String configFile)
            throws Exception
    {

        // Once this flag is true it stays true, because each result below is copied in only while
        // it is still false, so it works as an OR over all the checks.
        boolean fileConverted = false;

        String fileContent = FileLoader.loadFile(configFile);
        String stringToFind = "<Repository file=\"";
        int index = fileContent.indexOf(stringToFind);
        // The repository name is the text after the opening marker, up to the first "/> that
        // follows; for <Repository file="repo.xml"/> this gives repo.xml.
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
            // Searching from one past the previous match handles each <File> entry once, in
            // document order, and the loop ends when no further <File> is found.
            index = fileContent.indexOf(stringToFind, lastIndex + 1);
            if (-1 < index)
            {
                lastIndex = index;
                String testcaseFilename = fileContent.substring(index);
                int index_end = testcaseFilename.indexOf("</File>");
                // The name is the text between <File> and the first </File> after it, so
                // <File>seq1.xml</File> gives seq1.xml.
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

        // Each replacement below sets this flag only when it actually changed the text, so a file
        // that is already converted is not backed up or rewritten again.
        boolean shallReWriteFile = false;
        String fileContent = FileLoader.loadFile(testcaseFilename);

        // replaceAll takes a regex, so the dots are escaped to match literally; the plugin class
        // names are moved under the cmg.tools.ffs.plugins package.
        String newContent = fileContent.replaceAll("cmg\\.tools\\.diameter\\.Diameter", "cmg.tools.ffs.plugins.diameter.Diameter");
        if (!newContent.equals(fileContent))
        {
            shallReWriteFile = true;
            fileContent = newContent;
        }

        newContent = fileContent.replaceAll("cmg\\.tools\\.ffs\\.dummyplugin\\.DummyPlugin", "cmg.tools.ffs.plugins.dummyplugin.DummyPlugin");
        if (!newContent.equals(fileContent))
        {
            shallReWriteFile = true;
            fileContent = newContent;
        }

        // Any tag name that starts with Sequence is renamed, so an opening <SequenceGroup would
        // become <ThreadGroup; the <ThreadGroup searches below therefore run on the renamed text.
        newContent = fileContent.replaceAll("\\<Sequence", "<Thread");
        if (!newContent.equals(fileContent))
        {
            shallReWriteFile = true;
            fileContent = newContent;
        }

        // Repository elements between </Description> and <ThreadGroup are removed, each from
        // <Repository to its own "/>".
        String partToLookFor = "</Description>";
        int index = fileContent.indexOf(partToLookFor);
        if (-1 < index)
        {
            String firstPart = fileContent.substring(0, index + partToLookFor.length());
            int indexEnd = fileContent.indexOf("<ThreadGroup");
            if (-1 < indexEnd)
            {
                String middlePart = fileContent.substring(index + partToLookFor.length(), indexEnd);
                // The lazy .*? stops at the first /> after each <Repository, and because . does
                // not match line breaks, only elements written on one line are removed. The text
                // is then joined again from three parts: everything up to and including
                // </Description>, the cleaned middle, and everything from <ThreadGroup on.
                String tempPart = middlePart.replaceAll("\\<Repository.*?/>", "");
                if (!tempPart.equals(middlePart))
                {
                    middlePart = tempPart;
                    shallReWriteFile = true;
                }
                String endPart = fileContent.substring(indexEnd);
                fileContent = firstPart + middlePart + endPart;
            }
            else
            {
                // Error, the Sequence file must have a <ThreadGroup> after the
                // <Description>
                // Throw Exception
                throw new Exception("The test sequenece file is not correct!");
            }
        }

        // The same removal is applied between the opening <ThreadGroup and the first
        // <SimulatorPlugin. A missing <ThreadGroup just skips this step, but a <ThreadGroup with
        // no <SimulatorPlugin throws before the sequence file is saved.
        partToLookFor = "<ThreadGroup";
        index = fileContent.indexOf(partToLookFor);
        if (-1 < index)
        {
            String firstPart = fileContent.substring(0, index + partToLookFor.length());
            int indexEnd = fileContent.indexOf("<SimulatorPlugin");
            if (-1 < indexEnd)
            {
                String middlePart = fileContent.substring(index + partToLookFor.length(), indexEnd);
                String tempPart = middlePart.replaceAll("\\<Repository.*?/>", "");
                if (!tempPart.equals(middlePart))
                {
                    middlePart = tempPart;
                    shallReWriteFile = true;
                }
                String endPart = fileContent.substring(indexEnd);
                fileContent = firstPart + middlePart + endPart;
            }
            else
            {
                // Error, the Sequence file must have a
                // <SimulatorPlugin> after the <ThreadGroup>
                // Throw Exception
                throw new Exception("The test sequenece file is not correct!");
            }
        }

        // Only the first remaining repository reference is checked. Its result counts in the
        // returned value but does not make the sequence file be saved.
        boolean repositoryConverted = false;
        String stringToFind = "<Repository file=\"";
        index = fileContent.indexOf(stringToFind);
        if (-1 != index)
        {
            String respositoryFileName = fileContent.substring(index);
            index = respositoryFileName.indexOf("\"/>");
            respositoryFileName = respositoryFileName.substring(stringToFind.length(), index);
            repositoryConverted = checkRepository(respositoryFileName);
        }

        if (shallReWriteFile)
        {
            // The repository check above saves its own file, so only this method's own edits
            // decide whether the sequence file is written.
            convertAndSaveNewFile(fileContent, testcaseFilename);
        }
        return shallReWriteFile || repositoryConverted;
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

        // Each block runs only when its marker is present. Converted files lose these markers, so
        // a second run leaves them alone. A " type=" with some other value changes nothing.
        String stringToFind = "<item";
        int index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            // In the replacement the backslash only escapes the <, so the output is <Item.
            // Matching is on the prefix, so any tag name that begins with item is capitalised as
            // well.
            respositoryFileContent = respositoryFileContent.replaceAll("\\<item", "\\<Item");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</item", "\\</Item");
        }

        stringToFind = "<ascending";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("\\<ascending", "\\<Ascending");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</ascending", "\\</Ascending");
        }

        stringToFind = "<decreasing";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("\\<decreasing", "\\<Decreasing");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</decreasing", "\\</Decreasing");
        }

        // Tags spelt <decresing are also mapped to Decreasing, so they end up the same as the
        // block above.
        stringToFind = "<decresing";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("\\<decresing", "\\<Decreasing");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</decresing", "\\</Decreasing");
        }

        stringToFind = "<fixed";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("\\<fixed", "\\<Fixed");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</fixed", "\\</Fixed");
        }

        stringToFind = "<list";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll("\\<list", "\\<List");
            respositoryFileContent = respositoryFileContent.replaceAll("\\</list", "\\</List");
        }

        // These three replace every occurrence of the lowercase word anywhere in the file, not
        // only in attributes. They have to run before the type= step, which matches only the
        // capitalised values.
        stringToFind = "string";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll(stringToFind, "String");
        }

        stringToFind = "integer";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll(stringToFind, "Integer");
        }

        stringToFind = "double";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            shallReWriteFile = true;
            respositoryFileContent = respositoryFileContent.replaceAll(stringToFind, "Double");
        }

        stringToFind = " type=";
        index = respositoryFileContent.indexOf(stringToFind);
        if (-1 < index)
        {
            String contentBefore = respositoryFileContent;
            // For example, type="string" was turned into type="String" above and now becomes
            // datatype="String".
            respositoryFileContent = respositoryFileContent.replaceAll(" type=\"String\"", " datatype=\"String\"");
            respositoryFileContent = respositoryFileContent.replaceAll(" type=\"Integer\"", " datatype=\"Integer\"");
            respositoryFileContent = respositoryFileContent.replaceAll(" type=\"Double\"", " datatype=\"Double\"");
            shallReWriteFile |= !respositoryFileContent.equals(contentBefore);
        }

        if (shallReWriteFile)
        {
            convertAndSaveNewFile(respositoryFileContent, respositoryFileName);
        }

        return shallReWriteFile;

    }

    /**
     * Copies a file to a new name, rewrites the files and saves it.
     */
    private static void convertAndSaveNewFile(String content, String filename)
            throws Exception
    {
        // The copy is made first, so if it throws, saveFile is not reached.
        FileCopy.copy(filename, filename + ".v1_b109"); // Keep a backup of the original file
        FileLoader.saveFile(content, filename);
    }
}
