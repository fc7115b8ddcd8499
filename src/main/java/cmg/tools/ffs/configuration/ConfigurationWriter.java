/*
 * Writes an in-memory ManagerV2 model as an XML configuration file, in either the version 2 or the
 * version 3 layout. Both writers emit the same logging section, and the same repository section
 * with variables grouped under scope elements. Both then use only the first test sequence, the
 * first test case and the first thread group found in the manager's tree. The version 2 writer
 * nests the requests inside that thread group under the plugin element. The version 3 writer moves
 * them into a single model and adds a one-slot traffic model.
 */
package cmg.tools.ffs.configuration;

import cmg.tools.ffs.engine.archaic.ManagerV2;
import cmg.tools.ffs.engine.archaic.MigrationRequest;
import cmg.tools.ffs.engine.archaic.TC;
import cmg.tools.ffs.engine.archaic.TG;
import cmg.tools.ffs.engine.archaic.TS;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.engine.repository.module.RepositoryModule;
import cmg.tools.ffs.engine.repository.module.RepositoryRandomRange;
import cmg.tools.ffs.engine.repository.module.RepositoryStepDouble;
import cmg.tools.ffs.engine.repository.module.RepositoryStepLong;
import cmg.tools.ffs.engine.request.RequestData;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class. 
 *
 */
