package cmg.tools.ffs.engine.repository;

/**
 * Repository data that has a constant value.
 */
public interface ConstRepositoryData {

	/**
	 * Returns the fixed value this data stands for.
	 */
	String getConstValue();

}
