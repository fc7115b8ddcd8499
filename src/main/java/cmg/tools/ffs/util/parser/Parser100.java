package cmg.tools.ffs.util.parser;

import cmg.tools.ffs.util.importers.AVP;
import cmg.tools.ffs.util.importers.WiresharkXMLHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser for the layout where each AVP is a "diameter.avp" field; grouping is detected when an AVP
 * starts inside the previous AVP's byte range.
 */
public class Parser100 implements Parser {

	private WiresharkXMLHandler handler;

	private boolean insidePacket;
	private boolean insideProtoTag;

	private List<AVP> avpList;

	private AVP currentAVP;
	private AVP currentGroupedAVP;

	private String avpName;

	private StringBuilder elementContent;

	public Parser100(){
		this.avpList = new ArrayList<AVP>();

		this.insidePacket = false;
		this.insideProtoTag = false;
		this.currentAVP = null;
		this.currentGroupedAVP = null;
		this.avpName = "-";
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

			String show     = attributes.get("show");
			String showname = attributes.get("showname");
			int    size     = Integer.parseInt(attributes.get("size"));
			int    pos      = Integer.parseInt(attributes.get("pos"));
			String value    = attributes.get("value");

			if ("diameter.avp".equals(name)) {

				AVP newAVP = new AVP(showname, pos, size);
				// The AVP's own bytes, shown as its grouped data should it turn out to be a group.
				newAVP.setGroupedData(value);

				if(null != this.currentAVP) {
					//See if the 'previous' is grouped

					//pos + size
					int nextPosOfAVP = this.currentAVP.getPos() + this.currentAVP.getSize();
					// The new AVP starts before the previous one ends, so the previous one
					// contains it. Example: previous at 40 with size 64 ends at 104, and a new AVP
					// at 52 is inside it.
					if(nextPosOfAVP > pos)
					{
						//Then we are dealing with a grouped AVP (parent)
						this.currentAVP.setGrouped(true);
						this.currentGroupedAVP = this.currentAVP;

						//TODO: this is kind of a hack
						//Need to clean the data of the parent (used to be the total grouped data)
						this.currentAVP.setData("");
					}

				}

				// Must run after the grouping check above so the new AVP can take the group just
				// marked as its parent.
				this.setParent(newAVP);

				//On this case we need to search for the show name ...
				boolean isAvpName = showname.startsWith("AVP: ");
				int nameEnd = showname.indexOf("(");
				if (isAvpName && -1 != nameEnd) {

					String theName = showname.substring(5, nameEnd);

					if ("Unknown".equals(theName)) {
						this.avpName = "diameter.avp.unknown";
					} else {
						this.avpName = "diameter." + theName;
					}

				}else {
					// "-" matches no field name, so no data is set until the next AVP.
					this.avpName = "-";
				}

				this.avpList.add(newAVP);
				this.currentAVP = newAVP;

			} else if("diameter.avp.code".equals(name)){

				if(null != this.currentAVP){
					this.currentAVP.setCode(Integer.parseInt(show), attributes.get("showname"));
				}

			} else if("diameter.avp.vendorId".equals(name)){

				if(null != this.currentAVP){
					this.currentAVP.setVendorId(Long.parseLong(show));
				}

			} else if(this.avpName.equals(name) ){

				if(null != this.currentAVP){
					this.currentAVP.setData(show);
				}
			}
		}
	}

	public void text(String text) {

		if(null == this.elementContent) this.elementContent = new StringBuilder();

		this.elementContent = this.elementContent.append(text);
	}

	public void endElement(String localName) {

		if (this.insidePacket && this.insideProtoTag && "packet".equals(localName) && null != this.handler) {

			this.handler.reset();

			this.insidePacket = false;
			this.insideProtoTag = false;

			this.avpList.clear();
			this.currentAVP = null;
			this.currentGroupedAVP = null;
			this.avpName = "-";
		}

		this.elementContent = null;
	}

	public List<AVP> getAvpList() {
		return this.avpList;
	}

	/**
	 * Walks up from the current group until the new AVP lies inside its byte range, as in
	 * Parser0996.
	 */
	private void setParent(AVP avp) {

		//Need to check if the current is still valid to become the 'grouped parent'
		if(null != this.currentGroupedAVP && avp != this.currentGroupedAVP && -1 == avp.getCodeName().indexOf("No Attribute Value Pairs Found")){

			//Then process if and only if is a different AVP. Otherwise just let the same parent ...
			int currentPos = avp.getPos();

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

}
