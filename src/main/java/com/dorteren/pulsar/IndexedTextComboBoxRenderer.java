package com.dorteren.pulsar;

import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Показывает текст элемента (название единиц измерения), в том числе выбранного (index -1).
 * Empty placeholder texts keep the height of one line.
 */
class IndexedTextComboBoxRenderer extends BasicComboBoxRenderer {
  private static final long serialVersionUID = 6212847309218577603L;
}
