/*
 * Holds the outcome of one request: the item, the model instance, start and stop times, a code
 * type with code value and message, traffic data, output values, an optional worker future and a
 * one-time analysis flag. Every markAs overload ends in setCodeType, which can warn when an
 * already set code type is overwritten. Runtime comes from start and stop. The timeout is an
 * absolute deadline computed from the item. atomicMarkAnalyzed lets exactly one caller claim the
 * result for analysis.
 */
package cmg.tools.ffs.engine.result;

import cmg.tools.ffs.engine.model.ModelInstance;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.request.AbstractItem;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.engine.result.assertion.AssertResult;
import cmg.tools.ffs.util.SystemProperties;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ResultInstance represents the result of one request. Always remember to
 * handle the CodeTypes the correct way. This ensures consistent log-values.
 */
public class ResultInstance implements Result
{
    
    /**
     * Default message
     */
    private static final String DEFAULT_MESSAGE = "";
    /**
     * Default codevalue
     */
    private static final int DEFAULT_CODEVALUE = 0;
    /**
     * runtime, the timepoint the worker starts
     */
    private long timeStart;
    
    /**
     * runtime, the timepoint the worker stops
     */
    private long timeStop;
    
    // indicates the error code in this.result
    private CodeTypes codeType;
    
    /**
     * The code value of this result
     */
    private int codeValue = DEFAULT_CODEVALUE;
    // outgoing traffic data if logs are on
    private Object outgoingTrafficData;
    
    // incomming traffic data if logs are on
    private Object incommingTrafficData;
    
    /**
     * Stays null until setItemData is called.
     */
    private Map<String, Object> itemData = null;
    
    /**
     * Created lazily by setOutputValue, so getOutputValues returns null while no value has been
     * stored.
     */
    private ConcurrentHashMap<String, Object> outputValues = null;
    
    /**
     * Name of this result.
     */
    private String resultName;
    
    /**
     * Message field available for this result. Should only be used if needed.
     */
    private String message;
    
    /**
     * Cause of error, available upon error handling
     */
    private Throwable mCause;
    
    /**
     * shall or shall not log incomming traffic data
     */
    private boolean shallLogDataInOut;
    
    /**
     * A state
     */
    private Object state;
    
    /**
     * A formatter
     */
    private Formatter formatter;
    
    /**
     * Calculated timeout value
     */
    private long timeout = Long.MIN_VALUE;
    
    /**
     * The item
     */
    private AbstractItem item;
    
    /**
     * Files holding modelInfoVaiables
     */
    private ModelInstance modelInfo;
    
    /**
     * Shall we send this to remote client
     */
    private boolean shallBeSent;
    
    /**
     * Worker, used to interrupt
     */
    private RunnableFuture<?> future = null;
    
    /**
     * Flipped from false to true at most once, by atomicMarkAnalyzed.
     */
    private AtomicBoolean isAnalyzed = new AtomicBoolean(false);
    
    /**
     * Optional reference
     */
    private WeakReference<?> weakReference = null;
    
    /**
     * Contains asserts if we have any
     */
    private AssertResult assertionResult;
    
    /**
     * Counter used to build unique result names.
     */
    private static AtomicLong jvmAtomicRequestCounter = new AtomicLong(0L);
    
    /**
     * Creates a result for the given request.
     * 
     * @param request
     */
    public ResultInstance(AbstractItem request)
    {
	this.item = request;
	// reset clears timing, code type, code value, message and traffic data, and sets the name to
	// the default message.
	this.reset(DEFAULT_MESSAGE);
	this.codeType = CodeTypes.NONE;
	this.shallLogDataInOut = false;
    }
    
    /**
     * Default constructor for result, will set a unique result name
     */
    public ResultInstance(AbstractItem request, ModelInstance modelInfo, boolean shallBeSent)
    {
	this(request);
	// Name is the item name, an underscore and a counter shared by all instances in the JVM, e.g.
	// "login_42", which keeps names distinct.
	this.setName(request.getName() + "_" + jvmAtomicRequestCounter.getAndIncrement());
	this.modelInfo = modelInfo;
	this.shallBeSent = shallBeSent;
	
    }
    
