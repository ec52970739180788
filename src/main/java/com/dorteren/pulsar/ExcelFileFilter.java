package com.dorteren.pulsar;

/**
 * Файлы Excel (.xls).
 */
class ExcelFileFilter extends ExtensionFileFilter {
  ExcelFileFilter() {
    super(".xls");
  }
}
