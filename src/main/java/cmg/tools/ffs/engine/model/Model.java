/*
 * Holds one configured model: its name, a base repository, its ordered request groups, a log-level
 * threshold and a request-number counter. Renaming reports back to the owning handler so the
 * handler's name index stays in step.
 */
package cmg.tools.ffs.engine.model;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.request.ItemGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class Model {
	private final ModelHandler parent;
	private String modelName;

	private Repository  repository;
	private final CopyOnWriteArrayList<ItemGroup> groups;
	private int nextRequestNumber = 0;
	private Level modelLogLevel = Level.OFF;

	public Model(ModelHandler parent) {
		this.groups = new CopyOnWriteArrayList<ItemGroup>();
		this.parent = parent;
	}

	public String getModelName() {
		return modelName;
	}
	
	public void setModelName(String modelName) {
		this.modelName = modelName;
		// Must come after the field is set, because the handler reads the new name from this model
		// to re-key its maps.
		parent.modelNameChange(this);
	}

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}
	
	public void addRequestGroup(ItemGroup group) {
		groups.add(group);
	}

	public int getNextRequestNumber() {
		// Post-increment: the first call returns 0, the next 1, and so on.
		return nextRequestNumber++;
	}

	public List<ItemGroup> getGroups() {
		return groups;
	}

	/**
	 * @return the modelLogLevel
	 */
	public Level getModelLogLevel() {
		return modelLogLevel;
	}

	/**
	 * @param modelLogLevel the modelLogLevel to set
	 */
	public void setModelLogLevel(Level modelLogLevel) {
		this.modelLogLevel = modelLogLevel;
	}

	/**
	 * @param levelString name of the modelLogLevel to set
	 */
	public void setModelLogLevel(String levelString) {
		if (levelString == null) {
			return;
		}
		try {
			// Upper-casing lets a name such as "fine" match Level.parse. A null string leaves the
			// level unchanged, and an unparsable one is rethrown with the text in the message.
			Level modelLogLevel = Level.parse(levelString.toUpperCase());
			setModelLogLevel(modelLogLevel);
			return;
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unable to parse model log level: " + levelString);
		}
	}
	
	
}
