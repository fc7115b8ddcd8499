/*
 * Converts an RMI call-flow XML configuration into a test sequence XML document for the RMI
 * simulator plugin. The constructor parses the input bytes into oldDocument. migrate() writes a
 * fixed TestSequence/TestCase header into newDocument and walks the old tree recursively through
 * migrateNode, turning each callflow into a ThreadGroup, its operations into Requests of one
 * Thread, and elements nested in an operation into Data items. flush() serialises newDocument to a
 * file. The calls go in the order constructor, migrate, flush, and the recursive walk shares the
 * firstOperation, inOperation and elementThread fields between calls.
 */
package cmg.tools.ffs.plugins;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RmiMigrate {
    private final Document oldDocument;
    /**
     * Output tree filled by migrate() and written by flush(); it starts empty and
     * createNewXMLHeader adds its root.
     */
    private final Document newDocument;
    private final DocumentBuilder docBuilder;

    /**
     * Set by the first operation of a callflow and reset for each callflow, so every ThreadGroup
     * gets its own Thread holding its own Requests.
     */
    private boolean firstOperation;
    /**
     * True only while the children of a Request-producing operation are migrated; it makes
     * migrateNode turn other nested elements into Data items of that Request instead of walking
     * into them.
     */
    private boolean inOperation;
    /**
     * Thread of the current callflow; every Request of that callflow, the first included, is
     * appended here rather than to the parent migrateNode was given.
     */
    private Element elementThread;

    public RmiMigrate(final byte[] fileContent) throws SAXException, IOException, ParserConfigurationException {
        final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setNamespaceAware(true);
        // no resolving of external entities or DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references are kept as nodes instead of being replaced by their text.
        docBuilderFactory.setExpandEntityReferences(false);
        this.docBuilder = docBuilderFactory.newDocumentBuilder();
        // Warnings and recoverable errors are rethrown like fatal ones, so any parser complaint
        // makes the constructor fail with a SAXParseException instead of yielding a partial
        // document.
        this.docBuilder.setErrorHandler(new ErrorHandler() {
            public void fatalError(SAXParseException exception) throws SAXException {
                throw exception;
            }

            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            public void warning(SAXParseException err) throws SAXParseException {
                throw err;
            }
        });
        this.newDocument = new DocumentImpl();
        this.oldDocument = this.docBuilder.parse(new ByteArrayInputStream(fileContent));
    }

    /**
     * Creates the root TestSequence with one TestCase named RMI and a fixed description, and
     * returns the TestCase so migrate() can hang every ThreadGroup under it.
     */
    private Element createNewXMLHeader() {
        Element root = this.newDocument.createElement("TestSequence");
        this.newDocument.appendChild(root);

        Element testcase = this.newDocument.createElement("TestCase");
        root.appendChild(testcase);

        Element element = this.newDocument.createElement("Name");
        element.setTextContent("RMI");
        testcase.appendChild(element);

        element = this.newDocument.createElement("Description");
        element.setTextContent("Old RMI configuration file migrated to FFS testsequence file.");
        testcase.appendChild(element);

        return testcase;
    }

    /**
     * Maps one old element into newDocument under parentElement, choosing by element name in any
     * letter case: callflow, operation, any element while inOperation is true, and all others,
     * whose element children are walked with the same parent; non-element nodes are skipped.
     */
    private void migrateNode(final Node node, final Element parentElement) {
        if (Node.ELEMENT_NODE == node.getNodeType()) {
            if ("callflow".equalsIgnoreCase(node.getNodeName())) {
                // Defaults apply when an attribute is absent, and attribute names must match
                // exactly; for example <callflow repeats="5" name="A"> yields a ThreadGroup with
                // threads="1" repeat="5" whose Rmi plugin gets name A and url 127.0.0.1.
                String repeats = "1";   // callFlow-attribute
                String name = "Name";   // callFlow-attribute
                String url = "127.0.0.1"; // callFlow-attribute
                
                final NamedNodeMap attributes = node.getAttributes();
                for (int i=0;i<attributes.getLength();i++) {
                    final Node attribute = attributes.item(i);
                    if ("repeats".equals(attribute.getNodeName())) {
                        repeats = attribute.getNodeValue();
                    }
                    else if ("name".equals(attribute.getNodeName())) {
                        name = attribute.getNodeValue();
                    }
                    else if ("url".equals(attribute.getNodeName())) {
                        url = attribute.getNodeValue();
                    }
                }

                Element elementTG = this.newDocument.createElement("ThreadGroup");
                elementTG.setAttributeNS(null,"threads","1");
                elementTG.setAttributeNS(null,"repeat",repeats);                
                
                Element simulatorplugin = this.newDocument.createElement("SimulatorPlugin");
                Element elementPart = this.newDocument.createElement("Class");
                elementPart.setTextContent("cmg.tools.ffs.plugins.rmi.Rmi");

                simulatorplugin.appendChild(elementPart);

                elementPart = this.newDocument.createElement("Argument");
                Element elementItem = this.newDocument.createElement("Name");
                elementItem.setTextContent("name");
                elementPart.appendChild(elementItem);
                elementItem = this.newDocument.createElement("Value");
                elementItem.setTextContent(name);
                elementPart.appendChild(elementItem);

                simulatorplugin.appendChild(elementPart);

                elementPart = this.newDocument.createElement("Argument");
                elementItem = this.newDocument.createElement("Name");
                elementItem.setTextContent("url");
                elementPart.appendChild(elementItem);
                elementItem = this.newDocument.createElement("Value");
                elementItem.setTextContent(url);
                elementPart.appendChild(elementItem);

                simulatorplugin.appendChild(elementPart);

                elementTG.appendChild(simulatorplugin);
                parentElement.appendChild(elementTG);

                this.firstOperation = false;
                // Children are walked with the ThreadGroup as parent, so the Thread created for
                // the first operation is attached to this ThreadGroup.
                NodeList childNodes = node.getChildNodes();
                for (int i=0;i<childNodes.getLength();i++){
                    final Node theNode = childNodes.item(i);
                    if (Node.ELEMENT_NODE == theNode.getNodeType())
                        migrateNode(theNode, elementTG);
                }
            }
            else if ("operation".equalsIgnoreCase(node.getNodeName())) {
                // The first operation of a callflow only creates the Thread and appends it to the
                // current parent, then calls migrateNode again on the same node; with
                // firstOperation now true, that second call takes the else branch and builds the
                // Request.
                if (!this.firstOperation) {
                    this.firstOperation = true;
                    
                    // create new thread and go ahead...
                    this.elementThread = this.newDocument.createElement("Thread");
                    parentElement.appendChild(this.elementThread);
                    migrateNode(node, parentElement);
                }
                else {
                    // Raised only while this operation's children are migrated, so nested elements
                    // become Data of this Request; cleared afterwards so later siblings are walked
                    // normally.
                    this.inOperation = true;
                    Element elementRequest = this.newDocument.createElement("Request");
                    String delay = "0";
                    // Every attribute except delay becomes a String Data item; for example
                    // <operation delay="10" method="foo"/> gives a Request with delay="10"
                    // repeat="1" and one Data named method with value foo, and a missing delay
                    // gives 0.
                    final NamedNodeMap attributes = node.getAttributes();
                    for (int i=0;i<attributes.getLength();i++) {
                        final Node attribute = attributes.item(i);
                        if ("delay".equals(attribute.getNodeName())) {
                            delay = attribute.getNodeValue();
                        }
                        else {
                            final Element data = this.newDocument.createElement("Data");
                            final Element datatype = this.newDocument.createElement("Datatype");
                            datatype.setTextContent("String");    // all data to 'String'
                            data.appendChild(datatype);
                            final Element name = this.newDocument.createElement("Name");
                            name.setTextContent(attribute.getNodeName());
                            data.appendChild(name);
                            final Element value = this.newDocument.createElement("Value");
                            value.setTextContent(attribute.getNodeValue());
                            data.appendChild(value);
                            elementRequest.appendChild(data);
                        }
                    }

                    elementRequest.setAttributeNS(null, "delay", delay);
                    elementRequest.setAttributeNS(null, "repeat", "1");
                    
                    NodeList childNodes = node.getChildNodes();
                    for (int i=0;i<childNodes.getLength();i++){
                        final Node theNode = childNodes.item(i);
                        if (Node.ELEMENT_NODE == theNode.getNodeType())
                            migrateNode(theNode, elementRequest);
                    }

                    // Attribute Data precede child-element Data inside the Request, since the
                    // children are migrated after the attribute loop.
                    elementThread.appendChild(elementRequest);
                    this.inOperation = false;                    
                }
            }
            else if (this.inOperation) {
                // Inside an operation, an element other than callflow or operation becomes a Data
                // item named after it and appended to the enclosing Request, which arrives here as
                // parentElement.
                final Element data = this.newDocument.createElement("Data");
                final Element datatype = this.newDocument.createElement("Datatype");
                datatype.setTextContent("String");    // all data to 'String'
                data.appendChild(datatype);
                final Element name = this.newDocument.createElement("Name");
                name.setTextContent(node.getNodeName());
                data.appendChild(name);
                final Element value = this.newDocument.createElement("Value");
                // Only the first child's value is used, and deeper elements are not migrated. An
                // empty element, or one whose first child is an element, gives an empty value.
                final Node firstChild = node.getFirstChild();
                value.setTextContent(null == firstChild || null == firstChild.getNodeValue() ? "" : firstChild.getNodeValue());
                data.appendChild(value);
                parentElement.appendChild(data);
            }
            // all other cases
            else {
                // Elements such as config or unknown wrappers produce no output of their own;
                // their element children keep the same parent, so callflows nested at any depth
                // still land in the TestCase.
                NodeList childNodes = node.getChildNodes();
                for (int i=0;i<childNodes.getLength();i++){
                    final Node theNode = childNodes.item(i);
                    if (Node.ELEMENT_NODE == theNode.getNodeType())
                        migrateNode(theNode, parentElement);
                }
            }
        }
    }

    /**
     * Writes the header, then migrates only a document-level element named config in any letter
     * case; a root with another name leaves just the header.
     */
    public void migrate() {
        final NodeList documentChildNodes = this.oldDocument.getChildNodes();

        // create XML-Header with some static data
        Element testcase = createNewXMLHeader();
        
        for (int i=0;i<documentChildNodes.getLength();i++){
            final Node theNode = documentChildNodes.item(i);
            if (Node.ELEMENT_NODE == theNode.getNodeType() && "config".equalsIgnoreCase(theNode.getNodeName())) {
                migrateNode(theNode, testcase);
            }
        }
    }

    /**
     * Serialises newDocument with indentation, adds schema attributes to the root start tag, and
     * writes the text to newFilename. On each caught failure it prints a message and ends the JVM
     * with its own exit code, from -32 for a transformer configuration error to -1024 for an I/O
     * error, so these failures never reach the caller.
     */
    public void flush(String newFilename) {
        Transformer transformer = null;
        String xmlString = null;

        try {
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            System.out.println("ERROR [TransformerConfigurationException]: " + e);
            System.exit(-32);
        } catch (TransformerFactoryConfigurationError e) {
            System.out.println("ERROR [TransformerFactoryConfigurationError]: " + e);
            System.exit(-64);
        }

        if (null != transformer) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            final StreamResult result = new StreamResult(new StringWriter());
            final DOMSource source = new DOMSource(this.newDocument);
            try {
                transformer.transform(source, result);

                xmlString = result.getWriter().toString();
                // The plain "<TestSequence>" start tag gets the XML Schema instance namespace and
                // schema location; this matches because createNewXMLHeader gives the root no
                // attributes and a child, so the serializer writes exactly that tag.
                final String replaceString = "<TestSequence xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"schema/testsequence.xsd\">";
                xmlString = xmlString.replaceAll("<TestSequence>", replaceString);
            } catch (TransformerException e) {
                System.out.println("ERROR [TransformerException]: " + e);
                System.exit(-128);
            }
        }

        if (null != xmlString) {
            try (final FileOutputStream fos = new FileOutputStream(newFilename)) {
                // Bytes are encoded in UTF-8, as the declaration says.
                fos.write(xmlString.getBytes(StandardCharsets.UTF_8));
            } catch (FileNotFoundException e) {
                System.out.println("ERROR [FileNotFoundException]: " + e);
                System.exit(-256);
            } catch (UnsupportedEncodingException e) {
                System.out.println("ERROR [UnsupportedEncodingException]: " + e);
                System.exit(-512);
            } catch (IOException e) {
                System.out.println("ERROR [IOException]: " + e);
                System.exit(-1024);
            }
        }
    }
}
