/*
 * Picks the English or Russian string; only a modLanguage of "en", in any case, gives English.
 */
package ru.dratatix.client;

public final class ClientText {
	private ClientText() {}

	public static boolean english() {
		return "en".equalsIgnoreCase(ClientConfig.get().modLanguage);
	}

	public static String get(String russian, String english) {
		return english() ? english : russian;
	}
}