    private void setCodeType(CodeTypes codeType)
    {
	// The warning is only logged when a code type was already set and the debug property reads
	// true; the new type is assigned in every case.
	if (this.codeType != CodeTypes.NONE
		&& SystemProperties.DEBUG_RESULTCODECHANGE.readAsBoolean())
	{
	    Logger.getLogger("ffs.logfile").log(Level.WARNING,
		    "this.codeType != CodeTypes.NONE");
	}
	this.codeType = codeType;
    }
    
    @Override
    public void markAs(CodeTypes codeType)
    {
	setCodeType(codeType);
    }
    
    @Override
    public void markAsOK()
    {
	// The shorter overloads reuse the current code value and message for whatever they do not
	// pass.
	markAsOK(codeValue, message);
    }
    
    @Override
    public void markAsOK(int code)
    {
	markAsOK(code, message);
    }
    
    @Override
    public void markAsOK(String resultMessage)
    {
	markAsOK(codeValue, resultMessage);
    }
    
    @Override
    public void markAsOK(int code, String resultMessage)
    {
	setCodeType(CodeTypes.OK);
	this.message = resultMessage;
	this.codeValue = code;
    }
    
    @Override
    public void markAsFailed()
    {
	this.markAsFailed(codeValue, message);
    }
    
    @Override
    public void markAsFailed(String message)
    {
	this.markAsFailed(codeValue, message);
    }
    
    @Override
    public void markAsFailed(int code)
    {
	markAsFailed(code, message);
    }
    
    @Override
    public void markAsFailed(int code, String message)
    {
	this.codeValue = code;
	this.message = message;
	setCodeType(CodeTypes.FAILED);
    }
    
    protected void markAsException()
    {
	// Unlike the OK and FAILED overloads, every exception overload replaces code value and message
	// with defaults when not given, and clears the cause.
	markAsException(DEFAULT_CODEVALUE, DEFAULT_MESSAGE, null);
    }
    
    @Override
    @Deprecated
    public void markAsException(String message)
    {
	markAsException(DEFAULT_CODEVALUE, message, null);
    }
    
    public void markAsException(int code)
    {
	markAsException(code, DEFAULT_MESSAGE, null);
    }
    
    @Override
    public void markAsException(String message, Throwable t)
    {
	markAsException(DEFAULT_CODEVALUE, message, t);
    }
    
    @Override
    @Deprecated
    public void markAsException(Throwable t)
    {
	markAsException(DEFAULT_CODEVALUE, DEFAULT_MESSAGE, t);
    }
    
    public void markAsException(int code, String message)
    {
	markAsException(code, message, null);
    }
    
    public void markAsException(int code, String message, Throwable cause)
    {
	this.mCause = cause;
	this.codeValue = code;
	this.message = message;
	setCodeType(CodeTypes.EXCEPTION);
    }
    
    @Override
    public void markAsTimeout()
    {
	setCodeType(CodeTypes.TIMEOUT);
    }
    
    @Override
    public void markAsOther()
    {
	setCodeType(CodeTypes.OTHER);
    }
    
    @Override
    public void markAsOther(String message)
    {
	// Sets the type first, then overwrites the message, leaving the code value unchanged.
	markAsOther();
	this.message = message;
	
    }
    
    @Override
    public void setIncommingTrafficData(Object data)
    {
	this.incommingTrafficData = data;
    }
    
    @Override
    public Object getIncommingTrafficData()
    {
	return incommingTrafficData;
    }
    
    @Override
    public void setOutgoingTrafficData(Object data)
    {
	this.outgoingTrafficData = data;
    }
    
    @Override
    public Object getOutgoingTrafficData()
    {
	return outgoingTrafficData;
    }
    
    @Override
    public Map<String, Object> getItemData()
    {
	return this.itemData;
    }
    
