/*
 * Loads a key store file once at construction and then serves keys from it: key managers for TLS
 * setup, and a secret key or private key looked up by alias. Cipher helpers encrypt bytes with a
 * given secret key. One password, keystorePwd, unlocks both the store and every key entry read
 * from it. Hex helpers convert between byte arrays and upper-case hex text.
 */
package cmg.tools.ffs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class KeystoreHandler {

	private final String keystoreName;
	private final String keystorePwd;
	private final String storeType;

	private KeyStore keyStore;

	public KeystoreHandler(String keystoreName, String keystorePwd, String storeType) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		this.keystoreName = keystoreName;
		this.keystorePwd = keystorePwd;
		this.storeType = storeType;
		// The store is loaded here, so every other method can rely on keyStore being set; a
		// missing file or a wrong password makes construction fail.
		loadKeyStore();
	}

	public KeyManager[] initKeyManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyStoreException {
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
		// The store password also serves as the key password, so entries protected by a different
		// password can't be recovered.
		keyManagerFactory.init(keyStore, keystorePwd.toCharArray());
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		return keyManagers;
	}

	public SecretKey getDESKey(String keyAlias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		if (keyStore.containsAlias(keyAlias)) {
			Key key = keyStore.getKey(keyAlias, keystorePwd.toCharArray());
			// The cast throws ClassCastException if the alias holds a key that is not secret, such
			// as a private key.
			return (SecretKey) key;
		}

		throw new KeyStoreException(
				String.format("No DES key with alias  %s found.", keyAlias)); //$NON-NLS-1$
	}

	public byte[] encrypt(byte[] valueToEncrypt, SecretKey keyForEncryption, String chiper) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// chiper is a full transformation string; a new Cipher is built on each call, so no state
		// carries over between calls.
		Cipher cipher = Cipher.getInstance(chiper);
		cipher.init(Cipher.ENCRYPT_MODE, keyForEncryption);
		return cipher.doFinal(valueToEncrypt);
	}
	
	public byte[] calculateCheckDigits(byte[] valueToEncrypt, SecretKey keyForEncryption, String chiper, int size) 
	throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(chiper);
		cipher.init(Cipher.ENCRYPT_MODE, keyForEncryption);
		// Keeps only the first size bytes of the ciphertext; for example, with size 3 an 8-byte
		// result yields its first 3 bytes, and a size beyond the length pads with zero bytes.
		return Arrays.copyOf(cipher.doFinal(valueToEncrypt), size);
	}

	public static final String encodeToHexString(byte[] data) {
		// Upper-cased so the output is uniform; decodeHex reads either case.
		return Hex.encodeHexString(data).toUpperCase();
	}

	public static final byte[] decodeHex(String data) throws DecoderException {
		return Hex.decodeHex(data.toCharArray());
	}

	private void loadKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		File keyStoreFile = new File(keystoreName);
		keyStore = KeyStore.getInstance(storeType);
		InputStream inputStream = new FileInputStream(keyStoreFile);
		keyStore.load(inputStream, keystorePwd.toCharArray());
		inputStream.close();
	}

	public PrivateKey getPrivateKey(String keyAlias) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException,
			IllegalArgumentException {
		if (keyStore.containsAlias(keyAlias)) {
			KeyStore.Entry entry = keyStore.getEntry(keyAlias, new KeyStore.PasswordProtection(keystorePwd.toCharArray()));
			// If the alias holds a certificate or secret-key entry, this cast throws
			// ClassCastException.
			PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
			return privateKey;
		}

		throw new KeyStoreException(String.format("No key entry with alias %s found", keyAlias)); //$NON-NLS-1$
	}
}
