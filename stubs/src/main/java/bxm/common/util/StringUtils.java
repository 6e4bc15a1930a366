/* Stand-in for the framework that the web admin module runs in: string checks. */
package bxm.common.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean hasLength(String str) {
		return !isEmpty(str);
	}

	public static boolean hasText(String str) {
		return str != null && !str.trim().isEmpty();
	}
}
