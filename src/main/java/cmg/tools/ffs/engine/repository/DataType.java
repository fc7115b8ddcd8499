/*
 * Lists the value types a repository value can have, each with a display name that toString
 * returns and string2type maps back to the constant.
 */
package cmg.tools.ffs.engine.repository;

public enum DataType {
	INTEGER("Integer"),
	DOUBLE("Double"),
	LONG("Long"),
	STRING("String"),
	FILE_CONTENT("FileContent"),
	XML_DOCUMENT("XMLDocument");
	
	private final String name;
	
	private DataType(String name) {
		this.name = name;
	}
	
	@Override
	public String toString(){
		return name;
	}
	
	/**
	 * Matching is exact and case-sensitive, and an unknown or null name falls back to STRING:
	 * "Double" gives DOUBLE, but "double" gives STRING.
	 */
	public static DataType string2type(String name){
		DataType dataType = DataType.STRING;
		for(DataType theType : DataType.values()){
			if(theType.toString().equals(name)){
				dataType = theType;
				break;
			}
		}
		return dataType;
	}
}
