package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

/**
 * A module holding a value in a {@link Repository}.
 */
public interface RepositoryModule extends Cloneable {

    /**
     * Sets the value of this module.
     */
    public void setValue(String theValue) throws Exception;

    /**
     * Gets the value of this module.
     *
     * @return The object representing the value of this module.
     */
    public Object getValue();

    /**
     * Gets the last set value (similar to getValue - but without side effects)
     *
     * @return The object last generated with getValue
     */
    public Object getCurrentValue();

    /**
     * @return The module type
     */
    public Type getType();

    /**
     * @return The data type
     */
    public ModuleType getModuleType();

    /**
     * @return The id of this Module
     */
    public long getId();

    /**
     * Gets the scope.
     * <p/>
     * If the scope is global then the same instance should be returned from a calls to the repository.
     * Any other scope type calls RepositoryModule.clone() when asked for.
     */
    public Repository.ScopeType getScopeType();

    /**
     * Returns an exact deep copy of this object.
     *
     * @return an exact deep copy of the object.
     * @throws CloneNotSupportedException If the clone is not supported (should never happen).
     */
    public RepositoryModule clone() throws CloneNotSupportedException;

    /**
     * Used when added to a Repository.
     *
     * @param parent The repository that the module will be added to
     */
    public void setParent(Repository parent);

    /**
     * @return The repository that the module has been added to
     */
    public Repository getParent();

    /**
     * Set the user provided name of this module.
     */
    public void setName(final String name);

    /**
     * Get the user provided name of this module.
     *
     * @return The user provided name
     */
    public String getName();

    /**
     * Gets the user provided name of this module.
     *
     * @param parentAlreadySet if the parent of this module is already set. False if this method is invoked inside a setParentMethod.
     * @return the user provided name
     */
    public String getName(boolean parentAlreadySet);

    /**
     * Generates a module name from the given name and scope type.
     */
    public String createName(String theName, Repository.ScopeType ourScope);

    /**
     * Unloads the Repository module object. Make sure all references are removed.
     */
    public void unload();

    /**
     * Kinds of modules
     */
    public enum Type {
        /**
         * toString gives display names that differ from the constant names, for example RANDOM
         * shows as "RandomRange". Because of this, valueOf cannot read toString output back, and
         * anything persisted or compared by name must use name() instead.
         */
        STEP {
            @Override
            public String toString() {
                return "Step";
            }
        },
        FIXED {
            @Override
            public String toString() {
                return "Fixed";
            }
        },
        FUNCTION {
            @Override
            public String toString() {
                return "Function";
            }
        },
        RANDOM {
            @Override
            public String toString() {
                // This display name matches neither the constant name RANDOM nor the ModuleType
                // LONG that RepositoryRandomRange reports.
                return "RandomRange";
            }
        },
        DATE {
            @Override
            public String toString() {
                return "Date";
            }
        },
        XMLDOCUMENT {
            @Override
            public String toString() {
                return "XMLDocument";
            }
        }
    }

    /**
     * Data types of modules
     */
    public enum ModuleType {
        /**
         * Data types have the same mismatch between display names and constant names, for example
         * FUNCTION_SET shows as "SET function". The display text alone does not tell the two enums
         * apart.
         */
        DOUBLE {
            @Override
            public String toString() {
                return "Double";
            }
        },
        LONG {
            @Override
            public String toString() {
                return "Long";
            }
        },
        STRING {
            @Override
            public String toString() {
                return "String";
            }
        },
        FUNCTION_SET {
            @Override
            public String toString() {
                return "SET function";
            }
        },
        XML_DOCUMENT {
            @Override
            public String toString() {
                // This is the same text as Type.XMLDOCUMENT, although the constant here is spelled
                // XML_DOCUMENT.
                return "XMLDocument";
            }
        }
    }
}
