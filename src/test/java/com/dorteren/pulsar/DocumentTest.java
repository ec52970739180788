/*
 * Drives one MainFrame, shared by all tests, through Fixtures.field and Fixtures.call by member
 * name. Each test builds a fixture document with Fixtures.newDocument, opens it, and checks
 * saving, closing, reopening and deleting against the records and signals in Global.query and
 * Global.data. Confirmation dialogs are answered by a timer started before the call that blocks on
 * them.
 */
package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class DocumentTest {
  // an unanswered dialog (a failed save shows one) fails the test instead of hanging it
  @Rule
  public Timeout timeout = Timeout.seconds(30);
  private static MainFrame frame;

  @BeforeClass
  public static void createFrame() throws Exception {
    Global.load();
    // The frame is built on the event thread, and invokeAndWait returns only once it exists; it is
    // stored in Global.mainFrame as well as in the test field.
    SwingUtilities.invokeAndWait(() -> Global.mainFrame = frame = new MainFrame());
  }

  @Test
  public void savedDocumentOpensWithSameRecordsAndSignals() throws Exception {
    String fn = open("saved");
    DescriptionPanel dp = (DescriptionPanel) field("descriptionPanel");
    ((JTextArea) ((JScrollPane) dp.getComponent(0)).getViewport().getView()).setText("edited");
    assertEquals(true, call("saveDataFile"));
    // After a save, no descriptor of this process stays open on the document file; handles reads
    // /proc/self/fd, so this check needs a system that provides it.
    assertEquals(0, handles(fn));
    assertEquals(true, call("closeDataFile"));
    assertEquals(true, call("openDataFile", fn));
    Data q = Global.query;
    assertEquals("edited", q.description.text);
    assertEquals(3, q.cList.getCount());
    assertArrayEquals(Fixtures.signal(2), ((Data.XItem) q.rList.getItem(0)).xiList.getItem(2).getSignal());
    assertArrayEquals(Fixtures.signal(1), ((Data.EItem) q.eList.getItem(1)).getSignal());
    assertArrayEquals(Fixtures.signal(3), ((Data.DefectItem) q.defectList.getItem(2)).getSignal2());
  }

  @Test
  public void deletedRecordClosedWithoutSavingKeepsSignal() throws Exception {
    String fn = open("deleted");
    ((RPanel) field("rPanel")).delete();
    // Must start before closeDataFile, because that call blocks in the modal dialog until the
    // timer picks option 1.
    answer(1);
    assertEquals(true, call("closeDataFile"));
    call("openDataFile", fn);
    call("dataChanged");
    call("saveDataFile");
    // After the unsaved deletion and a reopen, the record at index 1 still carries
    // Fixtures.signal(1).
    assertArrayEquals(Fixtures.signal(1), ((Data.RItem) Global.data.rList.getItem(1)).getSignal());
    // the connection of the first opening holds no lock: deleting in the reopened file saves
    ((RPanel) field("rPanel")).delete();
    assertEquals(true, call("saveDataFile"));
  }

  @Test
  public void cancelledCloseKeepsDocumentOpen() throws Exception {
    open("cancelled");
    call("dataChanged");
    // Option 2 makes closeDataFile return false and leaves the document and its signals loaded.
    answer(2);
    assertEquals(false, call("closeDataFile"));
    assertTrue(Global.dataFileOpened);
    assertNotNull(((Data.RItem) Global.query.rList.getItem(1)).getSignal());
  }

  @Test
  public void documentWithoutBinLoadedElsewhereLeavesSignalsInBin() throws Exception {
    open("first");
    String fn = new File(Fixtures.DIR, "nobin.xml").getAbsolutePath();
    // Deleting the companion file named by Data.getBinFileName makes the second Data save and load
    // without one; the opened document's signal must still read back.
    new File(Data.getBinFileName(fn)).delete();
    Data other = new Data();
    assertTrue(other.saveXmlFile(fn) && other.load(fn));
    assertArrayEquals(Fixtures.signal(1), ((Data.RItem) Global.data.rList.getItem(1)).getSignal());
  }

  // Clearing the description, as closing does, is no edit; the E units offer their three texts;
  // reopen entries added before the menu is attached can be cleared.
  @Test
  public void clearIsNoEditAndChoicesAreComplete() throws Exception {
    open("cleared");
    ((DescriptionPanel) field("descriptionPanel")).clear();
    assertFalse(Global.dataFileEdited);
    JComboBox<?> units = Fixtures.field(new EPanel(), "unitsComboBox");
    assertEquals(3, units.getItemCount());
    Mru mru = new Mru();
    mru.add("/data/a.xml");
    JMenu menu = new JMenu();
    mru.setMenu(menu);
    assertTrue(menu.getItem(menu.getItemCount() - 1).isEnabled());
  }

  private static String open(String name) throws Exception {
    // Resets the edited flag before closing the previous test's document, then opens a fixture
    // built with count 3 and returns its file name.
    Global.dataFileEdited = false;
    call("closeDataFile");
    Fixtures.newDocument(name, 3);
    call("openDataFile", Global.dataFileName);
    return Global.dataFileName;
  }

  // answers the next option dialog with its option index
  private static void answer(int option) {
    // Every 100 ms on the event thread, the timer looks for a showing dialog whose first content
    // component is a JOptionPane. Setting that pane's value to the chosen option closes the
    // dialog, and the timer stops.
    Timer t = new Timer(100, null);
    t.addActionListener(e -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          t.stop();
          JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
          p.setValue(p.getOptions()[option]);
        }
    });
    t.start();
  }

  // descriptors of this process open on the file fn
  private static long handles(String fn) throws Exception {
    // toRealPath resolves links, so the path matches the targets that readlink returns for the
    // descriptors.
    Path f = Paths.get(fn).toRealPath();
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.filter(d -> {
        try {
          return Files.readSymbolicLink(d).equals(f);
        } catch (Exception e) {
          return false;
        }
      }).count();
    }
  }

  private static Object field(String name) throws Exception {
    return Fixtures.field(frame, name);
  }

  private static Object call(String name, Object... args) throws Exception {
    return Fixtures.call(frame, name, args);
  }
}
