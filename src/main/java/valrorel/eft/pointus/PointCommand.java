/*
 * Base for commands sent as XML to a payment device over TCP. A subclass builds requestDoc in
 * buildRequest, and sendRequestGetResponse encodes it, optionally wraps it in an AES-encrypted
 * ETRANSACTION envelope, sends it on a fresh socket and sleeps until a DataReader thread collects
 * the reply. The reply is parsed, and decrypted when encrypted, into responseDoc and responseRoot;
 * analyseBaseResponse then pulls RESULT_CODE, RESULT and RESPONSE_TEXT. Busy or no-session results
 * trigger a pause, a rebuild or a SessionStartCommand before retrying. The volatile abort flag and
 * errorMessage can be set from other threads and are checked between steps to cut the exchange
 * short, and receipt helpers split RECEIPT_DATA lines into customer and merchant copies.
 */
package valrorel.eft.pointus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLOutputter;
import valrorel.eft.pointus.device.Cancellable;

import org.xml.sax.InputSource;

public abstract class PointCommand {

	/**
	 * Used by encodeXML when the element being written has no "encoding" property or the lookup
	 * fails.
	 */
	private static final String DEFAULT_ENCODING = "ISO-8859-1";

	protected static final EPSLogger log = EPSLogger.getEPSLogger(PointCommand.class);
	protected static final int DEFAULT_PORT_NUMBER = 5015;
	protected static final int DEFAULT_SECONDARY_PORT_NUMBER = 5016;
	protected static final String DEFAULT_REGISTER_KEY_PAIR_ALGORITHM = "RSA";
	protected static final String DEFAULT_REGISTER_KEY_PAIR_CIPHER = "RSA/ECB/PKCS1Padding";

	protected static final String DEFAULT_PAYLOAD_ALGORITHM = "AES";
	protected static final String DEFAULT_PAYLOAD_PAIR_CIPHER = "AES/CBC/PKCS5PADDING";

	/**
	 * In seconds: the response wait sleeps for this value times 1000 ms, so the default 300 gives
	 * a 300000 ms wait per round.
	 */
	public static final int DEFAULT_RESPONSE_TIMEOUT = 5 * 60;
	/**
	 * Bytes already gathered beyond which readData, finding nothing more available, waits
	 * largeMessageLatency ms (default 1000) for further chunks before treating the message as
	 * complete.
	 */
	protected static final int DEFAULT_LARGE_MESSAGE_THRESHOLD = 1024;
	protected static final int DEFAULT_LARGE_MESSAGE_LATENCY = 1000;

	protected static SecureRandom randomGenerator = new SecureRandom();
	public static final String INVALID_TRAN_COUNTER = "INVALID TRAN COUNTER";

	public static final String ALIPAY = "ALIPAY";
	public static final String KLARNA = "KLARNA";
	public static final String WECHAT = "WECHAT";
	public static final String PAYPAL = "PAYPAL";
	public static final String VENMO = "VENMO";

	public static final int CVM_UNSPECIFIED = 0;
	public static final int CVM_PIN = 1;
	public static final int CVM_SIGNATURE = 2;

	protected final String terminalIP;
	/**
	 * portNumber is used by the fire-and-forget sendRequest, mainPortNumber by
	 * sendRequestGetResponse; both start from the PortNumber setting.
	 */
	protected int portNumber;
	protected int secondaryPortNumber;
	protected int mainPortNumber;
	protected final String registerKeyPairAlgorithm;
	protected final String registerKeyPairCipher;
	protected final String payloadKeyPairAlgorithm;
	protected final String payloadKeyPairCipher;
	protected final boolean tokenExpiryDate;
	protected final int responseTimeout;
	protected final int largeMessageThreshold;
	protected final int largeMessageLatency;
	/**
	 * createEncryptionRequest replaces requestDoc with the encrypted envelope, while requestRoot
	 * still points at the plaintext TRANSACTION element.
	 */
	protected XMLElement requestDoc;
	protected XMLElement requestRoot;
	/**
	 * Overwritten first with the raw reply and, for encrypted messages, again with the decrypted
	 * payload.
	 */
	protected XMLElement responseDoc;
	protected XMLElement responseRoot;

	/**
	 * Labels a socket by its local and remote ports for log lines.
	 */
	public static String socketID(Socket socket) {
		return "socket " + socket.getLocalPort() + "/" + socket.getPort();
	}
	/**
	 * Stays 0 until a reply carries a parsable RESULT_CODE; a later reply without one leaves the
	 * previous value in place.
	 */
	public int resultCode = 0;
	protected String resultText;
	protected String responseText;
	boolean alternativePaymentMethod;
	protected final boolean returningTrack2;
	protected final boolean fallbackToKeyEntry;
	protected final boolean limitGiftActionsToGift;
	protected final int alternativePaymentsReceiptType;
	protected boolean allowManualEntry;
	protected final String addResponseFieldsToMiscData;
	protected final boolean includeBankUserDataWithCardToken;
	protected final int maxRetrySendDeviceCommand;
	protected final int retrySendDeviceCommandDelay;
	protected String invoiceNumber;
	/**
	 * Volatile because abort() can be called from another thread while the command thread sleeps
	 * or loops; send steps and loops read it between steps.
	 */
	private volatile boolean abort = false;
	private String errorMessage;


