/*
 * Wraps repository string data whose value is resolved lazily against a weakly held repository and
 * then cached until setValue overwrites it.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryStringData;

import java.lang.ref.WeakReference;

/**
 * A fixed value that is resolved from the repository data on first use and then kept.
 */
public class RepositoryFixedInitRepositoryData extends AbstractRepositoryFixed {
	
	private RepositoryStringData reposData;
	private WeakReference<Repository> repositoryRef;
	private Object value = null;

	public RepositoryFixedInitRepositoryData(long id, String name, Repository.ScopeType scope, RepositoryStringData repositoryData, Repository repository) {
		super(id, name, scope);
		this.reposData = repositoryData;
		repositoryRef = new WeakReference<Repository>(repository);
	}

	@Override
	public String valueString() {
		// The configuration records the unresolved original text, not the resolved value.
		return reposData.getOriginalData();
	}
	
	@Override
	public Object getCurrentValue() {
		// A null result is not cached, so resolution repeats on each read until it yields a value.
		if (value != null) {
			return value;
		}
		return resolveValue();
	}
	
	@Override
	public ModuleType getModuleType() {
		return reposData.getType();
	}

	@Override
	public Object getValue() {
		return getCurrentValue();
	}

	private Object resolveValue() {
		try {
			// If the repository has been collected, the weak reference yields null and that null
			// is passed on.
			value = reposData.getData(repositoryRef.get());
		} catch (Exception e) {
			throw new RuntimeException("Unable to reslove repository data.", e);
		}
		return value;
	}
	
	@Override
	public void setValue(String value) throws Exception {
		this.value = value;
	}

}
