package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.configuration.Version;

public class Configuration
{
	/**
	 * Check if a FFS configuration file needs to be converted to an actual version.
	 * @param configFilepath
	 * @return String message
	 * @throws Exception
	 */
	public static String check(String configFilepath) throws Exception
	{
		// The message suffix shows the outcome: "[CONVERTED to v3.1.dev-build]" after a rewrite,
		// "(v3.1.dev-build)" when the file was already current.
		StringBuilder message = new StringBuilder();
		try
		{
			boolean converted = From3282To3283.check(configFilepath);
			
			if(converted)
			{
				message.append("[CONVERTED to v");
				message.append(Version.VERSION);
				message.append(".");
				message.append(Version.BUILD_TAG);
				message.append("]");
			}
			else
			{
				message.append("(v");
				message.append(Version.VERSION);
				message.append(".");
				message.append(Version.BUILD_TAG);
				message.append(")");
			}
		}
		catch(Exception e)
		{
			// On failure the partial message is kept as a prefix of the rethrown exception's text.
			message.append("[FAILED]: ");
			message.append(e.getMessage());
			throw new Exception(message.toString());
		}
		
		return message.toString();
	}
}
