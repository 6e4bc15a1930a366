/* Stand-in for the framework that the web admin module runs in: class name helper. */
package bxm.common.util;

public class ClassUtils {

	/** The class name without its package. */
	public static String getShortName(Class<?> clazz) {
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
