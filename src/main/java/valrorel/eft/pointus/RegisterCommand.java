/*
 * Registers the POS with the device. The constructor creates a four-digit entry code and a
 * 2048-bit key pair, and the request carries the entry code and the Base64 public key. A
 * successful reply's encrypted MAC_KEY is decrypted with the private key and stored in the runtime
 * properties under MAC_LABEL. The constructor must have built the key pair before the response is
 * read, because decryption needs the private key.
 */
package valrorel.eft.pointus;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * RegisterCommand
 * <p>
 * A command to pass to EFTLink in order to establish a new terminal and POS
 * connection with the terminal.
 * <p>
 * This class is a SecurityCommand.
 * 
 */
public class RegisterCommand extends SecurityCommand {

	private String entryCode;
	private String publicEncodedString;
	private KeyPair keypair;

	/**
	 * Constructs a new RegisterCommand.
	 */
	public RegisterCommand(RuntimeProperties argRuntimeProperties, EPSProperties  argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		try {
			// nextInt(9999) yields 0 to 9998, left-padded to four digits. For example, 42 becomes
			// "0000".substring(2) + "42" = "0042".
			entryCode = String.valueOf(randomGenerator.nextInt(9999));
			if (entryCode.length() < 4) {
				entryCode = "0000".substring(entryCode.length()) + entryCode;
			}
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(registerKeyPairAlgorithm);
			keyGen.initialize(2048);
			keypair = keyGen.genKeyPair();
			byte[] publicEncodedBytes = keypair.getPublic().getEncoded();

			publicEncodedString = DatatypeConverter.printBase64Binary(publicEncodedBytes);

		} catch (Exception e) {
			// Any failure here is only logged. Fields not yet assigned stay null, and the request
			// then carries them as they are.
			this.log.error("failed to instantiate RegisterCommand", e);
		}
	}

	public void buildRequest() {
		super.initialiseXML();
		this.addElement(requestRoot, "COMMAND", "REGISTER");
		this.addElement(requestRoot, "ENTRY_CODE", this.entryCode);
		this.addElement(requestRoot, "KEY", this.publicEncodedString);
		this.addElement(requestRoot, "REG_VER", "1");
	}

	public String getEntryCode() {
		return entryCode;
	}

	public String getPublicEncodedString() {
		return publicEncodedString;
	}

	public XMLElement sendRequestGetResponse() {

		XMLElement xmlElement = super.sendRequestGetResponse();

		if (this.isSuccessful()) {
			try {
				String encryptedMACKey = getChildText(responseRoot, "MAC_KEY");
				String macLabel = getChildText(responseRoot, "MAC_LABEL");
				
				byte[] macKeyBase64Decoded = DatatypeConverter.parseBase64Binary(encryptedMACKey);

				Cipher cipher = Cipher.getInstance(registerKeyPairCipher);
				cipher.init(Cipher.DECRYPT_MODE, keypair.getPrivate());

				byte[] macKey = cipher.doFinal(macKeyBase64Decoded);
				// Decoding or decryption errors are caught below and logged, so no key is stored
				// in that case.
				this.runtimeProperties.setKey(macLabel, macKey);

			} catch (Exception e) {
				this.log.error("error in REGISTER response", e);
			}
		}
		return xmlElement;
	}

}
