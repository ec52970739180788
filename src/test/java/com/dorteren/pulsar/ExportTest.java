package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExportTest {
  @BeforeClass
  public static void load() {
    Global.load();
  }

  @Test(timeout = 60000)
  public void descriptionGoesToTextAndExcel() throws Exception {
    Fixtures.newDocument("exportd", 1);
    assertEquals("Fixture exportd", text(export(0, ExportToFileDialog.TEXT_FILE, false, "d.txt")));
    assertEquals("Fixture exportd", sheet(export(0, ExportToFileDialog.EXCEL_FILE, false, "d.xls")).getRow(0).getCell(0).getStringCellValue());
    // a text that cannot be written, into a missing folder, shows the export error once the dialog closes
    export(0, ExportToFileDialog.TEXT_FILE, false, "missing/d.txt");
    SwingUtilities.invokeAndWait(() -> {});
    JOptionPane error = (JOptionPane) Fixtures.showing(JOptionPane.class);
    assertEquals(Global.getResourceText(2801), error == null ? null : error.getMessage());
    SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
  }

  // Every table tab to .xls and .csv, with and without the signal table: the last record's time is there,
  // the signal samples (first one at t = 0) only with the table.
  @Test(timeout = 60000)
  public void tablesGoToExcelAndCsv() throws Exception {
    Data d = Fixtures.newDocument("exportt", 3);
    Data.List[] lists = {d.rList, d.roList, d.eList, d.cList, d.defectList};
    for (int what = 1; what <= 5; what++) {
      String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(lists[what - 1].getItem(2).date.getTime());
      HSSFSheet with = sheet(export(what, ExportToFileDialog.EXCEL_FILE, true, what + "s.xls"));
      HSSFSheet without = sheet(export(what, ExportToFileDialog.EXCEL_FILE, false, what + ".xls"));
      assertTrue(column(with, 1).contains(time) && column(without, 1).contains(time));
      assertTrue(column(with, 5).contains("0.000000") && !column(without, 5).contains("0.000000"));
      String csv = text(export(what, ExportToFileDialog.CSV_FILE, true, what + "s.csv"));
      assertTrue(csv.contains(time) && csv.contains("\r\n0.000000, "));
      assertFalse(text(export(what, ExportToFileDialog.CSV_FILE, false, what + ".csv")).contains("0.000000"));
    }
  }

  // .csv numbers read back as shown: no grouping comma in a density of 2415 or in signal times past
  // 1000 µs, and an elastic modulus of 12.6 is not rounded up to 12.7.
  @Test(timeout = 60000)
  public void csvNumbersReadBack() throws Exception {
    Data d = Fixtures.newDocument("exportn", 2);
    Data.XItem ro = (Data.XItem) d.roList.getItem(1);
    ro.x = 2415;
    ro.signalDeltaX = 10;
    ((Data.XItem) d.eList.getItem(1)).x = 12.6f;
    String csv = text(export(2, ExportToFileDialog.CSV_FILE, true, "n2.csv"));
    assertTrue(csv.contains(", 2415\r\n") && csv.contains("\r\n1009.500000, "));
    assertTrue(text(export(3, ExportToFileDialog.CSV_FILE, false, "n3.csv")).contains(", 12.6\r\n"));
  }

  // An .xls workbook holds about 4000 styles: more than 400 records must still export, aligned by column.
  @Test(timeout = 60000)
  public void excelHoldsOver400RecordsAligned() throws Exception {
    Data d = Fixtures.newDocument("exportbig", 410);
    HSSFSheet s = sheet(export(1, ExportToFileDialog.EXCEL_FILE, false, "big.xls"));
    assertTrue(column(s, 1).contains(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(d.rList.getItem(409).date.getTime())));
    assertEquals(HSSFCellStyle.ALIGN_LEFT, s.getRow(1).getCell(6).getCellStyle().getAlignment());
    assertEquals(HSSFCellStyle.ALIGN_RIGHT, s.getRow(1).getCell(7).getCellStyle().getAlignment());
    assertEquals(HSSFCellStyle.ALIGN_CENTER, s.getRow(1).getCell(10).getCellStyle().getAlignment());
  }

  // as MainFrame runs it, on the event thread; returns once the export thread has closed the dialog
  private static File export(int what, int fileType, boolean signals, String name) throws Exception {
    File f = new File(Fixtures.DIR, name);
    f.delete();
    ExportToFileDialog dlg = new ExportToFileDialog(null);
    dlg.setFileName(f.getAbsolutePath());
    dlg.setFileType(fileType);
    dlg.setWhat(what);
    dlg.setSignalTableEnabled(signals);
    CountDownLatch hidden = new CountDownLatch(1);
    dlg.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        hidden.countDown();
      }
    });
    SwingUtilities.invokeLater(() -> dlg.setVisible(true));
    hidden.await();
    return f;
  }

  private static String text(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  private static HSSFSheet sheet(File f) throws Exception {
    try (FileInputStream in = new FileInputStream(f)) {
      return new HSSFWorkbook(in).getSheetAt(0);
    }
  }

  private static String column(HSSFSheet s, int col) {
    StringBuilder b = new StringBuilder();
    for (Row r : s) {
      if (r.getCell(col) != null) b.append(r.getCell(col).toString()).append('\n');
    }
    return b.toString();
  }
}