	protected final String displayQRCodeDoneButtonLabel;
	protected final RuntimeProperties runtimeProperties;
	protected final EPSProperties configProperties;
	protected final CounterManager counterManager;
	protected final String signatureLineIndicator;
	protected final String merchantReceiptIndicator;
	protected final String customerReceiptIndicator;
	protected EPSResult result = new EPSResult(false);
	protected EPSResult receiptData = new EPSResult(false);
	protected String[] merchantReceipt;
	protected String[] customerReceipt;
	protected boolean fullPacketEncryption;
	protected XMLElement encryptedRequestRoot;
	/**
	 * One IV object is shared by encryptPayload and decryptPayload, so both directions use the
	 * same IV with the MAC key.
	 */
	private IvParameterSpec fullPacketEncryptionIV = new IvParameterSpec(
			new byte[16]);

	/**
	 * Reads every setting once from configProperties, using the defaults shown when a key is
	 * missing; mainPortNumber copies portNumber so the two start equal.
	 */
	public PointCommand(RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager) {

		this.runtimeProperties = argRuntimeProperties;
		this.configProperties = argConfigProperties;
		this.counterManager = argCounterManager;


		this.terminalIP = this.configProperties.getProperty("TerminalIP", null);
		this.portNumber = this.configProperties.getInteger("PortNumber", DEFAULT_PORT_NUMBER);
		this.mainPortNumber = this.portNumber;
		this.secondaryPortNumber = this.configProperties.getInteger("SecondaryPortNumber", DEFAULT_SECONDARY_PORT_NUMBER);
		this.responseTimeout = this.configProperties.getInteger("ResponseTimeout", DEFAULT_RESPONSE_TIMEOUT);
		this.tokenExpiryDate = this.configProperties.getBoolean("TokenExpiryDate", true);
		this.largeMessageThreshold = this.configProperties.getInteger("LargeMessageThreshold", DEFAULT_LARGE_MESSAGE_THRESHOLD);
		this.largeMessageLatency = this.configProperties.getInteger("LargeMessageLatency", DEFAULT_LARGE_MESSAGE_LATENCY);

		this.registerKeyPairAlgorithm = this.configProperties.getProperty("RegisterKeyPairAlgorithm", DEFAULT_REGISTER_KEY_PAIR_ALGORITHM);
		this.registerKeyPairCipher = this.configProperties.getProperty("RegisterKeyPairCipher", DEFAULT_REGISTER_KEY_PAIR_CIPHER);
		this.payloadKeyPairAlgorithm = this.configProperties.getProperty("PayloadKeyPairAlgorithm", DEFAULT_PAYLOAD_ALGORITHM);
		this.payloadKeyPairCipher = this.configProperties.getProperty("PayloadKeyPairCipher", DEFAULT_PAYLOAD_PAIR_CIPHER);

		this.returningTrack2 = this.configProperties.getBoolean("EnableTrack2ForCardSwipe", false);
		this.fallbackToKeyEntry = this.configProperties.getBoolean("SwipeFallbackToKeyed", false);
		this.maxRetrySendDeviceCommand = this.configProperties.getInteger("MaxRetrySendDeviceCommand", 2);
		this.retrySendDeviceCommandDelay = this.configProperties.getInteger("RetrySendDeviceCommandDelay", 3000);

		this.displayQRCodeDoneButtonLabel = this.configProperties.getProperty("DisplayQRCodeDoneButtonLabel", "Done");
		this.signatureLineIndicator = this.configProperties.getProperty("SignatureLineIndicator", "x  ");
		this.merchantReceiptIndicator = this.configProperties.getProperty("MerchantReceiptIndicator", "MERCHANT COPY");
		this.customerReceiptIndicator = this.configProperties.getProperty("CustomerReceiptIndicator", "CUSTOMER COPY");
		this.limitGiftActionsToGift = this.configProperties.getBoolean("EnforceGiftTenderType", false);
		this.alternativePaymentsReceiptType = this.configProperties.getInteger("ReceiptAPMType", 0);
		this.allowManualEntry = this.configProperties.getBoolean("ManualEntry", false);
		this.addResponseFieldsToMiscData = this.configProperties.getProperty("AddResponseFieldsToMiscData", null);
		this.includeBankUserDataWithCardToken = this.configProperties.getBoolean("IncludeBankUserDataWithCardToken", true);
		this.fullPacketEncryption = this.configProperties.getBoolean("FullPacketEncryption", false);
	}

	/**
	 * invoiceNumber is what openNewSession requires; a command built without it cannot recover
	 * from a no-session result.
	 */
	public PointCommand(String argInvoiceNumber, RuntimeProperties argRuntimeProperties, EPSProperties argConfigProperties, CounterManager argCounterManager) {
		this(argRuntimeProperties, argConfigProperties, argCounterManager);
		this.invoiceNumber = argInvoiceNumber;
	}

	public void abort() {
		this.abort = true;
	}

