/*
 * Wraps a DOM Document as a repository module value. getValue and getCurrentValue both return the
 * held document, and setValue ignores text input. The document is therefore replaced only by
 * cloning or cleared by unload. A global-scope module's clone returns the same instance, while
 * other scopes get a deep copy of the document tree. getConfigurationArguments always throws.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyListener;

import javax.swing.JPanel;

import org.w3c.dom.Document;

/**
 * Module holding an XML document. It can not be written back as configuration.
 *
 * @deprecated
 */
@Deprecated
public class RepositoryXMLDocument extends AbstractRepositoryModule implements RepositoryModule, Cloneable {
    private Document document;

    public RepositoryXMLDocument(Document document, Repository.ScopeType scopeType, Long id, String theName, Repository parent) {
        // The parent argument is not stored here; only the id, name and scope go to the
        // superclass.
        super(id, theName, scopeType);
        this.document = document;
    }

    public ModuleType getModuleType() {
        return ModuleType.XML_DOCUMENT;
    }

    public Type getType() {
        return Type.XMLDOCUMENT;
    }

    public Document getCurrentValue() {
        return getValue();
    }

    public Document getValue() {
        return document;
    }

    public void setValue(String theValue) throws Exception {
    }

    public AbstractRepositoryModule clone() throws CloneNotSupportedException {
        try {
            if (this.scopeType == Repository.ScopeType.GLOBAL) {
                return this;
            } else {
                RepositoryXMLDocument copy = (RepositoryXMLDocument) super.clone();
                // cloneNode(true) copies the whole tree, so edits made to one scope's document do
                // not show up in another's.
                copy.document = (Document) document.cloneNode(true);

                return copy;
            }
        } catch (CloneNotSupportedException e) {
            throw new Error("This should not occur since we implement Cloneable");
        }
    }

    @Override
    public void unload() {
        this.document = null;
    }

    public int getView(JPanel mainPanel, GridBagLayout gridbag, GridBagConstraints constraint, int currentRow, KeyListener listener) {
        return currentRow;
    }

    public boolean checkChanges() {
        return false;
    }

    public void applyChanges() {
    }

    @Override
    public String getConfigurationArguments() {
        throw new RuntimeException("RepositoryXMLDocument is deprecated!");
    }
}
