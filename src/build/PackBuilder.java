/*
 * Turns a directory of text sources into binary resource packs and placeholder files. main walks
 * the source directory. Each line of files.list names an output file, written either as a silent
 * MIDI tune or as a coloured PNG. Each file ending in .pack is parsed by a fresh PackBuilder into
 * an ordered list of byte entries and written under its name without the extension. parse handles
 * one directive per line, and sheet consumes a nested block whose strip size a later sheetimage
 * line reads from the shared fields. write frames the entries as an int count followed by
 * int-length-prefixed blobs, the layout RecordStore.open reads.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build step: makes the game's resource packs and placeholder art from the readable sources in
 * src/main/packs (see README there). Run by Maven: java PackBuilder.java SOURCE_DIR OUTPUT_DIR.
 */
public class PackBuilder {
  /**
   * Entries in directive order: each directive adds one entry and each sheet block adds five, so
   * an entry's index follows from its position among the directives.
   */
  private final List<byte[]> entries = new ArrayList<>();
  /**
   * Size of the last sheet's frame strip: the width is the sum of its frame widths and the height
   * is its tallest frame. A sheetimage line reads these, so it must come after its sheet.
   */
  private int stripWidth;
  private int stripHeight;

  public static void main(String[] args) throws IOException {
    // args[0] is the source directory and args[1] the output directory.
    File source = new File(args[0]), out = new File(args[1]);
    out.mkdirs();
    for (File f : source.listFiles()) {
      String name = f.getName();
      // Every file is read as UTF-8 lines, including files that match neither branch below and are
      // then ignored.
      List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
      if (name.equals("files.list")) {
        for (String line : lines) {
          String[] w = words(line);
          if (w.length == 0) continue;
          // A files.list line is a path followed by either the word midi or W H and hex colours.
          // Example: 'ui/bar.png 16 4 FF0000 00FF00' gives a 16x4 picture whose left 8 columns are
          // red and the rest green.
          File target = new File(out, w[0]);
          // Creating the parent directories lets list paths contain subdirectories.
          target.getParentFile().mkdirs();
          Files.write(target.toPath(), w[1].equals("midi") ? midi() : png(w, 1));
        }
      } else if (name.endsWith(".pack")) {
        PackBuilder pack = new PackBuilder();
        pack.parse(lines);
        // Dropping the 5-character '.pack' suffix turns 'hero.pack' into 'hero'.
        pack.write(new File(out, name.substring(0, name.length() - 5)));
      }
    }
  }

  private static String[] words(String line) {
    // Text from '#' to the end of the line is a comment. A blank or comment-only line yields no
    // words, and every caller skips it.
    int hash = line.indexOf('#');
    if (hash >= 0) line = line.substring(0, hash);
    line = line.trim();
    return line.isEmpty() ? new String[0] : line.split("\\s+");
  }