    public void setItemData(Map<String, Object> itemData)
    {
	this.itemData = itemData;
    }
    
    @Override
    public void start()
    {
	timeStart = System.currentTimeMillis();
    }
    
    @Override
    public void stop()
    {
	// Only the first stop is recorded; later calls keep that time until reset sets it back to
	// zero.
	if (timeStop == 0)
	{
	    timeStop = System.currentTimeMillis();
	}
    }
    
    public String getCodeTypeName()
    {
	return codeType.name();
    }
    
    public int getCodeTypeAsInt()
    {
	return codeType.getValue();
    }
    
    @Override
    public CodeTypes getCodeTypeAsLevel()
    {
	return codeType;
    }
    
    public int getCodeValue()
    {
	return codeValue;
    }
    
    public long getRuntime()
    {
	// Example: start at 1000 and stop at 1250 gives 250; a started but unstopped result gives the
	// time elapsed up to now.
	long timeDiff = 0;
	
	// A result that was never started has no run time.
	if (timeStart == 0)
	{
	    return timeDiff;
	}
	if (timeStop != 0)
	{
	    timeDiff = timeStop - timeStart;
	}
	else
	{
	    timeDiff = System.currentTimeMillis() - timeStart;
	}
	return timeDiff;
    }
    
    @Override
    public String getName()
    {
	return resultName;
    }
    
    public void setName(String resultName)
    {
	this.resultName = resultName;
    }
    
    public String getMessage()
    {
	return this.message;
    }
    
    @Override
    public boolean shallLogDataInOut()
    {
	return shallLogDataInOut;
    }
    
    public void shallLogDataInOut(boolean flag)
    {
	shallLogDataInOut = flag;
    }
    
    @Override
    public void setState(Object state)
    {
	this.state = state;
    }
    
    @Override
    public Object getState()
    {
	return state;
    }
    
