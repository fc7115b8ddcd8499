/*
 * Read-only monitoring view of analysis: a done flag and result counters.
 */
package cmg.tools.ffs.engine.analyze;

public interface AnalyzeHandlerMBean {

    public boolean isDone();
    public long getResultsAddedInQueue();
    public long getResultsInQueue();
    public long getResultsAnalyzed();
    
    
}
