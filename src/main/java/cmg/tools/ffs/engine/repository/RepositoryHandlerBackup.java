package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.engine.repository.module.RepositoryModule;

import java.util.HashMap;
import java.util.Map;

/**
 * This class will backup and restore the current values of the repository.
 *
 */
@Deprecated
public class RepositoryHandlerBackup {
	private final Map<String, Object> repositoryValues = new HashMap<String, Object>();
	private final Map<String, RepositoryModule> repositoryModules = new HashMap<String, RepositoryModule>();
	/**
	 * Takes a snapshot of each key's module and its current value at construction time.
	 */
	public RepositoryHandlerBackup (RepositoryHandler repositoryHandler) {
		for (String keyName: repositoryHandler.getKeys()) {
			RepositoryModule module = repositoryHandler.get(keyName);
			if (null != module) {
				repositoryModules.put(keyName, module);
				repositoryValues.put(keyName, module.getCurrentValue());
			}
		}
	}
	
	public void restore() throws Exception {
		for (String keyName : repositoryModules.keySet()) {
			RepositoryModule module = repositoryModules.get(keyName);
			// Values are written back as their string form, and a null as null.
			Object value = repositoryValues.get(keyName);
			String moduleValue = null == value ? null : String.valueOf(value);
			module.setValue(moduleValue);
		}
	}
	
}
