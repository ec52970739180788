package com.dorteren.pulsar;

import static org.junit.Assert.*;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Test;

/**
 * Reads as File → Read does (ReadDialog, UsbDataReader, USBHandler, ch.ntb.usb) from the
 * instrument's stand-in, stubs/libusbstub.c, whose memory image (layout there) is written first.
 */
public class UsbReadTest {
  private static final File IMAGE = new File(System.getenv("PULSAR_USB_IMAGE"));
  private Data d;

  @Before
  public void newDocument() {
    d = Global.data = new Data();
    d.create(new File("target/usbread.xml").getAbsolutePath());
    IMAGE.delete();
  }

  private static ReadDialog read(ByteBuffer image) throws Exception {
    Files.write(IMAGE.toPath(), image.array());
    ReadDialog dlg = new ReadDialog(null);
    assertTrue(dlg.isConnectionOpened());
    dlg.setVisible(true);
    return dlg;
  }

  // Registers sit at 8 * command; command 01 answers product, version and model.
  private static ByteBuffer image(int size, int product, int version, int model) {
    ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    return b.putShort(8, (short) product).putShort(10, (short) version).putShort(12, (short) model);
  }

  /**
   * Product 49: 128-byte cells from 0x1000, one per kind (parameter 0..3, 4 = defect), each a
   * series of 2 with t = 31.5, 32.5; user material 25 is "Granite".
   */
  private static ByteBuffer image1x3(int model, int... kinds) {
    ByteBuffer b = image(0x1000 + 128 * kinds.length, 49, 304, model);
    b.put(24, (byte) 16).putShort(80, (short) kinds.length).putInt(112, 0x1000).putShort(152, (short) 128);
    b.putShort(208, (short) 150).position(0x800);
    b.put("Granite".getBytes());
    for (int i = 0; i < kinds.length; i++) {
      int c = 0x1000 + 128 * i, xi = model == 1 ? 32 : 33;
      b.putShort(c, (short) (i + 1)).put(c + 4, (byte) 1).put(c + 5, (byte) 3).put(c + 6, (byte) 24);
      b.put(c + 7, (byte) 10).put(c + 8, (byte) i).putShort(c + 10, (short) (i + 1)).put(c + 12, (byte) 2);
      b.put(c + 13, (byte) 25).put(c + 14, (byte) (kinds[i] % 4)).put(c + 31, (byte) 2);
      b.putFloat(c + xi, 31.5f).putFloat(c + xi + 4, 32.5f).put(c + 32, (byte) (kinds[i] / 4));
    }
    return b;
  }

  /**
   * Product 2 model 7: 64000-byte cells from 0x1100 with dates at 0x1000, parameter i, cell 4 a
   * defect, cell 0 single and the others series of 2; sample 5 of the last signal is 1234. Cell 0
   * lasts 3 ms (duration 1), its sample 20000 (byte 40202, past one 16384-byte transfer) is 4321.
   * User material 25 is "Granite" in English, its C factor 0.8.
   */
  private static ByteBuffer image1x2() {
    ByteBuffer b = image(0x1100 + 64000 * 5, 2, 305, 7);
    b.putInt(80, 5).putInt(112, 0x1100).putInt(120, 0x1000).putInt(152, 64000).putInt(160, 3);
    b.put(0xA00 + 48 * 25 + 46, (byte) 80).put(0x1100 + 41, (byte) 1).putShort(0x1100 + 40202, (short) 4321);
    b.position(0x800 + 32 * 5 + 1);
    b.put("Granite".getBytes());
    for (int i = 0; i < 5; i++) {
      int c = 0x1100 + 64000 * i, n = i == 0 ? 1 : 2;
      b.put(0x1000 + 3 * i, (byte) 1).put(0x1001 + 3 * i, (byte) 3).put(0x1002 + 3 * i, (byte) 24);
      b.put(c, (byte) i).putShort(c + 3, (short) (i + 1)).putShort(c + 5, (short) (i + 1));
      b.put(c + 7, (byte) 10).put(c + 8, (byte) i).put(c + 10, (byte) n).put(c + 11, (byte) 25);
      b.putShort(c + 12, (short) 150).put(c + 14, (byte) (i == 4 ? 2 : 0)).put(c + 15, (byte) (i % 4));
      b.put(c + 40, (byte) n).putShort(c + (i == 4 ? 71 : 202) + (n - 1) * 48000 + 10, (short) 1234);
    }
    return b;
  }

