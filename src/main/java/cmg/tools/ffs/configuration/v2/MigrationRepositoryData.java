/*
 * Repository data that only records a data type for request data during config migration:
 * resolving its value always throws, and unloading does nothing.
 */
package cmg.tools.ffs.configuration.v2;

import cmg.tools.ffs.engine.repository.DataType;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;

public class MigrationRepositoryData extends RepositoryData {
    private DataType dataType = DataType.STRING;
    private String originalData = "";

    @Override
    public Object getData(Repository repository) throws Exception {
        throw new RuntimeException("MigrationRepositoryData can only be used as a dummy when migrating configs.");
    }

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public void setDataType(String datatype) {
		// Converted via DataType.string2type; the type is STRING until this is called.
		dataType = DataType.string2type(datatype);
	}

	@Override
	public void unload() {

	}

}
