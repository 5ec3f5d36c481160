/*
 * Splits text into lines that fit a pixel width, breaking at '^' or just before a character that
 * would overflow. It draws the lines clipped to the box and shifted up by the scroll offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 自动换行的文本框，'^' 另起一行，可上下卷动。
 */
public class TextBox {
  public int lineCount;
  private Vector lines;
  private int width;
  private int height;
  private int offset;
  private Font font;

  public TextBox(int capacity) {
    this.lines = new Vector(capacity);
  }

  public void setText(String text, int width, int height, Font font) {
    this.width = width;
    this.height = height;
    this.font = font;
    this.offset = 0;
    this.lines.removeAllElements();
    int start = 0;
    // i runs up to text.length() so that the last line is added. "ab^cd" gives "ab" and "cd", and
    // a trailing '^' adds an empty line.
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == '^') {
        this.lines.addElement(text.substring(start, i));
        start = i + 1;
      } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
        this.lines.addElement(text.substring(start, i));
        // The overflowing character starts the next line, whereas a '^' is dropped.
        start = i;
      }
    }
    this.lineCount = this.lines.size();
  }

  /**
   * 在 (x, y) 绘制文本，spacing 为行间距，color 为 -1 时白色。
   */
  public void paint(Graphics g, int x, int y, int spacing, int color) {
    int h = this.font.getHeight() + spacing;
    // The clip keeps text inside the box, and setupGraphics below restores the full screen for
    // later drawing.
    g.setClip(x, y, this.width, this.height);
    g.setFont(this.font);
    g.setColor(color == -1 ? 0xFFFFFF : color);
    for (int i = 0; i < this.lineCount; i++)
      g.drawString((String)this.lines.elementAt(i), x, y - this.offset + i * h, Graphics.TOP | Graphics.LEFT);
    ScreenBase.setupGraphics();
  }

  /**
   * 卷动 dy 像素，不超出文本的首尾。
   */
  public void scroll(int dy) {
    // When the text fits, max is negative, and the later lower-bound check leaves offset at 0.
    int max = this.lineCount * (this.font.getHeight() + 1) - this.height;
    this.offset += dy;
    if (this.offset > max) this.offset = max;
    if (this.offset < 0) this.offset = 0;
  }
}
