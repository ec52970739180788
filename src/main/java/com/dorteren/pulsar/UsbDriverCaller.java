package com.dorteren.pulsar;

/**
 * Native bindings to the USB driver plus little-endian helpers. The native library must be loaded
 * before any method here is called or Handle is first initialized.
 */
public class UsbDriverCaller {

  public static native int getDebugValue();

  public static native String getDebugString();

  public static native int getInvalidHandleValue();

  public static native int getError();

  public static native Handle open(int[] descriptorHandleInRam);

  public static native void close(Handle usbDescriptor);

  public static native int read(Handle usbDescriptor, byte[] buffer, int size, int timeout);

  public static native int write(Handle usbDescriptor, byte[] buffer, int size, int timeout);

  public static native int executeCommand(Handle usbDescriptor, int bRequest, int wValue,
      int wIndex, int timeout);

  public static native int executeCommandGetData(Handle usbDescriptor, int bRequest, int wValue,
      int wIndex, byte[] destAddress, int size, int timeout);

  public static native int executeCommandSetData(Handle usbDescriptor, int bRequest, int wValue,
      int wIndex, byte[] destAddress, int size, int timeout);

  public static native int readCommandData(Handle usbDescriptor, byte[] buffer, int size,
      int timeout);

  public static native int writeCommandData(Handle usbDescriptor, byte[] buffer, int size,
      int timeout);

  public static native int getUsbVer();


  public static final int READ_TIMEOUT = 500;
  public static final int WRITE_TIMEOUT = 500;
  public static final int IOCTL_TIMEOUT = 1000;

  /**
   * Получение целого значения из четырех байт (little-endian).
   * 
   * @param byte0 - младший байт.
   * @param byte1 - второй байт.
   * @param byte2 - третий байт.
   * @param byte3 - старший байт.
   * @return Значение.
   */
  protected static int bytesToInt(int byte0, int byte1, int byte2, int byte3) {
    // Each shifted byte is masked so that sign-extended negative arguments do not leak.
    // bytesToInt(-1, 0, 0, 0) is 255, and bytesToInt(0x10, 0x27, 0, 0) is 10000.
    return (byte0 & 0xFF) | ((byte1 << 8) & 0xFF00) | ((byte2 << 16) & 0xFF0000)
        | ((byte3 << 24) & 0xFF000000);
  }

  /**
   * Получение значения с плавающей точкой из четырех байт (little-endian).
   * 
   * @param byte0 - младший байт.
   * @param byte1 - второй байт.
   * @param byte2 - третий байт.
   * @param byte3 - старший байт.
   * @return Значение.
   */
  protected static float bytesToFloat(int byte0, int byte1, int byte2, int byte3) {
    // The bits are reinterpreted, not converted. Bytes 0, 0, 0x80, 0x3F give 1.0f.
    int intBits = bytesToInt(byte0, byte1, byte2, byte3);
    return Float.intBitsToFloat(intBits);
  }


  public static class Handle {
    /**
     * Read from native code when Handle is initialized. Initializing the class before the library
     * is loaded throws UnsatisfiedLinkError.
     */
    private static final int INVALID_HANDLE = getInvalidHandleValue();

    public boolean isValid() {
      if (readCommandHandle != INVALID_HANDLE)
        return true;
      return false;
    }

    /**
     * A new Handle is invalid until readCommandHandle changes.
     */
    private int readCommandHandle = INVALID_HANDLE;

  }
}
