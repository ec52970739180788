package com.dorteren.pulsar;

/**
 * Звуковые файлы (.wav).
 */
class WavFileFilter extends ExtensionFileFilter {
  WavFileFilter() {
    super(".wav");
  }
}
