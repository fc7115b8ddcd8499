/*
 * Registers two custom charsets, GSM7BIT and HEX, in a map keyed by name so the JDK charset lookup
 * can find them. Lookup uses the exact key, so any other name, including a different letter case,
 * yields null.
 */
package cmg.tools.ffs.util.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomCharsetProvider extends CharsetProvider {
  Map<String, Charset> charsets = new HashMap<String, Charset>();
  public static final Gsm7BitCharset GSM7BIT = new Gsm7BitCharset();
  public static final HexCharset HEX = new HexCharset();

  public CustomCharsetProvider() {
    charsets.put("GSM7BIT", GSM7BIT);
    charsets.put("HEX", HEX);
  }


  @Override
  public Charset charsetForName(String charsetName) {
    return charsets.get(charsetName);
  }

  @Override
  public Iterator<Charset> charsets() {
    return charsets.values().iterator();
  }


}