  private void parse(List<String> lines) throws IOException {
    for (int i = 0; i < lines.size(); i++) {
      String[] w = words(lines.get(i));
      if (w.length == 0) continue;
      // Each directive writes into its own buffer, which becomes one entry after the switch.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      switch (w[0]) {
        case "shorts":
          // No count is written, so the entry length gives the count (length / 2). writeShort
          // keeps only the low 16 bits of each value.
          for (int j = 1; j < w.length; j++) out.writeShort(Integer.parseInt(w[j]));
          break;
        case "bytes":
          for (int j = 1; j < w.length; j++) out.writeByte(Integer.parseInt(w[j]));
          break;
        case "byterows":
        case "shortrows": {
          // Rows run up to a line whose trimmed text is 'end'. Blank lines in between become
          // zero-length rows, and a block with no 'end' reads past the last line and throws.
          List<String[]> rows = new ArrayList<>();
          while (!lines.get(++i).trim().equals("end")) rows.add(words(lines.get(i)));
          // Row count first, then each row's length and values; for byterows each value takes one
          // byte. This is the layout of readByteRows and readShortRows.
          out.writeShort(rows.size());
          for (String[] row : rows) {
            out.writeShort(row.length);
            for (String v : row) {
              if (w[0].equals("byterows")) out.writeByte(Integer.parseInt(v));
              else out.writeShort(Integer.parseInt(v));
            }
          }
          break;
        }
        case "strings": {
          // Lines are kept whole after trimming, so '#' is not a comment here and a blank line
          // becomes an empty string.
          List<String> strings = new ArrayList<>();
          while (!lines.get(++i).trim().equals("end")) strings.add(lines.get(i).trim());
          out.writeShort(strings.size());
          // writeUTF puts a 2-byte length before each string, which readStrings undoes with
          // readUTF.
          for (String s : strings) out.writeUTF(s);
          break;
        }
        case "image":
          out.write(png(w, 1));
          break;
        case "sheetimage":
          // Shapes the words like an image line, so the picture has the last sheet's strip size
          // and one colour from w[1]. Later words are ignored.
          out.write(png(new String[] {"", "" + stripWidth, "" + stripHeight, w[1]}, 1));
          break;
        case "sheet":
          // sheet returns the index of its 'end' line. continue lets the loop's i++ step past it
          // and skips the single-entry append, because sheet has already added its own entries.
          i = sheet(lines, i, w[1].equals("center"));
          continue;
        case "empty":
          break;
        default:
          // An unknown directive stops the build, reporting the 1-based line number and its text.
          throw new IOException("line " + (i + 1) + ": " + lines.get(i));
      }
      out.flush();
      entries.add(bytes.toByteArray());
    }
  }

  /**
   * A sheet ("sheet center" draws frames bottom-centred on the point, "sheet corner" from their
   * top-left corner): "frame W H [A1 A2 [X1 Y1]]" lines laid left to right in one strip, then "action F F ..."
   * lines, then "end". It makes the sheet's 5 entries: frame boxes, actions and three reserved.
   */
  private int sheet(List<String> lines, int i, boolean center) throws IOException {
    ByteArrayOutputStream boxes = new ByteArrayOutputStream(), actions = new ByteArrayOutputStream();
    DataOutputStream b = new DataOutputStream(boxes), a = new DataOutputStream(actions);
    List<String[]> actionRows = new ArrayList<>();
    // Reset for each sheet, so the strip size covers only this sheet's frames.
    stripWidth = 0;
    stripHeight = 0;
    while (!lines.get(++i).trim().equals("end")) {
      String[] w = words(lines.get(i));
      // Action lines are held back and written after all the frames, so they may appear between
      // frame lines.
      if (w.length == 0) continue;
      if (w[0].equals("action")) {
        actionRows.add(w);
        continue;
      }
      int fw = Integer.parseInt(w[1]), fh = Integer.parseInt(w[2]);
      // An explicit top-left corner (W H A1 A2 X1 Y1) overrides the sheet's origin.
      int x1 = w.length > 5 ? Integer.parseInt(w[5]) : center ? -fw / 2 : 0,
          y1 = w.length > 6 ? Integer.parseInt(w[6]) : center ? -fh : 0;
      // Each frame box is 8 shorts: left, top, right and bottom relative to the anchor, the x
      // position in the strip, 0, then A1 and A2. Example: 'frame 20 30' in a center sheet gives
      // x1 = -10 and y1 = -30, so the box is (-10, -30, 10, 0).
      b.writeShort(x1);
      b.writeShort(y1);
      b.writeShort(x1 + fw);
      b.writeShort(y1 + fh);
      b.writeShort(stripWidth);
      b.writeShort(0);
      // A1 and A2 default to 0. GameObject treats a frame whose A1 and A2 are both 0 as having no
      // attack reach.
      b.writeShort(w.length > 3 ? Integer.parseInt(w[3]) : 0);
      b.writeShort(w.length > 4 ? Integer.parseInt(w[4]) : 0);
      stripWidth += fw;
      stripHeight = Math.max(stripHeight, fh);
    }
    // Action count, then for each action its frame count as a short and each frame index as one
    // byte, the layout readByteRows reads back.
    a.writeShort(actionRows.size());
    for (String[] row : actionRows) {
      a.writeShort(row.length - 1);
      for (int j = 1; j < row.length; j++) a.writeByte(Integer.parseInt(row[j]));
    }
    entries.add(boxes.toByteArray());
    entries.add(actions.toByteArray());
    // Three zero-length entries keep every sheet at five entries, so the indexes of later entries
    // stay fixed.
    for (int j = 0; j < 3; j++) entries.add(new byte[0]);
    return i;
  }

  /**
   * A blank placeholder picture W x H, split into equal columns of the given colours.
   */
  private static byte[] png(String[] w, int at) throws IOException {
    // n counts the colour words after W and H. Each column j starts at width*j/n and is drawn one
    // pixel wider than width/n, so rounding leaves no gap and the next column covers the extra
    // pixel. With no colours the picture stays black.
    int width = Integer.parseInt(w[at]), height = Integer.parseInt(w[at + 1]), n = w.length - at - 2;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    for (int j = 0; j < n; j++) {
      // Colours are hex RGB, so FF0000 is red.
      g.setColor(new Color(Integer.parseInt(w[at + 2 + j], 16)));
      g.fillRect(width * j / n, 0, width / n + 1, height);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  /**
   * A silent placeholder tune: a MIDI file with one empty track.
   */
  private static byte[] midi() {
    // The same fixed bytes are returned for every 'midi' line.
    return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0};
  }

  private void write(File file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
      // An int count, then for each entry an int length followed by its bytes, in the order parse
      // added them.
      out.writeInt(entries.size());
      for (byte[] e : entries) {
        out.writeInt(e.length);
        out.write(e);
      }
    }
  }
}
