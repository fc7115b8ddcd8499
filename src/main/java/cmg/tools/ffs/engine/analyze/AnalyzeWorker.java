/*
 * Runs the post-processing of one finished result on a worker thread. It marks the result as
 * analyzed, and when the item is a traffic item with a valid expected result it stores output
 * variables and checks assertions. It then hands the result to the result child, writes statistics
 * and traffic logs, and asks the model handler to continue the model. doAnalyze wraps the whole
 * sequence: an exception is logged and, when the abort property is set, leads to an engine abort
 * or, failing that, a JVM exit.
 */
package cmg.tools.ffs.engine.analyze;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultChild;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.result.assertion.AssertException;
import cmg.tools.ffs.engine.result.assertion.AssertResult;
import cmg.tools.ffs.engine.result.assertion.ResultAssert;
import cmg.tools.ffs.util.StringUtil;
import cmg.tools.ffs.util.SystemProperties;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalyzeWorker implements Runnable{

	
	/**
	 * Three loggers, looked up by name in the constructor: one for statistics lines, one for raw
	 * traffic data, and one for the general engine log.
	 */
	private final Logger loggerStatistics;
	private final Logger loggerDataContent;
	private final Logger logger;

	private final ResultInstance result;
	private final ResultChild resultChild;
	private final ManagerV3 manager;
	
	/**
	 * Only result is checked for null. A null child or manager is first used inside
	 * internalAnalyze, where the exception is caught by doAnalyze.
	 */
	public AnalyzeWorker(ResultInstance result, ResultChild child,ManagerV3 manager){
		this.result = result;
		if(result == null){
			throw new NullPointerException("result can not be null!");
		}
		this.resultChild = child;
		this.manager = manager;

		loggerStatistics = Logger.getLogger("ffs.statfile");
		loggerDataContent = Logger.getLogger("ffs.datafile");
		logger = Logger.getLogger("ffs.logfile");		
	}
	
	/**
	 * Writes one semicolon-separated statistics line, such as
	 * "login;R7;resp;type;value;runtime;message". It then writes both traffic dumps at the level
	 * that matches the result's code type.
	 */
	private void logResult(ResultInstance result){
		Item request = result.getItem();
		if(loggerStatistics.isLoggable(Level.INFO)){			
			StringBuilder theMessage = new StringBuilder();
			theMessage.append(request.getName());
			theMessage.append(";R");
			theMessage.append(request.getID());
			theMessage.append(";");
			theMessage.append(result.getName());
			theMessage.append(";");
			theMessage.append(result.getCodeTypeName());
			theMessage.append(";");
			theMessage.append(result.getCodeValue());
			theMessage.append(";");
			theMessage.append(result.getRuntime());
			theMessage.append(";");
			theMessage.append(result.getMessage());
			
			// The cause is added only for exception results, and only when the statistics logger
			// is also enabled at FINEST. At plain INFO each result stays on one line.
			if(result.getCodeTypeAsLevel() == Result.CodeTypes.EXCEPTION && loggerStatistics.isLoggable(Level.FINEST)){
				theMessage.append("\n");
				StringUtil.appendObjectToBuilder(theMessage,result.getCause());
				theMessage.append("\n");
			}
			loggerStatistics.info(theMessage.toString());
		}
		
		// The level comes from the result's code type, so whether traffic is dumped depends on
		// both the logger threshold and the outcome.
		final Level lvl = result.getCodeTypeAsLevel().getLevel();
		if(loggerDataContent.isLoggable(lvl)){
			// For outgoing requests the sent data is dumped first; for other requests the received
			// data comes first.
			if(result.getItem().getRequestType().isOutgoing()){
				logOutgoingTrafficData( result, request, lvl);
				logIncommingTrafficData(result, request, lvl);
			}else{
				logIncommingTrafficData(result, request, lvl);
				logOutgoingTrafficData( result, request, lvl);
			}
		}
	}

	/**
	 * The header holds the item name, request id, result name and model info number; the incoming
	 * data follows on its own line.
	 */
	private void logIncommingTrafficData(ResultInstance result,
			Item request, final Level lvl) {
		final StringBuilder sb = new StringBuilder();
		sb.append(request.getName());
		sb.append(";R");
		sb.append(request.getID());
		sb.append(";");
		sb.append(result.getName());
		sb.append(";M#");
		sb.append(result.getModelInfoNumber());
		sb.append(";incommingData");
		sb.append("\n");
		StringUtil.appendObjectToBuilder(sb,result.getIncommingTrafficData());
		sb.append("\n");
		loggerDataContent.log(lvl,sb.toString());
	}

	/**
	 * Unlike the incoming dump, this header also carries code type, value, runtime and message.
	 * For exception results it appends the cause whatever the logger level.
	 */
	private void logOutgoingTrafficData(ResultInstance result,
			Item request, final Level lvl) {
		final StringBuilder sb = new StringBuilder();
		sb.append(request.getName());
		sb.append(";R");
		sb.append(request.getID());
		sb.append(";");
		sb.append(result.getName());
		sb.append(";M#");
		sb.append(result.getModelInfoNumber());
		sb.append(";");
		sb.append(result.getCodeTypeName());
		sb.append(";");
		sb.append(result.getCodeValue());
		sb.append(";");
		sb.append(result.getRuntime());
		sb.append(";");
		sb.append(result.getMessage());
		sb.append(";outgoingData");
		sb.append("\n");
		StringUtil.appendObjectToBuilder(sb,result.getOutgoingTrafficData());
		sb.append("\n");
		if(result.getCodeTypeAsLevel() == Result.CodeTypes.EXCEPTION){
			sb.append("exception\n");
			StringUtil.appendObjectToBuilder(sb,result.getCause());
			sb.append("\n");
		}
		loggerDataContent.log(lvl,sb.toString());
	}	
	

	@Override
	public void run() {
		doAnalyze();		
	}

	/**
	 * Only Exception is caught, so Errors escape to the executing thread. When
	 * ABORT_ON_ANALYZER_FAILURE is false the failure is only logged, and processNextInModel is not
	 * reached for this result.
	 */
	public void doAnalyze(){		
		try{
			internalAnalyze();

		}catch(Exception e){
			Logger.getLogger("ffs.logfile").log(Level.SEVERE,
			"Exception in Analyzer, FFS Engine is probably in an unrecoverable state. Aborting!", e);
			
			if(SystemProperties.ABORT_ON_ANALYZER_FAILURE.readAsBoolean()){
				try{//Attempt a controlled shutdown of the engine
					manager.abort();
				}catch(Exception ex){	
					Logger.getLogger("ffs.logfile").log(Level.SEVERE,
							"Unable to Abort! Killing JVM!", ex);
					System.exit(1);//Do not attempt a cleanup if previous exception. 
				}
			}			
		}
	}
	
	private void internalAnalyze(){

		// When the mark call returns false and PERMIT_MUTLI_ANALYZE is off, the result is skipped
		// with a warning. With the property on, a repeated call runs the full sequence again.
		if(!result.atomicMarkAnalyzed()
				&& !SystemProperties.PERMIT_MUTLI_ANALYZE.readAsBoolean()){
			logger.log(Level.WARNING, "Result is beeing analyzed again! " + result);
			return;
		}
		
		// stop is called before any of the steps below that read the result, including the logged
		// runtime.
		result.stop();
		
		// Output values and assertions are handled before resultChild sees the result. Any failure
		// or exception marked by an assertion is therefore visible to the child and in the logs.
		if(result.isExpectedResultValid() && result.getItem() instanceof TrafficItem){
			TrafficItem trafficItem = (TrafficItem)result.getItem();
			if(trafficItem.doOutputValuesAnalyzation()){
				processOutputValues();
			}
			if(trafficItem.doAssertionAnalyzation()){
				processResultAssertions();
			}			
		}
		
		//Does not account for analyze on skipped results. Okay, unless someone wants exceptions in the 
		//analyzers.
		resultChild.analyseResult(result);
		
		// A logging failure is only warned about, so the model still advances below.
		try{
			logResult(result);
		}catch(Exception e){
			logger.log(Level.WARNING, "Got exception when logging result, continuing.",e);
		}
		
		if(Logger.getLogger("ffs.logfile").isLoggable(Level.FINE)){
			StringBuilder sb = new StringBuilder();
			sb.append(result.getModelInfoName()).append(":");
			sb.append(result.getItem().getName()).append("_");
			sb.append(result.toString()).append(" -  Response analyzed");
			Logger.getLogger("ffs.logfile").fine(sb.toString());
		}
		// Advancing the model is the last step, after the result has been analyzed and logged.
		manager.getModelHandler().processNextInModel(result);
	}
	
	/**
	 * Every assertion runs even after one fails, and each failure calls markAsFailed with that
	 * assertion's reason. An exception from any assertion, or from fetching the list, stops the
	 * loop and marks the result as an exception instead.
	 */
	private void processResultAssertions(){
		try{
			List<ResultAssert> asserts = result.getTrafficItem().getAsserts();
			for(ResultAssert ra : asserts){
				AssertResult assertionResult = ra.processAssertion(result);
				if(!assertionResult.isValid()){
					result.markAsFailed("Assertion failed because: " + 
							assertionResult.getReason(),assertionResult);
				}						
			}
		}catch(Exception e){
			result.markAsException("Got exception while processing Result Assertions",e);
			logger.log(Level.WARNING, "Got exception while processing Result Assertions.",
					new AssertException(e));
		}
	}

	/**
	 * Iterates over the item's declared output variables, not over the returned values. A declared
	 * variable with no matching key gets null, and returned values with no declared variable are
	 * ignored.
	 */
	private void processOutputValues(){
		Map<String, Object> outputValues = result.getOutputValues();			

		if(outputValues!=null){
			Map<String, OutputVariable> outputVariables = result.getTrafficItem().getOutputVariables();
			for(Map.Entry<String, OutputVariable> entry : outputVariables.entrySet()){
				Object value = outputValues.get(entry.getKey());
				if(logger.isLoggable(Level.FINEST)){
					logger.log(Level.FINEST,"Output variable: src='"+entry.getKey()+
							"' set to: '"+value+"'.");
				}
				// Each variable has its own try, so one failing setValue does not stop the rest
				// from being stored in the model's repository.
				try{
					// A false return means the value did not match the variable's pattern, which
					// is reported only at FINE.
					if(!entry.getValue().setValue(value,result.getModelInfo().getRepository(),logger)){
						logger.log(Level.FINE,"Output value ignored, it did not match it's pattern (" 
								+ entry.getValue().getPattern() + ")" 
								+ ". Output variable: " + entry.getKey());
					}

				}catch(Exception e){
					logger.log(Level.SEVERE,"Could not set value on variable.",e);
				}
			}
		}else{
			logger.log(Level.FINE,"No Output Values found." );
		}		
	}
}
