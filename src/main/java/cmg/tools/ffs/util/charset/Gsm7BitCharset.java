package cmg.tools.ffs.util.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Converts between text and the GSM 03.38 default alphabet, one septet per byte (unpacked). The
 * characters of the extension table take two bytes: the escape 0x1B and their code.
 */
public class Gsm7BitCharset extends Charset {

  public static final String NAME = "GSM7BIT";

  private static final int ESCAPE = 0x1B;

  /** The default alphabet, indexed by code. The escape position holds a char no text maps to. */
  private static final String BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
      + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\uffff\u00c6\u00e6\u00df\u00c9"
      + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
      + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
      + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

  /** The extension table: each char and, at the same index, its code after the escape. */
  private static final String EXTENSION_CHARS = "\f^{}\\[~]|\u20ac";
  private static final byte[] EXTENSION_CODES = {0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65};

  protected Gsm7BitCharset() {
    super(NAME, null);
  }

  @Override
  public boolean contains(Charset cs) {
    return getClass() == cs.getClass();
  }

  @Override
  public CharsetDecoder newDecoder() {
    return new Decoder(this);
  }

  @Override
  public CharsetEncoder newEncoder() {
    return new Encoder(this);
  }

  protected class Encoder extends CharsetEncoder {

    protected Encoder(Charset cs) {
      super(cs, 1.0f, 2.0f);
    }

    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
      while (in.hasRemaining()) {
        char c = in.get(in.position());
        int basic = c == '\uffff' ? -1 : BASIC.indexOf(c);
        int extension = EXTENSION_CHARS.indexOf(c);
        if (basic < 0 && extension < 0) {
          return CoderResult.unmappableForLength(1);
        }
        if (out.remaining() < (basic >= 0 ? 1 : 2)) {
          return CoderResult.OVERFLOW;
        }
        if (basic >= 0) {
          out.put((byte) basic);
        } else {
          out.put((byte) ESCAPE);
          out.put(EXTENSION_CODES[extension]);
        }
        in.get();
      }
      return CoderResult.UNDERFLOW;
    }
  }

  protected class Decoder extends CharsetDecoder {

    protected Decoder(Charset cs) {
      super(cs, 1.0f, 1.0f);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
      while (in.hasRemaining()) {
        int b = in.get(in.position()) & 0xFF;
        if (b > 0x7F) {
          return CoderResult.malformedForLength(1);
        }
        char c = BASIC.charAt(b);
        int length = 1;
        if (b == ESCAPE) {
          // The escape needs the code that follows it; wait for more input if it is not here yet.
          if (in.remaining() < 2) {
            return CoderResult.UNDERFLOW;
          }
          int extension = indexOfCode(in.get(in.position() + 1));
          if (extension < 0) {
            return CoderResult.unmappableForLength(2);
          }
          c = EXTENSION_CHARS.charAt(extension);
          length = 2;
        }
        if (!out.hasRemaining()) {
          return CoderResult.OVERFLOW;
        }
        out.put(c);
        in.position(in.position() + length);
      }
      return CoderResult.UNDERFLOW;
    }

    private int indexOfCode(byte code) {
      for (int i = 0; i < EXTENSION_CODES.length; i++) {
        if (EXTENSION_CODES[i] == code) {
          return i;
        }
      }
      return -1;
    }
  }

}
