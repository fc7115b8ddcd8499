package cmg.tools.ffs.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Little bit internal plugin register.
 */
public class PluginHandler {
    /**
     * Created on first getInstance(). The public constructor still allows separate instances with
     * the same table.
     */
    private static PluginHandler me=null;
    private Map<String,String> plugins;

    /**
     * Default-Konstruktor
     */
    public PluginHandler() {
        // Maps display name to plugin class name. Lookups match keys exactly and are
        // case-sensitive.
        plugins=new HashMap<String,String>();
        plugins.put("Diameter","plugin_diameter.diameter.Diameter");        
        plugins.put("HTTP","cmg.tools.ffs.plugins.http.HTTP");
        plugins.put("Parlay","cmg.tools.ffs.plugins.parlay.Parlay");
        plugins.put("Radius SCAP","cmg.tools.ffs.plugins.radiusscap.Radius");
        plugins.put("RMI","cmg.tools.ffs.plugins.rmi.Rmi");
        plugins.put("ProvisioningAdmin", "cmg.tools.ffs.plugins.mobilemoney.ProvisioningAdmin");
    }

    /**
     * Instanzierung der Klasse
     * @return Eigentliche Instanz
     */
    public static PluginHandler getInstance(){
        // Singleton-Pattern
        if (null==PluginHandler.me)
            PluginHandler.me=new PluginHandler();

        return PluginHandler.me;
    } // PluginHandler::getInstance
    
    /**
     * Liefert eine Liste aller vorhandenen Plugin-Namen.
     * @return Alphabetisch sortierte Liste der Plugin-Namen.
     */
    public Object[] getList(){
        // Copies the keys and sorts them case-insensitively. The result is an Object[] holding
        // Strings.
        Set<String> names=this.plugins.keySet();
        List<String> sortedNames=new ArrayList<String>();
        for (String name : names)
            sortedNames.add(name);
        Collections.sort(sortedNames,String.CASE_INSENSITIVE_ORDER);
        return sortedNames.toArray();
    } // PluginHandler::getlist
    
    /**
     * Prüfung, ob ein bestimmter Schlüssel bereits definiert ist.
     * @param keyName Zu prüfender Name.
     * @return Wahrheitswert über das Ergebnis der Prüfung.
     */
    public boolean isKeyDefined(String keyName){
        return plugins.containsKey(keyName);
    }
    /**
     * Prüfung, ob ein bestimmter Klassename bereits definiert ist.
     * @param className Zu prüfende Klasse.
     * @return Wahrheitswert über das Ergebnis der Prüfung.
     */
    public boolean isClassDefined(String className){
        // Scans all values; the class name must match exactly.
        return plugins.containsValue(className);
    }
    /**
     * Liefert die Klasse über den Schlüssel.
     * @param keyName Schlüssel, für den man einen Wert haben will.
     * @return Klasse für diesen Schlüssel.
     */
    public String getValue(String keyName){
        // Returns null for an unknown key.
        return plugins.get(keyName);
    }
}
