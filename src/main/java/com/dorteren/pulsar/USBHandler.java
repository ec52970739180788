package com.dorteren.pulsar;

import ch.ntb.usb.Device;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;

/**
 * Канал к прибору через ch.ntb.usb (libusb-0.1). Запрос уходит одной bulk-передачей OUT, ответ
 * приходит одной bulk-передачей IN.
 */
public class USBHandler {

  public static final short VENDOR_ID = (short) 0x04B4;
  public static final short PRODUCT_ID = (short) 0x1004;
  public static final int CONFIGURATION = 1;
  public static final int INTERFACE = 0;
  public static final int ENDPOINT_OUT = 0x02;
  public static final int ENDPOINT_IN = 0x86;

  private static final USBHandler instance = new USBHandler();

  private Device device = null;

  public static USBHandler getInstance() {
    return instance;
  }

  /**
   * No device, or no libusbJava native library, ends in USBException.
   */
  public void open() throws USBException {
    try {
      device = USB.getDevice(VENDOR_ID, PRODUCT_ID);
      // -1: the alternate setting is left as it is
      device.open(CONFIGURATION, INTERFACE, -1);
    } catch (LinkageError e) {
      throw new USBException(e.toString());
    }
  }

  public void close() throws USBException {
    if (isOpened())
      device.close();
  }

  public boolean isOpened() {
    return device != null && device.isOpen();
  }

  /**
   * @return the number of bytes sent, negative on failure.
   */
  public int write(byte[] data, int size, int timeout) {
    try {
      return device.writeBulk(ENDPOINT_OUT, data, size, timeout, false);
    } catch (USBException e) {
      return -1;
    }
  }

  /**
   * @return the number of bytes received, negative on failure.
   */
  public int read(byte[] data, int size, int timeout) {
    try {
      return device.readBulk(ENDPOINT_IN, data, size, timeout, false);
    } catch (USBException e) {
      return -1;
    }
  }
}
