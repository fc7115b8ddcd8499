package cmg.tools.ffs.configuration;

import cmg.tools.ffs.configuration.Version.VERSIONNUMBER;
import cmg.tools.ffs.configuration.v3.ParserV3;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.ManagerWithConfigFile;
import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.ReflectionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Helper class. 
 *
 */
public class Configuration 
{
	private static final String CONFIG_FILENAME	= "config.xml";
	
	/**
	 * Keys of the map returned by checkVersion. VERSION holds a VERSIONNUMBER, which is null when
	 * no version check passed. MESSAGE holds the text that was logged. FILENAME holds the name of
	 * the file that was checked.
	 */
	public static enum VERSIONINFO { VERSION, MESSAGE, FILENAME };
	

	/**
	 * Get the configuration parser builder, that is the parser 
	 * and its sub version needed to parse the configuration file
	 * provided as argument.
	 * 
	 * @param manager						The {@link ManagerWithConfigFile} that will handle the model for this parsing.
	 * @param configFile					The configuration filename.
	 * @param wantedNumber		null to do only version check, otherwise the configuration version to return is wanted.
	 * @param firstCheck					If the version is not compatible, this parameter will allow (when set to true) to do an automatic migration
	 * 										to the V3 version. The backuped version will be saved with a '.v2_org' extension.
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidConfigurationException
	 * @throws Exception 
	 */
	public static ConfigurationParser getConfigurationParser(ManagerWithConfigFile manager, String configFile, VERSIONNUMBER wantedNumber, boolean firstCheck) throws FileNotFoundException, IOException, InvalidConfigurationException, Exception
	{
		Logger logger = Logger.getLogger("ffs.logfile");
		
		// Let check the version.
		Map<VERSIONINFO, Object> resultMap = checkVersion(configFile);
		
		// Use the returned filename, as depending of the version, it could have decided to change the conf filename.
		if(false == (resultMap.get(VERSIONINFO.FILENAME).toString()).equals(configFile))
		{
			manager.setConfigFile(resultMap.get(VERSIONINFO.FILENAME).toString());
		}
		
		VERSIONNUMBER version = (VERSIONNUMBER) resultMap.get(VERSIONINFO.VERSION);
		
		// With wantedNumber null there is no migration. The parser for whatever version was
		// detected is returned.
		if(null != wantedNumber && version != wantedNumber)
		{
			if(firstCheck)
			{
				// This condition passes the first time around.
				// If we end up here probably is because a V1/V2 configuration file has been provided.
                Logger.getLogger("ffs.logfile").info("The configuration file is not for version " + wantedNumber + ", trying to migrate it...");
                Logger.getLogger("ffs.logfile").info("----- Migration START -----");

                String newConfigFilename;
                // The backup name replaces the text after the last dot. For example,
                // "conf/config.xml" becomes "conf/config.v2_org", and "config" with no dot becomes
                // "config.v2_org".
                int x = configFile.lastIndexOf(".");
                if(-1 != x)
                {
                	newConfigFilename = configFile.substring(0, x) + ".v2_org";
                }
                else
                {
                	newConfigFilename = configFile + ".v2_org";
                }

                // Backup
                FileCopy.copy(configFile, newConfigFilename);
                Logger.getLogger("ffs.logfile").info("> Copied the file '" + configFile + "' to '" + newConfigFilename + "'");

                // Migrate to V3.
                ManagerV3.migrate(VERSIONNUMBER.V3, configFile, configFile, false);
                
                Logger.getLogger("ffs.logfile").info("----- Migration END -----");
                
                // The migrated file is not checked again here. A later call with firstCheck false
                // throws if it is still not the wanted version.
                return (new ParserV3(logger, manager));
			}
			else
			{
				// This condition is never reached on first run but on second one.
				// If we end up here it is because the given configuration file is not valid (and we had an attempt to migrate it).
				throw new InvalidConfigurationException("The given configuration file '" + configFile + "' is not valid for this version. Wanted version " + wantedNumber + " got " + version);
			}
		}
		// Else, the version asked or the return version can get through now.
		else
		{
			
			// It could be V1, V2 or V3 only, or null when the version check failed (its message says why).
			if(null == version)
			{
				throw new InvalidConfigurationException(resultMap.get(VERSIONINFO.MESSAGE).toString());
			}
			switch(version)
			{
				// Parsers are created by class name through reflection. Each one needs a public
				// constructor taking (Logger, ManagerWithConfigFile) in that order.
				case V1 :
					return (ConfigurationParser) ReflectionHelper.instantiate("cmg.tools.ffs.configuration.v1.ParserV1", new Object[]{logger, manager}, new Class<?>[]{Logger.class, ManagerWithConfigFile.class});
				case V2 :
					return (ConfigurationParser) ReflectionHelper.instantiate("cmg.tools.ffs.configuration.v2.ParserV2", new Object[]{logger, manager}, new Class<?>[]{Logger.class, ManagerWithConfigFile.class});
				case V3 :
					return (ConfigurationParser) ReflectionHelper.instantiate("cmg.tools.ffs.configuration.v3.ParserV3", new Object[]{logger, manager}, new Class<?>[]{Logger.class, ManagerWithConfigFile.class});
				default :
					// Shall never be needed, but just in case...
					throw new InvalidConfigurationException("Not a valid configuration file.");
			}
		}
	}
	

