/*
 * Holds one Diameter attribute-value pair read from a capture: its byte position and size, fixed
 * at construction, plus code, display name, vendor id, value text and the enclosing grouped AVP.
 * Parsers fill it in, and the XML writer compares pos + size ranges to decide which AVPs nest
 * inside a grouped one.
 */
package cmg.tools.ffs.util.importers;

public class AVP {

	/**
	 * An AVP occupies bytes pos up to pos + size; one that starts below a group's pos + size lies
	 * inside it.
	 */
	private final int pos;
	private final int size;

	private int        code;
	private String     codeName;
	private long       vendorId;
	private String     data;
	private AVP        parentAVP;
	private boolean    isGrouped;
	private String     groupedData;

	public AVP(String codeName, int pos, int size) {

		this.pos = pos;
		this.size = size;

		this.code      = 0;
		this.codeName  = codeName;
		this.vendorId  = 0L;

		this.data      = "";
		this.groupedData = "";

		this.parentAVP = null;
		this.isGrouped = false;
	}

	/**
	 * The suffix is added only if setGrouped(true) came first, e.g. a grouped AVP named "Session"
	 * becomes "Session (Grouped)".
	 */
	public void setCode(int code, String codeName){
		this.code = code;
		if(isGrouped) {
			codeName += " (Grouped)";
		}
		this.codeName = codeName;
	}

	public int getCode(){
		return this.code;
	}

	public String getCodeName(){
		return this.codeName;
	}

	public long getVendorId(){
		return this.vendorId;
	}

	public void setVendorId(long vendorId){
		this.vendorId = vendorId;
	}

	public String getData(){
		return this.data;
	}

	public void setData(String data){
		this.data = data;
	}

	public AVP getParentAVP() {
		return this.parentAVP;
	}

	public void setParentAVP(AVP parentAVP) {
		this.parentAVP = parentAVP;
	}

	public boolean isGrouped() {
		return this.isGrouped;
	}

	public void setGrouped(boolean isGrouped) {
		this.isGrouped = isGrouped;
	}

	public int getPos() {
		return this.pos;
	}

	public int getSize() {
		return this.size;
	}

	public String getGroupedData() {
		return groupedData;
	}

	public void setGroupedData(String groupedData) {
		this.groupedData = groupedData;
	}
}