  /** The image's first size bytes: replies reaching past them come back short. */
  private static ByteBuffer cut(ByteBuffer image, int size) {
    return ByteBuffer.wrap(Arrays.copyOf(image.array(), size));
  }

  private String material(int id) {
    return d.materialList.getItem(d.materialList.find(id)).name;
  }

  @Test
  public void readsEveryKindFromModel7WithSignals() throws Exception {
    assertTrue(read(image1x2()).isJobDone());
    Data.List[] lists = {d.rList, d.roList, d.eList, d.cList, d.defectList};
    for (Data.List l : lists)
      assertEquals(1, l.getCount());
    Data.XItem r = (Data.XItem) d.rList.getItem(0);
    assertEquals(1234, r.getSignal()[5]);
    assertEquals(4321, r.getSignal()[20000]);
    assertEquals("Granite", material(r.materialEng));
    assertEquals(1234, ((Data.XItem) d.roList.getItem(0)).xiList.getItem(1).getSignal()[5]);
    assertEquals(1234, ((Data.DefectItem) d.defectList.getItem(0)).getSignal2()[5]);
    assertEquals(0.8f, ((Data.CFactors) d.cList.getItem(0).factors).k, 1e-6);
    // the same device again: everything matched, nothing added
    assertTrue(read(image1x2()).isJobDone());
    assertEquals(1, Global.rMatched);
    assertEquals(1, d.defectList.getCount());
  }

  @Test
  public void readsEveryKindFrom1x3Model2() throws Exception {
    assertTrue(read(image1x3(2, 0, 1, 2, 3, 4)).isJobDone());
    Data.List[] lists = {d.rList, d.roList, d.eList, d.cList, d.defectList};
    for (Data.List l : lists)
      assertEquals(1, l.getCount());
    Data.XItem c = (Data.XItem) d.cList.getItem(0);
    assertEquals(32.5f, c.xiList.getItem(1).t, 0);
    assertEquals("Granite", material(c.materialRus));
    assertTrue(read(image1x3(2, 0, 1, 2, 3, 4)).isJobDone());
    assertEquals(1, Global.defectMatched);
    assertEquals(1, d.rList.getCount());
  }

  @Test
  public void decodes1x3Model1CellsAsModel1() throws Exception {
    assertTrue(read(image1x3(1, 0)).isJobDone());
    assertEquals(31.5f, ((Data.XItem) d.rList.getItem(0)).xiList.getItem(0).t, 0);
  }

  @Test
  public void shortCellReadFailsTheRead() throws Exception {
    // the last cell's bulk reply comes back short every time: the read fails and adds nothing
    ByteBuffer b = image1x2();
    assertFalse(read(cut(b, b.capacity() - 1000)).isJobDone());
    assertEquals(0, d.defectList.getCount());
    b = image1x3(2, 0);
    assertFalse(read(cut(b, b.capacity() - 1)).isJobDone());
    assertEquals(0, d.rList.getCount());
  }

  @Test
  public void noDeviceNoConnection() {
    assertFalse(new ReadDialog(null).isConnectionOpened());
  }

  @Test
  public void wrongProductIsWrongDevice() throws Exception {
    assertEquals(ReadDialog.WRONG_DEVICE, read(image(0x800, 3, 304, 1)).getError());
  }

  @Test
  public void flashChangedDuringReadIsReported() throws Exception {
    ReadDialog dlg = read(image1x3(2, 0).put(8 * 0x11, (byte) 1));
    assertEquals(ReadDialog.DATA_CHANGED_ERROR, dlg.getError());
    assertEquals(0, d.rList.getCount());
  }

  @Test
  public void abortStopsTheReadAsUserAbort() throws Exception {
    Files.write(IMAGE.toPath(), image1x3(2, 0).array());
    UsbDataReader reader = new UsbDataReader(new JDialog());
    reader.openConnection();
    reader.abort();
    reader.run();
    assertEquals(ReadDialog.USER_ABORT, reader.getError());
    assertEquals(0, d.rList.getCount());
    // Cancel as the dialog opens, while the read fails on the material names before any cell
    Files.write(IMAGE.toPath(), cut(image1x3(2, 0), 0x800).array());
    ReadDialog dlg = new ReadDialog(null);
    JButton cancel = Fixtures.field(dlg, "cancelButton");
    dlg.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        cancel.doClick();
      }
    });
    dlg.setVisible(true);
    assertEquals(ReadDialog.USER_ABORT, dlg.getError());
  }
}
