/*
 * Empty management interface; it declares no attributes or operations.
 */
package cmg.tools.ffs.engine;

public interface ManagerV3MBean
{
}
