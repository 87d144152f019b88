/*
 * Appends a short identity for an object: its simple class name, an opening brace and its identity
 * hash in hex, with no closing brace. For null it appends just "null".
 */
package app.util;

public class ObjectDescriber {
	public static void appendIdentity(Object obj, StringBuilder sb) {
		String clsName;
		if (obj == null) {
			clsName = "null";
		} else {
			Class<?> cls = obj.getClass();
			clsName = cls.getSimpleName();
			// Anonymous classes have an empty simple name, so the full name is cut after its last
			// dot, turning a.b.Outer$1 into Outer$1.
			if (clsName == null || clsName.length() <= 0) {
				clsName = cls.getName();
				int end = clsName.lastIndexOf('.');
				if (end > 0) {
					clsName = clsName.substring(end + 1);
				}
			}
			sb.append(clsName).append('{');
			clsName = Integer.toHexString(System.identityHashCode(obj));
		}
		sb.append(clsName);
	}
}
