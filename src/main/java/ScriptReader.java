/**
 * 脚本读取器：逐字节读取关卡脚本或对象脚本。
 * <p>
 * status 为 0 时脚本可以运行；大于 0 时等待（由对象完成脚本命令后解除）；-1 时已停止。
 * </p>
 */
public class ScriptReader {
  public int status;
  /**
   * 已执行的语句数。
   */
  public int line;
  private byte[] data;
  private int position;

  public ScriptReader(byte[] data) {
    load(data);
  }

  /**
   * 换成另一段脚本，null 为卸载。
   */
  public void load(byte[] data) {
    this.data = data;
    rewind();
  }

  public void rewind() {
    this.position = 0;
    this.line = 0;
    this.status = 0;
  }

  /**
   * 读取一个字节；读过结尾时脚本停止并返回 -1。
   */
  public byte readByte() {
    // The -1 returned here can be told apart from a real byte of -1 only by status.
    if (this.data == null || this.position >= this.data.length) {
      this.status = -1;
      return -1;
    }
    return this.data[this.position++];
  }

  public short readInt16() {
    // This reads big-endian: the high byte keeps its sign and the low byte is masked, so 0x01 then
    // 0xF4 gives 500.
    return (short)((readByte() << 8) | (readByte() & 0xFF));
  }

  public void halt() {
    this.status = -1;
  }

  public void setState(int status) {
    this.status = status;
  }

  /**
   * 退回 length 字节，使刚读的语句在以后的帧里重新执行，直到条件满足。
   */
  public void waitFor(int length) {
    // length must be the byte count of the statement just read, so that position lands back on its
    // first byte.
    this.position -= length;
  }

  public void trace(String text) {
    System.out.println(text + this.position);
  }
}
