/*
 * Runs the encrypted registration exchange. The constructor creates a 2048-bit key pair and an
 * eight-character entry code, and the request sends only the Base64 public key. buildResponse
 * decrypts or reads the reply's TERMINAL_KEY, MAC_LABEL and ENTRY_CODE into fields, one after
 * another. The MAC key is stored under the label only when the returned entry code decrypts to the
 * one built here. The parse methods depend on fields set earlier, so their call order matters.
 */
package valrorel.eft.pointus;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public class RegisterEncryptionCommand extends SecurityCommand{

	private final String TERMINAL_KEY = "TERMINAL_KEY";
	private final String MAC_LABEL = "MAC_LABEL";
	private final String ENTRY_CODE = "ENTRY_CODE";
	private String entryCode;
	private String publicEncodedString;
	private KeyPair keypair;
	private String macLabel; 
	private byte[] macKey;
	
	public RegisterEncryptionCommand(RuntimeProperties argRuntimeProperties, EPSProperties  argConfigProperties,
			CounterManager argCounterManager) {
		super(argRuntimeProperties, argConfigProperties, argCounterManager);
		try {

			// The random part is 0 to 9998 padded to four digits; for example, 7 becomes "0007".
			String randomNumber = String.valueOf(randomGenerator.nextInt(9999));
			if (randomNumber.length() < 4) {
				randomNumber = "0000".substring(randomNumber.length()) + randomNumber;
			}
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(registerKeyPairAlgorithm);
			keyGen.initialize(2048);
			
			keypair = keyGen.genKeyPair();
			
			byte[] publicEncodedBytes = keypair.getPublic().getEncoded();
			publicEncodedString = DatatypeConverter.printBase64Binary(publicEncodedBytes);

			MessageDigest digest  =  MessageDigest.getInstance("SHA-1");
			digest.reset();
			digest.update(publicEncodedBytes);
			byte[] bytFingerPrint = digest.digest();
			
			// The first two SHA-1 bytes of the encoded public key each become one hex pair.
			// Masking with 0xFF stops sign extension, and padding turns byte 0x0A from "A" into
			// "0A". With hash bytes 0x0A and 0xF3 and random part "0042", the entry code is
			// "0AF30042".
			String fpOne = getFingerPrint(Integer.toHexString(bytFingerPrint[0] & 0xFF).toUpperCase(), 2);
			String fpTwo = getFingerPrint(Integer.toHexString(bytFingerPrint[1] & 0xFF).toUpperCase(), 2);
			
			entryCode = fpOne + fpTwo + randomNumber;
		} catch(Exception e){

			// A failure leaves later fields null. Parsing a reply without a key pair then fails
			// inside the parse methods' catch blocks, which log and, for the entry code, set
			// abort.
			this.log.error("failed to instantiate RegisterEncryptionCommand", e);
		}
	}

	/**
	 * Make sure the bytes received from the SHA-1 hash of the Public Key pad with up to the minimum length with zero's.
	 * @param fingerPrint the hex text of a fingerprint byte
	 * @param minimumLength the minimum length to pad to
	 * @return the padded fingerprint
	 */
	protected String getFingerPrint(String fingerPrint, final int minimumLength){

		// Input already at least minimumLength long is returned unchanged.
		if(fingerPrint.length() < minimumLength){
			this.log.debug("fingerPrint needs padding with zero's to meet minimum length");
			while(fingerPrint.length() < minimumLength){
				fingerPrint = "0" + fingerPrint;
			}
		}
		return fingerPrint;
	}
	
	@Override
	public void buildRequest() {
		super.initialiseXML();
		this.addElement(requestRoot, "COMMAND", "REGISTER_ENCRYPTION");
		this.addElement(requestRoot, "KEY", this.publicEncodedString);
	}
	
	public String getEntryCode(){
		return entryCode;
	}
	@Override
	public XMLElement sendRequestGetResponse() {

		XMLElement response = super.sendRequestGetResponse();
		if(this.isSuccessful()){
			buildResponse();
		}
		
		return response;
	}

	@Override
	public void buildResponse() {
		// The label must be parsed before the entry code, because parseEntryCode checks the code
		// only once a label is set.
		parseTerminalKey(getChildText(responseRoot, TERMINAL_KEY));
		parseMacLabel(getChildText(responseRoot, MAC_LABEL));
		parseEntryCode(getChildText(responseRoot, ENTRY_CODE));
		// keep the current pairing when the entry code does not match or the label or key is missing
		if (!isAbort() && !Utils.isNullOrEmpty(macLabel) && getMacKey() != null) {
			this.runtimeProperties.setKey(macLabel, getMacKey());
		}
	}

	protected void parseEntryCode(final String argEntryCode) {
		// With no label, the entry code is not checked and abort keeps its current value.
		// buildResponse still stores nothing, because the label is empty.
		if(Utils.isNullOrEmpty(macLabel)){
			this.log.debug("Registration failure due to no MAC_LABEL");
		}
		else if( isPopulated(argEntryCode, ENTRY_CODE)){
			try{
				byte[] encryptedEntryCode = DatatypeConverter.parseBase64Binary(argEntryCode);

				Cipher cipher = Cipher.getInstance(registerKeyPairCipher);
				cipher.init(Cipher.DECRYPT_MODE, this.keypair.getPrivate());
				
				String decryptedEntryCode = new String(cipher.doFinal(encryptedEntryCode));

				// A mismatch sets abort, yet the decrypted value still replaces the stored entry
				// code. getEntryCode then returns what the device sent.
				if(!decryptedEntryCode.equals(this.entryCode)){
					this.log.warn("entry code within the response isn't the same as the entryCode sent on the request");
					setAbort(true);
				}
				setEntryCode(decryptedEntryCode);

			} catch (Exception ex) {
				this.log.error("error in RegisterEncryptionCommand response", ex);
				setAbort(true);
			}
		}
	}

	protected void parseMacLabel(final String argMacLabel) {
		if( isPopulated(argMacLabel, MAC_LABEL)){
			setMacLabel(argMacLabel);
		}
	}

	protected void parseTerminalKey(final String terminalKey){
		if(isPopulated(terminalKey, TERMINAL_KEY)){
			try {

				byte[] macKeyBase64Decoded = DatatypeConverter.parseBase64Binary(terminalKey);

				Cipher cipher = Cipher.getInstance(registerKeyPairCipher);
				cipher.init(Cipher.DECRYPT_MODE, this.keypair.getPrivate());
				
				// A decoding or decryption failure is only logged. The MAC key stays null, so
				// buildResponse stores nothing.
				setMacKey(cipher.doFinal(macKeyBase64Decoded));

			} catch (Exception ex) {
				this.log.error("error in RegisterEncryptionCommand response", ex);
			}
		}	
	}

	protected void setMacKey(final byte[] terminalKey){
		macKey = terminalKey;
	}
	
	public byte[] getMacKey() {
		return macKey;
	}

	private void setMacLabel(final String macLabel) {
		this.macLabel = macLabel;
	}

	public String getMacLabel() {
		return macLabel;
	}

	protected void setEntryCode(final String entryCode) {
		this.entryCode = entryCode;
	}

}
