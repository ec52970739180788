/*
 * Writes mono 16-bit PCM samples as a WAV file. A caller sets the samples and the sample rate,
 * then save() writes the RIFF/WAVE header, the fmt chunk and the data chunk, all little-endian. A
 * null sample array gives a file whose data length is zero, and any exception makes save() return
 * false.
 */
package com.dorteren.pulsar;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class WavFile {

  private short[] data = null;
  private int frequency = 0;

  public short[] getData() {
    return data;
  }

  public void setData(short[] data) {
    this.data = data;
  }

  public int getFrequency() {
    return frequency;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public boolean save(String targetPath) {
    try (DataOutputStream s = new DataOutputStream(new FileOutputStream(targetPath))) {
      s.writeBytes("RIFF");

      int dataSize = 0;
      if (data != null) {
        dataSize = 2 * data.length;
      }
      // Counts the bytes after this field: 36 for the rest of the header plus the sample bytes, so
      // 1000 samples give 36 + 2000 = 2036.
      s.write(intToBytes(36 + dataSize)); // RIFF chunk size

      s.writeBytes("WAVE");
      s.writeBytes("fmt ");

      s.write(intToBytes(16)); // Format chunk length

      s.write(shortToBytes(1)); // Sample format
      s.write(shortToBytes(1)); // Channels count
      s.write(intToBytes(frequency));
      // Byte rate for one channel of two-byte samples, so 8000 Hz gives 16000.
      s.write(intToBytes(frequency * 2));
      s.write(shortToBytes(2)); // Block align
      s.write(shortToBytes(16)); // Bits per sample

      s.writeBytes("data");
      s.write(intToBytes(dataSize));
      if (data != null) {
        byte[] b = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
          // Low byte first, then high byte, as WAV expects.
          b[i * 2] = (byte) (data[i]);
          b[i * 2 + 1] = (byte) (data[i] >> 8);
        }
        s.write(b);
      }
      s.flush();
      s.close();
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Splits the value into four bytes, least significant first.
   */
  protected byte[] intToBytes(int v) {
    byte[] bytes = new byte[4];

    bytes[0] = (byte) (v >> 0);
    bytes[1] = (byte) (v >> 8);
    bytes[2] = (byte) (v >> 16);
    bytes[3] = (byte) (v >> 24);

    return bytes;
  }

  protected byte[] shortToBytes(int v) {
    byte[] bytes = new byte[2];

    bytes[0] = (byte) (v >> 0);
    bytes[1] = (byte) (v >> 8);

    return bytes;
  }

}
