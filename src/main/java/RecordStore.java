/*
 * Holds one resource pack in memory as an array of byte entries and decodes single entries on
 * demand, and offers a static helper that reads or writes one record in device storage. open loads
 * every entry at once, so each read method is an index lookup plus decoding with the layouts that
 * PackBuilder writes. close drops the entries, and open calls it first. The row and string readers
 * print the error and return null when an entry is malformed; transfer reports any failure as
 * false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 资源包读取器，以及存档记录（RMS）的读写。
 * <p>
 * 资源包格式：int 条目数，之后每个条目为 int 长度加内容。条目内容按读取方法解释：
 * 短整数为两字节大端；行数组为 short 行数，每行 short 长度加内容；
 * 字符串列表为 short 个数加 UTF 字符串；图片为 PNG 文件。
 * </p>
 */
public class RecordStore {
  private byte[][] entries;

  /**
   * 打开程序包中的一个资源包。
   */
  public void open(String path) {
    close();
    try {
      InputStream in = getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(in);
      // An int entry count, then each entry as an int length followed by that many bytes.
      this.entries = new byte[dis.readInt()][];
      for (int i = 0; i < this.entries.length; i++) {
        this.entries[i] = new byte[dis.readInt()];
        dis.readFully(this.entries[i]);
      }
      dis.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  public void close() {
    this.entries = null;
  }

  private DataInputStream entry(int i) {
    // A new stream for each call, so reads never share a position.
    return new DataInputStream(new ByteArrayInputStream(this.entries[i]));
  }

  public byte[] readBytes(int i) {
    return this.entries[i];
  }

  public short[] readShorts(int i) {
    byte data[] = this.entries[i];
    short result[] = new short[data.length >> 1];
    // Big-endian pairs: bytes 0x01 and 0x2C give 300. The low byte is masked so it does not
    // sign-extend, and an odd last byte is dropped.
    for (int j = 0; j < result.length; j++) result[j] = (short)((data[j << 1] << 8) | (data[(j << 1) + 1] & 0xFF));
    return result;
  }

  public byte[][] readByteRows(int i) {
    DataInputStream dis = entry(i);
    try {
      byte rows[][] = new byte[dis.readShort()][];
      for (int j = 0; j < rows.length; j++) {
        rows[j] = new byte[dis.readShort()];
        dis.readFully(rows[j]);
      }
      return rows;
    } catch (IOException exception) {
      exception.printStackTrace();
      return null;
    }
  }

  public short[][] readShortRows(int i) {
    DataInputStream dis = entry(i);
    try {
      short rows[][] = new short[dis.readShort()][];
      for (int j = 0; j < rows.length; j++) {
        rows[j] = new short[dis.readShort()];
        for (int k = 0; k < rows[j].length; k++) rows[j][k] = dis.readShort();
      }
      return rows;
    } catch (IOException exception) {
      exception.printStackTrace();
      return null;
    }
  }

  public String[] readStrings(int i) {
    DataInputStream dis = entry(i);
    try {
      String strings[] = new String[dis.readShort()];
      for (int j = 0; j < strings.length; j++) strings[j] = dis.readUTF();
      return strings;
    } catch (IOException exception) {
      exception.printStackTrace();
      return null;
    }
  }

  public Image readImage(int i) {
    return Image.createImage(this.entries[i], 0, this.entries[i].length);
  }

  /**
   * 读写存档库 name 中的记录 id。read 为 true 时把记录读入 data，返回是否有该记录；
   * 否则把 data 写为该记录，需要时新建存档库和记录。
   */
  public static boolean transfer(String name, int id, byte[] data, boolean read) {
    javax.microedition.rms.RecordStore rs = null;
    try {
      // The store is created only when writing.
      rs = javax.microedition.rms.RecordStore.openRecordStore(name, !read);
      if (read) {
        byte record[] = rs.getRecord(id);
        if (record == null) return false;
        // Only as many bytes as fit in data are copied.
        System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
      } else {
        // Record ids are handed out in order, so empty records are added up to the one asked for.
        while (rs.getNextRecordID() <= id) rs.addRecord(null, 0, 0);
        // Replaces the content of record id with all of data.
        rs.setRecord(id, data, 0, data.length);
      }
      return true;
    } catch (Exception exception) {
      // Any exception, such as a missing store or record while reading, becomes false.
      return false;
    } finally {
      // The store is closed on every path, including failures.
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception ignore) {}
      }
    }
  }
}
