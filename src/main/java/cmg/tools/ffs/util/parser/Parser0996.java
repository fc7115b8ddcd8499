package cmg.tools.ffs.util.parser;

import cmg.tools.ffs.util.importers.AVP;
import cmg.tools.ffs.util.importers.WiresharkXMLHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser for the layout where AVPs are unnamed fields after the "Attribute Value Pairs" field, and
 * nesting is rebuilt from byte positions.
 */
public class Parser0996 implements Parser {

	private WiresharkXMLHandler handler;

	private boolean insidePacket;
	private boolean insideProtoTag;
	private boolean insideAVPTag;

	private List<AVP> avpList;

	private AVP currentAVP;
	private AVP currentGroupedAVP;

	private StringBuilder elementContent;

	public Parser0996(){
		this.avpList = new ArrayList<AVP>();

		this.insidePacket = false;
		this.insideProtoTag = false;
		this.insideAVPTag = false;
		this.currentAVP = null;
		this.currentGroupedAVP = null;
	}

	public void setHandler(WiresharkXMLHandler handler) {
		this.handler = handler;
	}

	public void startElement(String localName, Map<String, String> attributes) {

		String name = attributes.get("name");

		if ("packet".equals(localName)) {

			this.insidePacket = true;

		} else if (this.insidePacket && "proto".equals(localName) && null != name && name.equals("diameter")) {

			this.insideProtoTag = true;

		} else if (this.insideProtoTag && "field".equals(localName)) {

			// Fields inside the diameter proto must carry name, size and pos; a missing size or
			// pos makes parseInt throw.
			String show  = attributes.get("show");
			int    size  = Integer.parseInt(attributes.get("size"));
			int    pos   = Integer.parseInt(attributes.get("pos"));
			String value = attributes.get("value");

			// Fields before the "Attribute Value Pairs" field are skipped.
			if(!this.insideAVPTag) {

				//still looking for the AVP Tag
				if ("Attribute Value Pairs".equals(show)) {
					this.insideAVPTag = true;
				}

			} else if ("".equals(name)) {

				// Entries containing "Grouped AVPs" are not AVPs themselves and are skipped.
				if(-1 == show.indexOf("Grouped AVPs")){
					AVP newAVP = new AVP(show, pos, size);

					// The parent is set before this AVP can become the current group, so it never
					// becomes its own parent.
					this.setParent(newAVP);

					if(-1 != show.indexOf("(Grouped)"))
					{
						newAVP.setGrouped(true);
						newAVP.setGroupedData(value);
						this.currentGroupedAVP = newAVP;
					}

					this.avpList.add(newAVP);
					this.currentAVP = newAVP;
				}

			} else if("diameter.avp.code".equals(name)){

				// Code, vendor and data fields apply to the latest AVP; without one they are
				// dropped.
				if(null != this.currentAVP){
					this.currentAVP.setCode(Integer.parseInt(show), attributes.get("showname"));
				}

			} else if("diameter.avp.vendorId".equals(name)){

				if(null != this.currentAVP){
					this.currentAVP.setVendorId(Long.parseLong(show));
				}

			} else if(-1 != name.indexOf("diameter.avp.data.") || -1 != name.indexOf("diameter.vendorId")){

				if(null != this.currentAVP){

					String data = decodeValue(name, attributes);

					this.currentAVP.setData(data);
				}
			}
		}
	}

	public void text(String text) {

		if(null == this.elementContent) this.elementContent = new StringBuilder();

		this.elementContent = this.elementContent.append(text);
	}

	public void endElement(String localName) {

		// Packets without a diameter proto reset nothing here and are never written.
		if (this.insidePacket && this.insideProtoTag && "packet".equals(localName) && null != this.handler) {

			this.handler.reset();

			this.insidePacket = false;
			this.insideProtoTag = false;
			this.insideAVPTag = false;

			this.avpList.clear();
			this.currentAVP = null;
			this.currentGroupedAVP = null;
		}

		this.elementContent = null;
	}

	public List<AVP> getAvpList() {
		return this.avpList;
	}

	/**
	 * Walks up from the current group until the new AVP lies inside its byte range. Example: a
	 * group at pos 20 with size 30 covers up to 49, so an AVP at 50 moves on to that group's
	 * parent.
	 */
	private void setParent(AVP avp) {

		//Need to check if the current is still valid to become the 'grouped parent'
		if(null != this.currentGroupedAVP && avp != this.currentGroupedAVP && -1 == avp.getCodeName().indexOf("No Attribute Value Pairs Found")){

			//Then process if and only if is a different AVP. Otherwise just let the same parent ...
			int currentPos = avp.getPos();

			// An AVP at the same position as the current group is not checked against its range.
			if (currentPos != this.currentGroupedAVP.getPos()) {

				//OK, the loop is to get the right parent. Butt, don't like to check if the first parent matches ... Then assign it to himself ..
				//We need it natural without recursion
				//TODO: extract this 'while' into a 'method'
				int withInGrouped = this.currentGroupedAVP.getPos() + this.currentGroupedAVP.getSize();
				while(currentPos >= withInGrouped) {

					//Then set the current parent to the 'grouped' parent
					this.currentGroupedAVP = this.currentGroupedAVP.getParentAVP();

					//The break condition ...
					if(null == this.currentGroupedAVP) {
						break;
					} else {
						//check if the new 'parent' matches; if it does, keep going up
						withInGrouped = this.currentGroupedAVP.getPos() + this.currentGroupedAVP.getSize();
					}

				}
			}
		}

		// Set the parent to the new AVP
		avp.setParentAVP(this.currentGroupedAVP);
	}

	/**
	 * The data type is the last dotted part of the field name: "diameter.avp.data.uint32" gives
	 * "uint32". Every type except time uses the show text.
	 */
	private String decodeValue(String attributeName, Map<String, String> attributes) {

		String dataType;

		int i = attributeName.lastIndexOf('.');

		if (i > -1) {

			dataType = attributeName.substring(i + 1);

			if ("string".equals(dataType)) {

				return attributes.get("show");

			} else if ("uint32".equals(dataType)) {

				return attributes.get("show");

			} else if ("time".equals(dataType)) {

				return fromHexToDecimal(attributes.get("value"));

			} else if ("bytes".equals(dataType)) {

			} else if ("addrfamily".equals(dataType)) {

			}
		}

		return attributes.get("show");
	}

	/**
	 * Digits are read from the right with rising powers of 16: "1a" gives 10 + 1*16 = 26. A
	 * non-hex character makes parseInt throw.
	 */
	private String fromHexToDecimal(String value) {

		long result = 0;

		double powerOf = 0.0;
		char[] theChar = { '-' };

		String s;

		for (int i = value.length() - 1; i > -1; i--) {

			theChar[0] = value.charAt(i);

			s = new String(theChar).toLowerCase();

			s = s.replace("a", "10");
			s = s.replace("b", "11");
			s = s.replace("c", "12");
			s = s.replace("d", "13");
			s = s.replace("e", "14");
			s = s.replace("f", "15");

			result += Math.pow(16.0, powerOf) * Integer.parseInt(s);

			powerOf++;
		}

		return Long.toString(result);
	}

}
