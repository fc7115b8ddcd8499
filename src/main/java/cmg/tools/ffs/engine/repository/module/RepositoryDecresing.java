/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package cmg.tools.ffs.engine.repository.module;

public class RepositoryDecresing {

}
