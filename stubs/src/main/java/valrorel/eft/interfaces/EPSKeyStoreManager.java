// Stand-in for the payment host's secure key store: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.SecretKeyEntry;

import javax.crypto.spec.SecretKeySpec;

import valrorel.eft.common.EFTLink;

/** Secret bytes by alias, as AES secret key entries of a PKCS12 file in the instance folder. */
public class EPSKeyStoreManager {
	private static final char[] PASSWORD = "PointUS-stand-in".toCharArray();
	private static final Object LOCK = new Object();

	private final File file;

	public EPSKeyStoreManager(String fileName) {
		file = new File(EFTLink.INSTANCE_ROOT(), fileName);
	}

	/** A copy of the bytes stored under alias; null when there are none. */
	public byte[] getBytes(String alias) {
		synchronized (LOCK) {
			try {
				if (!file.isFile()) {
					return null;
				}
				KeyStore.Entry entry = load().getEntry(alias, new PasswordProtection(PASSWORD));
				return entry instanceof SecretKeyEntry ? ((SecretKeyEntry) entry).getSecretKey().getEncoded() : null;
			} catch (Exception e) {
				throw new IllegalStateException("cannot read key store " + file, e);
			}
		}
	}

	/** Stores bytes under alias; null deletes the entry. */
	public void putBytes(String alias, byte[] bytes) {
		synchronized (LOCK) {
			try {
				if (bytes == null && !file.isFile()) {
					return;
				}
				KeyStore ks = load();
				if (bytes == null) {
					ks.deleteEntry(alias);
				} else {
					ks.setEntry(alias, new SecretKeyEntry(new SecretKeySpec(bytes, "AES")), new PasswordProtection(PASSWORD));
				}
				try (OutputStream out = new FileOutputStream(file)) {
					ks.store(out, PASSWORD);
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot write key store " + file, e);
			}
		}
	}

	private KeyStore load() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, PASSWORD);
			}
		} else {
			ks.load(null, PASSWORD);
		}
		return ks;
	}
}
