/*
 * Builds a ResultAssert subclass from a type name by upper-casing the name's first letter and
 * joining the result with this package's name and the suffix ResultAssert.
 */
package cmg.tools.ffs.engine.result.assertion;

import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.util.ReflectionHelper;

import java.util.Map;

public class AssertFactory {

	public static ResultAssert createAssert(final String type, final RepositoryData expectedData, final Map<String, String> attributesMap) {
		if ( type.isEmpty() )
			throw new IllegalArgumentException("type can not be an empty string");
		
		// Only the first letter changes. For example, "regexp" becomes "Regexp", which gives the
		// class RegexpResultAssert in this package.
		final String classPrefix = type.substring(0,1).toUpperCase() + type.substring(1);
		final String packageName = AssertFactory.class.getPackage().getName();
		
		final String className = packageName + "." + classPrefix + "ResultAssert";
		
		// The chosen class must have a constructor taking (RepositoryData, Map), as the subclasses
		// here do.
		return (ResultAssert) ReflectionHelper.instantiate(className, new Object[] {expectedData, attributesMap}, new Class[]{RepositoryData.class,Map.class});
	}

}