public class ConfigurationWriter {

	
	/**
	 * Overwrites dst with a file that names schema/config2.xsd; the writer is closed only when
	 * every step succeeds.
	 */
	public static void saveToVersion2(ManagerV2 manager, File dst) throws Exception {
		FileWriter fileWriter = new FileWriter(dst);
		
		fileWriter.write("<?xml version=\"1.0\" ?>\n");
		fileWriter.write("<FFS xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"schema/config2.xsd\">\n");
		
		// Logging section
		fileWriter.write("	<!-- Logging section -->\n");
		fileWriter.write("	<Logging ");
		fileWriter.write("path=\"" + manager.getLogPath() + "\" ");
		fileWriter.write("snapshotTime=\"" + manager.getSnapshotTime() + "\" ");
		fileWriter.write("statistics=\"" + manager.logStatistics() + "\" ");
		fileWriter.write("logDataInOut=\"" + manager.logRequestResponse() + "\" ");
		fileWriter.write("debugLogging=\"" + manager.logDebug() + "\" ");
		fileWriter.write("/>\n");
		fileWriter.write("\n");
		
		// Repository section
		fileWriter.write("	<!-- Repository section -->\n");
		fileWriter.write("	<Repository>\n");
		// Holds the name of the scope element currently open, with the empty string meaning none
		// is open yet; an element opens or closes only when the scope changes, so repositories
		// must come grouped by scope, e.g. scopes A, A, B give one A element then one B element,
		// while A, B, A would give two separate A elements.
		String currentScope = "";

		List<Repository> repositoryList = manager.getRepository().getRepositoryHandler().getRepositories();
		for (Repository repository : repositoryList) {
			String repositoryScope = repository.getScopeType().toString();
			if(!currentScope.equals(repositoryScope)) {
				if(!"".equals(currentScope)) {
					fileWriter.write("		</" + currentScope + ">\n");
				}
				fileWriter.write("		<" + repositoryScope + ">\n");
				currentScope = repositoryScope;
			}
			
			List<AbstractRepositoryModule> variables = repository.getChildNodes();
			for (AbstractRepositoryModule repositoryModule : variables) {
				// Modules without configuration arguments, such as constants, are not variables.
				if (null == repositoryModule.getConfigurationArguments()) {
					continue;
				}
				fileWriter.write("			<Variable ");
				fileWriter.write("name=\"" + repositoryModule.getName(true) + "\" ");
				fileWriter.write("type=\"" + repositoryModule.getType() + "\" ");
	
				// FIXED writes value and datatype, STEP writes start, stepsize, optional max and
				// datatype, RANDOM writes from and to with no datatype, and any other type keeps
				// only name and type.
				switch(repositoryModule.getType()) {
					case FIXED: 
						fileWriter.write("value=\"" + repositoryModule.getValue() + "\" ");
						fileWriter.write("datatype=\"" + repositoryModule.getModuleType() + "\" ");
						break;
					case STEP: 
						if(RepositoryModule.ModuleType.DOUBLE == repositoryModule.getModuleType()) {
							RepositoryStepDouble module = ((RepositoryStepDouble) repositoryModule);
							fileWriter.write("start=\"" + module.getStartValue() + "\" ");
							fileWriter.write("stepsize=\"" + module.getStep() + "\" ");
							// max is left out when it is null or equal to Double.MAX_VALUE, so
							// such a bound is not written to the file.
							if(null != module.getMaxValue() && Double.MAX_VALUE != module.getMaxValue()) {
								fileWriter.write("max=\"" + module.getMaxValue() + "\" ");
							}
						} else if(RepositoryModule.ModuleType.LONG == repositoryModule.getModuleType()) {
							RepositoryStepLong module = ((RepositoryStepLong) repositoryModule);
							fileWriter.write("start=\"" + module.getStartValue() + "\" ");
							fileWriter.write("stepsize=\"" + module.getStep() + "\" ");
							// The long step module is compared with Integer.MAX_VALUE, not
							// Long.MAX_VALUE, so only that exact value or null leaves max out.
							if(null != module.getMaxValue() && Integer.MAX_VALUE != module.getMaxValue()) {
								fileWriter.write("max=\"" + module.getMaxValue() + "\" ");
							}
						}
						fileWriter.write("datatype=\"" + repositoryModule.getModuleType() + "\" ");
						break;
					case RANDOM: 
						RepositoryRandomRange module = ((RepositoryRandomRange) repositoryModule);
						fileWriter.write("from=\"" + module.getMin() + "\" ");
						fileWriter.write("to=\"" + module.getMax() + "\" ");
						break;
				}
				fileWriter.write("/>\n");
			}
		}
		// Closes the scope element that is still open after the last repository.
		fileWriter.write("		</" + currentScope + ">\n");
		
		fileWriter.write("	</Repository>\n");
		fileWriter.write("\n");
		
		List<TS> listTS = manager.getChildNodes();
		// These checks only log a warning and carry on; with an empty list, the get(0) that
		// follows throws IndexOutOfBoundsException once the repository section has already been
		// written.
		if (listTS.size() < 1) {
			manager.getLoggerFramework().warning("The old configuration does not contain any <TestSequence>, aborting...");
		}
		else if (listTS.size() > 1) {
			manager.getLoggerFramework().warning("The old configuration contains more than one <TestSequence>. This migration will only migrate the first one.");
		}
		// Only the first entry is migrated, whatever the list size.
		TS ts = listTS.get(0);
		
		List<TC> listTC = ts.getChildNodes();
		if (listTC.size() < 1) {
			manager.getLoggerFramework().warning("The old configuration does not contain any <TestCase>, aborting...");
		}
		else if (listTC.size() > 1) {
			manager.getLoggerFramework().warning("The old configuration contains more than one <TestCase>. This migration will only migrate the first one.");
		}
		TC tc = listTC.get(0);

		List<TG> listTG = tc.getChildNodes();
		if (listTG.size() < 1) {
			manager.getLoggerFramework().warning("The old configuration does not contain any <ThreadGroup>, aborting...");
		}
		else if (listTG.size() > 1) {
			manager.getLoggerFramework().warning("The old configuration contains more than one <ThreadGroup>. This migration will only migrate the first one.");
		}
		TG tg = listTG.get(0);
		
		fileWriter.write("	<!-- Simulator plug-in section -->\n");
		fileWriter.write("	<Plugin class=\"" + tg.getClassName() + "\">\n");
		Map<String, RepositoryData> argumentsMap = tg.getPluginsArgumentsRaw();
		// Each plugin argument is written from getOriginalData() of its RepositoryData, in the
		// map's iteration order.
		for (Map.Entry<String, RepositoryData> entry : argumentsMap.entrySet()) {
			fileWriter.write("		<Argument name=\"" + entry.getKey() + "\" value=\"" + entry.getValue().getOriginalData() + "\" />\n");
		}
		fileWriter.write("\n");

		// The thread group's threads, repeat count and delay are copied as they are onto the
		// ThreadGroup element.
		fileWriter.write("		<ThreadGroup threads=\"" + tg.getThreads() + "\" repeat=\"" + tg.getRepeats() + "\" delay=\"" + tg.getDelay() + "\">\n");
		
		for (MigrationRequest request : tg.getRequestList()) {
			// delay and timeout go through attribute(), so each is left out when null, e.g. delay
			// 5 with timeout null gives repeat="..." delay="5" and no timeout.
			fileWriter.write("			<Request repeat=\"" + request.getRepeats() + "\" " + attribute("delay", request.getDelay()) + attribute("timeout", request.getTimeout()) + ">\n");
			RequestData requestData = request.getData();
			Set<Map.Entry<String, RepositoryData>> dataSet = requestData.getSet();
			for (Map.Entry<String, RepositoryData> entry : dataSet) {
				// datatype is left out when the data entry reports null for it.
				fileWriter.write("				<Data name=\"" + entry.getKey() + "\" value=\"" + entry.getValue().getOriginalData() + "\" " + attribute("datatype", entry.getValue().getDataType()) + "/>\n");
			}
			fileWriter.write("			</Request>\n");
		}
		fileWriter.write("		</ThreadGroup>\n");
		fileWriter.write("	</Plugin>");
				
		fileWriter.write("\n");
		fileWriter.write("</FFS>");

		fileWriter.close();
	}
	
	
	/**
	 * Overwrites dst with a file that names schema/config3.xsd, reading the same model as
	 * saveToVersion2.
	 */
	public static void saveToVersion3(ManagerV2 manager, File dst) throws Exception {
		FileWriter fileWriter = new FileWriter(dst);
		
		fileWriter.write("<?xml version=\"1.0\" ?>\n");
		fileWriter.write("<FFS xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"schema/config3.xsd\">\n");
		
		// Logging section
		fileWriter.write("	<!-- Logging section -->\n");
		fileWriter.write("	<Logging ");
		fileWriter.write("path=\"" + manager.getLogPath() + "\" ");
		fileWriter.write("snapshotTime=\"" + manager.getSnapshotTime() + "\" ");
		
		// Derived from the snapshot time alone: for example, 10 gives true and 0 or a negative
		// value gives false.
		fileWriter.write("snapshotInConsole=\"" + ((0 < manager.getSnapshotTime()) ? "true" : "false") + "\" ");
		
		fileWriter.write("statistics=\"" + manager.logStatistics() + "\" ");
		fileWriter.write("logDataInOut=\"" + manager.logRequestResponse() + "\" ");
		fileWriter.write("debugLogging=\"" + manager.logDebug() + "\" ");
		fileWriter.write("/>\n");
		fileWriter.write("\n");
		
		// Repository section
		fileWriter.write("	<!-- Repository section -->\n");
		fileWriter.write("	<Repository>\n");
		String currentScope = "";

		List<Repository> repositoryList = manager.getRepository().getRepositoryHandler().getRepositories();
		for (Repository repository : repositoryList) {
			String repositoryScope = repository.getScopeType().toString();
			if(!currentScope.equals(repositoryScope)) {
				if(!"".equals(currentScope)) {
					fileWriter.write("		</" + currentScope + ">\n");
				}
				fileWriter.write("		<" + repositoryScope + ">\n");
				currentScope = repositoryScope;
			}
			
			List<AbstractRepositoryModule> variables = repository.getChildNodes();
			for (AbstractRepositoryModule repositoryModule : variables) {
				// Extract the arguments of the module.
				String arguments = repositoryModule.getConfigurationArguments();
				if(null != arguments) {
					fileWriter.write("			<Variable ");
					// The closing quote of the name attribute is written by the next write call.
					fileWriter.write("name=\"" + repositoryModule.getName(true));
					fileWriter.write("\" type=\"" + repositoryModule.getType() + "\" ");
					fileWriter.write(arguments);
					fileWriter.write(" datatype=\"" + repositoryModule.getModuleType() + "\"");
					fileWriter.write(" />\n");
				}
			}
		}
		fileWriter.write("		</" + currentScope + ">\n");
		
		fileWriter.write("	</Repository>\n");
		fileWriter.write("\n");
		
		List<TS> listTS = manager.getChildNodes();
		// No size checks or warnings here; an empty list at any of the three levels makes get(0)
		// throw IndexOutOfBoundsException.
		TS ts = listTS.get(0);
		
		List<TC> listTC = ts.getChildNodes();
		TC tc = listTC.get(0);

		List<TG> listTG = tc.getChildNodes();
		TG tg = listTG.get(0);
		
		// Plugin section
		fileWriter.write("	<!-- Simulator plug-in section -->\n");
		fileWriter.write("	<Plugin class=\"" + tg.getClassName() + "\">\n");
		Map<String, RepositoryData> argumentsMap = tg.getPluginsArgumentsRaw();
		for (Map.Entry<String, RepositoryData> entry : argumentsMap.entrySet()) {
			fileWriter.write("		<Argument name=\"" + entry.getKey() + "\" value=\"" + entry.getValue().getOriginalData() + "\" />\n");
		}
		fileWriter.write("	</Plugin>");
		fileWriter.write("\n\n");

		// Model section
		fileWriter.write("	<!-- Models section -->\n");
		fileWriter.write("	<Models>\n");
		fileWriter.write("		<Model name=\"M1\">\n");
		// Every migrated request becomes one Item of the single model M1, in request-list order.
		for (MigrationRequest request : tg.getRequestList()) {
			fileWriter.write("			<Item repeat=\"" + request.getRepeats() + "\" " + attribute("delay", request.getDelay()) + attribute("timeout", request.getTimeout()));
			// parent_request is written only when a parent request ID is set, and parent_condition
			// within that case only when it is non-null too.
			if (null != request.getParentRequestID()) {
				fileWriter.write("parent_request=\"" + request.getParentRequestID() + "\" ");
				fileWriter.write(attribute("parent_condition", request.getParentCondition()));
			}
			// type is written last; each earlier attribute ends in a space, so this one needs no
			// leading space.
			fileWriter.write("type=\"out_sync\">\n");
			
			RequestData requestData = request.getData();
			Set<Map.Entry<String, RepositoryData>> dataSet = requestData.getSet();
			for (Map.Entry<String, RepositoryData> entry : dataSet) {
				fileWriter.write("				<Data name=\"" + entry.getKey() + "\" value=\"" + entry.getValue().getOriginalData() + "\" " + attribute("datatype", entry.getValue().getDataType()) + "/>\n");
			}
			fileWriter.write("			</Item>\n");
		}
		fileWriter.write("		</Model>\n");
		fileWriter.write("	</Models>\n\n");

		// Traffic Model section
		fileWriter.write("	<!-- TrafficModels section -->\n");
		fileWriter.write("	<TrafficModel>\n");
		// The traffic model has one slot that runs M1 at weight 100, repeated as many times as the
		// thread group repeats, e.g. a repeat of 3 gives times="3", with duration, tps and
		// activeModels all 0.
		fileWriter.write("		<Slot times=\"" + tg.getRepeats() + "\" duration=\"0\" tps=\"0\" activeModels=\"0\">\n");
		fileWriter.write("			<Model name=\"M1\" weight=\"100\" />\n");
		fileWriter.write("		</Slot>\n");
		fileWriter.write("	</TrafficModel>\n");

		
		
		fileWriter.write("</FFS>");

		fileWriter.close();
	}

	/**
	 * Gives the attribute and a trailing space, or nothing when the value is absent.
	 */
	private static String attribute(String name, Object value) {
		// Example: attribute("delay", 5) returns delay="5" followed by a space, and
		// attribute("delay", null) returns "".
		return null == value ? "" : name + "=\"" + value + "\" ";
	}
}
