/*
 * Holds the package's permission name as a string constant.
 */
package jp.co.calnonor.AGUL.AG0001;

public final class Manifest {
	final static public class permission {
		static final public String C2D_MESSAGE = "jp.co.calnonor.AGUL.AG0001.permission.C2D_MESSAGE";
	}
}
