/*
 * Holds the tool's version and build constants, plus the enum of configuration file format
 * versions.
 */
package cmg.tools.ffs.configuration;

/**
 * Class holding the version number of the tools (MS 3.1) 
 *
 */
public class Version {
	
	/**
	 * Each constant's toString returns the bare digit, so "version " + V3 gives "version 3", while
	 * name() still returns "V3".
	 */
	public static enum VERSIONNUMBER { 
		V1 {public String toString() { return "1"; }},
		V2 {public String toString() { return "2"; }},
		V3 {public String toString() { return "3"; }}
	};
	
	public static final String VERSION = "3.1";
	public static final String BUILD_TAG = "dev-build";
	public static final String BUILD_DATE = "now";
	public static final String VENDOR_NAME = "Example Vendor";
	public static final String VENDOR_URL = "http://www.vendor.example";
	public static final String VENDOR_LOCATION = "Sweden";
	public static final String PRODUCT_NAME = "Framework For Simulators";
	public static final String PRODUCT_CODE = "CAA 901 1794";
	public static final String MODULE_NAME = "FFS";
	public static final String COPYRIGHT_TEXT = "Copyright 2005-2011 Example Vendor, http://www.vendor.example";
	/**
	 * Built from the constants above: "FFS" + "_v" + "3.1" + "." + "dev-build" gives
	 * "FFS_v3.1.dev-build".
	 */
	public static final String LICENSE_GENERATOR_PRODUCT_NUMBER = MODULE_NAME + "_v" + VERSION + "." + BUILD_TAG;
}
