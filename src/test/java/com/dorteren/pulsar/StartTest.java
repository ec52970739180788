/*
 * Starts the application through its main method and looks for a showing startup dialog. It checks
 * up to 100 times, 100 ms apart, so for about ten seconds. It then checks the main frame and its
 * three menus.
 */
package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest {
  // The start class opens the main window with its menus, toolbar and tabs, then the startup dialog.
  @Test
  public void startOpensMainWindowAndStartupDialog() throws Exception {
    Pulsar.main(new String[0]);
    StartupDialog dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof StartupDialog && w.isShowing()) dialog = (StartupDialog) w;
      }
    }
    assertNotNull(dialog);
    MainFrame frame = Global.mainFrame;
    assertTrue(frame.isShowing());
    assertEquals(3, frame.getJMenuBar().getMenuCount());
    assertFalse(frame.getJMenuBar().getMenu(0).getText().isEmpty());
    final JDialog d = dialog;
    // Disposes of the dialog on the event thread so it does not stay open for later tests.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() { d.dispose(); }
    });
  }
}
