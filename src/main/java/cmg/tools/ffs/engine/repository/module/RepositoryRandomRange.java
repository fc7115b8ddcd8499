package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyListener;

import javax.swing.JPanel;

/**
 * RepositoryRandomRange generates a random number between a min and a max value.
 * <p/>
 * "MIN" stands for the MIN_VALUE of long
 * "MAX" stands for the MAX_VALUE of long
 *
 */
public class RepositoryRandomRange extends AbstractRepositoryModule implements RepositoryModule, Cloneable {
    private final Long max;
    private final Long min;

    /**
     * Create a new random range
     *
     * @param from  Min value
     * @param to    Max value
     */
    public RepositoryRandomRange(String from, String to, Repository.ScopeType scopeType, final Long id, String theName) {
        super(id, theName, scopeType);
        // "to" is parsed first, so when both values are invalid the error names "to". A null
        // string throws NullPointerException inside parseToLong.
        Long toL = parseToLong(to, "to");
        Long fromL = parseToLong(from, "from");
        // The bounds may come in either order: from 10 to 1 gives min 1 and max 10.
        if (toL >= fromL) {
            this.min = fromL;
            this.max = toL;
        } else {
            this.min = toL;
            this.max = fromL;
        }
    }

    public RepositoryModule.ModuleType getModuleType() {
        return RepositoryModule.ModuleType.LONG;
    }

    public Type getType() {
        return Type.RANDOM;
    }

    @Override
    public Long getCurrentValue() {
        // Always 0, not the last generated value.
        return 0L;
    }

    @Override
    public Long getValue() {
        // computed in double so that wide ranges do not overflow
        Double randomNumber = Math.floor(Math.random() * (max.doubleValue() - min.doubleValue() + 1) + min);

        // Math.random() is below 1 and floor rounds down. So from 1 to 10 yields 1 to 10, and
        // from -10 to -1 yields -10 to -1. When min equals max, the result is always min.
        return randomNumber.longValue();
    }

    @Override
    public void setValue(String theValue) throws Exception {

    }

    @Override
    public AbstractRepositoryModule clone() throws CloneNotSupportedException {
        try {
            if (this.scopeType == Repository.ScopeType.GLOBAL) {
                // Global scope shares this instance, while other scopes get a copy.
                return this;
            } else {
                return (RepositoryRandomRange) super.clone();
            }
        } catch (CloneNotSupportedException e) {
            throw new Error("This should not occur since we implement Cloneable");
        }
    }

    @Override
    public void unload() {

    }

    public int getView(JPanel mainPanel, GridBagLayout gridbag, GridBagConstraints constraint, int currentRow, KeyListener listener) {
        return currentRow;
    }

    public boolean checkChanges() {
        return false;
    }

    public void applyChanges() {
    }

    public Long getMax() {
        return max;
    }

    public Long getMin() {
        return min;
    }

    private static Long parseToLong(String string, String argument) {
        Long r = null;
        // Only the exact, case-sensitive words "MAX" and "MIN" are keywords.
        if (string.equals("MAX")) {
            r = Long.MAX_VALUE;
        } else if (string.equals("MIN")) {
            r = Long.MIN_VALUE;
        } else {
            try {
                r = Long.parseLong(string);

            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Argument '" + argument + "' can not be parsed.", e);
            }
        }
        return r;
    }

    /**
     * Writes the ordered bounds, so swapped input is written back as min then max, and "MIN" or
     * "MAX" as their numeric values.
     */
    public String getConfigurationArguments() {
        StringBuilder sb = new StringBuilder();
        sb.append("from=\"");
        sb.append(this.getMin());
        sb.append("\" to=\"");
        sb.append(this.getMax());
        sb.append("\"");

        return sb.toString();
    }
}
