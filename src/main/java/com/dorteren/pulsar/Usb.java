package com.dorteren.pulsar;

import java.io.UnsupportedEncodingException;

/**
 * Static wrappers around vendor control requests to the instrument. A reader returns null, -1 or
 * false when a transfer fails or delivers a byte count other than the one requested. If
 * getUsbVer() reports 0x0A, the request and its data phase are two calls (executeCommand, then
 * readCommandData). Otherwise one executeCommandGetData does both.
 */
class Usb extends UsbDriverCaller {

  /**
   * Request codes sent as bRequest. Readers ending in 1x3 expect shorter replies and never branch
   * on getUsbVer().
   */
  public static final int VENDOR_START_BULK = 0;
  public static final int VENDOR_GET_PRODUCT_SPECIFICATION = 1;
  public static final int VENDOR_SET_COMMAND_DATA = 2;
  public static final int VENDOR_GET_MATERIAL_LENGTH = 3;
  public static final int VENDOR_GET_MATERIAL = 4;
  public static final int VENDOR_GET_FACTORS = 6;
  public static final int VENDOR_GET_USED_CELLS = 10;
  public static final int VENDOR_GET_MEASURE_BASE_L_1X3 = 26;
  public static final int VENDOR_GET_CELLS_ADDRESS = 14;
  public static final int VENDOR_GET_DATES_ADDRESS = 15;
  public static final int VENDOR_GET_FIRST_CELL = 16;
  public static final int VENDOR_GET_FLASH_CHANGED = 17;
  public static final int VENDOR_CLEAR_FLASH_CHANGED = 18;
  public static final int VENDOR_GET_CELL_SIZE = 19;
  public static final int VENDOR_GET_CELL_NEXT_1X3 = 27;
  public static final int VENDOR_GET_CELL_MEASURE_PARAM_1X3 = 28;
  public static final int VENDOR_GET_DATE_SIZE = 20;
  public static final int VENDOR_SET_BULK_SIZE = 21;
  public static final int VENDOR_GET_FLASH_BYTE = 22;
  public static final int VENDOR_GET_FLASH_WORD = 23;
  public static final int VENDOR_GET_FLASH_DWORD = 24;
  public static final int VENDOR_GET_CELL_DATE = 25;
  public static final int VENDOR_GET_CELL_TIME = 26;
  public static final int VENDOR_RESTORE = 50;

  /**
   * A DFC runs a device-side function in three steps. dfcCall stages the arguments and starts it,
   * dfcIsDone is polled, and dfcReturn fetches the reply.
   */
  public static final int VENDOR_DFC_CALL = 150;
  public static final int VENDOR_DFC_IS_DONE = 151;
  public static final int VENDOR_DFC_RETURN = 152;

  /**
   * startBulk and setBulkSize succeed only on ERROR_NO. Most readers fail only on a negative
   * status.
   */
  public static final int ERROR_NO = 0;
  public static final int ERROR_TIMEOUT = 1;
  public static final int ERROR_UNKNOWN = 2;

  /**
   * Sub-codes passed to dfcCall. This class uses only GET_FACTORS and GET_MATERIAL.
   */
  public static final int DFC_GET_MATERIAL = 0x00;
  public static final int DFC_SET_MATERIAL = 0x01;
  public static final int DFC_GET_FACTORS = 0x02;
  public static final int DFC_SET_FACTORS = 0x03;

  /**
   * Запуск "чтения результатов измерений".
   * 
   * @return true - команда выполнена успешно.
   */
  public static boolean startBulk(Handle hUsb, int readCommandAddress) {
    // A 32-bit address does not fit one 16-bit setup field, so the low half goes in wValue and the
    // high half in wIndex. For example, 0x12345 is sent as wValue 0x2345 and wIndex 0x0001. Every
    // address-taking request in this class splits the address the same way.
    int res = executeCommand(hUsb, VENDOR_START_BULK, readCommandAddress & 0xFFFF,
        readCommandAddress >>> 16, 5000);
    if (res == ERROR_NO)
      return true;
    return false;
  }

