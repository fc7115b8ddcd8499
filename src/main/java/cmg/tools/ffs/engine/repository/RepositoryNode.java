/*
 * A DOM text node whose value is not stored but computed on each read. getNodeValue renders its
 * RepositoryStringData against the repository that the shared ThreadLocal holds for the calling
 * thread. RepositoryXmlData puts these nodes in place of text that contains "${".
 */
package cmg.tools.ffs.engine.repository;

import com.sun.org.apache.xerces.internal.dom.CharacterDataImpl;
import com.sun.org.apache.xerces.internal.dom.CoreDocumentImpl;

import org.w3c.dom.Node;

public class RepositoryNode extends CharacterDataImpl {
	private static final long serialVersionUID = 7959526965836688438L;
	private ThreadLocal<Repository> currentRepository;
	private RepositoryStringData repositoryData = null;

	public RepositoryNode(CoreDocumentImpl ownerDoc, RepositoryStringData data, ThreadLocal<Repository> currentRepository) {
		// The inherited character data starts empty; setNodeValueInternal writes that field, but
		// getNodeValue does not read it.
		super(ownerDoc, "");
		this. repositoryData = data; 
		this.currentRepository = currentRepository;
	}

	@Deprecated
	public RepositoryNode(CoreDocumentImpl ownerDocument,
			RepositoryHandler repositoryHandler) {
		throw new RuntimeException("Deprecated constructor");
	}

	@Override
	public String getNodeName() {
		return "#repositorynode";
	}

	@Override
	public short getNodeType() {
		return Node.TEXT_NODE;
	}

	protected void setNodeValueInternal(String string) {
		data = string;
	}

	public RepositoryStringData getNodeData() {
		return repositoryData ;
	}
	
	@Override
	public String getNodeValue() {
		// A missing thread repository, or any failure while rendering, yields null instead of an
		// exception.
		String r = null;
		try {
			Repository repository = this.currentRepository.get();
			if (repository == null) throw new NullPointerException("Current Repository is not set.");
			r = (String) repositoryData.getData(false, repository);
		} catch (Exception e) {
			r = null;
		}
		return r;
	}
	
}
