package com.dorteren.pulsar;

/**
 * Текстовые файлы (.txt).
 */
class TextFileFilter extends ExtensionFileFilter {
  TextFileFilter() {
    super(".txt");
  }
}
