package cmg.tools.ffs.engine;

import cmg.tools.ffs.engine.archaic.ManagerV2;
import cmg.tools.ffs.engine.archaic.MigrationRequest;
import cmg.tools.ffs.engine.archaic.TC;
import cmg.tools.ffs.engine.archaic.TG;
import cmg.tools.ffs.engine.archaic.TS;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.request.RequestData;

import java.util.List;
import java.util.Map;

/**
 * Migrates data of the old V2 structure to V3.
 */
public class MigrationHandler {

    public RepositoryHandler handler;

    public MigrationHandler(RepositoryHandler handler) {
        super();
        this.handler = handler;
    }

    /**
     * Only the first TS, its first TC and that TC's first TG are migrated. An empty list at any
     * level makes get(0) throw IndexOutOfBoundsException.
     */
    public void migrateFromV2ToV3(ManagerV2 managerV2) {
        // get child nodes (ts -> tc -> tg)
        List<TS> listTS = managerV2.getChildNodes();
        // get first TS
        TS ts = listTS.get(0);
        // then its TCs
        List<TC> listTC = ts.getChildNodes();
        // get first TC
        TC tc = listTC.get(0);
        // get TGs
        List<TG> listTG = tc.getChildNodes();
        // get 0
        TG tg = listTG.get(0);
        // get data
        Map<String, RepositoryData> argumentsMap = tg.getPluginsArgumentsRaw();
        // migrate DIAM if exists
        migrateRequestTypeForDiamFromV2toV3(tg, argumentsMap);
    }

    // migrate RequestType to each Request in diam
    private void migrateRequestTypeForDiamFromV2toV3(TG tg, Map<String, RepositoryData> argumentsMap) {
        // Removing the argument means it no longer stays on the TG once it has been copied to each
        // request. Without a RequestType entry nothing changes.
        RepositoryData requestType = argumentsMap.remove("RequestType");
        if (requestType != null) {

            // The type is forced to String before the value is attached to the requests.
            requestType.setDataType("String");

            for (MigrationRequest request : tg.getRequestList()) {
                RequestData requestData = request.getData();
                requestData.add("RequestType", requestType);
            }
        }
    }
}
