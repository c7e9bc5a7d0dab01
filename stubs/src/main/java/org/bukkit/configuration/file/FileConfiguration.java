// Stand-in for the Bukkit API's FileConfiguration: YAML values by dotted path, through snakeyaml,
// with a key missing from the file falling back to the defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class FileConfiguration {
	
	private Map<?, ?> root = new LinkedHashMap<>();
	private FileConfiguration defaults;
	private final Options options = new Options();
	
	/** Copying defaults only matters when a configuration is saved, which no caller does. */
	public static class Options {
		public Options copyDefaults(boolean value) {
			return this;
		}
	}
	
	public Options options() {
		return options;
	}
	public void setDefaults(FileConfiguration defaults) {
		this.defaults = defaults;
	}
	
	/** Replaces what was held with the file's contents. */
	public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			load(reader);
		}
	}
	public void load(Reader reader) throws IOException, InvalidConfigurationException {
		Object data;
		try {
			data = new Yaml().load(reader);
		} catch (YAMLException e) {
			throw new InvalidConfigurationException(e.getMessage());
		}
		if (data != null && !(data instanceof Map)) {
			throw new InvalidConfigurationException("The top level is not a map of keys.");
		}
		root = data == null ? new LinkedHashMap<>() : (Map<?, ?>) data;
	}
	
	public Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	/**
	 * A value that is not a boolean gives false here, while Bukkit's getBoolean falls back to the
	 * default's value.
	 */
	public boolean getBoolean(String path) {
		Object value = get(path);
		return value instanceof Boolean && (Boolean) value;
	}
	public List<String> getStringList(String path) {
		Object value = get(path);
		List<String> list = new ArrayList<>();
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				// Every item is kept as its text, null and maps included; Bukkit's getStringList
				// keeps only strings and primitive wrappers.
				list.add(String.valueOf(item));
			}
		}
		return list;
	}
}
