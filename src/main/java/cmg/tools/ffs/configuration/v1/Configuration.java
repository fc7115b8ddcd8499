package cmg.tools.ffs.configuration.v1;

/**
 * Verifies the current configuration files and converts them if necessary to the new releases.
 * The configuration files are the repository file and the TestSuite files .
 *
 */

public class Configuration
{

    /**
     * Empty constructor
     */
    public Configuration()
    {
    }

    /**
     * Verifies the current configuration files and converts them if necessary to the new releases.
     * The configuration files are the repository file and the TestSuite files .
     */
    public static String check(String configFile)
            throws Exception
    {
        String message = "";
        try
        {
            boolean converted = false;
            // The steps run in release order, and each one reads the files the previous step may
            // have rewritten. The non-short-circuit |= makes every step run even after an earlier
            // one has converted something.
            converted |= From1109To1110.check(configFile);
            converted |= From1110To1113.check(configFile);
            converted |= From1113To1113c.check(configFile);
            converted |= From1113cTo1114a.check(configFile);
            if (converted)
            {
                message += "[CONVERTED to v1.0.132]";
            }
            else
            {
                message += "(v1.0.132)";
            }

            return message;
        }
        catch (Exception e)
        {
            // A failing step is rethrown with the "[FAILED]" prefix and the cause's message. Files
            // already rewritten by earlier steps stay on disk, along with their backups.
            message += "[FAILED]: " + e.getMessage();
            throw new Exception(message);
        }
    }
}
