/*
 * A one-row panel of five equal buttons whose enabled states follow the record position passed to
 * applyPosition; icons and action listeners go straight to the buttons. The constructor applies
 * position 0 of 0, which disables all five until the owner reports a real position.
 */
package com.dorteren.pulsar;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Кнопки перемещения по записям: первая, предыдущая, следующая, последняя и удаление.
 */
class BzNavigator extends JPanel {
  private static final long serialVersionUID = 4019270183472961385L;

  private JButton firstButton = new JButton();
  private JButton priorButton = new JButton();
  private JButton nextButton = new JButton();
  private JButton lastButton = new JButton();
  private JButton deleteButton = new JButton();

  public BzNavigator() {
    setLayout(new GridLayout(1, 5));
    add(firstButton);
    add(priorButton);
    add(nextButton);
    add(lastButton);
    add(deleteButton);
    applyPosition(0, 0);
  }

  /**
   * index - выбранная запись (-1 - нет выбора), count - число записей. Without a selection the
   * panels' next button moves to the first record, so first, next and last stay enabled.
   */
  public void applyPosition(int index, int count) {
    // With index 2 of 3, first, prior and delete are enabled and next and last are disabled; with
    // index -1 of 3, only prior and delete are disabled.
    firstButton.setEnabled(count > 0 && index != 0);
    priorButton.setEnabled(index > 0);
    nextButton.setEnabled(index < count - 1);
    lastButton.setEnabled(count > 0 && index != count - 1);
    // Delete needs an index inside 0..count-1.
    deleteButton.setEnabled(index >= 0 && index < count);
  }

  public void setFirstButtonIcon(Icon icon) {
    firstButton.setIcon(icon);
  }

  public void setPriorButtonIcon(Icon icon) {
    priorButton.setIcon(icon);
  }

  public void setNextButtonIcon(Icon icon) {
    nextButton.setIcon(icon);
  }

  public void setLastButtonIcon(Icon icon) {
    lastButton.setIcon(icon);
  }

  public void setDeleteButtonIcon(Icon icon) {
    deleteButton.setIcon(icon);
  }

  public void addFirstButtonActionListener(ActionListener l) {
    firstButton.addActionListener(l);
  }

  public void addPriorButtonActionListener(ActionListener l) {
    priorButton.addActionListener(l);
  }

  public void addNextButtonActionListener(ActionListener l) {
    nextButton.addActionListener(l);
  }

  public void addLastButtonActionListener(ActionListener l) {
    lastButton.addActionListener(l);
  }

  public void addDeleteButtonActionListener(ActionListener l) {
    deleteButton.addActionListener(l);
  }
}
