/*
 * Stand-in for the cat library's Type, which no registry serves:
 * only the members this app calls, on the values that org.json gives.
 */
package cat.types;

public class Type {

	public static boolean isLong(Object v) {
		return v instanceof Long;
	}

	public static boolean isIntegral(Object v) {
		return v instanceof Integer || v instanceof Long;
	}

	public static boolean isFloating(Object v) {
		return v instanceof Double;
	}

	public static boolean isBoolean(Object v) {
		return v instanceof Boolean;
	}

	public static long getLong(Object v, long defValue) {
		return v instanceof Number ? ((Number) v).longValue() : defValue;
	}

	public static int getInt(Object v, int defValue) {
		return v instanceof Number ? ((Number) v).intValue() : defValue;
	}

	public static float getFloat(Object v, float defValue) {
		return v instanceof Number ? ((Number) v).floatValue() : defValue;
	}

	public static boolean getBoolean(Object v, boolean defValue) {
		return v instanceof Boolean ? (Boolean) v : defValue;
	}

	public static String getString(Object v, String defValue) {
		return v != null ? v.toString() : defValue;
	}
}
