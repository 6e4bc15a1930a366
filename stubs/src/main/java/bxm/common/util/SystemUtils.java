/* Stand-in for the framework that the web admin module runs in: GUID generation. */
package bxm.common.util;

import java.util.UUID;

public class SystemUtils {

	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
