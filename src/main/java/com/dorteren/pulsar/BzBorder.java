package com.dorteren.pulsar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Рамка из внешнего и внутреннего скоса. Типы скоса: 0 - плоская линия, 1 - выпуклый,
 * 2 - вдавленный. The outer bevel is outerBorderWidth lines wide; the inner one is a single line
 * and is drawn only once its type is set. The bottom edge is always drawn.
 */
class BzBorder implements Border {
  private int outerBevelType = 0;
  private int innerBevelType = 0;
  private int outerBorderWidth = 1;
  private boolean leftEnabled = true;
  private boolean rightEnabled = true;
  private boolean topEnabled = true;

  public void setOuterBevelType(int type) {
    outerBevelType = type;
  }

  public void setInnerBevelType(int type) {
    innerBevelType = type;
  }

  public void setOuterBorderWidth(int width) {
    outerBorderWidth = width;
  }

  public void setLeftEnabled(boolean enabled) {
    leftEnabled = enabled;
  }

  public void setRightEnabled(boolean enabled) {
    rightEnabled = enabled;
  }

  public void setTopEnabled(boolean enabled) {
    topEnabled = enabled;
  }

  private int getWidth() {
    return outerBorderWidth + ((innerBevelType == 0) ? 0 : 1);
  }

  public Insets getBorderInsets(Component c) {
    int w = getWidth();
    return new Insets(topEnabled ? w : 0, leftEnabled ? w : 0, w, rightEnabled ? w : 0);
  }

  public boolean isBorderOpaque() {
    return true;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Color light = c.getBackground().brighter();
    Color dark = c.getBackground().darker();
    // линия k рисуется на k пикселей внутрь от каждой включенной стороны
    for (int k = 0; k < getWidth(); k++) {
      int type = (k < outerBorderWidth) ? outerBevelType : innerBevelType;
      int x0 = x + (leftEnabled ? k : 0);
      int y0 = y + (topEnabled ? k : 0);
      int x1 = x + width - 1 - (rightEnabled ? k : 0);
      int y1 = y + height - 1 - k;
      g.setColor((type == 1) ? light : dark);
      if (topEnabled) g.drawLine(x0, y0, x1, y0);
      if (leftEnabled) g.drawLine(x0, y0, x0, y1);
      g.setColor((type == 2) ? light : dark);
      g.drawLine(x0, y1, x1, y1);
      if (rightEnabled) g.drawLine(x1, y0, x1, y1);
    }
  }
}
