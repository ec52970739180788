/*
 * Drives a tab's five-button navigator on a fresh fixture document, reaching the panel's private
 * table and navigator by reflection. From the selections seen after each click, the buttons are 0
 * first, 1 previous, 2 next, 3 last and 4 delete. A delete has to remove the record from both the
 * document's list and Global.query.
 */
package com.dorteren.pulsar;

import static org.junit.Assert.*;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.Test;

public class NavigatorTest {
  // The R tab's navigator moves through the records, enables only the useful buttons and deletes
  // the selected record, keeping the selection at its row.
  @Test
  public void navigatesAndDeletesInRTab() throws Exception {
    Data d = Fixtures.newDocument("navigator", 4);
    RPanel panel = new RPanel();
    // A one-element array, so the lambda can set a flag that the test reads afterwards.
    final boolean[] changed = {false};
    panel.setOnChange(() -> changed[0] = true);
    panel.dataChanged();
    panel.gotoFirstRecord();
    JTable table = Fixtures.field(panel, "xTable");
    BzNavigator navigator = Fixtures.field(panel, "navigator");
    // One digit per button, 1 for enabled: on the first row only next, last and delete are
    // enabled.
    assertEquals("00111", enabled(navigator));
    click(navigator, 3);
    assertEquals(3, table.getSelectedRow());
    assertEquals("11001", enabled(navigator));
    click(navigator, 1);
    assertEquals(2, table.getSelectedRow());
    click(navigator, 0);
    assertEquals(0, table.getSelectedRow());
    table.clearSelection();
    // With no selection, previous and delete are off, while first, next and last stay on.
    assertEquals("10110", enabled(navigator));
    // The first next with no selection picks row 0, and the second picks row 1, record number 2.
    click(navigator, 2);
    click(navigator, 2);
    assertEquals(1, table.getSelectedRow());
    // Deleting number 2 moves number 3 up to index 1, while the selection stays at row 1.
    click(navigator, 4);
    assertEquals(3, d.rList.getCount());
    assertEquals(3, d.rList.getItem(1).number);
    assertEquals(3, Global.query.rList.getCount());
    assertEquals(1, table.getSelectedRow());
    assertTrue(changed[0]);
  }

  // With a filter on, deleting the defect or E tab's last visible row removes that record only
  // and selects the new last row.
  @Test
  public void deletesLastRecordOfFilteredQuery() throws Exception {
    Data d = Fixtures.newDocument("navigatorDefect", 4);
    // Only numbers 1 and 2 pass the filter, so the query's defect list has two rows.
    Global.query = d.makeQuery(o -> ((Data.Item) o).number <= 2);
    DefectPanel panel = new DefectPanel();
    panel.dataChanged();
    panel.gotoLastRecord();
    JTable table = Fixtures.field(panel, "xTable");
    // Deletes number 2, the last visible row; the document keeps 1, 3 and 4, and the query keeps
    // only number 1, now at row 0.
    click(Fixtures.field(panel, "navigator"), 4);
    assertEquals(3, d.defectList.getCount());
    assertEquals(3, d.defectList.getItem(1).number);
    // The other kinds' lists are left untouched.
    assertEquals(4, d.rList.getCount());
    assertEquals(1, Global.query.defectList.getCount());
    assertEquals(0, table.getSelectedRow());
    EPanel e = new EPanel();
    e.dataChanged();
    e.gotoLastRecord();
    click(Fixtures.field(e, "navigator"), 4);
    assertEquals(3, d.eList.getCount());
    assertEquals(0, ((JTable) Fixtures.field(e, "xTable")).getSelectedRow());
  }

  private static void click(BzNavigator navigator, int button) {
    ((AbstractButton) navigator.getComponent(button)).doClick();
  }

  private static String enabled(BzNavigator navigator) {
    String s = "";
    // Reads the first five children, which are taken to be the buttons in order.
    for (int i = 0; i < 5; i++) s += navigator.getComponent(i).isEnabled() ? "1" : "0";
    return s;
  }
}
