/*
 * Creates requests with ids from an atomic counter, so concurrent callers get distinct ids; the
 * first id is 1, and reset makes the next id 1 again.
 */
package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.request.Request;

import java.util.concurrent.atomic.AtomicInteger;

public final class Factory_Request
{
  private final AtomicInteger requestID = new AtomicInteger(0);
  private RepositoryHandler repositoryHandler;
  
  public Factory_Request(RepositoryHandler repositoryHandler)
  {
    this.repositoryHandler=repositoryHandler;
  }
  
  public Request createRequest(){ 
	  // Each request receives the repository handler held at the moment it is created.
	  return new Request(requestID.incrementAndGet(),this.repositoryHandler,null); 
  }
  
  public void reset(){
	  requestID.set(0);
  }
  
  public void setRepositoryHandler(RepositoryHandler repositoryHandler)
  {
    this.repositoryHandler=repositoryHandler;
  }
  
}
