/*
 * Returns a fixed version label for V2 configurations, built from the V2 version number.
 */
package cmg.tools.ffs.configuration.v2;

import cmg.tools.ffs.configuration.Version;

public class Configuration {

    public static String check(String configFilepath) {

        return "(v" + Version.VERSIONNUMBER.V2 + ".xxx)";
    }

}
