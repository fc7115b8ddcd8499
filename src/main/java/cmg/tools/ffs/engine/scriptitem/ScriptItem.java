package cmg.tools.ffs.engine.scriptitem;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.engine.repository.module.RepositoryConst;
import cmg.tools.ffs.engine.request.AbstractItem;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.ItemGroup;
import cmg.tools.ffs.engine.request.RequestData;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * A script to process code in different scripting languages (JSR-223). The scripting engine need to support multithreading i.e. have the parameter THREADING.
 * <p>
 * The script also need to be thread safe, all variables are added as bindings, so the same script can be run multiple times in parallel on different threads. 
 * <p>
 * The repository variables (except constants) are bound both by their name and by their name prefixed with
 * the lower case scope type and '_'. Each variable is a {@link ScriptVariable}, e.g. <code>x.set(k.get()+'x1');</code>
 * <p>
 * <code>_this</code> refers to a {@link ThisWrapperForScript} holding the current ScriptItem and result,
 * <code>_this.log("")</code> can be used to log.
 */
public class ScriptItem extends AbstractItem {
    private final String textContent;
    /**
     * Built once in the constructor and shared by every run of this item, which may be on several
     * threads at once.
     */
    private Script script = null;
    private final String engineName;

    /**
     * 
     * @param requestID
     * @param parentModel
     * @param parentGroup
     * @param engineName
     * @param textContent
     */
    public ScriptItem(int requestID, RepositoryHandler repositoryHandler, Model parentModel, ItemGroup parentGroup, String engineName, String textContent) {
        super(parentModel, parentGroup, requestID);
        this.engineName = engineName;
        this.textContent = textContent;
        setRequestType(Item.ITEM_TYPE.PROCESSING);

        try {
            // A script that fails to compile stops construction, so an item never exists with a
            // null script.
            script = createScript(engineName, textContent);
        } catch (ScriptException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to create script item", e);
        }
    }



    /**
     * Evaluate a script with JSR-223 and update repository.
     */
    @Override
    public void process(ResultInstance result, boolean shallLogDataInOut, ManagerV3 manager) {
        try {
        	//keep one binding per engine in the arbitrary data of the model info
            Bindings bindings = (Bindings) result.getModelInfo().getArbitraryData().getTypedAndPutIfAbsent("scriptbinding."+engineName, new SimpleBindings());
		
            Repository repository = result.getModelInfo().getRepository();
            // Wrappers are rebuilt on every run, so each variable's last value starts as null.
            // Values left in the shared bindings from an earlier run are replaced.
            addRepositoryModulesToBindings(bindings, repository);
        
            
            //add _this wrapper to this
            bindings.put("_this", new ThisWrapperForScript(this, result));
            
            //eval
            script.exec(bindings);
            
            //mark as ok, but will not overwrite if it already is marked with another code type:
            if (result.getCodeTypeAsLevel() == Result.CodeTypes.NONE) {
                result.markAsOK();
            }
            
            //set log data to show
            result.setOutgoingTrafficData(createMapWithLogData(bindings));
        
        } catch (ScriptException e) {
            // Only ScriptException is handled here. Other exceptions skip the report below and
            // reach the caller.
            result.markAsException("ScriptException", e);
            Logger.getLogger("ffs.logfile").log(Level.WARNING, "ScriptException when executing ScriptItem with id: "+this.getID(), e);
        }
        
		// Reached after both success and ScriptException, so the result is reported exactly once
		// on these paths.
		manager.getResultManager().reportResult(result);
    }

    /**
     * Each wrapper is bound under two names but keyed here by its plain name, so it appears once.
     * Variables the script never read or set map to null.
     */
    private Map<String, String> createMapWithLogData(Bindings bindings) {
       Map<String,String> logDataMap = new HashMap<>();
       for (Object variable : bindings.values()) {
    	   if (variable instanceof ScriptVariable) {
    		   logDataMap.put(((ScriptVariable) variable).getName(), ((ScriptVariable) variable).getLastValue());
    	   }
       }
       
       return logDataMap;
    }

	private void addRepositoryModulesToBindings(Bindings bindings, Repository repository) {
		addRepositoryModulesToBindings(bindings, repository, repository);
	}

	/**
	 * Modules are listed from each repository in the chain, but every wrapper resolves its id in
	 * instanceRepository.
	 */
	private void addRepositoryModulesToBindings(Bindings bindings, Repository instanceRepository, Repository toIterate) {
		//parents first, so that variables of the child repository override them
		Repository parent = toIterate.getParent();
		if (parent != null) {
			addRepositoryModulesToBindings(bindings, instanceRepository, parent);
		}
		
		for (Map.Entry<Long,AbstractRepositoryModule> entry : toIterate.getContens().entrySet()) {
			AbstractRepositoryModule repositoryModule = entry.getValue();
			
			// Constants are never bound, so scripts cannot read them through bindings.
			if (repositoryModule instanceof RepositoryConst) continue;

			String name = repositoryModule.getName(true);
			
			long id = entry.getKey();
			//bind a wrapper resolving the variable in the instance repository, by plain and scope-prefixed name
			ScriptVariable variable = new ScriptVariable(name, id, instanceRepository);
			String scopePrefix = repositoryModule.getScopeType().toString().toLowerCase();
			// E.g. name "x" with a scope type printing as "Model" is bound as "model_x" and as
			// "x".
			String varName = scopePrefix+"_"+ name;
			bindings.put(varName, variable);
			// The plain name is put last, so it replaces any earlier binding with the same key.
			bindings.put(name, variable);
		}
	}
	