  /**
   * Чтение спецификации изделия.
   * 
   * @return int[3]: Массив спецификации изделия.
   */
  public static int[] getProductSpecification(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 6, READ_TIMEOUT) != 6))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, buffer, 6,
          IOCTL_TIMEOUT) != 6)
        return null;
    }
    // The reply holds three unsigned 16-bit little-endian values. Bytes 0x34, 0x12 give 0x1234.
    int[] res = new int[3];
    res[0] = Usb.bytesToInt(buffer[0], buffer[1], 0, 0);
    res[1] = Usb.bytesToInt(buffer[2], buffer[3], 0, 0);
    res[2] = Usb.bytesToInt(buffer[4], buffer[5], 0, 0);
    return res;
  }

  /**
   * Получение длины материала.
   * 
   * @return int: Длина материала. Если что пошло не так, то -1.
   */
  public static int getMaterialLength(Handle hUsb) {
    byte[] buffer = new byte[1];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_MATERIAL_LENGTH, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, buffer.length, READ_TIMEOUT) != 1))
        return -1;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_MATERIAL_LENGTH, 0, 0, buffer, 1, IOCTL_TIMEOUT) != 1)
        return -1;
    }
    // The result is one unsigned byte, 0..255, because bytesToInt masks it. A byte of 0xFF gives
    // 255, so it never collides with the -1 failure value.
    return Usb.bytesToInt(buffer[0], 0, 0, 0);
  }

  /**
   * Получение наименования материала.
   * 
   * @param langCode - Код языка текста.
   * @param materialCellIndex - Индекс материала.
   * @param materialLength - Количество байт наименования материала. Значение возвращается командой getMaterialLength().
   * @return String: Наименование материала. Если что пошло не так, то null.
   */
  public static String getMaterial(Handle hUsb, int langCode, int materialCellIndex,
      int materialLength) {
    byte[] buff = new byte[256];
    // On 0x0A hardware, the count the device actually sends replaces materialLength. Otherwise the
    // caller's materialLength is both requested and required.
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_MATERIAL, langCode, materialCellIndex, IOCTL_TIMEOUT) < 0)
          || (materialLength = readCommandData(hUsb, buff, buff.length, READ_TIMEOUT)) < 0)
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_MATERIAL, langCode, materialCellIndex, buff,
          materialLength, IOCTL_TIMEOUT) != materialLength)
        return null;
    }
    // A first byte of 0xFF marks an unset name and yields an empty string rather than null.
    if (buff[0] == (byte) 0xFF)
      return "";
    String charset;
    // Language 0 decodes as Cp1251. Language 1 and every other code decode as Cp1250.
    switch (langCode) {
      case 1:
        charset = "Cp1250"; // Windows-1250
        break;
      case 0:
        charset = "Cp1251"; // Windows-1251
        break;
      default:
        charset = "Cp1250"; // Windows-1250
        break;
    }
    String material = "";
    try {
      // trim() drops leading and trailing characters up to U+0020, such as padding. If the charset
      // is unavailable, the exception is swallowed and the empty string is returned.
      material = new String(buff, 0, materialLength, charset).trim();
    } catch (UnsupportedEncodingException e) {
    }
    return material;
  }

  /**
   * Получение значения количества использованных ячеек памяти.
   * 
   * @return Integer: Количество использованных ячеек памяти. Если что пошло не так, то null.
   */
  public static Integer getUsedCells(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_USED_CELLS, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_USED_CELLS, 0, 0, buffer, 4,
          IOCTL_TIMEOUT) != 4)
        return null;
    }
    // Four bytes, little-endian, decoded by makeInt.
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  /**
   * The 1x3 reply is a 2-byte unsigned count, 0..65535.
   */
  public static Integer getUsedCells1x3(Handle hUsb) {

    byte[] buff = new byte[2];
    if (executeCommandGetData(hUsb, VENDOR_GET_USED_CELLS, 0, 0, buff, 2,
            IOCTL_TIMEOUT) != 2)
      return null;

    return new Integer(Usb.bytesToInt(buff[0], buff[1], 0, 0));
  }

  /**
   * Определение начального адреса памяти, содержащей данные измерений.
   * 
   * @return Integer: Начальный адрес памяти, содержащей данные измерений. Если что пошло не так, то null.
   */
  public static Integer getCellsAddress(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_CELLS_ADDRESS, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_CELLS_ADDRESS, 0, 0, buffer, 4,
          IOCTL_TIMEOUT) != 4)
        return null;
    }
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  /**
   * Uses the same request and 4-byte format as getCellsAddress.
   */
  public static Integer getCellsAddress1x3(Handle hUsb) {
    return getCellsAddress(hUsb);
  }

  /**
   * Определение начального адреса памяти, содержащей данные о датах измерений.
   * 
   * @return Integer: Начальный адрес памяти, содержащей данные о датах измерений. Если что пошло не так, то null.
   */
  public static Integer getDatesAddress(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_DATES_ADDRESS, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_DATES_ADDRESS, 0, 0, buffer, 4,
          IOCTL_TIMEOUT) != 4)
        return null;
    }
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  /**
   * Определение адреса первой ячейки с данными измерений.
   * 
   * @return Integer: Адрес первой ячейки с данными измерений. Если что пошло не так, то null.
   */
  public static Integer getFirstCell(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_FIRST_CELL, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_FIRST_CELL, 0, 0, buffer, 4,
          IOCTL_TIMEOUT) != 4)
        return null;
    }
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  public static Integer getFirstCell1x3(Handle hUsb) {

    byte[] buff = new byte[2];
    if (executeCommandGetData(hUsb, VENDOR_GET_FIRST_CELL, 0, 0, buff, 2,
            IOCTL_TIMEOUT) != 2)
      return null;

    return new Integer(Usb.bytesToInt(buff[0], buff[1], 0, 0));
  }

  /**
   * Определение размера ячейки памяти, содержащей данные об одном измерении.
   * 
   * @return Integer: Размер ячейки памяти, содержащей данные об одном измерении. Если что пошло не так, то null.
   */
  public static Integer getCellSize(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_CELL_SIZE, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_CELL_SIZE, 0, 0, buffer, 4, IOCTL_TIMEOUT) != 4)
        return null;
    }
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  public static Integer getCellSize1x3(Handle hUsb) {

    byte[] buff = new byte[2];
    if (executeCommandGetData(hUsb, VENDOR_GET_CELL_SIZE, 0, 0, buff, 2,
            IOCTL_TIMEOUT) != 2)
      return null;

    return new Integer(Usb.bytesToInt(buff[0], buff[1], 0, 0));
  }

  /**
   * Reads one unsigned byte for the cell at cellAddress.
   */
  public static Integer getCellMeasureParam1x3(Handle hUsb, int cellAddress) {

    byte[] buff = new byte[1];
    if (executeCommandGetData(hUsb, VENDOR_GET_CELL_MEASURE_PARAM_1X3, cellAddress & 0xFFFF, cellAddress >>> 16, buff, 1,
            IOCTL_TIMEOUT) != 1)
      return null;

    return new Integer(Usb.bytesToInt(buff[0], 0, 0, 0));
  }

  /**
   * Определение размера ячейки памяти, содержащей дату измерения.
   * 
   * @return Integer: Размер ячейки памяти, содержащей дату измерения. Если что пошло не так, то null.
   */
  public static Integer getDateSize(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_DATE_SIZE, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_DATE_SIZE, 0, 0, buffer, 4, IOCTL_TIMEOUT) != 4)
        return null;
    }
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  /**
   * The size goes whole in wValue with no high/low split.
   */
  public static boolean setBulkSize(Handle hUsb, int size) {
    int res = executeCommand(hUsb, VENDOR_SET_BULK_SIZE, size, 0, 500);
    if (res == ERROR_NO)
      return true;
    return false;
  }

  /**
   * Чтение байта во flash энергонезависимой памяти прибора.
   * 
   * @param address - адрес байта во flash (в байтах).
   * @return Integer: Считанное из flash значение. Если что пошло не так, то null.
   */
  public static Integer getFlashByte(Handle hUsb, int address) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_FLASH_BYTE, address & 0xFFFF, address >>> 16, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 1, READ_TIMEOUT) != 1))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_FLASH_BYTE, address & 0xFFFF, address >>> 16, buffer,
          1, IOCTL_TIMEOUT) != 1)
        return null;
    }
    // Zero-padding to four bytes keeps the result unsigned, so 0xFF reads as 255, not -1.
    byte[] temp = new byte[4];
    temp[0] = buffer[0];
    return new Integer(makeInt(temp));
  }

  /**
   * Чтение слова во flash энергонезависимой памяти прибора.
   * 
   * @param address - адрес слова во flash (в байтах).
   * @return Integer: Считанное из flash значение. Если что пошло не так, то null.
   */
  public static Integer getFlashWord(Handle hUsb, int address) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_FLASH_WORD, address & 0xFFFF, address >>> 16, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 2, READ_TIMEOUT) != 2))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_FLASH_WORD, address & 0xFFFF, address >>> 16, buffer,
          2, IOCTL_TIMEOUT) != 2)
        return null;
    }
    // The upper two bytes stay zero, so 0xFF, 0xFF reads as 65535.
    byte[] temp = new byte[4];
    temp[0] = buffer[0];
    temp[1] = buffer[1];
    return new Integer(makeInt(temp));
  }

  /**
   * Чтение двойного слова во flash энергонезависимой памяти прибора.
   * 
   * @param address - адрес двойного слова во flash (в байтах). Четность адреса не проверяется.
   * @return Integer: Считанное из flash значение. Если что пошло не так, то null.
   */
  public static Integer getFlashDword(Handle hUsb, int address) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_FLASH_DWORD, address & 0xFFFF, address >>> 16, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_FLASH_DWORD, address & 0xFFFF, address >>> 16, buffer,
          4, IOCTL_TIMEOUT) != 4)
        return null;
    }
    // All four bytes are used, so a set top bit makes the result negative. FF FF FF FF reads as
    // -1.
    byte[] temp = {buffer[0], buffer[1], buffer[2], buffer[3]};
    return new Integer(makeInt(temp));
  }

  /**
   * Получение даты измерения по адресу ячейки, содержащей эту дату.
   * 
   * @param cellAddress - адрес ячейки с данными об измерении.
   * @return byte[3]: дата измерения. Если что пошло не так, то null.
   */
  public static byte[] getCellDate(Handle hUsb, int cellAddress) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_CELL_DATE, cellAddress & 0xFFFF, cellAddress >>> 16, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 3, READ_TIMEOUT) != 3))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_CELL_DATE, cellAddress & 0xFFFF, cellAddress >>> 16, buffer, 3, IOCTL_TIMEOUT) != 3)
        return null;
    }
    return new byte[] {buffer[0], buffer[1], buffer[2]};
  }

  /**
   * The 1x3 date reply is nine bytes, and the whole buffer is returned.
   */
  public static byte[] getCellDate1x3(Handle hUsb, int cellAddress) {
    byte[] buff = new byte[9];
    if (executeCommandGetData(hUsb, VENDOR_GET_CELL_DATE,
            cellAddress & 0xFFFF, cellAddress >>> 16,
            buff, buff.length, IOCTL_TIMEOUT) != buff.length)
      return null;
    return buff;
  }

  /**
   * Чтение времени измерения, упакованного в трех байтах.
   * 
   * @param cellAddress - адрес ячейки с данными об измерении.
   * @return byte[3]: время измерения. Если что пошло не так, то null.
   */
  public static byte[] getCellTime(Handle hUsb, int cellAddress) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_CELL_TIME, cellAddress & 0xFFFF, cellAddress >>> 16, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 3, READ_TIMEOUT) != 3))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_CELL_TIME, cellAddress & 0xFFFF, cellAddress >>> 16, buffer, 3, IOCTL_TIMEOUT) != 3)
        return null;
    }
    return new byte[] {buffer[0], buffer[1], buffer[2]};
  }

  /**
   * Чтение флага изменения flash-памяти прибора.
   * 
   * @return Boolean: TRUE - флаг установлен, FALSE - флаг сброшен. Если что пошло не так, то null.
   */
  public static Boolean isFlashChanged(Handle hUsb) {
    byte[] buffer = new byte[256];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_GET_FLASH_CHANGED, 0, 0, IOCTL_TIMEOUT) < 0)
          || (readCommandData(hUsb, buffer, 1, READ_TIMEOUT) != 1))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_GET_FLASH_CHANGED, 0, 0, buffer, 1, IOCTL_TIMEOUT) != 1)
        return null;
    }
    // Any non-zero byte counts as set.
    return new Boolean(buffer[0] != 0);
  }

  public static Boolean isFlashChanged1x3(Handle hUsb) {
    return isFlashChanged(hUsb);
  }

  public static Integer getCellNext1x3(Handle hUsb, int cellAddress) {

    byte[] buff = new byte[2];
    if (executeCommandGetData(hUsb, VENDOR_GET_CELL_NEXT_1X3, cellAddress & 0xFFFF, cellAddress >>> 16, buff, 2,
            IOCTL_TIMEOUT) != 2)
      return null;

    return new Integer(Usb.bytesToInt(buff[0], buff[1], 0, 0));
  }

  public static Integer getMeasureBaseL(Handle hUsb) {

    byte[] buff = new byte[2];
    if (executeCommandGetData(hUsb, VENDOR_GET_MEASURE_BASE_L_1X3, 0, 0, buff, 2,
            IOCTL_TIMEOUT) != 2)
      return null;

    return new Integer(Usb.bytesToInt(buff[0], buff[1], 0, 0));
  }

  /**
   * Очистка флага изменения flash-памяти прибора.
   * 
   * @return Boolean: TRUE - значение флага успешно очищено. Если что пошло не так, то null.
   */
  public static Boolean clearFlashChanged(Handle hUsb) {
    // Any non-negative status counts as success here, unlike startBulk, which requires ERROR_NO.
    int res = executeCommand(hUsb, VENDOR_CLEAR_FLASH_CHANGED, 0, 0, IOCTL_TIMEOUT);
    if (res < 0)
      return null;
    return new Boolean(true);
  }

  /**
   * Little-endian, with data[0] least significant. {0x10, 0x27} gives 10000. Expect at most four
   * bytes, because Java masks shift distances to 0..31 and data[4] would be ORed into the lowest
   * byte.
   */
  public static int makeInt(byte[] data) {
    int res = 0;
    for (int i = 0; i < data.length; i++)
      res |= (data[i] & 0xFF) << (8 * i);
    return res;
  }

  /**
   * Чтение коэффициентов.
   * 
   * @param materialCellIndex - Индекс таблицы коэффициентов.
   * @return byte[]: массив коэффициентов. Если что пошло не так, то null.
   */
  public static byte[] getFactors(Handle hUsb, int materialCellIndex) {
    // The result is the 256-byte array once the request and its data phase succeed. Positions
    // past the device's reply stay zero.
    byte[] buffer = new byte[256];
    if (executeCommand(hUsb, VENDOR_GET_FACTORS, 0, materialCellIndex,
        IOCTL_TIMEOUT) < 0)
      return null;

    if (readCommandData(hUsb, buffer, buffer.length, READ_TIMEOUT) < 0)
      return null;
    return buffer;
  }

  public static boolean dfcCall(Handle hUsb, int subCode, byte[] data, int dataSize) {
    byte[] buffer = data;
    // With no payload, a single zero byte is still written, so the data phase is never empty.
    if (dataSize < 1) {
      buffer = new byte[1];
    }
    // The arguments are staged before VENDOR_DFC_CALL starts the function, with subCode in wValue.
    // Any non-zero status aborts.
    if (executeCommand(hUsb, VENDOR_SET_COMMAND_DATA, 0, 0, IOCTL_TIMEOUT) != 0)
      return false;
    if (dataSize > 0) {
      if (writeCommandData(hUsb, buffer, dataSize, WRITE_TIMEOUT) < 0)
        return false;
    } else {
      if (writeCommandData(hUsb, buffer, 1, WRITE_TIMEOUT) < 0)
        return false;
    }
    if (executeCommand(hUsb, VENDOR_DFC_CALL, subCode, 0, IOCTL_TIMEOUT) != 0)
      return false;
    return true;
  }

  /**
   * Returns TRUE when the first status byte is 0. The other three bytes are read but not
   * inspected.
   */
  public static Boolean dfcIsDone(Handle hUsb) {
    byte[] buffer = new byte[4];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_DFC_IS_DONE, 0, 0, IOCTL_TIMEOUT) != 0)
          || (readCommandData(hUsb, buffer, 4, READ_TIMEOUT) != 4))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_DFC_IS_DONE, 0, 0, buffer, 4, IOCTL_TIMEOUT) != 4)
        return null;
    }
    return new Boolean(buffer[0] == 0x00);
  }

  public static byte[] dfcReturn(Handle hUsb, int dataSize) {
    // A negative dataSize throws NegativeArraySizeException. The reply must be exactly dataSize
    // bytes.
    byte[] buffer = new byte[dataSize];
    if (getUsbVer() == 0x0A) {
      if ((executeCommand(hUsb, VENDOR_DFC_RETURN, 0, 0, IOCTL_TIMEOUT) != 0)
          || (readCommandData(hUsb, buffer, dataSize, READ_TIMEOUT) != dataSize))
        return null;
    } else {
      if (executeCommandGetData(hUsb, VENDOR_DFC_RETURN, 0, 0, buffer, dataSize, IOCTL_TIMEOUT) != dataSize)
        return null;
    }
    return buffer;
  }

  public static byte[] getFactorsWithDfc(Handle hUsb, int materialCellIndex) {
    byte[] buffer = new byte[1];
    // materialCellIndex is truncated to one byte, so 300 is sent as 44.
    buffer[0] = (byte) materialCellIndex;
    if (!dfcCall(hUsb, DFC_GET_FACTORS, buffer, buffer.length))
      return null;
    // Polls at most 250 times with 2 ms sleeps, which is at least about 500 ms of sleeping before
    // giving up. An interrupted sleep is ignored and polling continues.
    int tries = 250;
    while (true) {
      try {
        Thread.sleep(2);
      } catch (Exception ex) {
      }
      Boolean isDone = dfcIsDone(hUsb);
      if (isDone == null)
        return null;
      if (isDone.booleanValue()) {
        // The reply is 0x2F = 47 bytes. The leading byte is dropped, and the 46 (0x2E) factor
        // bytes go to the start of a 256-byte array whose rest is zero.
        byte[] data = dfcReturn(hUsb, 0x2F);
        if (data == null)
          return null;
        buffer = new byte[256];
        // Первый байт ответа пропускается
        for (int i = 1; i < data.length; i++)
          buffer[i - 1] = data[i];
        int dataSize = data.length - 1;
        if (dataSize == 0x2E)
          return buffer;
        return null;
      }
      tries -= 1;
      if (tries == 0)
        return null;
    }
  }

  public static String getMaterialWithDfc(Handle hUsb, int langCode,
      int materialCellIndex) {
    byte[] buffer = new byte[2];
    // langCode and materialCellIndex are each truncated to one byte.
    buffer[0] = (byte) langCode;
    buffer[1] = (byte) materialCellIndex;
    if (!dfcCall(hUsb, DFC_GET_MATERIAL, buffer, buffer.length))
      return null;
    int tries = 250;
    while (true) {
      try {
        Thread.sleep(2);
      } catch (Exception ex) {
      }
      Boolean isDone = dfcIsDone(hUsb);
      if (isDone == null)
        return null;
      if (isDone.booleanValue()) {
        // The reply is 0x13 = 19 bytes. After the first byte is dropped, 18 name bytes remain to
        // decode.
        byte[] data = dfcReturn(hUsb, 0x13);
        if (data == null)
          return null;
        buffer = new byte[256];
        // Первый байт ответа пропускается
        for (int i = 1; i < data.length; i++)
          buffer[i - 1] = data[i];
        int dataSize = data.length - 1;
        if (dataSize < 0)
          return null;
        // Follows the same 0xFF and charset rules as getMaterial.
        if (buffer[0] == (byte) 0xFF)
          return "";
        String charset;
        switch (langCode) {
          case 1:
            charset = "Cp1250";
            break;
          case 0:
            charset = "Cp1251";
            break;
          default:
            charset = "Cp1250";
            break;
        }
        String material = "";
        try {
          material = new String(buffer, 0, dataSize, charset).trim();
        } catch (UnsupportedEncodingException e) {
        }
        return material;
      }
      tries -= 1;
      if (tries == 0)
        return null;
    }
  }

  /**
   * A version of 0 fails. Version 0x0A needs no recovery and succeeds without any request.
   */
  public static boolean recover(Handle hUsb) {
    int usbVer = getUsbVer();
    if (usbVer == 0x00)
      return false;
    if (usbVer == 0x0A)
      return true;
    byte[] buffer = new byte[1];
    int index = 0;
    String recover_str = "DORTEREN";
    // Прибор побайтно возвращает строку; успех, когда она совпала целиком
    for (int tries = 0; tries < 256; tries++) {
      // wIndex carries the position of the expected character, and the device answers one byte per
      // request.
      if (executeCommandGetData(hUsb, VENDOR_RESTORE, 0, index, buffer, 1, IOCTL_TIMEOUT) != 1)
        return false;
      if ((char) buffer[0] == recover_str.charAt(index)) {
        index++;
      } else {
        // A mismatch restarts from position 0 without rechecking the byte just read. Success needs
        // recover_str.length() consecutive matches within 256 requests.
        index = 0;
      }
      if (index == recover_str.length()) {
        return true;
      }
    }
    return false;
  }
}
