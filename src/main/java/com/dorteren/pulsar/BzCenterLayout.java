/*
 * Centres the container's first child at its preferred size. The preferred and minimum sizes are
 * that size plus the container's insets. An empty container makes getComponent(0) throw.
 */
package com.dorteren.pulsar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Размещает единственный компонент по центру контейнера в его предпочтительном размере.
 */
class BzCenterLayout implements LayoutManager {

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    Dimension size = parent.getComponent(0).getPreferredSize();
    Insets insets = parent.getInsets();
    return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent) {
    Component c = parent.getComponent(0);
    Dimension size = c.getPreferredSize();
    Insets insets = parent.getInsets();
    // Example: width 200, left inset 10, child 100 gives x = (200 + 10 - 100) / 2 = 55, so the
    // child spans 55 to 155, centred in 10..200; a child wider than the space gets a negative
    // offset.
    c.setBounds((parent.getWidth() + insets.left - insets.right - size.width) / 2,
        (parent.getHeight() + insets.top - insets.bottom - size.height) / 2, size.width, size.height);
  }
}
