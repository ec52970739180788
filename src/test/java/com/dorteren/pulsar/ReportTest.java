package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Arrays;

import org.junit.Test;

public class ReportTest {
  // Every report (description, R, Ro, E, C, defect) with charts and signal tables: its book has pages and
  // each page prints ink below the header; one measurement per page gives a page per record at least.
  @Test(timeout = 60000)
  public void reportPagesRenderRecords() throws Exception {
    Global.load();
    Fixtures.newDocument("report", 4);
    for (int what = 0; what <= 5; what++) {
      Book book = report(what, false);
      assertTrue(book.getNumberOfPages() > 0);
      for (int p = 0; p < book.getNumberOfPages(); p++) {
        assertTrue("report " + what + " page " + p, ink(book, p) > 100);
      }
      if (what > 0) assertTrue(report(what, true).getNumberOfPages() >= 4);
    }
  }

  // A signal table's times are counted from the time offset: a signal shifted by two samples with
  // an offset of two samples prints the same C and defect pages (single measurement, no charts).
  @Test(timeout = 60000)
  public void signalTableTimesStartAtOffset() throws Exception {
    Global.load();
    Data d = Fixtures.newDocument("offset", 2);
    Global.query = d.makeQuery(o -> ((Data.Item) o).number == 2);
    for (int what = 4; what <= 5; what++) {
      int[][] pages = new int[2][];
      for (int shift = 0; shift <= 2; shift += 2) {
        short[] signal = new short[200 + shift];
        Arrays.fill(signal, (short) 50);
        Data.Item item = (what == 4 ? d.cList : d.defectList).getItem(1);
        item.tOffset = 0.1f * shift;
        if (item instanceof Data.DefectItem) {
          ((Data.DefectItem) item).setSignal1(signal);
          ((Data.DefectItem) item).setSignal2(signal);
        } else ((Data.XItem) item).setSignal(signal);
        ReportPreviewDialog dlg = new ReportPreviewDialog(null);
        dlg.setSignalTableEnabled(true);
        dlg.setSignalChartEnabled(false);
        dlg.setWhat(what);
        pages[shift / 2] = pixels(dlg.makeBook(), 0);
      }
      assertArrayEquals("report " + what, pages[0], pages[1]);
    }
  }

  // The signal window opens its report without data when no record is loaded; the page still prints.
  @Test(timeout = 60000)
  public void signalReportWithoutDataRenders() throws Exception {
    Global.load();
    assertTrue(ink(new SignalReportPreviewDialog(null).makeBook(), 0) > 100);
  }

  // as MainFrame sets up the preview; the dialog builds this book when it opens
  private static Book report(int what, boolean newPage) {
    ReportPreviewDialog dlg = new ReportPreviewDialog(null);
    dlg.setSignalTableEnabled(true);
    dlg.setSignalChartEnabled(true);
    dlg.setNewPageEnabled(newPage);
    dlg.setWhat(what);
    return dlg.makeBook();
  }

  // dark pixels between the page header and footer
  private static int ink(Book book, int page) throws Exception {
    PageFormat pf = book.getPageFormat(page);
    BufferedImage img = image(book, page);
    int n = 0;
    for (int y = (int) pf.getImageableY() + 32; y < pf.getImageableY() + pf.getImageableHeight() - 20; y++) {
      for (int x = 0; x < img.getWidth(); x++) {
        if ((img.getRGB(x, y) & 0xff) < 128) n++;
      }
    }
    return n;
  }

  private static BufferedImage image(Book book, int page) throws Exception {
    PageFormat pf = book.getPageFormat(page);
    BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    assertEquals(Printable.PAGE_EXISTS, book.getPrintable(page).print(g, pf, page));
    return img;
  }

  // the page between its header and footer; the footer's printing time may differ between two books
  private static int[] pixels(Book book, int page) throws Exception {
    PageFormat pf = book.getPageFormat(page);
    BufferedImage img = image(book, page);
    int top = (int) pf.getImageableY() + 32, bottom = (int) (pf.getImageableY() + pf.getImageableHeight()) - 20;
    return img.getRGB(0, top, img.getWidth(), bottom - top, null, 0, img.getWidth());
  }
}
