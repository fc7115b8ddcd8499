/*
 * Converts text made of hexadecimal digits into bytes and back, as a Charset that works with
 * String.getBytes and new String. Encoding reads two digits per byte, skipping spaces, colons and
 * a leading 0x. Decoding writes each byte as two lowercase digits. The static helpers at the end
 * go through the shared HEX instance.
 */
package cmg.tools.ffs.util.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class HexCharset extends Charset {

  public static final String NAME = "HEX";

  protected HexCharset() {
    super("HEX", null);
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
      // The encoder expects 0.5 bytes per char on average and at most 1, since two digits make one
      // byte.
      super(cs, .5f, 1.0f);
    }

    @Override
    public boolean isLegalReplacement(byte[] repl) {
      return true;
    }

    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {

      try {
        // These are absolute gets, so input shorter than two chars throws
        // IndexOutOfBoundsException; that exception is ignored and no prefix is skipped.
        if (in.get(0) == '0' && in.get(1) == 'x') {
          in.position(2);
        }
      } catch (IndexOutOfBoundsException e) {
      }
      try {
        while (in.hasRemaining()) {
          char c = filter(in);
          int k;
          if (c >= '0' && c <= '9') {
            k = c - '0';
          } else if (c >= 'a' && c <= 'f') {
            k = c - 'a' + 0xa;
          } else if (c >= 'A' && c <= 'F') {
            k = c - 'A' + 0xa;
          } else {
            // An illegal digit ends encoding by throwing NumberFormatException instead of
            // returning a CoderResult error.
            throw new NumberFormatException("Malformed hexadecimal string. Contains illegal digit \"" + c + "\" [" + in + ']');
          }
          // The first digit is the high nibble. With an odd digit count the last digit stands
          // alone, so "abc" gives 0xab, then 0xc0.
          k <<= 4;
          if (in.hasRemaining()) {
            c = filter(in);
            if (c >= '0' && c <= '9') {
              k += (c - '0');
            } else if (c >= 'a' && c <= 'f') {
              k += (c - 'a' + 0xa);
            } else if (c >= 'A' && c <= 'F') {
              k += (c - 'A' + 0xa);
            } else {
              throw new NumberFormatException("Malformed hexadecimal string. Contains illegal digit \"" + c + "\" [" + in + ']');
            }
          }
          out.put((byte) k);
        }
      } catch (EndOfBufferException e) {
      }
      // Running out of digits, even in the middle of a pair inside filter, ends the loop normally,
      // so one call consumes the whole input.
      return CoderResult.UNDERFLOW;
    }

    private char filter(CharBuffer in) throws EndOfBufferException {
      while (in.hasRemaining()) {
        char c = in.get();
        if (c != ' ' && c != ':') {//discard these filler values
          return c;
        }
      }
      throw new EndOfBufferException();//ran out of input. time to stop parsing.
    }

    private class EndOfBufferException extends Exception {
    }

  }

  protected class Decoder extends CharsetDecoder {

    protected Decoder(Charset cs) {
      super(cs, 2, 2);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
      while (in.hasRemaining()) {
        byte b = in.get();
        int v = b & 0xFF;

        // Both branches emit two chars, so 0x0a gives "0a" and 0xff gives "ff". Masking with 0xFF
        // keeps negative bytes in the range 0..255.
        if (v < 16) {
          out.put('0');
        } else {
          out.put(digits[v >> 4]);
        }
        out.put(digits[v & 0xF]);
      }
      return CoderResult.UNDERFLOW;
    }
  }


  static final char[] digits = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  public static String byteArrayToHexString(byte[] b) {
    return new String(b, CustomCharsetProvider.HEX);
  }

  public static final byte[] hexToBytes(String s) {
    return s.getBytes(CustomCharsetProvider.HEX);
  }

}
