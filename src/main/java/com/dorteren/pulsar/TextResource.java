package com.dorteren.pulsar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Texts of one language from a classpath file of "id=text" lines in UTF-8, for example
 * "resources/materials_english.txt".
 */
class TextResource {
  private String name;
  private Properties values = new Properties();

  public TextResource(String name) {
    this.name = name;
  }

  // Each file holds a single language, so the locale chooses nothing.
  public void setLocale(Locale locale) {
  }

  public void load() {
    values.clear();
    try (Reader reader = new InputStreamReader(TextResource.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8)) {
      values.load(reader);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // An id the file does not hold, or any id before load, gives "".
  public String getValue(String key) {
    return values.getProperty(key, "");
  }
}
