// Stand-in for Minecraft's chat Component: literal or translatable text with a colour and appended parts.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;

public class Component {
	private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();
	private final String text;
	private final boolean translatable;
	private final List<Component> siblings = new ArrayList<>();
	private ChatFormatting style;

	private Component(String text, boolean translatable) {
		this.text = text;
		this.translatable = translatable;
	}

	public static Component literal(String text) {
		return new Component(text, false);
	}

	public static Component translatable(String key) {
		return new Component(key, true);
	}

	/**
	 * Replaces the one stored colour; Minecraft's withStyle merges the format into the existing
	 * style, so earlier formats are kept.
	 */
	public Component withStyle(ChatFormatting style) {
		this.style = style;
		return this;
	}

	public Component append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public String getString() {
		StringBuilder result = new StringBuilder(translatable ? translate(text) : text);
		for (Component sibling : siblings) result.append(sibling.getString());
		return result.toString();
	}

	/** Looks the key up in assets/<namespace>/lang/en_us.json, trying each part of the key as the namespace. */
	private static String translate(String key) {
		for (String namespace : key.split("\\.")) {
			String value = LANGUAGES.computeIfAbsent(namespace, Component::load).get(key);
			if (value != null) return value;
		}
		return key;
	}

	private static Map<String, String> load(String namespace) {
		try (InputStream stream = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
			if (stream == null) return Map.of();
			return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
		} catch (Exception error) {
			return Map.of();
		}
	}
}