    @Override
    public <T> T setReference(T ref)
    {
	// Only a weak reference is kept, so getReference may return null once the object is garbage
	// collected.
	this.weakReference = new WeakReference<T>(ref);
	return ref;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getReference()
    {
	if (this.weakReference == null)
	{
	    return null;
	}
	return (T) this.weakReference.get();
    }
    
    public void setFormatter(Formatter formatter)
    {
	this.formatter = formatter;
    }
    
    public Formatter getFormatter()
    {
	return formatter;
    }
    
    public void reset(String name)
    {
	this.resultName = name;
	this.codeType = CodeTypes.NONE;
	this.codeValue = DEFAULT_CODEVALUE;
	this.timeStart = 0L;
	this.timeStop = 0L;
	this.message = DEFAULT_MESSAGE;
	// Traffic data is reset to the default message rather than to null.
	this.incommingTrafficData = DEFAULT_MESSAGE;
	this.outgoingTrafficData = DEFAULT_MESSAGE;
    }
    
    public long getTimeout()
    {
	return timeout;
    }
    
    public void updateTimeout()
    {
	// Absolute deadline in milliseconds, e.g. now 10000 plus item timeout 500 gives 10500; before
	// the first call it stays Long.MIN_VALUE.
	timeout = System.currentTimeMillis()
		+ this.item.getTimeout();
    }
    
    @Override
    public TrafficItem getTrafficItem()
    {
	// Returns null for items that are not traffic items.
	if (item instanceof TrafficItem)
	{
	    return (TrafficItem) item;
	}
	return null;
	
    }
    
    @Override
    public AbstractItem getItem()
    {
	return item;
    }
    
    public ModelInstance getModelInfo()
    {
	return this.modelInfo;
    }
    
    @Override
    public Long getModelInfoNumber()
    {
	// modelInfo is only set by the three-argument constructor, so after the one-argument
	// constructor this and getModelInfoName throw NullPointerException.
	return this.modelInfo.getModelInfoNumber();
    }
    
    public String getModelInfoName()
    {
	return this.modelInfo.toString();
    }
    
    public boolean shallBeSent()
    {
	return shallBeSent;
    }
    
    public void setShallBeSent(boolean shallBeSent)
    {
	this.shallBeSent = shallBeSent;
    }
    
    @Override
    public void setOutputValue(String key, Object value)
    {
	// For traffic items, keys not declared as output variables are silently dropped; for other
	// items any key is stored.
	if (this.getTrafficItem() != null
		&& this.getTrafficItem().outputVariableExists(key) == false)
	{
	    return;
	}
	if (outputValues == null)
	{
	    outputValues = new ConcurrentHashMap<String, Object>();
	}
	// ConcurrentHashMap rejects null keys and values with NullPointerException.
	outputValues.put(key, value);
    }
    
    public Map<String, Object> getOutputValues()
    {
	return this.outputValues;
    }
    
    public Throwable getCause()
    {
	return mCause;
    }
    
    public RunnableFuture<?> getWorker()
    {
	return future;
    }
    
    public void setWorker(RunnableFuture<?> future)
    {
	this.future = future;
    }
    
    public void cancelAndInterrupt()
    {
	if (future != null)
	{
	    // cancel(true) also interrupts the worker thread if the task is already running.
	    future.cancel(true);
	}
    }
    
    public boolean isAnalyzed()
    {
	return isAnalyzed.get();
    }
    
    /**
     * Perform the Compare and Set operation on Atomic boolean false=>true
     * 
     * @return true if this call marked the result as analyzed
     */
    public boolean atomicMarkAnalyzed()
    {
	// Only the first caller gets true, so concurrent callers cannot both analyse the same result.
	return isAnalyzed.compareAndSet(false, true);
    }
    
    @Override
    public String toString()
    {
	return "Result{" + this.resultName + ", " + this.message + "}";
    }
    
    /**
     * Resolves the request delay from the item's delay data.
     * 
     * @return the delay, or 0 if the item has no delay data
     */
    public long getRequestDelay()
    {
	// The delay text is resolved through the model's repository and parsed as milliseconds-free
	// long, e.g. "250" gives 250.
	RepositoryStringData delayData = item.getDelayData();
	if (delayData == null)
	{
	    return 0L;
	}
	Repository repository = this.modelInfo.getRepository();
	try
	{
	    return Long.parseLong(delayData.getStringData(repository));
	}
	catch (Exception e)
	{
	    // Any failure while resolving or parsing, including a non-numeric value, is rethrown
	    // unchecked with the original as cause.
	    throw new RuntimeException("Unable to get Delay for Item, check config file!", e);
	}
	
    }
    
    public void markAsIgnored(String message)
    {
	this.setCodeType(CodeTypes.IGNORED);
	this.message = message;
    }
    
    public void markAsFailed(String message, AssertResult assertionResult)
    {
	// The assertion result is kept before marking, and the failure keeps the current code value.
	this.assertionResult = assertionResult;
	markAsFailed(message);
    }
    
    public boolean isExpectedResultValid()
    {
	// Items without an expected result always count as valid; otherwise the current code type must
	// equal it, e.g. expected FAILED with actual FAILED is valid, with actual OK is not.
	CodeTypes expectedResult = this.getItem().getExpectedResult();
	if (expectedResult != null
		&& expectedResult.equals(this.getCodeTypeAsLevel()) == false)
	{
	    return false;
	}
	return true;
    }
    
    /**
     * Helps to cast the result to ResultInstance in the engine. The reason for this is to allow
     * other implementations of result usage inside the engine
     * 
     * @param result
     * @return the result as ResultInstance
     */
    public static ResultInstance castResultToEngineInstance(Result result)
    {
	// Any other Result implementation is rejected with a ClassCastException naming the required
	// type.
	if (result instanceof ResultInstance)
	{
	    return (ResultInstance) result;
	}
	throw new ClassCastException("Result must be of type "
		+ ResultInstance.class.getSimpleName() + " when used inside the FFS engine");
    }
}
