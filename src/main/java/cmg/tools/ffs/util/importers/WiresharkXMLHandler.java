/*
 * Receives element and text callbacks for a Wireshark PDML export. It picks a Parser by matching
 * the pdml creator attribute against known version strings and forwards later events to it. The
 * parser builds an AVP list for each packet and calls reset when the packet ends; reset writes the
 * buffered AVPs as a numbered RequestData XML file and starts a new buffer. Events that arrive
 * before a pdml element are ignored. Nesting is rebuilt from byte ranges: a grouped AVP's tag
 * stays open, tracked in currentGroupedAVP, until an AVP lies past its end.
 */
package cmg.tools.ffs.util.importers;

import cmg.tools.ffs.util.parser.Parser;
import cmg.tools.ffs.util.parser.Parser0996;
import cmg.tools.ffs.util.parser.Parser100;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class WiresharkXMLHandler {

	/**
	 * Text after the last dot is dropped, e.g. "capture.pdml" gives "capture" and files such as
	 * "capture_request_01.xml".
	 */
	public WiresharkXMLHandler(String filePrefix){
		this.supportedParsers.put("0.99.6", new Parser0996());
		this.supportedParsers.put("1.0.0", new Parser100());
		this.supportedParsers.put("1.0.3", new Parser100());
		this.supportedParsers.put("1.0.4", new Parser100());
		this.supportedParsers.put("1.0.5", new Parser100());

		int i = filePrefix.lastIndexOf(".");
		this.filePrefix = i>-1?filePrefix.substring(0, i):filePrefix;
	}

	/**
	 * Parsers call this at the end of each packet; clearing the open group makes the next packet
	 * start at top level.
	 */
	public void reset() {
		//Dump in a file
		this.dumpDocument();
		this.currentGroupedAVP = null;
	}
	
	/**
	 * The first dump finds fileContent null, so it writes no file and only creates the buffer with
	 * its header.
	 */
	public void startDocument() {
		this.reset();
	}

	public void startElement(String localName, Map<String, String> attributes){

		if("pdml".equals(localName)) {

			//Select the parser to use
			String wiresharkVersion = attributes.get("creator");
			// The match is by substring, and HashMap order decides which key wins if several occur
			// in the creator string.
			Object[] keys = this.supportedParsers.keySet().toArray();
			String keyName;

			for(Object key : keys){
				keyName = (String) key;
				if(-1 != wiresharkVersion.indexOf(keyName)){
					this.parser = this.supportedParsers.get(keyName);
					break;
				}
			}

			if(null == this.parser){
				System.out.println("Can not find a verified parse for version: " + wiresharkVersion);
				System.out.println();
				System.out.println("-------------------");
				System.out.println("Verified versions:");
				System.out.println("-------------------");
				Arrays.sort(keys);
				for(Object key : keys){
					System.out.println(key.toString());
				}
				System.out.println();
				System.out.println("Trying with the newest one. Which is for version 1.0.0 and above.");

				this.parser = new Parser100();
			}

			// Gives the parser the way to call reset on this handler when a packet ends.
			this.parser.setHandler(this);

			return;
		}

		if(null != this.parser) this.parser.startElement(localName, attributes);
	}


	public void text(String text){
		if(null != this.parser) this.parser.text(text);
	}

	public void endElement(String localName){
		if(null != this.parser) this.parser.endElement(localName);
	}

	/**
	 * After this, events are ignored until the next pdml element selects a parser.
	 */
	public void endDocument(){
		this.parser = null;
	}

	//Simple pattern to detect an octetstring
	Pattern hexPattern = Pattern.compile("^([0-9a-fA-F]{2}:)+[0-9a-fA-F]{2}$");

	private Parser parser;
	private final HashMap<String, Parser> supportedParsers = new HashMap<String, Parser>();

	/**
	 * Incremented once per file; values below 10 are padded, e.g. 7 gives "_request_07.xml" and 12
	 * gives "_request_12.xml".
	 */
	private int fileCounter = 0;
	private final String filePrefix;
	private StringBuilder fileContent;

	private boolean printComments = true;

	private static final String DEPTH_CHAR = "\t";

	/**
	 * The innermost grouped AVP whose opening tag has been written but not yet closed.
	 */
	private AVP currentGroupedAVP;

	/**
	 * Appends the AVPs and the closing root tag, writes the file, then always starts a new buffer
	 * with the header; a write failure is printed and the new buffer is still created.
	 */
	private void dumpDocument() {

		this.dumpAVPList();

		if(null != this.fileContent){
			this.fileContent.append("</RequestData>");

			this.fileCounter++;

			try{

				String fileName = this.filePrefix + "_request_";

				if(this.fileCounter < 10){
					fileName += "0";
				}
				fileName += this.fileCounter + ".xml";

				BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
				out.write(this.fileContent.toString());

				out.close();

				System.out.println("Created file: " + fileName);

			}catch(Exception e){
				System.out.println("ERROR: " + e.getMessage());
			}
		}

		this.fileContent = new StringBuilder();//Reset

		//Add the header
		this.fileContent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		this.fileContent.append("<RequestData xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"schema/diameterRequest.xsd\">\n");
	}

	/**
	 * After the last AVP, if it sits in the open group, a forced close emits the closing tags
	 * still pending.
	 */
	private void dumpAVPList() {

		if(null != this.fileContent && null != this.parser) {
			List<AVP> avpList = this.parser.getAvpList();
			if(null != avpList){
				AVP avp;

				for(int i=0;i<avpList.size();i++){
					avp = avpList.get(i);
					this.dumpAVP(avp);

					//Closing tags if needed
					if((i+1) == avpList.size() && null != avp.getParentAVP() && avp.getParentAVP().equals(this.currentGroupedAVP)){
						//Time to close the tag
						this.closeGroupedAVP(avp, true);
					}
				}
			}
		}
	}

	/**
	 * Skips placeholder entries, closes any open groups that this AVP lies beyond, and indents by
	 * one tab plus one per ancestor, e.g. a child of a top-level group gets two tabs.
	 */
	private void dumpAVP(AVP avp) {

		if(null == this.fileContent) {
			return;
		}

		boolean noAVPFound = false;
		if(-1 != avp.getCodeName().indexOf("No Attribute Value Pairs Found")) {
			noAVPFound = true;
		}

		if(noAVPFound) {
			return;
		}

		if(null != this.currentGroupedAVP) {

			//Time to close the current grouped AVP ??
			this.closeGroupedAVP(avp, false);
		}

		//Build depth
		StringBuilder depthPAD = new StringBuilder(DEPTH_CHAR);

		AVP parentAVP = avp.getParentAVP();
		while (null != parentAVP) {
			depthPAD.append(DEPTH_CHAR);
			parentAVP = parentAVP.getParentAVP();
		}

		if(this.printComments)
		{
			if(avp.getCodeName().length() > 0 && !noAVPFound) {
				this.fileContent.append(depthPAD);
				this.fileContent.append("<!-- ");
				this.fileContent.append(avp.getCodeName());
				this.fileContent.append(" -->");
				this.fileContent.append("\n");
			}
			if(avp.isGrouped()) {
				this.fileContent.append(depthPAD);
				this.fileContent.append("<!-- Grouped data: ");
				this.fileContent.append(avp.getGroupedData());
				this.fileContent.append(" -->");
				this.fileContent.append("\n");
			}
		} //End comments section

		//now print the real AVP
		this.fileContent.append(depthPAD);
		this.fileContent.append("<AVP code=\"");
		this.fileContent.append(avp.getCode());
		this.fileContent.append("\" value=\"");
		this.fileContent.append(StringEscapeUtils.escapeXml(this.getDataAndFixHex(avp)));
		this.fileContent.append("\" vendor-id=\"");
		this.fileContent.append(avp.getVendorId());

		// A grouped AVP leaves its tag open and becomes the current group, so the AVPs that follow
		// are written inside it.
		if(!avp.isGrouped()) {
			this.fileContent.append("\" />");
			this.fileContent.append("\n");
		}else{
			this.currentGroupedAVP = avp;
			this.fileContent.append("\">");
			this.fileContent.append("\n");
		}
	}

	/**
	 * Colon-separated hex pairs gain a prefix, e.g. "0a:ff" becomes "0x0a:ff"; a single pair such
	 * as "ff" does not match, because the pattern needs at least one colon.
	 */
	private String getDataAndFixHex(AVP avp){

		String data = avp.getData();

		//check if it is hex
		Matcher matcher = this.hexPattern.matcher(data);
		if(matcher.matches())
		{
			return "0x" + data;
		}

		return data;
	}

	/**
	 * The open group ends at pos + size, e.g. pos 20 and size 40 end at 60: a child at pos 60
	 * closes it, while one at pos 44 returns here unless forceClose is set. Each call moves
	 * currentGroupedAVP up by one level, then recurses until it is null.
	 */
	private void closeGroupedAVP(AVP child, boolean forceClose){

		if(null != this.currentGroupedAVP) {

			int withInGrouped = this.currentGroupedAVP.getPos() + this.currentGroupedAVP.getSize();

			AVP parentAVP = this.currentGroupedAVP;
			if(child.getPos() >= withInGrouped || forceClose ){
				//Then set the current parent to the 'grouped' parent
				this.currentGroupedAVP = this.currentGroupedAVP.getParentAVP();
			} else {
				return;
			}

			// The padding walk leaves parentAVP null, so at most one tag is written per call,
			// indented like the group's opening tag; the recursion handles further groups.
			while(child.getPos() >= withInGrouped) {

				//Get the padding
				StringBuilder depthPAD = new StringBuilder();
				while (null != parentAVP) {
					depthPAD.append(DEPTH_CHAR);
					parentAVP = parentAVP.getParentAVP();
				}

				//And write the end of tag
				this.fileContent.append(depthPAD);
				this.fileContent.append("</AVP>");
				this.fileContent.append("\n");

				if(null != parentAVP){
					withInGrouped = parentAVP.getPos() + parentAVP.getSize();
				} else {
					break;
				}
			}

			// When the current group reaches null, the recursive call falls into the branch below.
			this.closeGroupedAVP(child, forceClose); //Recheck if there are more groups to close that may match this new parent
		} else if(null != child.getParentAVP()) {

			//Anyways write the close tags, one for each group the child sits in, innermost first
			StringBuilder depthPAD = new StringBuilder();
			for (AVP group = child.getParentAVP(); null != group; group = group.getParentAVP()) {
				depthPAD.append(DEPTH_CHAR);
			}

			while (depthPAD.length() > 0) {
				this.fileContent.append(depthPAD);
				this.fileContent.append("</AVP>");
				this.fileContent.append("\n");
				depthPAD.setLength(depthPAD.length() - DEPTH_CHAR.length());
			}
		}
	}

	/**
	 * When false, only the AVP elements are written, without the name and grouped-data comments.
	 */
	public void setPrintComments(boolean printComments) {
		this.printComments = printComments;
	}
}
