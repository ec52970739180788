package com.dorteren.pulsar;

import javax.swing.SwingUtilities;

// Запуск программы: настройки и язык загружаются до создания главного окна
public class Pulsar {
  public static void main(String[] args) {
    Global.load();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Global.mainFrame = new MainFrame();
        Global.mainFrame.setVisible(true);
      }
    });
  }
}
