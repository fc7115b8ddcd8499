package cmg.tools.ffs.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * XMLParserV3 is used to parse the xml file during the flow. <br>
 * <br>
 * There are two ways to access this class. <br>
 * It can be instantiated directly or it can be "pooled". <br>
 * <br>
 * <p/>
 * I.E:
 * <pre>
 * XMLParserV3 parser = XMLParserV3.acquireParser();
 * parser.parse( xmlContentAsBytes );
 * NodeList nodeList = parser.getDocument().getElementsByTagName( "name" );
 * XMLParserV3.releaseParser( parser ); ( If parser isn't released. GC will handle it... it's just take a while before it's collected )
 * </pre>
 * OR
 * <pre>
 * XMLParserV3 parser = new XMLParserV3( );
 * parser.parse( xmlContentAsBytes );
 * NodeList nodeList = parser.getDocument().getElementsByTagName( "name" );
 * </pre>
 *
 */
public class XMLParserV3 {
 
        /**
         * A DocumentBuilder is not guaranteed to be thread-safe, so one instance serves one thread
         * at a time. The pool hands each instance out exclusively.
         */
        private final DocumentBuilder docBuilder;
        private Document document;
                
		private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
		private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";                

        // ======== C O N S T R U C T O R =====================================================================
       
        public XMLParserV3() throws Exception {
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	
			docBuilderFactory.setNamespaceAware(true);
            
        	
        	// The flag is read once at construction, so pooled parsers keep the setting they were
        	// created with.
        	if(SystemProperties.XML_PARSER_V3_DO_VALIDATE.readAsBoolean()) docBuilderFactory.setValidating(true);
        	

        	// When validation is enabled, this makes it use XML Schema rather than DTDs.
        	docBuilderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);

        	// do not resolve external entities or load external DTDs
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	// setFeature throws ParserConfigurationException if the implementation does not know a
        	// feature. The constructor then fails, and acquireParser wraps that in a
        	// RuntimeException.
        	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            this.docBuilder = docBuilderFactory.newDocumentBuilder();
            this.docBuilder.setErrorHandler(new XMLParserErrorHandler());
        }        
     
       // ======== reset ===================================================================================

        public void reset(){
               // This drops the previous tree so a pooled parser does not keep it alive.
               document = null;
        }

       // ======== parse ==================================================================================

        public XMLParserV3 parse( final byte fileContent[] ) throws Exception {
            try {
                // This exception is caught below and wrapped a second time.
                if( fileContent == null ) throw new Exception("Filecontent = null, unable to do anything.");
                // If parsing fails, document keeps its previous value.
                this.document = docBuilder.parse( new ByteArrayInputStream(fileContent) );
                return this;
            }catch (SAXParseException saxpe) {
                // This is passed through unwrapped so callers keep the line and column details.
                // Other failures are wrapped in a plain Exception.
                throw saxpe; //catch rethrow differently.
            }catch (Exception exception) {
                throw new Exception(exception);
            }
        }

       // ======== getDocument ================================================================================================

        public Document getDocument(){
                return this.document;
        }

        /**
         * Sets the document manually. 
         * @param document
         */
        public void setDocument(Document document) {
			this.document = document;
		}
        
        public DocumentBuilder getDocumentBuilder() {
			return docBuilder;
		}        
       


        /*########################################################
         * PARSER pool
         *########################################################*/
        private static AtomicInteger createdParsers = new AtomicInteger(0);
        /**
         * The queue is unbounded, so offer always succeeds and the pool grows to the peak number
         * of parsers in use at once. createdParsers is never decremented.
         */
        private static BlockingQueue<XMLParserV3> parsers = new LinkedBlockingQueue<XMLParserV3>();

        public static XMLParserV3 acquireParser(){
                // poll does not block; an empty pool creates a new parser.
                XMLParserV3 parser = parsers.poll();
                if( parser == null ){
	                try{
	                    parser = new XMLParserV3();
	                    createdParsers.incrementAndGet();
	                }catch (Exception e){
	                    throw new RuntimeException("Can not create Parser.",e);
	                }
                }
				return parser;
        }

        /**
         * Release each parser only once and stop using it afterwards, since a second release would
         * queue it twice.
         */
        public static void releaseParser( XMLParserV3 parser ){
                parser.reset();
                parsers.offer( parser );
        }
        
        /** Get value of node using XPath
		 * @param document The document to act upon
		 * @param query Query to filter
		 * @return The value of first hit of filtering using xpath selector
		 * @throws XPathExpressionException 
		 */
		public static String getSingleValue(Document document, String query ) throws XPathExpressionException {
			XPathFactory xpathFact = XPathFactory.newInstance();
			XPath path = xpathFact.newXPath();
			XPathExpression expression = path.compile(query);
			// An expression with no match yields an empty string.
			String hit = (String) expression.evaluate(document, XPathConstants.STRING);
			return hit;
		}    
		
		/**
		 * @param xmlString The xml as a string
		 * @return A Document representation of the input
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public static Document documentFromString(String xmlString, Boolean NamespaceAware) throws ParserConfigurationException,
				SAXException, IOException {
			// String is written in UTF-8
			byte[] bytes = xmlString.getBytes("UTF-8");

			// The bytes are UTF-8, so the XML declaration should name UTF-8 or no encoding.
			return getDocument(new ByteArrayInputStream(bytes), NamespaceAware);
		}

		/** Gives document from inputstream, used for bot xmlfiles
		 * @param xmlCode
		 * @return the parsed document
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public static Document getDocument(InputStream xmlCode, Boolean NamespaceAware)
				throws ParserConfigurationException, SAXException, IOException {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// NamespaceAware is unboxed, so null throws NullPointerException. This path never
			// validates and sets no schema language.
			factory.setNamespaceAware(NamespaceAware);

			// do not resolve external entities or load external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			builder.setEntityResolver(new DefaultHandler());
			builder.setErrorHandler(new XMLParserErrorHandler());
			Document document = builder.parse(new InputSource(xmlCode));

			return document;
		}

		/**
		 * This returns only direct children, in document order; text and comment nodes are
		 * skipped.
		 */
		public static List<Element> getChildElementList(Element rootElement) {
			List<Element> response = new LinkedList<Element>();
			NodeList nl = rootElement.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node elementCandidate = nl.item(i);
				if (elementCandidate.getNodeType() == Node.ELEMENT_NODE) {
					response.add((Element)elementCandidate);
				}
			}

			return response;
		}

        
        
}
