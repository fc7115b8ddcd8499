/*
 * Keeps raw XML bytes and serves a new DOM copy on each getData call, in which each text node
 * containing "${" has been swapped for a RepositoryNode. Each thread parses and prepares its own
 * document once, cached in lDoc, and getData deep-clones it so callers can change the copy freely.
 * The repository passed to getData is published through the static currentRepository only while
 * the clone is made, and RepositoryNodes read their values from that ThreadLocal. A "filename"
 * user-data entry on the document is carried to copies by handle.
 */
package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.configuration.v3.ParseException;
import cmg.tools.ffs.util.XMLParserV3;

import com.sun.org.apache.xerces.internal.dom.CoreDocumentImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

class RepositoryXmlData extends RepositoryData implements UserDataHandler {
	private static final String FILENAME = "filename";

	private byte[] fileContents = null;

	private BlockingQueue<Document> documentPool = new LinkedBlockingQueue<Document>();

	private AtomicInteger createdDocs = new AtomicInteger(0);

	private String filename;
	private Repository originalRepository;
	/**
	 * Static, so all instances and every RepositoryNode they create share one per-thread slot.
	 */
	private static ThreadLocal<Repository> currentRepository = new ThreadLocal<Repository> ();

	public RepositoryXmlData(byte[] fileContents, Repository originalRepository, String filename) throws Exception {
		this.fileContents = fileContents;
		this.filename = filename;
		this.originalRepository = originalRepository;
		// Parsing once here makes XML or "${" parse errors surface at construction, and caches a
		// prepared document for the constructing thread.
		Document d = createDocument();
		releaseDocument(d);
	}

	@Override
	public Object getData(Repository repository) throws Exception {
		currentRepository.set(repository);
		Document newDoc = null;
		try {
			Document doc = acquireDocument();
			newDoc = (Document) doc.cloneNode(true);
			releaseDocument(doc);
		}finally{
			// Cleared in finally so the thread holds no reference to the repository after this
			// call, even when cloning fails.
			currentRepository.remove();
		}
		return newDoc;
	}

	@Override
	public DataType getDataType() {
		return DataType.XML_DOCUMENT;
	}
	
	@Override
	public void setDataType(String datatype) {
		/* Do nothing */
	}

	@Override
	public void unload() {
	}

	private void processNode(Node newNode) throws CloneNotSupportedException, ParseException {
		if (null == newNode) {
			return;
		}
		// Attribute nodes are not text nodes themselves; their values are reached as child text
		// nodes through getChildNodes below.
		if (newNode.getNodeType() == Node.TEXT_NODE && RepositoryHandler.lookForRepositoryUsage(newNode.getNodeValue())) {
			String string = newNode.getNodeValue();
			RepositoryStringData repositoryData = originalRepository.getRepositoryHandler().createRepositoryData(string, originalRepository);
			RepositoryNode repositoryNode = new RepositoryNode((CoreDocumentImpl) newNode.getOwnerDocument(), repositoryData, currentRepository);
			Node parent = newNode.getParentNode(); 
			// The replacement takes the same index, and the loop in processNodeList moves past it,
			// so the new node is not processed again.
			parent.replaceChild(repositoryNode, newNode); 
		}
		processAttributes(newNode.getAttributes());
		processNodeList(newNode.getChildNodes());
	}

	private void processNodeList(NodeList newNodelist) throws CloneNotSupportedException, ParseException {
		if (null == newNodelist) {
			return;
		}
		for (int i = 0; i < newNodelist.getLength(); i++) {
			processNode(newNodelist.item(i));
		}
	}

	private void processAttributes(NamedNodeMap newAttributes) throws CloneNotSupportedException, ParseException {
		if (null == newAttributes) {
			return;
		}
		for (int i = 0; i < newAttributes.getLength(); i++) {
			processNode(newAttributes.item(i));
		}
	}

	private ThreadLocal<Document> lDoc = new ThreadLocal<Document>();

	private Document acquireDocument() {
		Document r = lDoc.get();
		if (r == null) {
			try {
				r = createDocument();
			} catch (Exception e) {
				throw new RuntimeException("Creating document for: " + filename, e);
			}			
		}
		return r;
	}

	private void releaseDocument(Document doc) {
	}
	
	private Document createDocument() throws Exception {
		final Document doc = createDocumentFromByteArray();
		// Cached per thread, so later getData calls on this thread reuse it instead of parsing
		// again.
		lDoc.set(doc);
		processNode(doc);
		createdDocs.incrementAndGet();
		return doc;
	}

	private Document createDocumentFromByteArray() throws Exception {
		Document r = null;
		XMLParserV3 parser = XMLParserV3.acquireParser();
		try {
			parser.parse(fileContents);
			r = parser.getDocument();
		} finally {
			XMLParserV3.releaseParser(parser);
		}
		// Registering this object as the handler makes handle run when the document is cloned,
		// which is how copies from getData keep the entry.
		r.setUserData(FILENAME, getOriginalData(), this);
		return r;
	}

	@Override
	public void handle(short operation, String key, Object data, Node src, Node dst) {
		// Copies the entry from source to destination and registers itself again, so copies of
		// copies keep it too.
		Object userData = src.getUserData(key);
		dst.setUserData(key, userData, this);
	}

}
