/*
 * Decides which dialogue variant the build uses. The private variant is chosen either by the
 * dialogueVariant property or by a version string that contains the word private.
 */
package ru.dratatix;

import java.io.InputStream;
import java.util.Properties;

/**
 * Build settings read once from dratatix-build.properties on the classpath; a missing or unreadable
 * file gives the defaults.
 */
public final class BuildFlavor {
	private static final Properties PROPERTIES = load();
	private BuildFlavor() {}

	public static String version() {
		return PROPERTIES.getProperty("version", "dev");
	}

	public static String dialogueVariant() {
		return PROPERTIES.getProperty("dialogueVariant", "public");
	}

	public static boolean privateDialogueBuild() {
		// For example, version 1.2-private with the default public variant still counts as a
		// private build.
		return "private".equalsIgnoreCase(dialogueVariant()) || version().contains("private");
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream stream = BuildFlavor.class.getClassLoader().getResourceAsStream("dratatix-build.properties")) {
			if (stream != null) properties.load(stream);
		} catch (Exception ignored) {}
		return properties;
	}
}
