/*
 * Base for string-valued repository data: subclasses supply getData and the order list. The
 * getStringData helpers turn any non-null result into text with String.valueOf and pass null
 * through, and the reported module type is fixed to STRING.
 */
package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.engine.repository.module.RepositoryModule;

import java.util.List;

public abstract class RepositoryStringData extends RepositoryData{
	
	private String rawData;
	
	@Override
	public abstract Object getData(Repository repository) throws Exception;
	
	public String getStringData(Repository repository) throws Exception {
		Object data = getData(repository);
		if (data!=null) {
			return String.valueOf(data);
		}
		return null;
	}

	/**
	 * In RepositoryVariableStringData, getCurrent picks each module's getCurrentValue over its
	 * getValue.
	 */
	public abstract Object getData(boolean getCurrent, Repository repository) throws Exception;
	
	public String getStringData(boolean getCurrent, Repository repository) throws Exception {
		Object data = getData(getCurrent, repository);
		if (data!=null) {
			return String.valueOf(data);
		}
		return null;
	}

	public final RepositoryModule.ModuleType getType() {
		return RepositoryModule.ModuleType.STRING;
	}

	public abstract List<Long> getOrderList();

	@Override
	public abstract void unload();

	@Override
	public abstract DataType getDataType();
	
	@Override
	public abstract void setDataType(String datatype);
	
	public abstract boolean isEmpty();
}
