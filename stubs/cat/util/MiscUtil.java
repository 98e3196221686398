/*
 * Stand-in for the cat library's MiscUtil, which no registry serves:
 * only the member this app calls.
 */
package cat.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MiscUtil {

	public static String addURLQueryParam(String url, String name, String value) {
		try {
			return url + (url.indexOf('?') == -1 ? "?" : "&")
					+ URLEncoder.encode(name, "utf-8") + "=" + URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
