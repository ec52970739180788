package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignalChartTest {
  private static SignalChartPanel panel; // the C tab's chart, showing series item 0
  private static short[] signal = Fixtures.signal(0);

  @BeforeClass
  public static void openDocument() throws Exception {
    Global.load();
    Global.signalFrame = null;
    SwingUtilities.invokeAndWait(() -> Global.mainFrame = new MainFrame());
    Global.dataFileEdited = false;
    Fixtures.call(Global.mainFrame, "closeDataFile");
    Fixtures.newDocument("signal", 3);
    Fixtures.call(Global.mainFrame, "openDataFile", Global.dataFileName);
    panel = Fixtures.field(Fixtures.field(Global.mainFrame, "cPanel"), "signalChartPanel");
  }

  // The C series signal is drawn in blue inside the plot area and nowhere in the margins.
  @Test
  public void chartDrawsSignalInsideMargins() {
    Chart chart = (Chart) panel.getComponent(1);
    chart.setSize(400, 200);
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    chart.paint(g);
    g.dispose();
    int inside = 0, outside = 0;
    for (int x = 0; x < 400; x++)
      for (int y = 0; y < 200; y++)
        if (image.getRGB(x, y) == 0xff0000ff) {
          if (x >= chart.getMarginLeft() && x <= 400 - chart.getMarginRight() && y >= chart.getMarginTop() && y <= 200 - chart.getMarginBottom()) inside++;
          else outside++;
        }
    assertTrue(inside > 100);
    assertEquals(0, outside);
  }

  // An axis mark without a caption draws its tick and no text, on either axis.
  @Test
  public void markWithoutTextPaints() {
    LineChart chart = new LineChart();
    chart.setAutoMarksX(false);
    chart.setAutoMarksY(false);
    Chart.Mark mark = new Chart.Mark();
    mark.setValue(50);
    mark.setText("");
    chart.marksX.add(mark);
    chart.marksY.add(mark);
    Graphics g = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB).getGraphics();
    chart.paint(g, 0, 0, 400, 200);
    g.dispose();
  }

  // In the first start's 800 x 640 window the C tab's split gives the chart room to draw, not only
  // its axis label.
  @Test
  public void tabChartGetsRoom() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      Global.mainFrame.setSize(800, 640);
      Global.mainFrame.setVisible(true);
    });
    int[] height = new int[1];
    SwingUtilities.invokeAndWait(() -> height[0] = panel.getComponent(1).getHeight());
    assertTrue(height[0] > 100);
  }

  // In the signal window, edit then a left click sets the first level of the record; a right click does not.
  @Test
  public void firstLevelClickChangesRecord() throws Exception {
    Data.XiItem xi = ((Data.CItem) Global.query.cList.getItem(0)).xiList.getItem(0);
    SwingUtilities.invokeAndWait(() -> ((AbstractButton) ((Container) panel.getComponent(0)).getComponent(2)).doClick());
    SignalFrame frame = Global.signalFrame;
    assertTrue(frame.isShowing());
    Chart chart = (Chart) Fixtures.find(frame, Chart.class);
    SwingUtilities.invokeAndWait(() -> {
      ((JToggleButton) Fixtures.find(frame, JToggleButton.class)).doClick();
      chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, 0, 0, chart.getWidth() / 2, chart.getHeight() / 2, 1, false, MouseEvent.BUTTON3));
    });
    assertEquals(30f, xi.t, 0);
    SwingUtilities.invokeAndWait(() -> chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, 0, 0, chart.getWidth() / 2, chart.getHeight() / 2, 1, false, MouseEvent.BUTTON1)));
    assertNotEquals(30f, xi.t, 1);
    SwingUtilities.invokeAndWait(() -> frame.dispose());
  }

  // Save writes the signal as text, csv, Excel and wav, the format taken from the typed extension. A
  // save that cannot write, into a missing folder, shows the export error.
  @Test
  public void saveWritesSignalInEachFormat() throws Exception {
    File dir = new File("target/signal");
    dir.mkdirs();
    for (String ext : new String[] {"txt", "csv", "xls", "wav"}) {
      File file = new File(dir, "s." + ext);
      file.delete();
      assertNull(save(file));
      if (ext.equals("txt") || ext.equals("csv")) {
        List<String> lines = Files.readAllLines(file.toPath());
        lines = lines.subList(lines.size() - signal.length, lines.size());
        for (int i = 0; i < signal.length; i++) assertEquals(signal[i], Float.parseFloat(lines.get(i).split(", ")[1]), 0);
      } else if (ext.equals("xls")) {
        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file));
        for (int i = 0; i < signal.length; i++) assertEquals(signal[i], wb.getSheetAt(0).getRow(i).getCell(1).getNumericCellValue(), 0);
      } else {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < signal.length; i++) assertEquals(signal[i], b.getShort(44 + 2 * i));
      }
      JOptionPane error = save(new File(dir, "missing/s." + ext));
      assertEquals(ext, Global.getResourceText(2801), error == null ? null : error.getMessage());
      SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
    }
  }

  // Saves through the chart's save button and its file chooser; returns the error box shown, or null.
  private static JOptionPane save(File file) throws Exception {
    CountDownLatch saved = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      ((AbstractButton) ((Container) panel.getComponent(0)).getComponent(1)).doClick();
      saved.countDown();
    });
    while (Fixtures.showing(JFileChooser.class) == null) Thread.sleep(100);
    JFileChooser c = (JFileChooser) Fixtures.showing(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      c.setSelectedFile(file);
      c.approveSelection();
    });
    while (!saved.await(100, TimeUnit.MILLISECONDS))
      if (Fixtures.showing(JOptionPane.class) != null) return (JOptionPane) Fixtures.showing(JOptionPane.class);
    return null;
  }
}
