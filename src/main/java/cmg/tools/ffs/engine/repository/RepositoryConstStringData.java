/*
 * Repository string data that holds one fixed value: both getData variants return it whatever the
 * repository or the getCurrent flag, and since it depends on no variables, its order list is empty
 * and unload does nothing.
 */
package cmg.tools.ffs.engine.repository;

import java.util.Collections;
import java.util.List;

public class RepositoryConstStringData extends RepositoryStringData implements ConstRepositoryData{

    private final String constValue;
    
    public RepositoryConstStringData(String constValue){
        this.constValue = constValue;
    }
    
    @Override
    public String getConstValue() {
        return constValue;
    }

    @Override
    public Object getData(Repository repository) throws Exception {
        return constValue;        
    }

    @Override
    public Object getData(boolean getCurrent, Repository repository) throws Exception {
        return constValue;        
    }

    @Override
    public List<Long> getOrderList() {
        return Collections.emptyList();
    }

    @Override
    public void unload() {
        //no variables, nothing to do        
    }

    /**
     * Reports no data type and ignores setDataType, so callers get null here.
     */
    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public void setDataType(String datatype) {
        //String type 
    }

    /**
     * Never reports empty, even when the constant itself is empty or null.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
    
}
