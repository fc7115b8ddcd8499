/*
 * Defines the contract for the outcome of one request: runtime measurement through start and stop,
 * a single code type chosen by the markAs methods with an optional numeric code and message,
 * traffic data in each direction, output values, and access to the request item and model info.
 * CodeTypes pairs each outcome with a bit value and a logging level.
 */
package cmg.tools.ffs.engine.result;

import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.TrafficItem;

import java.util.Map;
import java.util.logging.Level;

public interface Result
{
	//runtime measurement
	void start();

	void stop();

	public enum CodeTypes
	{
		/**
		 * Each constant has its own single-bit value (0x01 up to 0x40), so the values never
		 * overlap when OR-ed into one int.
		 */
		OK(0x01, Level.FINER), FAILED(0x02, Level.FINE), EXCEPTION(0x04, Level.WARNING), TIMEOUT(
			0x08, Level.INFO), OTHER(0x10, Level.INFO), NONE(0x20, Level.CONFIG), IGNORED(0x40, Level.FINER);

		private final int value;
		/**
		 * Log level tied to the outcome, e.g. EXCEPTION carries WARNING and OK carries FINER.
		 */
		private final Level requiredLevel;

		CodeTypes(int value, Level requiredLogLevel)
		{
			this.requiredLevel = requiredLogLevel;
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		public Level getLevel()
		{
			return requiredLevel;
		}
	}

	/**
	 * Returns the code type itself; the matching log level comes from its getLevel().
	 */
	CodeTypes getCodeTypeAsLevel();

	String getName();

	void markAsOther(String message);

	void markAsOther();

	void markAsTimeout();

	void markAsException(String message, Throwable t);

	void markAsFailed(String message);

	void markAsFailed();

	void markAsOK(String resultMessage);

	void markAsOK();

	void markAs(CodeTypes codeType);

	void setOutputValue(String key, Object data);

	void markAsFailed(int code);

	void markAsOK(int code);

	Object getOutgoingTrafficData();

	void setOutgoingTrafficData(Object data);

	Object getIncommingTrafficData();

	void setIncommingTrafficData(Object data);

	Item getItem();

	Map<String, Object> getItemData();

	TrafficItem getTrafficItem();

	<T> T getReference();

	<T> T setReference(T reference);

	/**
	 * Both deprecated overloads record an exception without one of message or cause.
	 */
	@Deprecated
	void markAsException(String message);

	@Deprecated
	void markAsException(Throwable cause);

	void markAsFailed(int code, String message);

	Object getState();

	void setState(Object state);

	boolean shallLogDataInOut();

	void markAsOK(int code, String message);

	Long getModelInfoNumber();
}
