/*
 * Abstract base for repository values: subclasses supply the value through getData, a data type
 * and unload, while the raw source text is kept here and shown by toString.
 */
package cmg.tools.ffs.engine.repository;

public abstract class RepositoryData {
    private String originalData;
    public abstract Object getData(Repository repository) throws Exception;
    public void setOriginalData(final String originalData){
        this.originalData = originalData;
    }
    public String getOriginalData() {
        return originalData;
    }
    public abstract DataType getDataType();
    public abstract void setDataType(String type);
    public abstract void unload();
    
    @Override
    public String toString(){
        return "RepositoryData[" + originalData + "]";
    }
}
