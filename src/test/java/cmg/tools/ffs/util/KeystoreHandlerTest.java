/*
 * Builds a JCEKS key store in a temporary file holding one DES secret key, then reads it back
 * through KeystoreHandler. The test checks the key bytes, a single-block DES encryption, the check
 * digits, and the error for an alias the store lacks.
 */
package cmg.tools.ffs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeystoreHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptsWithAStoredDesKeyAndRefusesAnAbsentAlias() throws Exception {
		// The DES example of key 133457799BBCDFF1 and plain text 0123456789ABCDEF
		final byte[] keyBytes = KeystoreHandler.decodeHex("133457799BBCDFF1");
		final KeyStore store = KeyStore.getInstance("JCEKS");
		// Loading with no stream creates an empty store, which must happen before any entry is
		// set.
		store.load(null, null);
		store.setEntry("des", new KeyStore.SecretKeyEntry(new SecretKeySpec(keyBytes, "DES")),
				new KeyStore.PasswordProtection("secret".toCharArray()));
		final File file = folder.newFile("keys.jceks");
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}

		final KeystoreHandler handler = new KeystoreHandler(file.getPath(), "secret", "JCEKS");
		final SecretKey key = handler.getDESKey("des");
		// The key read back must have exactly the bytes that were stored.
		assertArrayEquals(keyBytes, key.getEncoded());
		final byte[] plain = KeystoreHandler.decodeHex("0123456789ABCDEF");
		// With no padding, the 8-byte plain text is exactly one DES block, so the cipher text is
		// also 8 bytes, or 16 hex digits.
		assertEquals("85E813540F0AB405", KeystoreHandler.encodeToHexString(handler.encrypt(plain, key, "DES/ECB/NoPadding")));
		// The check digits requested with length 3 are the first three bytes of that cipher text.
		assertEquals("85E813", KeystoreHandler.encodeToHexString(handler.calculateCheckDigits(plain, key, "DES/ECB/NoPadding", 3)));

		try {
			handler.getDESKey("absent");
			fail("an absent alias gave a key");
		} catch (KeyStoreException e) {
			// The exception message must name the missing alias.
			assertTrue(e.getMessage(), e.getMessage().contains("absent"));
		}
	}
}
