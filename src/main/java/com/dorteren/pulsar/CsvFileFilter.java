package com.dorteren.pulsar;

/**
 * Файлы CSV (.csv).
 */
class CsvFileFilter extends ExtensionFileFilter {
  CsvFileFilter() {
    super(".csv");
  }
}
