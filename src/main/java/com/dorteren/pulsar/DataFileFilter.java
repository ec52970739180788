package com.dorteren.pulsar;

/**
 * Файлы данных (.xml).
 */
class DataFileFilter extends ExtensionFileFilter {
  DataFileFilter() {
    super(".xml");
  }
}
