// Stand-in for the host platform: one plug-in's settings in one project, kept in a properties file
// in the project's settings folder, so that they outlive a restart.
package com.belsatro.platform.api.preference;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import com.belsatro.platform.api.exception.ResourceException;

public class PluginPreference {
	private final File file;
	private final Properties values = new Properties();

	public PluginPreference(File file) throws ResourceException {
		this.file = file;
		if (file.isFile()) {
			try (Reader reader = new FileReader(file)) {
				values.load(reader);
			} catch (IOException e) {
				throw new ResourceException("Unable to read " + file, e);
			}
		}
	}

	public String getString(String key, String defaultValue) {
		return values.getProperty(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = values.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public void setString(String key, String value) {
		values.setProperty(key, value);
	}

	public void setBoolean(String key, boolean value) {
		values.setProperty(key, String.valueOf(value));
	}

	public void save() throws ResourceException {
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file)) {
			values.store(writer, null);
		} catch (IOException e) {
			throw new ResourceException("Unable to write " + file, e);
		}
	}
}
