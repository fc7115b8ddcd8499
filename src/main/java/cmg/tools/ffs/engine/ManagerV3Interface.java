/*
 * Adds to the config-file contract the V3 manager's repositories, overridden values with defaults,
 * model handler, sender engine, config directory, start wait and no-models signal.
 */
package cmg.tools.ffs.engine;

import cmg.tools.ffs.engine.model.ModelHandler;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.sender.SenderEngine;

public interface ManagerV3Interface extends ManagerWithConfigFile {
    public Repository getGlobalRepository();
    public RepositoryHandler getRepositoryHandler();
    public String getOverriddenValue(String name, String defaultValue);
    public ModelHandler getModelHandler();
    public String getConfigFileDirectory();
    public SenderEngine getSenderEngine();
    public void awaitForStart();
    
    public void noMoreModelsLeft();
}