    /**
     * engineName must name an installed JSR-223 engine; getEngineByName gives null for an unknown
     * name.
     */
    private Script createScript(String engineName, final String textContent) throws ScriptException {
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        ScriptEngine engine = scriptEngineManager.getEngineByName(engineName);
        if (engine == null) {
            throw new IllegalArgumentException("No script engine is installed for: " + engineName);
        }
        ScriptEngineFactory factory = engine.getFactory();
        // A null THREADING parameter means the engine is not thread-safe, and this item's script
        // may run concurrently.
        Object threading = factory.getParameter("THREADING");
		if (threading == null) {
			throw new IllegalArgumentException("The script engine does not support multithreading, that's not good! "+engineName);
		}
		//Create a thread-safe script
        if (engine instanceof Compilable) {
            // Compiled once; each run evaluates the compiled form against its own bindings.
            final CompiledScript compile = ((Compilable) engine).compile(textContent);
            return new Script(engine) {
            	@Override
				Object exec(Bindings bindings) throws ScriptException {
					return compile.eval(bindings);
				}
            };
        } else { //not compilable, evaluate the text each time
            return new Script(engine) {
            	@Override
				Object exec(Bindings bindings) throws ScriptException {
            		// The text is parsed again on every run.
            		return engine.eval(textContent,bindings);
            	}
            };
        }
    }

	/**
	 * These two methods always throw; a script item holds no request data.
	 */
	public void setData(RequestData data) {
		throw new RuntimeException("setData not implemented in: "+getClass().getName());
	}

	public RequestData getData() {
		throw new RuntimeException("getData not implemented in: "+getClass().getName());
	}
	
	/**
	 * Abstract Script, for script engines and compiled scripts 
	 */
	private static abstract class Script {
		private final ScriptEngine engine;

		public Script(ScriptEngine engine) {
			this.engine = engine;
		}

		/**
		 * Get engine 
		 */
		@SuppressWarnings("unused")
		public ScriptEngine getEngine() {
			return engine;
		}
		
		/**
		 * Run
		 */
		abstract Object exec(Bindings bindings) throws ScriptException;
	}
	
	
	/**
	 * Wrapper for a repository variable used in scripts, the variable is looked up when first used.
	 */
	public static class ScriptVariable {
		private final Repository repository;
		private final String name;
		private final long id;
		private String lastValue = null;
		private AbstractRepositoryModule variable; 
		
        /**
         * 
         * @param name
         */
        public ScriptVariable(String name, long id, Repository repository) {
        	this.name = name;
        	this.id = id;
        	this.repository = repository;
        }

        /**
         * Looked up by id on first use and cached, so later calls keep the same module object.
         */
        private AbstractRepositoryModule getVariable() {
        	if (variable == null) {
        		variable = repository.getVariable(id);
        	}
        	return variable;
        }
        
        public Object get() {
        	Object value = getVariable().getValue();
        	// The string form is kept for the log map; a null value is recorded as "null".
        	lastValue = String.valueOf(value);
        	return value;
        }
                
        public Object getCurrent() {
        	Object value = getVariable().getCurrentValue();
        	lastValue = String.valueOf(value);
        	return value;
        }
        
        public void set(String value) {
    		// Recorded before setting, so the log shows the attempted value even when setValue
    		// fails. Checked exceptions reach the script wrapped in a RuntimeException.
    		lastValue= value;
    		try {
				getVariable().setValue(value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        }

		@Override
		public String toString() {
			// Reads the value, so string concatenation in a script also updates lastValue.
			return String.valueOf(get());
		}

        
        /**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

        /**
		 * @return the lastValue
		 */
		public String getLastValue() {
			return lastValue;
		}

		/**
		 * Forces the module lookup.
		 */
		public int moduleHash() {
			return getVariable().hashCode();
		}
	}
	
	/**
	 * This class can be used when referencing the parent 'this' in the script, this will be bound to a variable.
	 *
	 */
	public static class ThisWrapperForScript {
    	/**
    	 * Public so scripts can reach the item and its result directly.
    	 */
    	public ScriptItem item;
    	public ResultInstance result;

        public ThisWrapperForScript(ScriptItem item, ResultInstance result) {
        	this.item = item;
        	this.result = result;
    	}

        public void log(String message) {
        	// Wrapping in an array selects the varargs overload. Passing the String alone would
        	// call this method again.
        	log(new Object[]{message});
        }

        /**
         * log
         * @param objects
         */
        public void log(Object ...objects) {
		String message = LogHelper.assemble(objects);
        	Logger.getLogger("ffs.logfile").log(Level.INFO,message);
        }
	}
}
