/*
 * Reads the XML configuration file named by the manager and answers logging-setting queries by
 * evaluating XPath expressions on attributes of /FFS/Logging. The constructor parses the file once
 * and keeps the DOM document and XPath object that every query shares. The boolean getters compare
 * an attribute with "true", and the Level getters go through getLevel. After construction, load()
 * runs the section parsers in a fixed order: repository, models, traffic models, plugin, then
 * analyzers. Each receives the same manager, document and logger.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.configuration.ConfigurationParser;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.ManagerWithConfigFile;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.XMLParser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class ParserV3 implements ConfigurationParser
{

	public final static String XML_separator = "/";
	public final static String XML_separator_attribute = "@";

	private final Logger logger;
	private final ManagerV3 manager;
	private final Document document;
	private final XPath xpath;

	/**
	 * The boolean getters compare with equals, so "True" gives false there, while getLevel matches
	 * it case-insensitively and returns trueLevel.
	 */
	private static final String TRUE = "true";
	// magic strings
	private static final String FFS_LOGGING_path = XML_separator + "FFS" + XML_separator + "Logging" + XML_separator + XML_separator_attribute + "path";
	private static final String FFS_LOGGING_debugLogging = XML_separator + "FFS" + XML_separator + "Logging" + XML_separator + XML_separator_attribute + "debugLogging";
	private static final String FFS_LOGGING_logDataInOut = XML_separator + "FFS" + XML_separator + "Logging" + XML_separator + XML_separator_attribute + "logDataInOut";
	private static final String FFS_LOGGING_snapshotTime = XML_separator + "FFS" + XML_separator + "Logging" + XML_separator + XML_separator_attribute + "snapshotTime";
	private static final String FFS_LOGGING_statistics = XML_separator + "FFS" + XML_separator + "Logging" + XML_separator + XML_separator_attribute + "statistics";
	private static final String FFS_LOGGING_snapshotInConsole = XML_separator + "FFS" + XML_separator + "Logging" + XML_separator + XML_separator_attribute + "snapshotInConsole";

	public ParserV3(Logger logger, ManagerWithConfigFile manager) throws Exception
	{
		this.logger = logger;
		// A manager that is not a ManagerV3 makes this cast throw ClassCastException, so
		// construction fails.
		this.manager = (ManagerV3) manager;

		// The whole file is read into a String and converted with getBytes() in the platform
		// default charset before parsing.
		final XMLParser xmlParser = new XMLParser(FileLoader.loadFile(manager.getConfigFile()).getBytes());

		xpath = xmlParser.getXPath();
		document = xmlParser.getDocument();

	}

	public void prepareLogging() throws Exception
	{
		// nothing to prepare here
	}

	public String getLogPath()
	{
		if ((null != xpath) && (null != document))
		{
			try
			{
				// When the attribute is absent, XPath string evaluation yields "" rather than
				// null, so null comes back only if the guard fails or evaluation throws.
				return xpath.evaluate(FFS_LOGGING_path, document);
			}
			catch (final XPathExpressionException e)
			{

			}
		}
		return null;
	}

	public boolean isLogDebug()
	{
		if ((null != xpath) && (null != document))
		{
			try
			{
				// A missing attribute evaluates to "", which does not equal "true", so the result
				// is false.
				return xpath.evaluate(FFS_LOGGING_debugLogging, document).equals(TRUE);
			}
			catch (final XPathExpressionException e)
			{

			}
		}
		return false;
	}

	public Level logDebug()
	{
		// Traced through getLevel: "true" gives FINEST, "false" gives SEVERE, and a missing
		// attribute ("") makes Level.parse throw, which gives OFF.
		return getLevel(FFS_LOGGING_debugLogging, Level.FINEST, Level.SEVERE);
	}

	public boolean isLogStatistics()
	{
		if ((null != xpath) && (null != document))
		{
			try
			{
				return xpath.evaluate(FFS_LOGGING_statistics, document).equals(TRUE);

			}
			catch (final XPathExpressionException e)
			{

			}
		}
		return false;
	}

	public boolean isLogRequestResponse()
	{
		if ((null != xpath) && (null != document))
		{
			try
			{
				return xpath.evaluate(FFS_LOGGING_logDataInOut, document).equals(TRUE);
			}
			catch (final XPathExpressionException e)
			{

			}
		}
		return false;
	}

	public Level logRequestResponse()
	{
		// Here "false" maps to null, which getLevel turns into OFF, just as it does for an
		// unparsable value.
		return getLevel(FFS_LOGGING_logDataInOut, Level.FINEST, null);
	}

	public Level logStatistics()
	{
		return getLevel(FFS_LOGGING_statistics, Level.INFO, null);
	}

	private Level getLevel(String xpathexp, Level trueLevel, Level falseLevel)
	{
		// This "false" is kept only when the guard fails or evaluation throws; an absent attribute
		// still replaces it with "".
		String value = "false";
		if ((null != xpath) && (null != document))
		{
			try
			{
				value = xpath.evaluate(xpathexp, document);
			}
			catch (final XPathExpressionException e)
			{
				// if going wrong default to default set above
			}
		}

		Level level = null;

		// go through legacy true / false values
		if ("true".equalsIgnoreCase(value))
		{
			level = trueLevel;
		}
		else if ("false".equalsIgnoreCase(value))
		{
			level = falseLevel;
		}
		// try to parse to known levels
		else
		{
			try
			{
				// Level.parse accepts level names and integer values. Upper-casing lets "warning"
				// parse as WARNING, and "800" gives INFO.
				level = Level.parse(value.toUpperCase());
			}
			catch (final NullPointerException e)
			{
				level = null;
			}
			catch (final IllegalArgumentException e)
			{
				level = null;
			}
		}

		// if nothing was set or could be parsed
		if (level == null)
		{
			level = Level.OFF;
		}
		return level;
	}

	public int getSnapshotTime()
	{
		try
		{
			// There is no null guard here. An absent or non-numeric attribute, such as "", throws
			// NumberFormatException, which is logged and yields 0, while "1000" yields 1000.
			return Integer.parseInt(xpath.evaluate(FFS_LOGGING_snapshotTime, document));
		}
		catch (final NumberFormatException e)
		{
			logger.warning("ERROR while getting the snapshot time: " + e.getMessage());
			return 0;
		}
		catch (final XPathExpressionException e)
		{
			return 0;
		}
	}

	public boolean useConsoleForSnapshot()
	{
		if ((null != xpath) && (null != document))
		{
			try
			{
				return xpath.evaluate(FFS_LOGGING_snapshotInConsole, document).equals(TRUE);
			}
			catch (final XPathExpressionException e)
			{
			}
		}
		return false;
	}

	public void load() throws Exception
	{
		// load Repository
		logger.info("Loading REPOSITORY...");
		// register parameters into Repository
		ParserRepository.process(manager, document, logger);
		logger.info("REPOSITORY loaded!");

		// load Models
		logger.info("Loading MODELS...");
		ParserModelHandler.process(manager, document, logger);
		logger.info("MODELS Loaded!");

		// load TrafficModels
		logger.info("Loading TRAFFIC MODELS...");
		ParserTrafficModel.process(manager, document, logger);
		logger.info("TRAFFIC MODELS Loaded!");

		// load PlugIn
		logger.info("Loading PLUG-IN...");
		ParserPlugin.process(manager, document, logger);
		logger.info("PLUG-IN loaded and initialized!");

		// load Analyzers
		logger.info("Loading ANALYZERS...");
		ParserAnalyzer.process(manager, document, logger);
		logger.info("ANALYZERS loaded and initialized!");

	}

}
