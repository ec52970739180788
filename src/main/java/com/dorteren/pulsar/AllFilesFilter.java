package com.dorteren.pulsar;

/**
 * Все файлы: пустое расширение подходит к любому имени.
 */
class AllFilesFilter extends ExtensionFileFilter {
  AllFilesFilter() {
    super("");
  }
}
