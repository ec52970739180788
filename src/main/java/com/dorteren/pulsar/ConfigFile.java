/*
 * Keeps settings in a Properties map that load fills from the file at path and save writes back in
 * UTF-8. The typed read methods return the given default when the key is absent or its text does
 * not parse, and write stores the value's string form. Load adds to what the map already holds and
 * does not clear it.
 */
package com.dorteren.pulsar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings file of "key=value" lines in UTF-8. A missing or unreadable file or value gives the
 * default passed to read.
 */
class ConfigFile {
  private String path;
  private Properties values = new Properties();

  public ConfigFile(String path) {
    this.path = path;
  }

  public void load() {
    try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
      values.load(reader);
    } catch (IOException e) {}
  }

  // Settings that cannot be written are lost without a message, as a missing file is on load.
  public void save() {
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
      values.store(writer, null);
    } catch (IOException e) {}
  }

  public int read(String key, int value) {
    try {
      // An absent key yields the default's own text, which parses back to it; a present but
      // malformed value, such as "12a", falls to the catch.
      return Integer.parseInt(values.getProperty(key, String.valueOf(value)));
    } catch (NumberFormatException e) {
      return value;
    }
  }

  public float read(String key, float value) {
    try {
      return Float.parseFloat(values.getProperty(key, String.valueOf(value)));
    } catch (NumberFormatException e) {
      return value;
    }
  }

  public String read(String key, String value) {
    return values.getProperty(key, value);
  }

  public boolean read(String key, boolean value) {
    String s = values.getProperty(key);
    // Only the exact lowercase words count; "TRUE" or "yes" gives the default.
    if ("true".equals(s)) return true;
    if ("false".equals(s)) return false;
    return value;
  }

  public void write(String key, int value) {
    values.setProperty(key, String.valueOf(value));
  }

  public void write(String key, float value) {
    values.setProperty(key, String.valueOf(value));
  }

  public void write(String key, String value) {
    values.setProperty(key, value);
  }

  public void write(String key, boolean value) {
    values.setProperty(key, String.valueOf(value));
  }
}