	/**
	 * Records message only when no error message exists yet, so the first reason given is the one
	 * kept.
	 */
	public void abort(String message) {
		this.abort();
		if (Utils.isNullOrEmpty(this.getErrorMessage())) {
			this.setErrorMessage(message);
		}
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public abstract void buildRequest();

	public void clearAbort() {
		this.abort = false;
	}

	/**
	 * Falls back to ISO-8859-1 when the element has no "encoding" property or the lookup throws,
	 * then writes a clone with normalized text into a byte buffer and returns the bytes tagged
	 * with that encoding.
	 */
	public FormattedXML encodeXML(XMLElement xmlDoc) throws IOException, XMLException {
		String encoding = null;
		try {
			encoding = (String) xmlDoc.getProperty("encoding");
		} catch (Exception ex) {
		} finally {
			if (encoding == null) {
				encoding = DEFAULT_ENCODING;
			}
		}
		XMLElement copyDoc = xmlDoc.clone();
		XMLOutputter xmlOutputter = XMLFactory.createXMLOutputter();
		xmlOutputter.setTextMode(XMLOutputter.TextMode.NORMALIZE);
		xmlOutputter.setEncoding(encoding);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(output, encoding);
		xmlOutputter.output(copyDoc, outputStreamWriter);
		return new FormattedXML(output.toByteArray(), encoding);
	}

	public String getResponseText() {
		return responseText;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultText() {
		return resultText;
	}

	public boolean isAbort() {
		return abort;
	}

	public void setAbort(boolean abort) {
		this.abort = abort;
	}

	/**
	 * Reads resultCode, so it reflects only the latest parsed response.
	 */
	public boolean isInvalidCounter() {
		return resultCode == ResultCode.FIELD_ERROR_FIELD_IS_INVALID;
	}

	/**
	 * Accepts one or more digits only; null and "" return false and are logged.
	 */
	protected boolean isNumeric(String string) {
		boolean isNumeric = false;
		if ((string != null) && string.matches("\\d+")) {
			isNumeric = true;
		} else {
			log.debug("field: " + string + "must be numeric");
		}
		return isNumeric;
	}

	/**
	 * "1" or "2" sets the flag; "0", "", null or "abc" clear it and log a warning. The flag drives
	 * the alternative-payment branches of the receipt helpers.
	 */
	public void setAlternativePaymentMethod(String apmIndicator) {
		boolean apm = false;
		if (this.isNumeric(apmIndicator) && Integer.parseInt(apmIndicator) >= 1) {
			apm = true;
		} else {
			log.warn("alternativePaymentMethod conversion problem: " + apmIndicator);
		}
		this.alternativePaymentMethod = apm;
	}

	public boolean isAlternativePaymentMethod() {
		return alternativePaymentMethod;
	}

	/**
	 * Builds the request if none exists yet, wraps it in the encrypted envelope when needed, then
	 * writes it to portNumber on a new socket without reading any reply; any failure returns
	 * false.
	 */
	public boolean sendRequest() {
		if (this.requestDoc == null) {
			this.buildRequest();
		}

		if (this.isEncryptedMessage()) {
			try {
				// Logs the plaintext request before createEncryptionRequest replaces requestDoc
				// with the envelope.
				this.getXMLRequest("encrypting request\n");
			} catch (Exception e) {
				log.error("failed to get XML request (" + e.getMessage() + ")");
			}

			this.createEncryptionRequest();
		}

		try {
			return this.sendRequest(this.getXMLRequest("encrypting request\n"), this.terminalIP, this.portNumber);
		} catch (Exception e) {
			log.error("failed to send request", e);
			return false;
		}
	}

	/**
	 * counter counts only busy and no-session retries; with the default maxRetrySendDeviceCommand
	 * of 2, two busy replies in a row give counter 2 and end the loop, returning the second busy
	 * response. An exception is logged and the loop condition rechecked without counting it. The
	 * return value may still hold an earlier reply when no new one arrives.
	 */
	public XMLElement sendRequestGetResponse() {

		if (this.requestDoc == null) {
			this.buildRequest();
		}

		FormattedXML responseXML;
		int counter = 0;
		String message;
		do {
			try {
				if (this.isEncryptedMessage()) {
					try {
						this.getXMLRequest("encrypting request\n");
					} catch (Exception e) {
						log.error("failed to get XML request (" + e.getMessage() + ")");
					}

					this.createEncryptionRequest();
				}

				// An abort raised during encryption or by another thread becomes an exception so
				// the catch logs errorMessage; the loop condition then ends because isAbort is
				// true.
				if (this.isAbort()) {
					throw new Exception(this.errorMessage);
				}

				message = "sending request to PED: " + this.terminalIP + ":" + this.mainPortNumber + "\n";
				responseXML = this.sendRequestGetResponse(this.getXMLRequest(message), this.terminalIP, this.mainPortNumber);

				// null means timeout, socket error or an abort seen by the private send; the loop
				// ends without retrying.
				if (responseXML == null) {
					if (!this.abort) {
						log.warn("We did not receive any response from the PED.");
					}

					break;
				}

				log.info("response:\n" + FormattedXML.prettyPrint(responseXML.getText()));
				// parseResponse returns null on malformed XML, in which case analyseBaseResponse
				// is skipped and resultCode keeps its old value.
				this.responseDoc = this.parseResponse(responseXML);
				if (this.responseDoc != null) {
					this.responseRoot = this.responseDoc.getRootElement();

					// The reply is an envelope; decryptPayload replaces responseDoc and
					// responseRoot with the decrypted document so analyseBaseResponse reads the
					// inner fields.
					if (this.isEncryptedMessage()) {
						log.debug("obtaining payload from response");
						XMLElement payload = this.responseRoot.getChild("PAYLOAD");

						if (payload != null) {
							this.decryptPayload(payload.getText());

							if (this.isAbort()) {
								throw new Exception(this.errorMessage);
							}
						} else {
							log.error("no encrypted payload in response");
						}
					}

					this.analyseBaseResponse();
				}

				// 59002: device busy, 59004: no session open on the device
				if (this.resultCode == ResultCode.DEVICE_BUSY) {
					log.warn("Device is busy...");
					counter++;
					// Waits retrySendDeviceCommandDelay ms (default 3000) and rebuilds the request
					// before the next round.
					this.pause();
					this.buildRequest();
				} else {
					if (this.resultCode == ResultCode.ERROR_NO_SESSION) {
						log.info("ERROR NO SESSION - START SESSION");
						// openNewSession runs its own SessionStartCommand exchange; on success the
						// original request is rebuilt and resent.
						if (this.openNewSession()) {
							log.info("Able to open a new device session...");
							counter++;
							this.buildRequest();
						} else {
							log.error("Failed to open a new session. Restart EFTLink and the PIN entry device.");
							break;
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				log.error("failed to send request (" + e.getMessage() + ")");
			}
		} while (counter < this.maxRetrySendDeviceCommand && !this.isAbort());

		return this.responseDoc;
	}

	/**
	 * Encodes the current requestDoc root and logs it after message; throws if requestDoc is null.
	 */
	protected FormattedXML getXMLRequest(String message) throws Exception {

		FormattedXML requestXML = null;
		requestXML = encodeXML(this.requestDoc.getRootElement());
		log.info(message + FormattedXML.prettyPrint(requestXML.getText()));
		return requestXML;
	}

	/**
	 * Status, register-encryption and cancel commands are always sent in plaintext, even with
	 * FullPacketEncryption on.
	 */
	protected boolean isEncryptedMessage() {
		return fullPacketEncryption && !(this instanceof StatusCommand) && !(this instanceof RegisterEncryptionCommand) && !(this instanceof CancelCommand);
	}

	protected XMLElement addElement(XMLElement parent, String name) {
		return addElement(parent, name, null);
	}

	/**
	 * Returns null and logs instead of throwing when parent is null or name is null or empty; a
	 * null value leaves the new element without text.
	 */
	protected XMLElement addElement(XMLElement parent, String name, String value) {
		XMLElement element = null;

		if (parent != null && !Utils.isNullOrEmpty(name)) {
			element = XMLFactory.createXMLElement(name);
			parent.addChild(element);
			if (value != null) {
				element.setText(value);
			}
		} else {
			log.error("addElement(parent,name,value) - could not add name: " + name + " to parent");
		}

		return element;
	}

	/**
	 * The MAC is HMAC-SHA256 over the decimal text of the next counter, keyed by the stored MAC
	 * key and Base64 encoded; for counter 42 the signed bytes are those of "42". MAC_LABEL, MAC
	 * and COUNTER are appended even on failure, when MAC holds "error" and the command is aborted
	 * with the pairing message.
	 */
	protected void addMACAuthentication() {

		long counter = this.counterManager.getNextCounter();
		String mac = "error";

		try {

			byte[] macBytes = ("" + counter).getBytes("UTF-8");
			byte[] macKey = this.runtimeProperties.getMacKey();

			SecretKeySpec signingKey = new SecretKeySpec(macKey, "AES");

			// the key spec holds its own copy, so wipe this one
			for (int i = 0; i < macKey.length; i++) {
				macKey[i] = 0;
			}

			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(signingKey);

			byte[] counterMac = hmac.doFinal(macBytes);

			mac = DatatypeConverter.printBase64Binary(counterMac);
		} catch (Exception e) {
			log.error("failed to encode counter - " + e);
			log.error("hint - you may need to pair the terminal with the device using the admin menu");

			this.abort(Text.translate("TXT_PAIRING_ERROR"));
		}

		XMLElement request = this.requestDoc.getRootElement();

		this.addElement(request, "MAC_LABEL", this.runtimeProperties.getMacLabel());
		this.addElement(request, "MAC", mac);
		this.addElement(request, "COUNTER", "" + counter);
	}

	/**
	 * Null when the child is absent, otherwise the child's text.
	 */
	protected String getChildText(XMLElement el, String elName) {
		if (el.getChild(elName) == null) {
			return null;
		} else {
			return el.getChild(elName).getText();
		}
	}

	/**
	 * A missing RESULT_CODE gives parseInt a null and non-numeric text fails too; both only log,
	 * leaving resultCode unchanged.
	 */
	protected void analyseBaseResponse() {
		this.responseText = this.getChildText(this.responseRoot, "RESPONSE_TEXT");
		this.resultText = this.getChildText(this.responseRoot, "RESULT");

		try {
			this.resultCode = Integer.parseInt(this.getChildText(this.responseRoot, "RESULT_CODE"));
		} catch (Exception e) {
			log.warn("RESULT_CODE missing/invalid");
		}
	}

	/**
	 * Closes quietly, logging any IOException under ref; a null stream is ignored.
	 */
	protected void closeResource(InputStream resource, String ref) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
		}
	}

	/**
	 * Same handling as the InputStream overload, for output streams.
	 */
	protected void closeResource(OutputStream resource, String ref) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
		}
	}

	/**
	 * Starts a fresh UTF-8 document with an empty TRANSACTION root that subclasses fill through
	 * requestRoot.
	 */
	protected void initialiseXML() {
		this.requestDoc = XMLFactory.createXMLElement();
		this.requestDoc.setProperty("encoding", "UTF-8");
		this.requestRoot = XMLFactory.createXMLElement("TRANSACTION");
		this.requestDoc.setRootElement(this.requestRoot);
	}

	/**
	 * Builds ETRANSACTION with MAC_LABEL in clear and PAYLOAD holding the encrypted TRANSACTION,
	 * then makes it the new requestDoc. If encryption fails PAYLOAD gets null text and the abort
	 * flag is set, which sendRequestGetResponse checks before sending.
	 */
	private void createEncryptionRequest() {
		this.encryptedRequestRoot = XMLFactory.createXMLElement("ETRANSACTION");

		XMLElement element = XMLFactory.createXMLElement("MAC_LABEL");
		element.setText(this.runtimeProperties.getMacLabel());

		this.encryptedRequestRoot.addChild(element);

		element = XMLFactory.createXMLElement("PAYLOAD");
		element.setText(encryptPayload(this.requestDoc.getRootElement()));

		this.encryptedRequestRoot.addChild(element);
		this.requestDoc = XMLFactory.createXMLElement();
		this.requestDoc.setProperty("encoding", "UTF-8");
		this.requestDoc.setRootElement(this.encryptedRequestRoot);
	}

	/**
	 * Encodes the element, encrypts the bytes with the MAC key under payloadKeyPairCipher (default
	 * AES/CBC/PKCS5PADDING) and returns Base64 text; any failure, including a key length the
	 * algorithm rejects, returns null and aborts.
	 */
	protected String encryptPayload(XMLElement payload) {

		String encryptedPayload = null;

		byte[] macKey = this.runtimeProperties.getMacKey();

		try {
			FormattedXML formattedXML = this.encodeXML(payload);

			SecretKeySpec secretKey = new SecretKeySpec(macKey, this.payloadKeyPairAlgorithm);

			Cipher cipher = Cipher.getInstance(this.payloadKeyPairCipher);

			cipher.init(Cipher.ENCRYPT_MODE, secretKey, this.fullPacketEncryptionIV);

			encryptedPayload = Base64.getEncoder().encodeToString(cipher.doFinal(formattedXML.getBytes()));
		} catch (Exception e) {
			log.error("failed to encrypt payload");

			this.abort(Text.translate("TXT_PAYLOAD_ENCRYPTION_ERROR"));
		}

		return encryptedPayload;
	}

	/**
	 * Reverses encryptPayload: Base64 decode, decrypt with the same key and IV, then parse the
	 * result as the new response. An empty payload only logs, leaving responseRoot on the
	 * envelope; decrypt or parse failure aborts, and a decrypt exception also sets error code 9.
	 */
	protected void decryptPayload(String payload) {
		if (!Utils.isNullOrEmpty(payload)) {
			byte[] macKey = this.runtimeProperties.getMacKey();

			SecretKeySpec secretKey = new SecretKeySpec(macKey, this.payloadKeyPairAlgorithm);

			try {
				byte[] bytes = payload.getBytes("UTF-8");
				Cipher cipher = Cipher.getInstance(this.payloadKeyPairCipher);

				cipher.init(Cipher.DECRYPT_MODE, secretKey, this.fullPacketEncryptionIV);

				byte[] data = cipher.doFinal(Base64.getDecoder().decode(bytes));

				// doFinal yields an empty array when the ciphertext held nothing but padding.
				if (data == null || data.length <= 0) {
					log.error("no data in payload");
				} else {
					FormattedXML responseXML = new FormattedXML(data);

					this.responseDoc = this.parseResponse(responseXML);

					if (this.responseDoc != null) {
						this.responseRoot = this.responseDoc.getRootElement();

						log.info("successfully decrypted payload \n" + FormattedXML.prettyPrint(responseXML.getText()));
					} else {
						log.error("failed to decrypt payload");

						this.abort(Text.translate("TXT_PAYLOAD_ENCRYPTION_ERROR"));
					}
				}
			} catch (Exception e) {
				log.error("failed to decrypt payload");
				this.result.setErrorCode(9);

				this.abort(Text.translate("TXT_PAYLOAD_ENCRYPTION_ERROR"));
			}
		} else {
			log.error("no encrypted data within payload");
		}
	}

	/**
	 * Only "bmp" and "png", in any case, are written; the image goes to SigFile.<type> in the
	 * working directory, replacing any earlier one, and its canonical path is returned. Other
	 * types, bad Base64 or write errors return null, and a null mimeType throws
	 * NullPointerException.
	 */
	protected String unpackImageFile(String imageText, String mimeType) {
		String filePath = null;

		if (mimeType.equalsIgnoreCase("bmp") || mimeType.equalsIgnoreCase("png")) {
			File imageFile = new File("SigFile." + mimeType);
			FileOutputStream out = null;
			try {
				byte[] imageBuff = DatatypeConverter.parseBase64Binary(imageText);
				log.comms("image data " + mimeType, imageBuff);
				out = new FileOutputStream(imageFile);
				out.write(imageBuff);
				out.close();
				log.info(imageFile.getName() + " written");
				filePath = imageFile.getCanonicalPath();
			} catch (Exception e) {
				log.error("failed to parse image data", e);
			} finally {
				this.closeResource(out, imageFile.getName());
			}
		} else {
			log.error("unsupported image type <" + mimeType + ">");
		}

		return filePath;
	}

	/**
	 * Parses with the encoding carried by responseXML, strips unprefixed namespaces so callers
	 * find children by bare name, and records the encoding on the document. Any failure logs, sets
	 * error code 9 on result and returns null.
	 */
	XMLElement parseResponse(FormattedXML responseXML) {


		try {
			ByteArrayInputStream in = new ByteArrayInputStream(responseXML.getBytes());
			InputSource source = new InputSource(in);
			source.setEncoding(responseXML.getEncoding());
			log.debug("building document using " + source.getEncoding() + " encoding");
			XMLElement doc = XMLFactory.createXMLElement(source);

			clearDefaultNamespace(doc.getRootElement());

			doc.setProperty("encoding", responseXML.getEncoding());
			return doc;
		} catch (Exception ex) {
			log.error("parsing error", ex);
			this.result.setErrorCode(9);
			return null;
		}
	}

	/**
	 * Recurses through all descendants; elements whose namespace has a prefix keep it.
	 */
	@SuppressWarnings("unchecked")
	private void clearDefaultNamespace(XMLElement element) {
		if (element.getNamespace() != null && (element.getNamespace().getPrefix() == null || element.getNamespace().getPrefix().equals(""))) {
			element.setNamespace(null);
		}

		List<XMLElement> children = element.getChildren();
		Iterator<XMLElement> childIterator = children.iterator();
		while (childIterator.hasNext()) {
			clearDefaultNamespace(childIterator.next());
		}
	}

	/**
	 * Needs a non-empty invoiceNumber, otherwise returns false at once. Each attempt uses a fresh
	 * SessionStartCommand whose own exchange may retry too; only a busy result waits before the
	 * next try, and with the default of 2 there are at most two attempts.
	 */
	private boolean openNewSession() {
		int counter = 0;
		SessionStartCommand newSession = null;

		if (this.invoiceNumber != null && this.invoiceNumber.length() != 0) {
			do {
				newSession = new SessionStartCommand(invoiceNumber, this.runtimeProperties, this.configProperties, this.counterManager);
				newSession.buildRequest();

				log.info("Attempting to open a new device session...");
				newSession.sendRequestGetResponse();
				// a result code of -1 means the session was opened
				if (newSession.getResultCode() == ResultCode.OK) {
					return true;
				} else {
					if (newSession.getResultCode() == ResultCode.DEVICE_BUSY) {
						log.info("Device is busy when attempting to open a new device session...");
						this.pause();
					}
				}
				counter++;
			} while (counter < this.maxRetrySendDeviceCommand);
			log.error("Failed in opening a new device session with a result code: " + newSession.getResultCode());
		} else {
			log.warn("No invoice detected...");
		}
		return false;
	}

	/**
	 * An interrupt only ends the wait early and is swallowed.
	 */
	private void pause() {

		try {
			Thread.sleep(this.retrySendDeviceCommandDelay);
		} catch (java.lang.InterruptedException e) {

		}
	}

	/**
	 * Reads until the stream reports nothing available, sizing each read by available() or reading
	 * one blocking byte when that is zero, and appends each read to buffSoFar. Returns null if the
	 * stream ends before any byte. With defaults, a 500-byte reply ends as soon as available() is
	 * 0, while after 1500 bytes it sleeps 1000 ms and continues only if more has arrived.
	 */
	private byte[] readData(Socket socket) throws IOException {
		int bytesRead;
		int bytesSoFar = 0;
		byte[] buff;
		byte[] buffSoFar = null;
		byte[] temp;

		InputStream stream = socket.getInputStream();

		int available = stream.available();
		do {
			if (available == 0) {
				buff = new byte[1];
			} else {
				buff = new byte[available];
			}

			bytesRead = stream.read(buff);
			// A read of -1 at end of stream ends the loop and keeps what was gathered.
			if (!(bytesRead > 0)) {
				break;
			}
			if (buffSoFar == null) {
				buffSoFar = new byte[bytesRead];
			} else {
				temp = buffSoFar;
				buffSoFar = new byte[bytesSoFar + bytesRead];
				for (int i = 0; i < bytesSoFar; i++) {
					buffSoFar[i] = temp[i];
				}
			}
			for (int i = 0; i < bytesRead; i++) {
				buffSoFar[bytesSoFar + i] = buff[i];
			}
			bytesSoFar = bytesSoFar + bytesRead;

			available = stream.available();

			// large messages may arrive in chunks, so give the rest time to come in
			if ((available == 0) && (bytesSoFar > this.largeMessageThreshold)) {
				try {
					Thread.sleep(this.largeMessageLatency);
				} catch (java.lang.InterruptedException e) {
				}
				available = stream.available();
			}
		} while (available != 0);

		return buffSoFar;
	}

	/**
	 * Opens a new socket per request, writes the bytes and closes; no reply is read. The outer
	 * catch covers an exception thrown by the close in finally.
	 */
	private boolean sendRequest(FormattedXML requestXML, String argTerminalIP, int terminalPort) {
		Socket socket = null;
		try {
			try {
				socket = new Socket(argTerminalIP, terminalPort);
				writeData(socket, requestXML.getBytes());
				socket.close();
				socket = null;
				return true;
			} catch (Exception e) {
				log.error("comms error", e);
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e1) {
					}
				}
				return false;
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		} catch (Exception e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
			if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
				log.error("comms error", e);
			} else {
				log.error("comms error", e);
			}
			return false;
		}
	}

	/**
	 * Writes the request, starts a DataReader and sleeps on this thread until the reader
	 * interrupts it or the timeout passes. Returns null on timeout, socket error, or an abort
	 * noticed by a Cancellable command; the socket is closed on every path, which also ends a read
	 * still blocked in the reader.
	 */
	private FormattedXML sendRequestGetResponse(FormattedXML requestXML, String argTerminalIP, int terminalPort) {
		FormattedXML responseXML = null;
		Socket socket = null;
		try {

			try {

				socket = new Socket(argTerminalIP, terminalPort);
				this.writeData(socket, requestXML.getBytes());

				// Clears any pending interrupt on this thread so a stale one cannot end the coming
				// sleep before the reader signals.
				Thread.interrupted();

				// Only Cancellable commands honour abort here; others keep waiting.
				if (this.abort && this instanceof Cancellable) {
					log.info("Received an abort request after sending the command to the PED.");
					return responseXML;
				}

				DataReader dataReader = new DataReader(socket, Thread.currentThread());

				if (this.abort && this instanceof Cancellable) {
					log.info("Received an abort request while waiting for the response from the PED. Stopping the DataReader thread.");
					dataReader.stop();
					return responseXML;
				}

				// the DataReader interrupts this thread once the response has been read
				try {
					log.info("command thread " + Thread.currentThread().getId() + " waiting for response - timeout " + this.responseTimeout + "s");
					// Repeats a full timeout sleep only while isActiveConnection reports a payment
					// still in progress and no data has come; other commands sleep once.
					do {
						Thread.sleep(this.responseTimeout * 1000);
						log.debug("response - timeout " + this.responseTimeout + "s reached.");
					} while (this.isActiveConnection() && Utils.isNullOrEmpty(dataReader.getData()));
					// the status check may have taken the interrupt that announced the response
					if (Utils.isNullOrEmpty(dataReader.getData())) {
						log.error("timeout - no response from terminal");
					} else {
						responseXML = new FormattedXML(dataReader.getData());
					}
				} catch (InterruptedException e) {
					if (!Utils.isNullOrEmpty(dataReader.getData())) {
						log.info("{command thread " + Thread.currentThread().getId() + " interrupted - response received");
						responseXML = new FormattedXML(dataReader.getData());
					} else {
						log.warn("{command thread " + Thread.currentThread().getId() + " interrupted - no response received");
					}
				} finally {
					// Stops the reader on every path so the error from closing the socket is not
					// logged and does not interrupt this thread.
					dataReader.stop();
				}

			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
				log.error("comms error", e);
			} else {
				log.error("comms error", e);
			}
		}

		return responseXML;
	}

	/**
	 * Sends a StatusCommand over its own connection; true only for a PaymentCaptureCommand whose
	 * reported status is one of the five in-progress values. A non-numeric status leaves -1 and
	 * yields false.
	 */
	private boolean isActiveConnection() {
		boolean activeConnection = false;
		int status = -1;

		log.debug("Sending Status Request");
		StatusCommand statusCmd = new StatusCommand(this.runtimeProperties, this.configProperties, this.counterManager);
		statusCmd.sendRequestGetResponse();

		if (this.isNumeric(statusCmd.getStatus())) {
			status = Integer.parseInt(statusCmd.getStatus());
		}

		if (status != -1 && (this instanceof PaymentCaptureCommand)) {
			// device statuses that mean the payment is still in progress
			switch (status) {
			case StatusCommand.STATUS_RESPONSE_IN_SESSION_PAYMENT:
			case StatusCommand.STATUS_RESPONSE_POSTING_PAYMENT:
			case StatusCommand.STATUS_RESPONSE_POSTING_VOID:
			case StatusCommand.STATUS_RESPONSE_POSTING_REFUND:
			case StatusCommand.STATUS_RESPONSE_POSTING_GIFT:
				log.debug("Ped still processing so let's continue to wait.");
				activeConnection = true;
				break;
			default:
				break;
			}
		}

		return activeConnection;
	}

	/**
	 * The buffer is sized to the data, so the write goes straight to the socket stream without a
	 * flush; empty data throws IllegalArgumentException because the buffer size must be positive.
	 */
	private void writeData(Socket socket, byte[] data) throws IOException {
		log.comms("sending", data);
		BufferedOutputStream stream = new BufferedOutputStream(socket.getOutputStream(), data.length);
		stream.write(data);
	}

	/**
	 * True for a non-empty value; otherwise warns, naming elementName.
	 */
	protected boolean isPopulated(String value, String elementName) {
		boolean isPopulated = false;
		if (!Utils.isNullOrEmpty(value)) {
			isPopulated = true;
		} else {
			log.warn("invalid/missing " + elementName);
		}

		return isPopulated;
	}

	public String[] getCustomerReceipt() {
		return this.customerReceipt;
	}

	public void setCustomerReceipt(String[] customerReceipt) {
		this.customerReceipt = customerReceipt;
	}

	public String[] getMerchantReceipt() {
		return this.merchantReceipt;
	}

	public void setMerchantReceipt(String[] merchantReceipt) {
		this.merchantReceipt = merchantReceipt;
	}

	/**
	 * receiptData is set only when a customer copy is chosen or a fallback fills it.
	 */
	protected String[] getReceiptData() {
		return this.receiptData.getText();
	}

	/**
	 * Splits RECEIPT_DATA into customer and merchant copies, then fills gaps: a missing customer
	 * copy takes the merchant copy, and if both are missing both take the lines returned for the
	 * last RECEIPT; a missing merchant copy takes the customer copy. Nothing changes when
	 * RECEIPT_DATA is absent.
	 */
	@SuppressWarnings("unchecked")
	protected void setReceiptData() {

		XMLElement xmlReceiptData = this.responseRoot.getChild("RECEIPT_DATA");
		ArrayList<String> textLines = null;

		if (xmlReceiptData != null) {
			log.debug("processing RECEIPT_DATA from the response");

			List<XMLElement> receiptLines = xmlReceiptData.getChildren("RECEIPT");

			textLines = this.setReceiptData(receiptLines);

			if (this.customerReceipt == null) {
				log.warn("Could not find the customer receipt, maybe adjust the CustomerReceiptIndicator setting in pointus.properties. ");
				if (this.merchantReceipt != null) {
					log.warn("Will use the merchant receipt as the customer receipt");
					this.customerReceipt = this.merchantReceipt;
					this.receiptData.setText(this.merchantReceipt);
				} else if (textLines != null) {
					log.warn("Could not find both the customer and merchant receipt, maybe adjust the CustomerReceiptIndicator and MerchantReceiptIndicator settings in pointus.properties. ");
					this.customerReceipt = this.merchantReceipt = textLines.toArray(new String[textLines.size()]);
					this.receiptData.setText(this.customerReceipt);
				}
			} else {
				if (this.merchantReceipt == null) {
					log.warn("Could not find the merchant receipt, maybe adjust the MerchantReceiptIndicator setting in pointus.properties. ");
					if (this.customerReceipt != null) {
						log.warn("Will use the customer receipt as the merchant receipt");
						this.merchantReceipt = this.customerReceipt;
					} else {
						this.merchantReceipt = textLines.toArray(new String[textLines.size()]);
					}
				}
			}

		} else {
			log.warn("No RECEIPT_DATA from the response");
		}
	}

	public EPSResult getResult() {
		return this.result;
	}

	/**
	 * A RECEIPT with a line whose trimmed, upper-cased text contains customerReceiptIndicator is
	 * the customer copy, else one containing merchantReceiptIndicator is the merchant copy;
	 * customer wins if both appear. Indicators are matched against upper-case text, so lower-case
	 * settings never match. Returns the list built for the last RECEIPT processed, matched or not.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<String> setReceiptData(List<XMLElement> receiptLines) {
		ArrayList<String> textLines = null;
		if (receiptLines != null) {
			for (XMLElement element : receiptLines) {
				boolean isCustomerReceipt;
				boolean isMerchantReceipt;
				List<XMLElement> textLineList = element.getChildren("TEXTLINE");
				if (textLineList != null) {
					isCustomerReceipt = isMerchantReceipt = false;
					textLines = new ArrayList<String>();
					for (XMLElement line : textLineList) {
						textLines.add(line.getText());
						if (line.getText().trim().toUpperCase(Locale.ENGLISH).contains(this.customerReceiptIndicator)) {
							isCustomerReceipt = true;
						} else {
							if (line.getText().trim().toUpperCase(Locale.ENGLISH).contains(this.merchantReceiptIndicator)) {
								isMerchantReceipt = true;
								continue;
							}
						}
					}
					// With alternativePaymentsReceiptType 1 the device lines are replaced by the
					// CP_CUST_RECEIPT_DATA lines, with 2 those lines are appended, and other
					// values keep the device lines alone.
					if (isCustomerReceipt) {
						if (this.isAlternativePaymentMethod() && this.alternativePaymentsReceiptType == 1) {
							textLines.clear();
							textLines = this.setReceiptData(textLines, "CP_CUST_RECEIPT_DATA");
						} else {
							if (this.isAlternativePaymentMethod() && this.alternativePaymentsReceiptType == 2) {
								textLines = this.setReceiptData(textLines, "CP_CUST_RECEIPT_DATA");
							}
						}
						this.customerReceipt = textLines.toArray(new String[textLines.size()]);
						this.receiptData.setText(this.customerReceipt);
						continue;
					}
					if (!isMerchantReceipt) {
						continue;
					}
					// Same choice as for the customer copy, using CP_MERCH_RECEIPT_DATA.
					if (this.isAlternativePaymentMethod() && this.alternativePaymentsReceiptType == 1) {
						textLines.clear();
						textLines = this.setReceiptData(textLines, "CP_MERCH_RECEIPT_DATA");
					} else {
						if (this.isAlternativePaymentMethod() && this.alternativePaymentsReceiptType == 2) {
							textLines = this.setReceiptData(textLines, "CP_MERCH_RECEIPT_DATA");
						}
					}
					this.merchantReceipt = textLines.toArray(new String[textLines.size()]);
					continue;
				}
				log.warn("Got a RECEIPT element but with no TEXTLINE");
			}
		} else {
			log.warn("No RECEIPT from the response");
		}
		return textLines;
	}

	/**
	 * Takes CPAPP_1 children from the first parent element, CPAPP_2 from the second and so on; two
	 * CP_CUST_RECEIPT_DATA blocks give the first's CPAPP_1 lines followed by the second's CPAPP_2
	 * lines. Adds nothing when no parent element exists.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<String> setReceiptData(ArrayList<String> textLines, String parent) {
		List<XMLElement> cpReceiptData = this.responseRoot.getChildren(parent);
		if (cpReceiptData != null && !cpReceiptData.isEmpty()) {
			int n = 1;
			for (XMLElement app : cpReceiptData) {
				List<XMLElement> additionalReceiptData = app.getChildren("CPAPP_" + n);
				for (XMLElement line : additionalReceiptData) {
					textLines.add(line.getText());
				}
				n++;
			}
		}
		return textLines;
	}

	/**
	 * Reads one reply on its own thread, started from the constructor, and wakes the waiting
	 * command thread by interrupting it.
	 */
	private class DataReader implements Runnable {

		private Thread dataReaderThread;
		private final Thread callingThread;
		private final Socket socket;
		private byte[] data;
		/**
		 * Set by stop() so the exception caused by closing the socket counts as expected rather
		 * than reported.
		 */
		private boolean terminated = false;

		private DataReader(Socket socket, Thread callingThread) {
			super();
			this.socket = socket;
			this.callingThread = callingThread;
			this.start();
		}

		@Override
		public void run() {
			try
			{
				log.debug("waiting for data on " + socketID(socket));
				// readData returns null if the stream closes with no bytes; the length access then
				// throws and is handled as a socket error.
				this.data = readData(this.socket);
				log.debug("data received " + this.data.length + " bytes ");
				log.comms("data:", this.data);
				this.callingThread.interrupt();
			} catch (Exception e) {
				if (!terminated)
				{
					log.error("socket error - " + e);
					callingThread.interrupt();
				}
			}
		}

		private byte[] getData() {
			return this.data;
		}

		private void start() {
			log.info("starting DataReader on " + socketID(this.socket));
			this.dataReaderThread = new Thread(this);
			this.dataReaderThread.start();
		}

		/**
		 * Interrupting does not unblock a plain socket read; the read ends when the caller closes
		 * the socket, and terminated keeps that from being logged or interrupting the caller.
		 */
		private void stop() {
			log.debug("stopping DataReader on " + socketID(this.socket));
			terminated = true;
			dataReaderThread.interrupt();
		}

	}

}
