/*
 * Opens a fixture document in a MainFrame through its private openDataFile, then runs File ->
 * Query by clicking the menu item. A task queued before the click fills in and presses the dialog.
 * The results are read from Global.query after the dialog's buttons have run.
 */
package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class QueryTest {
  // File -> Query on an opened document: checked material 1 (odd records), 1 March, 10:02 to 10:06 keep
  // records 4 and 6 in every tab; Reset then brings all eight back.
  @Test(timeout = 60000)
  public void queryKeepsMatchingRecordsAndResetKeepsAll() throws Exception {
    Global.load();
    Fixtures.newDocument("query", 8);
    MainFrame frame = open();
    DateFormat df = DateFormat.getDateInstance(), tf = DateFormat.getTimeInstance();
    // The fields in order are start date, end date (2 March), start time 10:02 and end time 10:06,
    // formatted with the default locale. The buttons with texts 2001, 2002 and 1000 are then
    // pressed in that order.
    query(frame, new String[] {df.format(new GregorianCalendar(2024, 2, 1).getTime()),
        df.format(new GregorianCalendar(2024, 2, 2).getTime()),
        tf.format(new GregorianCalendar(2024, 2, 1, 10, 2).getTime()),
        tf.format(new GregorianCalendar(2024, 2, 1, 10, 6).getTime())}, 2001, 2002, 1000);
    Data.List[] lists = {Global.query.rList, Global.query.roList, Global.query.eList, Global.query.cList, Global.query.defectList};
    for (Data.List l : lists) {
      // Material 1 falls on odd i: numbers 2, 4, 6 and 8 at 10:01, 10:03, 10:05 and 10:07, plus k
      // seconds. Only 10:03 and 10:05 lie between 10:02 and 10:06, which leaves numbers 4 and 6.
      assertEquals(2, l.getCount());
      assertEquals(4, l.getItem(0).number);
      assertEquals(6, l.getItem(1).number);
    }
    // With null fields the text fields keep the dialog's values, and only buttons 1003 then 1000
    // are pressed.
    query(frame, null, 1003, 1000);
    assertEquals(8, Global.query.cList.getCount());
  }

  private static MainFrame open() throws Exception {
    MainFrame[] f = new MainFrame[1];
    SwingUtilities.invokeAndWait(() -> f[0] = new MainFrame());
    // call runs openDataFile on the event thread and waits for it to finish.
    Fixtures.call(f[0], "openDataFile", Global.dataFileName);
    return f[0];
  }

  // Clicks File -> Query; in the dialog types the date/time fields (if given) and presses the buttons
  // with the given resource texts.
  private static void query(MainFrame frame, String[] fields, int... buttons) throws Exception {
    JMenuItem item = Fixtures.field(frame, "queryMenuItem");
    SwingUtilities.invokeAndWait(() -> {
      // Queued before the click, this task runs on the event thread after the click's event, by
      // which time the dialog is showing.
      SwingUtilities.invokeLater(() -> {
        for (Window w : Window.getWindows()) {
          if (!(w instanceof QueryDialog) || !w.isShowing()) continue;
          List<Component> all = components(w, new ArrayList<Component>());
          int i = 0;
          for (Component c : all) {
            // Fills the text fields in tree order, so fields needs at least as many entries as the
            // dialog has text fields.
            if (c instanceof JTextField && fields != null) ((JTextField) c).setText(fields[i++]);
          }
          // Each button is matched by its text in the current language; every button with that
          // text is clicked.
          for (int b : buttons) {
            for (Component c : all) {
              if (c instanceof AbstractButton && Global.getResourceText(b).equals(((AbstractButton) c).getText()))
                ((AbstractButton) c).doClick();
            }
          }
        }
      });
      item.doClick();
    });
  }

  /**
   * Depth first, each parent before its children, appending into all and returning it.
   */
  private static List<Component> components(Container c, List<Component> all) {
    for (Component k : c.getComponents()) {
      all.add(k);
      if (k instanceof Container) components((Container) k, all);
    }
    return all;
  }
}
