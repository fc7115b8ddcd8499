/*
 * Renders a string from the ordered list of module ids that RepositoryHandler.createRepositoryData
 * builds. Function modules in the list are held back and applied to the module that follows them,
 * and the values of the non-function modules are concatenated in order. The list is held by
 * reference, so unload also clears the caller's list.
 */
package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.engine.repository.module.AbstractRepositoryFunction;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;

import java.util.List;
import java.util.Stack;

public class RepositoryVariableStringData extends RepositoryStringData implements Cloneable {
	private List<Long> orderList;
	private DataType dataType;

	public RepositoryVariableStringData(List<Long> orderList) {
		this.orderList = orderList;
	}

	@Override
	public Object getData(Repository repository) throws Exception {
		return getData(false, repository);
	}
	
	@Override
	public Object getData(boolean getCurrent, Repository repository) throws Exception {
		Stack<AbstractRepositoryFunction> functionStack = new Stack<AbstractRepositoryFunction>();
		StringBuilder strBuf = new StringBuilder();

		// For ids [F, A, C] where F is a function: F is pushed, A pops it and F is invoked on A
		// before A's value is appended, then C is appended as is. Null values add nothing.
		for (Long id : orderList) {
			AbstractRepositoryModule mod = repository.getVariable(id);
			if(mod==null) {
				throw new Exception("Variable '"+id+"' can not be resolved to a module. In respository: " + repository);
			} else {
				if (mod instanceof AbstractRepositoryFunction) {
					functionStack.push((AbstractRepositoryFunction) mod);
				} else {
          if (!functionStack.empty()) {
            AbstractRepositoryFunction func = functionStack.pop();
            func.invoke(mod, repository);
          }
					Object value = getCurrent ? mod.getCurrentValue() : mod.getValue();
					if (null != value) {
						strBuf.append(value);
					}
				}
			}
		}
		return strBuf.toString();
	}

	@Override
	public List<Long> getOrderList() {
		return orderList;
	}

	@Override
	public void unload() {
		orderList.clear();
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}
	
	@Override
	public void setDataType(String datatype) {
		// A null or unknown name leaves STRING; matching against the enum names is exact and
		// case-sensitive.
		dataType = DataType.STRING;
		for (DataType theType : DataType.values()) {
			if (theType.toString().equals(datatype)) {
				dataType = theType;
				break;
			}
		}
	}
	
	@Override
	public String toString() {
		return "RepositoryData: " + orderList.toString();
	}

	@Override
	public boolean isEmpty() {
		return orderList.isEmpty();
	}
	
}
