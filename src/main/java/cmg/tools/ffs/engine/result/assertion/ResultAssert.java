package cmg.tools.ffs.engine.result.assertion;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.Map;

/**
 * Base class for result assertions. The incoming traffic data is compared
 * against data taken from the model's repository. If the attribute "mapkey"
 * is set and the incoming data is a map, the entry under that key is used as
 * the actual data.
 */
public abstract class ResultAssert {

	private static final String MAPKEY = "mapkey";
	private final RepositoryData createRepositoryData;
	private final String mapkey;
	private final Map<String,String> attributes;

	public ResultAssert(RepositoryData createRepositoryData,Map<String, String> attributes) {
		this.createRepositoryData = createRepositoryData;
		this.attributes = attributes;
		
		// Attributes must not be null; without a mapkey entry this stays null and the incoming
		// data is used as is.
		this.mapkey = attributes.get(MAPKEY);
	}

	public AssertResult processAssertion(ResultInstance result) throws Exception {
		Object actualData = result.getIncommingTrafficData();
		// If mapkey is present, we move deeper in the actualData content.
		if ( (mapkey != null) && (actualData instanceof Map) ) {
			// A key missing from the map yields null, which fails the assertion below instead of
			// reaching validate.
			actualData = ((Map) actualData).get(mapkey);
		}
		
		Repository repository = result.getModelInfo().getRepository();
		final Object expectedData = createRepositoryData.getData(repository);

		// Guarantees that subclasses never receive null actual or expected data.
		if ( actualData == null || expectedData == null )
			return new AssertResult(false,"actual or expected data was null.");
		
		return validate(actualData, expectedData, result);
	}

	protected abstract AssertResult validate(Object actualData, Object expectedData, ResultInstance result) throws AssertException;
	

	public String getMapkey() {
		return mapkey;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}	
}
