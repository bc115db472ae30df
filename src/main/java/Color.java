/**
 * Packs red, green and blue, each masked to 8 bits, into one 0xRRGGBB int.
 */
public final class Color {

  public int rgb;

  public Color(int r, int g, int b) {
    rgb = ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
  }
}
