package com.dorteren.pulsar;

/**
 * Program texts of the chosen language, from resources/language_english.txt or
 * resources/language_russian.txt.
 */
class LanguageResource {
  private String language = "english";
  private TextResource texts = new TextResource("resources/language_english.txt");

  // Only "english" and "russian" exist. Anything else, such as "" on a first run, gives English.
  public void setLanguage(String language) {
    this.language = language.equalsIgnoreCase("russian") ? "russian" : "english";
  }

  public String getLanguage() {
    return language;
  }

  public void load() {
    texts = new TextResource("resources/language_" + language + ".txt");
    texts.load();
  }

  // An unknown id, such as -1, gives "".
  public String getValue(String id) {
    return texts.getValue(id);
  }
}