	/**
	 * Checking the version of the configuration file. 
	 * 
	 * First the method check if the file exists and is accessible. Then the 
	 * proper configuration package is use to validate the configuration filename 
	 * (specific configuration checker for each version). Knowing the version and 
	 * the new configuration filename (in case V1/V2 file is provided and we want to migrate to V3), 
	 * another parse pass can be done, parsing again the file to extract all information we need.
	 * 
	 * @param configFilename								A configuration filename to check
	 * @return Map<VERSIONINFO, Object>						A Map of versions.
	 * @throws InvalidConfigurationException	
	 * 						If the input configuration file does not exist, has permission problem or if it is invalid.
	 */
	public static Map<VERSIONINFO, Object> checkVersion(String configFilename) throws InvalidConfigurationException
	{
		VERSIONNUMBER returnVersion = null;
		Map<VERSIONINFO, Object> resultMap = new HashMap<VERSIONINFO, Object>();
		StringBuilder message = new StringBuilder();
		message.append("Checking configuration file '");
		message.append(configFilename);
		message.append("'...");

		// Check if the file exist, else raise exception immediately.
		File configfile = new File(configFilename);
		// The existence check comes before loading, so a missing file gets its own message.
		if(false == configfile.exists())
		{
			throw new InvalidConfigurationException("Could not find the config file: '" + configFilename + "'.");
		}

		String fileContent = "";
			
		// Checking the version of the configuration, trying to find Framework tag
		try {
			fileContent = FileLoader.loadFile(configFilename);
			
			// These are plain substring tests on the raw text, checked in this order. "<Framework"
			// means V1. "<FFS" with "<Models" means V3, and "<FFS" without it means V2. Matches
			// inside XML comments count too.
			if(fileContent.contains("<Framework"))
			{
				try
				{
					Object[] arguments = {configFilename};
					message.append(ReflectionHelper.executeStaticMethod("cmg.tools.ffs.configuration.v1.Configuration", "check", arguments));
					// The version is set only if check returns normally. If check throws, the
					// version stays null and the error text goes into the message instead.
					returnVersion = VERSIONNUMBER.V1;
				}
				catch (Exception e)
				{
					// Ignoring, we will land on unsupported configuration.
					message.append("[ERROR]: " + e.getMessage());
				}
			}
			else if(fileContent.contains("<FFS"))
			{
				if(fileContent.contains("<Models"))
				{
					try
					{
						message.append(cmg.tools.ffs.configuration.v3.Configuration.check(configFilename));
						returnVersion = VERSIONNUMBER.V3;
					}
					catch (Exception e)
					{
						// Ignoring, we will land on unsupported configuration.
						message.append("[ERROR]: " + e.getMessage());
					}
				}
				else
				{
					Object[] arguments = {configFilename};
					message.append(ReflectionHelper.executeStaticMethod("cmg.tools.ffs.configuration.v2.Configuration", "check", arguments));
					returnVersion = VERSIONNUMBER.V2;
				}
			}
			else
			{
				message.append("Not a valid configuration file.");
				throw new InvalidConfigurationException("Not a valid configuration file. " + configFilename);
			}
		} catch (FileNotFoundException e) {
			// File does not exist, none to migrate.
			message.append("[ERROR]: " + e.getMessage());
			throw new InvalidConfigurationException("File not found " + configFilename);
		} catch (IOException e) {
			// Should not happen.
			message.append("[ERROR]: " + e.getMessage());
			throw new InvalidConfigurationException("IO problem, unable to read file '" + configFilename + "'. Cause " + e.getMessage());
		}

		// This log has its utility as error are not systematically thrown when the old configuration file is being migrated.
		Logger.getLogger("ffs.logfile").info(message.toString());

		// All three keys are always present in the returned map.
		resultMap.put(VERSIONINFO.MESSAGE, message.toString());
		resultMap.put(VERSIONINFO.FILENAME, configFilename);
		resultMap.put(VERSIONINFO.VERSION, returnVersion);
		
		return resultMap;
	}
}
