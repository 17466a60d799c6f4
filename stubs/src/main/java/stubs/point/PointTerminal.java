/*
 * PointTerminal: a plain stand-in for the Verifone Point card terminal (not a rebuild of it), so that the
 * PointUS core can be run and tested without a device. It answers the XML-over-TCP commands the core sends
 * on 127.0.0.1 only, and keeps all its state in memory.
 *
 * Start:  java -cp target/pointuscore.jar stubs.point.PointTerminal [port [secondaryPort]]   (5015 and 5016)
 *
 * Console: lines starting "PED> " are what the terminal screen shows. A line ending in "?" asks the customer
 * (or the person pairing) for one line of input:
 *   card:      PAN [MMYY] [chip|swipe|tap|keyed] [pin|sign|paper|none] [referral|noanswer|badread]
 *              an empty line means "4111111111111111 1230 chip pin"
 *   others:    the entry code, an answer, an e-mail address, a number, a 1-based choice, a name to sign
 *   cancel     the customer cancels whatever is asked
 * At an idle console "offline" and "online" switch store-and-forward mode. Any other line typed while
 * nothing is asked is kept for the next question. When the input ends, every further question is cancelled;
 * a question is also dropped when the POS closes the connection it waits on (the POS gave up waiting).
 * Stand-in acquirer: approves when the PAN passes the Luhn check and MMYY is not past, else declines.
 */
package stubs.point;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

import valrorel.eft.opi.messages.OPIParser;

public class PointTerminal implements Closeable {

	private static final String DEFAULT_CARD = "4111111111111111 1230 chip pin";
	private static final String CARD_QUESTION = "Card: PAN [MMYY] [chip|swipe|tap|keyed] [pin|sign|paper|none]"
			+ " [referral|noanswer|badread], empty line for " + DEFAULT_CARD + ", or cancel?";
	private static final Map<String, String> ENTRY_MODES = Map.of("chip", "CHIP READ", "swipe", "SWIPED", "tap",
			"CONTACTLESS", "keyed", "KEYED");
	private static final Set<String> CVMS = Set.of("pin", "sign", "paper", "none");
	private static final Set<String> SPECIALS = Set.of("referral", "noanswer", "badread");
	private static final Set<String> GIFT_COMMANDS = Set.of("ACTIVATE", "ADD_VALUE", "BALANCE", "DEACTIVATE", "GIFT_CLOSE");
	private static final Set<String> AMOUNT_COMMANDS = Set.of("CAPTURE", "AUTH", "CREDIT", "ACTIVATE", "ADD_VALUE");
	private static final Map<String, String> LABELS = Map.of("CAPTURE", "SALE", "AUTH", "PRE-AUTH", "CREDIT", "REFUND",
			"VOID", "VOID", "TOKEN_QUERY", "CARD TOKEN", "ACTIVATE", "GIFT ACTIVATE", "ADD_VALUE", "GIFT ADD VALUE",
			"BALANCE", "GIFT BALANCE", "DEACTIVATE", "GIFT DEACTIVATE", "GIFT_CLOSE", "GIFT CLOSE");
	private static final Map<String, String> GIFT_TEXTS = Map.of("ACTIVATE", "CARD ACTIVATED", "ADD_VALUE", "VALUE ADDED",
			"BALANCE", "BALANCE", "DEACTIVATE", "CARD DEACTIVATED", "GIFT_CLOSE", "CARD CLOSED");
	private static final Map<Integer, String> STATES = Map.of(10, "IDLE", 11, "IN SESSION", 12, "SHOWING LINE ITEMS",
			13, "WAITING FOR CARD", 18, "WAITING FOR REFUND CARD", 20, "WAITING FOR GIFT CARD", 22, "PAIRING");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final int INVALID_FIELD = 59043, NO_FIELD = 59045;

	/** The card as the customer presented it. */
	private record Card(String pan, String mmyy, String entry, String cvm, String special) {
	}

	/** A payment transaction: what was asked, the card, and the answer the terminal gave. */
	private static final class Tx {
		final String command;
		final int ctroutd;
		final Card card;
		final Element answer;
		final BigDecimal giftChange;
		boolean voided;
		int safNum;
		String safStatus;

		Tx(String command, int ctroutd, Card card, Element answer, BigDecimal giftChange) {
			this.command = command;
			this.ctroutd = ctroutd;
			this.card = card;
			this.answer = answer;
			this.giftChange = giftChange;
		}

		String field(String name) {
			String value = "COMMAND".equals(name) ? command : answer.getChildText(name);
			return value == null ? "" : value;
		}
	}

	/** A question ended without an answer: by the customer ("cancel") or by the POS (CANCEL). */
	private static final class Cancel extends Exception {
		private static final long serialVersionUID = 1L;
		final boolean byPos;

		Cancel(boolean byPos) {
			super(null, null, false, false);
			this.byPos = byPos;
		}
	}

	private final int port;
	private final int secondaryPort;
	private final BufferedReader in;
	private final PrintStream out;
	private final SecureRandom random = new SecureRandom();
	private ServerSocket primarySocket;
	private ServerSocket secondarySocket;
	private volatile boolean closed;
	private Thread primaryAcceptor;
	private Thread secondaryAcceptor;

	// console: one reader thread; a waiting question takes lines from the queue
	private final Object console = new Object();
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private volatile int waiting;
	private volatile boolean posCancel;
	private volatile boolean inputEnded;
	private final ThreadLocal<Socket> connection = new ThreadLocal<>();

	// terminal state
	private final AtomicBoolean busy = new AtomicBoolean();
	private final Map<String, byte[]> keys = new HashMap<>();
	private final Map<String, Long> counters = new HashMap<>();
	private int nextLabel = 1;
	private volatile String invoice;
	private final Map<Long, Map<String, String>> lineItems = new TreeMap<>();
	private final List<Tx> batch = new ArrayList<>();
	private volatile Tx lastTransaction;
	private final Map<String, BigDecimal> giftBalances = new HashMap<>();
	private final Map<String, Card> tokens = new HashMap<>();
	private final List<Tx> saf = new ArrayList<>();
	private int nextSafNum = 1;
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private int nextCtroutd = 1;
	private volatile boolean offline;
	private LocalDateTime lastStamp;

	public PointTerminal(int port, int secondaryPort, Reader in, PrintStream out) {
		this.port = port;
		this.secondaryPort = secondaryPort;
		this.in = new BufferedReader(in);
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5015;
		int secondaryPort = args.length > 1 ? Integer.parseInt(args[1]) : 5016;
		new PointTerminal(port, secondaryPort, new InputStreamReader(System.in), System.out).start();
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException {
		// Only connections from this machine are accepted here, unlike a real terminal, which
		// listens on its network address so that a POS on another machine can reach it.
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		primarySocket = bind(loopback, port);
		secondarySocket = bind(loopback, secondaryPort);
		primaryAcceptor = daemon("point-primary", () -> accept(primarySocket, false));
		secondaryAcceptor = daemon("point-secondary", () -> accept(secondarySocket, true));
		daemon("point-console", this::readConsole);
		show("Point stand-in ready on 127.0.0.1:" + port + ", status and cancel on " + secondaryPort);
	}

	public void stop() {
		close();
	}

	@Override
	public void close() {
		closed = true;
		for (ServerSocket socket : new ServerSocket[] { primarySocket, secondarySocket }) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// closing anyway
			}
		}
		// a listening socket is released only once its blocked accept wakes up: closed means nothing connects any more
		for (Thread acceptor : new Thread[] { primaryAcceptor, secondaryAcceptor }) {
			try {
				if (acceptor != null) {
					acceptor.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// ---- transport: one request per connection, the whole answer in one write ----

	private static ServerSocket bind(InetAddress address, int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(address, port), 50);
		return socket;
	}

	private static Thread daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void accept(ServerSocket server, boolean secondary) {
		while (!closed) {
			try {
				Socket socket = server.accept();
				daemon("point-connection", () -> serve(socket, secondary));
			} catch (IOException e) {
				if (closed) {
					return;
				}
			}
		}
	}

	private void serve(Socket socket, boolean secondary) {
		try (socket) {
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(30000);
			InputStream input = socket.getInputStream();
			byte[] request = readRequest(input);
			if (request == null) {
				return;
			}
			connection.set(socket);
			byte[] answer = answer(request, secondary);
			if (answer != null) {
				OutputStream output = socket.getOutputStream();
				output.write(answer);
				output.flush();
			}
			while (input.available() > 0 && input.skip(input.available()) > 0) {
				// drop anything after the request, so that closing does not reset the connection
			}
		} catch (IOException e) {
			// the POS went away; nothing to answer
		}
	}

	private static byte[] readRequest(InputStream input) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = input.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
			String text = buffer.toString(StandardCharsets.ISO_8859_1);
			if (text.contains("</TRANSACTION>") || text.contains("</ETRANSACTION>")) {
				break;
			}
		}
		return buffer.size() == 0 ? null : buffer.toByteArray();
	}

	/** Parses, decrypts an ETRANSACTION, handles the command and encodes the answer; null for no answer. */
	private byte[] answer(byte[] raw, boolean secondary) {
		byte[] key = null;
		Element response;
		try {
			Element request = parse(raw);
			if ("ETRANSACTION".equals(request.getName())) {
				key = keyOf(request.getChildText("MAC_LABEL"));
				if (key == null) {
					return bytes(error(INVALID_FIELD, "INVALID MAC LABEL"));
				}
				try {
					request = parse(aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(request.getChildText("PAYLOAD"))));
				} catch (Exception e) {
					return bytes(error(INVALID_FIELD, "PAYLOAD CANNOT BE DECRYPTED"));
				}
			}
			response = secondary ? secondary(request) : primary(request);
		} catch (Exception e) {
			response = error(NO_FIELD, "INVALID REQUEST " + e.getMessage());
		}
		if (response == null) {
			return null;
		}
		if (key == null) {
			return bytes(response);
		}
		try {
			Element outer = new Element("RESPONSE");
			outer.addContent(new Element("PAYLOAD").setText(Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, bytes(response)))));
			return bytes(outer);
		} catch (GeneralSecurityException e) {
			return bytes(error(INVALID_FIELD, "PAYLOAD CANNOT BE ENCRYPTED"));
		}
	}

	private static Element parse(byte[] raw) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		InputSource source = new InputSource(new ByteArrayInputStream(raw));
		if (!new String(raw, 0, Math.min(5, raw.length), StandardCharsets.ISO_8859_1).startsWith("<?xml")) {
			source.setEncoding("ISO-8859-1");
		}
		return builder.build(source).detachRootElement();
	}

	private static byte[] bytes(Element element) {
		Format format = Format.getRawFormat().setEncoding("US-ASCII").setOmitDeclaration(true);
		return new XMLOutputter(format).outputString(element).getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	// ---- dispatch ----

	private Element primary(Element request) {
		if (!busy.compareAndSet(false, true)) {
			return error(59002, "DEVICE BUSY");
		}
		try {
			return dispatch(request);
		} catch (Cancel cancel) {
			show(cancel.byPos ? "Cancelled by the POS" : "Cancelled by the customer");
			return cancel.byPos ? response("CANCELLED", 59001, "CANCELLED BY POS")
					: response("USER CANCELED", 59001, "CANCELLED BY CUSTOMER");
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return error(NO_FIELD, "INVALID FIELD " + e.getMessage());
		} finally {
			busy.set(false);
		}
	}

	private Element dispatch(Element request) throws Cancel, GeneralSecurityException {
		String function = request.getChildText("FUNCTION_TYPE");
		String command = request.getChildText("COMMAND");
		switch (function + "/" + command) {
		case "SECURITY/REGISTER":
			return register(request, false);
		case "SECURITY/REGISTER_ENCRYPTION":
			return register(request, true);
		case "SECURITY/UNREGISTER":
			return unregister(request.getChildText("MAC_LABEL"));
		case "ADMIN/GET_COUNTER":
			return getCounter(request.getChildText("MAC_LABEL"));
		default:
			break;
		}
		Element refused = checkMac(request);
		if (refused != null) {
			return refused;
		}
		if ((("PAYMENT".equals(function) && !"TOKEN_QUERY".equals(command)) || "LINE_ITEM".equals(function)) && invoice == null) {
			return error(59004, "NO SESSION");
		}
		switch (String.valueOf(function)) {
		case "SECURITY":
			return "TEST_MAC".equals(command) ? ok("MAC VERIFIED") : unsupported(function, command);
		case "SESSION":
			return session(command, request);
		case "PAYMENT":
			return "VOID".equals(command) ? voidTransaction(request) : payment(command, request);
		case "LINE_ITEM":
			return lineItem(command, request);
		case "DEVICE":
			return device(command, request);
		case "REPORT":
			return "LAST_TRAN".equals(command) ? lastTransaction()
					: "DAYSUMMARY".equals(command) ? daySummary(request) : unsupported(function, command);
		case "BATCH":
			return "SETTLE".equals(command) ? settle() : unsupported(function, command);
		case "SAF":
			return "QUERY".equals(command) ? safQuery() : "REMOVE".equals(command) ? safRemove(request) : unsupported(function, command);
		default:
			return unsupported(function, command);
		}
	}

	private Element secondary(Element request) {
		String command = request.getChildText("COMMAND");
		if (!"SECONDARYPORT".equals(request.getChildText("FUNCTION_TYPE"))) {
			return unsupported(request.getChildText("FUNCTION_TYPE"), command);
		}
		Element refused = checkMac(request);
		if (refused != null) {
			return refused;
		}
		if ("STATUS".equals(command)) {
			int state = waiting != 0 ? waiting : invoice == null ? 10 : lineItemsShown() ? 12 : 11;
			return add(ok(STATES.getOrDefault(state, "CAPTURING")), "SECONDARY_DATA", String.valueOf(state));
		}
		if ("CANCEL".equals(command)) {
			boolean cancelled;
			synchronized (console) {
				cancelled = waiting != 0;
				posCancel = cancelled;
			}
			return cancelled ? ok("CANCEL REQUESTED") : error(NO_FIELD, "NOTHING TO CANCEL");
		}
		return unsupported("SECONDARYPORT", command);
	}

	// ---- security ----

	private synchronized byte[] keyOf(String label) {
		return label == null ? null : keys.get(label);
	}

	private synchronized Element checkMac(Element request) {
		String label = request.getChildText("MAC_LABEL");
		String mac = request.getChildText("MAC");
		String counter = request.getChildText("COUNTER");
		byte[] key = keyOf(label);
		if (key == null) {
			return error(INVALID_FIELD, "INVALID MAC LABEL");
		}
		if (mac == null || counter == null || !counter.trim().matches("\\d{1,18}")) {
			return error(INVALID_FIELD, "MAC OR COUNTER MISSING");
		}
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(key, "HmacSHA256"));
			String expected = Base64.getEncoder().encodeToString(hmac.doFinal(counter.trim().getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(mac.trim())) {
				return error(INVALID_FIELD, "INVALID MAC");
			}
		} catch (GeneralSecurityException e) {
			return error(INVALID_FIELD, "INVALID MAC");
		}
		long value = Long.parseLong(counter.trim());
		if (value <= counters.get(label)) {
			return error(INVALID_FIELD, "INVALID TRAN COUNTER");
		}
		counters.put(label, value);
		return null;
	}

	private Element register(Element request, boolean encryption) throws Cancel, GeneralSecurityException {
		PublicKey posKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(need(request, "KEY"))));
		show("Pairing request from the POS");
		String code = ask(22, "Entry code shown on the POS?");
		if (!encryption && !code.equals(request.getChildText("ENTRY_CODE"))) {
			show("Wrong entry code, not paired");
			return error(INVALID_FIELD, "ENTRY CODE MISMATCH");
		}
		byte[] key = new byte[16];
		random.nextBytes(key);
		String label;
		synchronized (this) {
			label = "P_" + nextLabel++;
			keys.put(label, key);
			counters.put(label, 0L);
		}
		Element response = add(ok("REGISTERED " + label), "MAC_LABEL", label);
		if (encryption) {
			add(response, "TERMINAL_KEY", rsa(posKey, key));
			add(response, "ENTRY_CODE", rsa(posKey, code.toUpperCase().getBytes(StandardCharsets.US_ASCII)));
		} else {
			add(response, "MAC_KEY", rsa(posKey, key));
		}
		show("Paired with the POS as " + label);
		return response;
	}

	private static String rsa(PublicKey key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data));
	}

	private synchronized Element unregister(String label) {
		if (label == null || keys.remove(label) == null) {
			return error(INVALID_FIELD, "INVALID MAC LABEL");
		}
		counters.remove(label);
		show("Unpaired " + label);
		return ok("UNREGISTERED " + label);
	}

	private synchronized Element getCounter(String label) {
		if (label == null || !counters.containsKey(label)) {
			return error(INVALID_FIELD, "INVALID MAC LABEL");
		}
		return add(ok("COUNTER"), "COUNTER", String.valueOf(counters.get(label)));
	}

	// ---- session and line items ----

	private Element session(String command, Element request) {
		if ("START".equals(command)) {
			if (invoice != null) {
				return error(59003, "SESSION ALREADY OPEN");
			}
			String number = request.getChildText("INVOICE");
			invoice = number == null ? "" : number.trim();
			show("Welcome - invoice " + invoice);
			return ok("SESSION STARTED");
		}
		if ("FINISH".equals(command)) {
			if (invoice == null) {
				return error(59004, "NO SESSION");
			}
			synchronized (lineItems) {
				lineItems.clear();
			}
			show("Session " + invoice + " closed");
			invoice = null;
			return ok("SESSION FINISHED");
		}
		return unsupported("SESSION", command);
	}

	private boolean lineItemsShown() {
		synchronized (lineItems) {
			return !lineItems.isEmpty();
		}
	}

	private Element lineItem(String command, Element request) {
		Element items = request.getChild("LINE_ITEMS");
		List<Element> entries = items == null ? new ArrayList<>() : items.getChildren();
		synchronized (lineItems) {
			switch (command) {
			case "ADD":
				for (Element entry : entries) {
					Map<String, String> fields = new LinkedHashMap<>();
					for (Element field : entry.getChildren()) {
						fields.put(field.getName(), field.getTextTrim());
					}
					lineItems.put(Long.parseLong(need(entry, "LINE_ITEM_ID")), fields);
					show(itemLine(fields));
				}
				break;
			case "REMOVE":
				List<String> ids = new ArrayList<>();
				if (request.getChild("LINE_ITEM_ID") != null) {
					ids.add(request.getChildTextTrim("LINE_ITEM_ID"));
				}
				entries.forEach(entry -> ids.add(need(entry, "LINE_ITEM_ID")));
				for (String id : ids) {
					if (lineItems.remove(Long.parseLong(id)) == null) {
						return error(NO_FIELD, "LINE ITEM " + id + " NOT FOUND");
					}
					show("Removed line " + id);
				}
				break;
			case "REMOVEALL":
				lineItems.clear();
				show("All lines removed");
				return ok("ALL LINE ITEMS REMOVED");
			case "OVERRIDE":
				for (Element entry : entries) {
					String id = need(entry, "LINE_ITEM_ID");
					Map<String, String> fields = lineItems.get(Long.parseLong(id));
					if (fields == null) {
						return error(NO_FIELD, "LINE ITEM " + id + " NOT FOUND");
					}
					entry.getChildren().forEach(field -> fields.put(field.getName(), field.getTextTrim()));
					show(itemLine(fields));
				}
				break;
			default:
				return unsupported("LINE_ITEM", command);
			}
		}
		show("Total " + request.getChildTextTrim("RUNNING_TRANS_AMOUNT") + " tax " + request.getChildTextTrim("RUNNING_TAX_AMOUNT"));
		return ok("LINE ITEMS UPDATED");
	}

	private static String itemLine(Map<String, String> fields) {
		StringBuilder line = new StringBuilder(fields.get("LINE_ITEM_ID"));
		if (!fields.getOrDefault("DESCRIPTION", "").isEmpty()) {
			line.append(' ').append(fields.get("DESCRIPTION"));
		}
		if (fields.containsKey("QUANTITY") && fields.containsKey("UNIT_PRICE")) {
			line.append(' ').append(fields.get("QUANTITY")).append(" x ").append(fields.get("UNIT_PRICE"));
		}
		if (fields.containsKey("EXTENDED_PRICE")) {
			line.append(" = ").append(fields.get("EXTENDED_PRICE"));
		}
		if (fields.containsKey("OFFER_AMOUNT")) {
			line.append(" -").append(fields.get("OFFER_AMOUNT"));
		}
		return line.toString();
	}

	// ---- payments ----

	private Element payment(String command, Element request) throws Cancel {
		if (!LABELS.containsKey(command)) {
			return unsupported("PAYMENT", command);
		}
		boolean svc = GIFT_COMMANDS.contains(command);
		BigDecimal amount = AMOUNT_COMMANDS.contains(command) ? new BigDecimal(need(request, "TRANS_AMOUNT")) : null;
		String types = request.getChildText("PAYMENT_TYPE") != null ? request.getChildText("PAYMENT_TYPE") : request.getChildText("PAYMENT_TYPES");
		boolean manual = "TRUE".equalsIgnoreCase(request.getChildTextTrim("MANUAL_ENTRY"));
		String what = LABELS.get(command) + (amount == null ? "" : " " + money(amount));
		String token = request.getChildTextTrim("CARD_TOKEN");
		Card card = null;
		if (("CAPTURE".equals(command) || "CREDIT".equals(command)) && token != null && !token.isEmpty()) {
			synchronized (this) {
				card = tokens.get(token);
			}
			if (card == null) {
				show(what + " - unknown card token");
				return transaction(command, request, null, amount, types, false);
			}
			card = new Card(card.pan(), card.mmyy(), "keyed", "none", "");
			show(what + " - stored card " + mask(card.pan()));
		} else {
			Tx original = find(request.getChildText("CTROUTD"));
			if (original != null && ("CREDIT".equals(command) || ("CAPTURE".equals(command) && "AUTH".equals(original.command)))) {
				card = new Card(original.card.pan(), original.card.mmyy(), "keyed", "none", "");
				show(what + " - card of transaction " + original.ctroutd + " " + mask(card.pan()));
			}
		}
		if (card == null) {
			show(what + " - insert, swipe or tap card");
			card = askCard(svc ? 20 : "CREDIT".equals(command) ? 18 : 13);
			if ("badread".equals(card.special())) {
				if (!manual) {
					show("Card read error");
					return response("FAILED", 59007, "CARD READ ERROR");
				}
				card = new Card(card.pan(), card.mmyy(), "keyed", card.cvm(), "");
			}
		}
		boolean gift = svc || ("CAPTURE".equals(command) && isGift(types, card.pan()));
		String authCode = request.getChildTextTrim("AUTH_CODE");
		if ("referral".equals(card.special()) && (authCode == null || authCode.isEmpty())) {
			show("Call for authorisation");
			return add(response("REFERRAL", 59074, "CALL FOR AUTHORIZATION"), "PAYMENT_TYPE", paymentType(types, gift));
		}
		Element answer = transaction(command, request, card, amount, types, gift);
		if ("noanswer".equals(card.special())) {
			show("Connection to the POS lost - no answer sent");
			return null;
		}
		return answer;
	}

	private synchronized boolean isGift(String types, String pan) {
		return "GIFT".equals(types) || ((types == null || types.contains("GIFT")) && giftBalances.containsKey(pan));
	}

	/** Decides, changes balances, records and answers a card transaction (card null: unknown token). */
	private Element transaction(String command, Element request, Card card, BigDecimal amount, String types, boolean gift) {
		boolean stored = card != null && offline && !gift && !"TOKEN_QUERY".equals(command);
		String reason = card == null ? "UNKNOWN CARD TOKEN" : stored ? null : acquirer(card);
		BigDecimal approved = amount, due = null, cashback = null, balance = null, change = null;
		synchronized (this) {
			if (reason == null && gift) {
				balance = giftBalances.get(card.pan());
				if ("ACTIVATE".equals(command) ? balance != null : balance == null) {
					reason = balance != null ? "CARD ALREADY ACTIVE" : "UNKNOWN OR CLOSED GIFT CARD";
				} else if ("CAPTURE".equals(command) && balance.signum() <= 0) {
					reason = "INSUFFICIENT FUNDS";
				}
			}
			if (reason == null && gift) {
				switch (command) {
				case "ACTIVATE":
				case "ADD_VALUE":
					change = amount;
					break;
				case "CAPTURE":
					approved = amount.min(balance);
					due = amount.subtract(approved).signum() > 0 ? amount.subtract(approved) : null;
					change = approved.negate();
					break;
				case "DEACTIVATE":
				case "GIFT_CLOSE":
					cashback = balance;
					change = balance.negate();
					break;
				default:
					change = BigDecimal.ZERO;
				}
				balance = balance == null ? change : balance.add(change);
				if (cashback != null) {
					giftBalances.remove(card.pan());
				} else {
					giftBalances.put(card.pan(), balance);
				}
			}
		}
		boolean ok = reason == null;
		String authCode = request.getChildTextTrim("AUTH_CODE");
		Element answer = ok ? response("CAPTURE".equals(command) ? "CAPTURED" : "APPROVED",
				GIFT_COMMANDS.contains(command) ? 10 : "CAPTURE".equals(command) ? 4 : 5, "")
				: response("DECLINED", 6, reason);
		String type = paymentType(types, gift);
		if ("TOKEN_QUERY".equals(command)) {
			add(answer, "TERMID", terminalId());
			cardFields(answer, card, type, false);
			answer.getChild("RESPONSE_TEXT").setText(ok ? "TOKEN CREATED" : reason);
			show((ok ? "Token " + answer.getChildText("CARD_TOKEN") : "DECLINED " + reason));
			return answer;
		}
		int ctroutd = nextCtroutd();
		if (ok && (authCode == null || authCode.isEmpty())) {
			// The approval code is made up here from a hash of the PAN, the amount and the
			// reference, so the same inputs give the same six digits. On a real terminal the code
			// comes back from the card issuer.
			authCode = String.format("%06d", Math.floorMod((card.pan() + amount + ctroutd).hashCode(), 1000000));
		}
		if (ok) {
			answer.getChild("RESPONSE_TEXT").setText(GIFT_COMMANDS.contains(command) ? GIFT_TEXTS.get(command)
					: (due != null ? "PARTIAL APPROVAL " : "APPROVAL ") + authCode);
		}
		String[] stamp = stamp();
		add(answer, "TERMID", terminalId());
		add(answer, "CTROUTD", String.valueOf(ctroutd));
		add(answer, "INVOICE", invoice);
		add(answer, "TRANS_AMOUNT", money(amount != null ? amount : cashback));
		if (ok && amount != null) {
			add(answer, "APPROVED_AMOUNT", money(approved));
		}
		add(answer, "DIFF_AMOUNT_DUE", money(due));
		add(answer, "CASHBACK_AMNT", money(cashback));
		add(answer, "AUTH_CODE", ok ? authCode : null);
		cardFields(answer, card, type, gift);
		add(answer, "AVAILABLE_BALANCE", gift ? money(balance) : null);
		add(answer, "TRANS_DATE", stamp[0]);
		add(answer, "TRANS_TIME", stamp[1]);
		String cvm = ok && card != null && !gift ? card.cvm() : "none";
		add(answer, "EMV_CVM", "pin".equals(cvm) ? "PIN" : "sign".equals(cvm) || "paper".equals(cvm) ? "SIGNATURE" : null);
		if ("sign".equals(cvm)) {
			add(answer, "SIGNATUREDATA", OPIParser.encodeSignature(stroke(card.pan())));
			add(answer, "MIME_TYPE", "3BA");
		}
		Tx tx = new Tx(command, ctroutd, card, answer, change);
		List<String> body = receiptBody(command, answer, card);
		if (due != null) {
			body.add("DUE " + money(due));
		}
		body.add(ok ? answer.getChildText("RESULT") + " AUTH " + authCode : "DECLINED " + reason);
		body.add("pin".equals(cvm) ? "PIN VERIFIED" : "sign".equals(cvm) ? "SIGNATURE CAPTURED" : "");
		synchronized (this) {
			if (stored) {
				tx.safNum = nextSafNum++;
				tx.safStatus = "ELIGIBLE";
				saf.add(tx);
				body.add("STORED OFFLINE SAF " + tx.safNum);
			}
			answer.addContent(receipts(body, "paper".equals(cvm)));
			if (!"BALANCE".equals(command)) {
				lastTransaction = tx;
				if (ok) {
					batch.add(tx);
				}
			}
		}
		show(answer.getChildText("RESULT") + " " + answer.getChildText("RESPONSE_TEXT")
				+ (balance != null ? " - balance " + money(balance) : "") + (stored ? " (stored offline)" : ""));
		return answer;
	}

	private void cardFields(Element answer, Card card, String type, boolean gift) {
		add(answer, "PAYMENT_TYPE", type);
		if (card == null) {
			return;
		}
		String token = "T" + hex(card.pan()).substring(0, 15);
		synchronized (this) {
			tokens.put(token, card);
		}
		add(answer, "PAYMENT_MEDIA", gift ? "GIFT" : media(card.pan()));
		add(answer, "ACCT_NUM", mask(card.pan()));
		add(answer, "CARD_TOKEN", token);
		add(answer, "CARD_EXP_MONTH", card.mmyy().substring(0, 2));
		add(answer, "CARD_EXP_YEAR", card.mmyy().substring(2));
		add(answer, "CARD_ENTRY_MODE", ENTRY_MODES.get(card.entry()));
	}

	private Element voidTransaction(Element request) {
		Tx original = find(request.getChildText("CTROUTD"));
		String reason = original == null ? "TRANSACTION NOT FOUND" : "VOID".equals(original.command) ? "A VOID CANNOT BE VOIDED"
				: original.voided ? "ALREADY VOIDED" : null;
		if (reason != null) {
			show("VOID declined - " + reason);
			return response("DECLINED", 6, reason);
		}
		synchronized (this) {
			original.voided = true;
			String pan = original.card.pan();
			if ("ACTIVATE".equals(original.command)) {
				giftBalances.remove(pan);
			} else if (original.giftChange != null) {
				BigDecimal balance = giftBalances.get(pan);
				giftBalances.put(pan, (balance == null ? BigDecimal.ZERO : balance).subtract(original.giftChange));
			}
		}
		Element answer = response("VOIDED", 7, "VOID APPROVED");
		String[] stamp = stamp();
		int ctroutd = nextCtroutd();
		add(answer, "TERMID", terminalId());
		add(answer, "CTROUTD", String.valueOf(ctroutd));
		add(answer, "INVOICE", invoice);
		String amount = original.field("APPROVED_AMOUNT");
		add(answer, "TRANS_AMOUNT", amount.isEmpty() ? original.field("TRANS_AMOUNT") : amount);
		add(answer, "AUTH_CODE", original.field("AUTH_CODE"));
		for (String name : new String[] { "PAYMENT_TYPE", "PAYMENT_MEDIA", "ACCT_NUM", "CARD_TOKEN" }) {
			add(answer, name, original.field(name));
		}
		String balance = giftBalanceText(original.card.pan());
		add(answer, "AVAILABLE_BALANCE", original.giftChange != null ? balance : null);
		add(answer, "TRANS_DATE", stamp[0]);
		add(answer, "TRANS_TIME", stamp[1]);
		List<String> body = receiptBody("VOID", answer, original.card);
		body.add("VOIDED REF " + original.ctroutd);
		answer.addContent(receipts(body, false));
		Tx tx = new Tx("VOID", ctroutd, original.card, answer, null);
		synchronized (this) {
			batch.add(tx);
			lastTransaction = tx;
		}
		show("VOIDED transaction " + original.ctroutd + " " + answer.getChildText("TRANS_AMOUNT"));
		return answer;
	}

	private synchronized String giftBalanceText(String pan) {
		return giftBalances.containsKey(pan) ? money(giftBalances.get(pan)) : "0.00";
	}

	/** The batch transaction with this CTROUTD; a "TYPE-" prefix (as CAPTURE sends it) is ignored. */
	private synchronized Tx find(String reference) {
		if (reference == null || !reference.trim().matches("(.*-)?\\d{1,9}")) {
			return null;
		}
		int number = Integer.parseInt(reference.trim().substring(reference.trim().lastIndexOf('-') + 1));
		return batch.stream().filter(tx -> tx.ctroutd == number).findFirst().orElse(null);
	}

	private static String paymentType(String types, boolean gift) {
		if (gift) {
			return "GIFT";
		}
		for (String type : (types == null ? "" : types).split("\\|")) {
			if (!type.isBlank() && !"GIFT".equals(type.trim())) {
				return type.trim();
			}
		}
		return "CREDIT";
	}

	/** The stand-in acquirer: null when approved, else the reason for the decline. */
	private static String acquirer(Card card) {
		int month = Integer.parseInt(card.mmyy().substring(0, 2));
		if (!luhn(card.pan())) {
			return "INVALID CARD NUMBER";
		}
		if (month < 1 || month > 12 || YearMonth.of(2000 + Integer.parseInt(card.mmyy().substring(2)), month).isBefore(YearMonth.now())) {
			return "EXPIRED CARD";
		}
		return null;
	}

	private static boolean luhn(String pan) {
		int sum = 0;
		for (int i = pan.length() - 1, n = 0; i >= 0; i--, n++) {
			int digit = pan.charAt(i) - '0';
			if (n % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	// ---- receipts ----

	/** The receipt lines up to the amount; single spaces only, so no line looks like a signature line. */
	private List<String> receiptBody(String command, Element answer, Card card) {
		List<String> body = new ArrayList<>();
		body.add("POINT STAND-IN TERM " + answer.getChildText("TERMID"));
		body.add(answer.getChildText("TRANS_DATE") + " " + answer.getChildText("TRANS_TIME"));
		body.add(LABELS.get(command) + (invoice == null || invoice.isEmpty() ? "" : " INV " + invoice));
		if (card != null) {
			body.add(answer.getChildText("PAYMENT_MEDIA") + " " + mask(card.pan()));
		}
		String[][] lines = { { "ENTRY ", "CARD_ENTRY_MODE" }, { "REF ", "CTROUTD" }, { "AMOUNT ", "TRANS_AMOUNT" },
				{ "BALANCE ", "AVAILABLE_BALANCE" }, { "PAID OUT ", "CASHBACK_AMNT" } };
		for (String[] line : lines) {
			String value = answer.getChildText(line[1]);
			if (value != null && !value.isEmpty()) {
				body.add(line[0] + value);
			}
		}
		return body;
	}

	private static Element receipts(List<String> body, boolean paperSignature) {
		Element data = new Element("RECEIPT_DATA");
		for (String copy : new String[] { "CUSTOMER COPY", "MERCHANT COPY" }) {
			Element receipt = new Element("RECEIPT");
			body.stream().filter(line -> !line.isEmpty()).forEach(line -> receipt.addContent(new Element("TEXTLINE").setText(line)));
			if (paperSignature && copy.startsWith("MERCHANT")) {
				receipt.addContent(new Element("TEXTLINE").setText(""));
				receipt.addContent(new Element("TEXTLINE").setText("x  ____________"));
				receipt.addContent(new Element("TEXTLINE").setText("CARDHOLDER SIGNATURE"));
			}
			receipt.addContent(new Element("TEXTLINE").setText(copy));
			data.addContent(receipt);
		}
		return data;
	}

	// ---- device commands ----

	private Element device(String command, Element request) throws Cancel {
		showTexts(request);
		switch (command) {
		case "DISPLAY_MESSAGE":
			show(request.getChildText("DISPLAY_TEXT"));
			return ok("MESSAGE DISPLAYED");
		case "CUST_QUESTION":
			show(request.getChildText("DISPLAY_BULKDATA"));
			return add(ok("ANSWERED"), "CUST_QUESTION_DATA", ask(26, "Answer to the question?"));
		case "EMAIL":
			return add(ok("E-MAIL CAPTURED"), "EMAILDATA", ask(25, "E-mail address?"));
		case "LOYALTY":
			return add(ok("LOYALTY CAPTURED"), "LOYALTY_DATA", ask(28, "Loyalty or phone number?"));
		case "SURVEY5":
		case "SURVEY10":
			int size = "SURVEY5".equals(command) ? 5 : 10;
			return add(ok("SURVEY ANSWERED"), command + "_DATA", String.valueOf(choose(27, "Rating 1-" + size + "?", 1, size)));
		case "CHARITY":
			int amounts = showChoices(request, "AMOUNT");
			return add(ok("DONATION CHOSEN"), "AMOUNT_DATA", String.valueOf(choose(30, "Donation 1-" + amounts + " (0 for none)?", 0, amounts)));
		case "CUST_BUTTON":
			int buttons = showChoices(request, "BUTTON_LABEL");
			return add(ok("BUTTON PRESSED"), "CUST_BUTTON_DATA", String.valueOf(choose(32, "Button 1-" + buttons + "?", 1, buttons)));
		case "SIGNATURE":
			show("Please sign");
			String name = ask(29, "Signature (type your name)?");
			// The signature is a fixed eight-point stroke computed from the typed name, not pen
			// movement captured on a screen as on a real terminal.
			Element signed = add(ok("SIGNATURE CAPTURED"), "SIGNATUREDATA", OPIParser.encodeSignature(stroke(name)));
			return add(signed, "MIME_TYPE", "3BA");
		case "DISPLAY_QRCODE":
			show("QR code: " + request.getChildText("QRCODE_DATA"));
			show(request.getChildText("DISPLAY_TEXT"));
			show("[" + request.getChildText("BUTTON_LABEL") + "]");
			return ok("QR CODE DISPLAYED");
		case "CANCEL_QRCODE":
			show("QR code cleared");
			return ok("QR CODE CLEARED");
		case "GET_CARD_DATA":
			Card card = askCard(13);
			Element answer = add(ok("CARD READ"), "ACCT_NUM", card.pan());
			// The track is built from the typed PAN and expiry with a fixed service code of 101,
			// unlike a real read, which returns what is stored on the card.
			add(answer, "CARD_TRACK2", ";" + card.pan() + "=" + card.mmyy().substring(2) + card.mmyy().substring(0, 2) + "101?");
			add(answer, "CARD_EXP_MONTH", card.mmyy().substring(0, 2));
			add(answer, "CARD_EXP_YEAR", card.mmyy().substring(2));
			add(answer, "PAYMENT_MEDIA", media(card.pan()));
			return add(answer, "CARD_ENTRY_MODE", ENTRY_MODES.get(card.entry()));
		case "SET_PARM":
			synchronized (this) {
				for (Element parameter : request.getChildren()) {
					if (parameter.getName().startsWith("PARM_")) {
						parameters.put(parameter.getName(), parameter.getTextTrim());
						show(parameter.getName() + " = " + parameter.getTextTrim());
					}
				}
			}
			return ok("PARAMETERS SET");
		default:
			return unsupported("DEVICE", command);
		}
	}

	private void showTexts(Element request) {
		for (int i = 1; i <= 10; i++) {
			String text = request.getChildText("DISPLAY_TEXT" + i);
			if (text != null && !text.isBlank()) {
				show(text);
			}
		}
	}

	private int showChoices(Element request, String prefix) {
		int n = 0;
		while (request.getChild(prefix + (n + 1)) != null) {
			n++;
			show(n + ": " + request.getChildText(prefix + n));
		}
		return n;
	}

	private int choose(int state, String question, int min, int max) throws Cancel {
		while (true) {
			String answer = ask(state, question);
			if (answer.matches("\\d{1,3}") && Integer.parseInt(answer) >= min && Integer.parseInt(answer) <= max) {
				return Integer.parseInt(answer);
			}
			show("Please choose " + min + " to " + max);
		}
	}

	/** A short pen stroke, computed from the text it signs. */
	private static Point[] stroke(String seed) {
		String digest = hex(seed.isEmpty() ? "signature" : seed);
		Point[] points = new Point[8];
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point(40 + 30 * i, 60 + 4 * Character.digit(digest.charAt(i), 16));
		}
		return points;
	}

	// ---- reports, batch and store-and-forward ----

	private Element lastTransaction() {
		Tx tx = lastTransaction;
		if (tx == null) {
			return error(NO_FIELD, "NO TRANSACTION");
		}
		Element answer = tx.answer.clone();
		String status = answer.getChildText("RESULT_CODE");
		answer.getChild("RESULT_CODE").setText("-1");
		answer.addContent(answer.indexOf(answer.getChild("RESULT_CODE")) + 1, new Element("STATUS_CODE").setText(status));
		return answer;
	}

	private synchronized Element daySummary(Element request) {
		List<String> fields = new ArrayList<>();
		Element wanted = request.getChild("RESPONSEFIELDS");
		if (wanted != null) {
			wanted.getChildren().forEach(field -> fields.add(field.getName()));
		}
		if (fields.isEmpty()) {
			fields.addAll(List.of("COMMAND", "CTROUTD", "INVOICE", "PAYMENT_MEDIA", "ACCT_NUM", "TRANS_AMOUNT"));
		}
		Map<String, String> search = new HashMap<>();
		Element searchFields = request.getChild("SEARCHFIELDS");
		if (searchFields != null) {
			searchFields.getChildren().stream().filter(field -> !field.getTextTrim().isEmpty())
					.forEach(field -> search.put("REQUEST_COMMAND".equals(field.getName()) ? "COMMAND" : field.getName(), field.getTextTrim()));
		}
		String limit = request.getChildTextTrim("MAX_NUM_RECORDS_RETURNED");
		int max = limit != null && limit.matches("\\d{1,6}") ? Integer.parseInt(limit) : Integer.MAX_VALUE;
		Element records = new Element("RECORDS");
		for (Tx tx : batch) {
			if (records.getContentSize() < max && search.entrySet().stream().allMatch(s -> s.getValue().equals(tx.field(s.getKey())))) {
				Element record = new Element("RECORD");
				fields.forEach(field -> record.addContent(new Element(field).setText(tx.field(field))));
				records.addContent(record);
			}
		}
		return ok(records.getContentSize() + " RECORDS").addContent(records);
	}

	/**
	 * Settling here only totals and clears the in-memory batch. A real terminal sends the batch to
	 * the payment processor.
	 */
	private synchronized Element settle() {
		BigDecimal total = BigDecimal.ZERO;
		for (Tx tx : batch) {
			if (!tx.voided && !"VOID".equals(tx.command) && !tx.field("APPROVED_AMOUNT").isEmpty()) {
				total = "CREDIT".equals(tx.command) ? total.subtract(new BigDecimal(tx.field("APPROVED_AMOUNT")))
						: total.add(new BigDecimal(tx.field("APPROVED_AMOUNT")));
			}
		}
		String text = "SETTLED " + batch.size() + " TRANSACTIONS NET " + money(total);
		batch.clear();
		show(text);
		return response("SETTLED", 2, text);
	}

	private synchronized Element safQuery() {
		Element records = new Element("RECORDS");
		BigDecimal total = BigDecimal.ZERO;
		for (Tx tx : saf) {
			Element record = new Element("RECORD");
			add(record, "SAF_NUM", String.valueOf(tx.safNum));
			add(record, "SAF_STATUS", tx.safStatus);
			for (String name : new String[] { "ACCT_NUM", "TRANS_AMOUNT", "APPROVED_AMOUNT", "INVOICE", "PAYMENT_TYPE", "PAYMENT_MEDIA",
					"CTROUTD", "AUTH_CODE", "CARD_TOKEN", "TERMID" }) {
				add(record, name, tx.field(name));
			}
			records.addContent(record);
			total = total.add(new BigDecimal(tx.field("TRANS_AMOUNT")));
		}
		Element answer = add(ok(saf.size() + " SAF RECORDS"), "RECORD_COUNT", String.valueOf(saf.size()));
		return add(answer, "TOTAL_AMOUNT", money(total)).addContent(records);
	}

	private synchronized Element safRemove(Element request) {
		int first = Integer.parseInt(need(request, "SAF_NUM_BEGIN"));
		int last = Integer.parseInt(need(request, "SAF_NUM_END"));
		int before = saf.size();
		saf.removeIf(tx -> tx.safNum >= first && tx.safNum <= last);
		show("Removed " + (before - saf.size()) + " SAF records");
		return ok((before - saf.size()) + " SAF RECORDS REMOVED");
	}

	private void switchMode(boolean goOffline) {
		offline = goOffline;
		show(goOffline ? "Offline - approvals are stored and forwarded later" : "Online");
		if (!goOffline) {
			synchronized (this) {
				for (Tx tx : saf) {
					if ("ELIGIBLE".equals(tx.safStatus)) {
						String reason = acquirer(tx.card);
						tx.safStatus = reason == null ? "PROCESSED" : "DECLINED";
						if (reason != null) {
							batch.remove(tx);
						}
						show("SAF " + tx.safNum + " " + tx.safStatus + (reason == null ? "" : " " + reason));
					}
				}
			}
		}
	}

	// ---- console ----

	private void readConsole() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String word = line.trim().toLowerCase();
				boolean mode;
				synchronized (console) {
					mode = waiting == 0 && (word.equals("offline") || word.equals("online"));
					if (!mode) {
						lines.add(line);
					}
				}
				if (mode) {
					switchMode(word.equals("offline"));
				}
			}
		} catch (IOException e) {
			// input gone: treated as ended
		}
		inputEnded = true;
	}

	/** Asks one line; "cancel" (or the end of input) throws a customer cancel, a CANCEL from the POS a POS cancel. */
	private String ask(int state, String question) throws Cancel {
		synchronized (console) {
			posCancel = false;
			waiting = state;
		}
		out.println(question);
		out.flush();
		try {
			while (true) {
				boolean ended = inputEnded || closed;
				String line = lines.poll(100, TimeUnit.MILLISECONDS);
				if (line != null) {
					if (line.trim().equalsIgnoreCase("cancel")) {
						throw new Cancel(false);
					}
					return line.trim();
				}
				if (posCancel || posGone()) {
					throw new Cancel(true);
				}
				if (ended) {
					throw new Cancel(false);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new Cancel(true);
		} finally {
			synchronized (console) {
				waiting = 0;
				posCancel = false;
			}
		}
	}

	/** True when the POS has closed the connection of the command that waits (it gave up waiting). */
	private boolean posGone() {
		Socket socket = connection.get();
		if (socket == null) {
			return false;
		}
		try {
			socket.setSoTimeout(1);
			return socket.getInputStream().read() < 0;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	private Card askCard(int state) throws Cancel {
		while (true) {
			String line = ask(state, CARD_QUESTION);
			String[] words = (line.isEmpty() ? DEFAULT_CARD : line.toLowerCase()).split("\\s+");
			String mmyy = "1230", entry = "chip", cvm = "pin", special = "";
			boolean understood = words[0].matches("\\d{8,19}");
			for (int i = 1; i < words.length && understood; i++) {
				String word = words[i];
				if (word.matches("\\d{4}")) {
					mmyy = word;
				} else if (ENTRY_MODES.containsKey(word)) {
					entry = word;
				} else if (CVMS.contains(word)) {
					cvm = word;
				} else if (SPECIALS.contains(word)) {
					special = word;
				} else {
					understood = false;
				}
			}
			if (understood) {
				return new Card(words[0], mmyy, entry, cvm, special);
			}
			show("Card not read: " + line);
		}
	}

	private void show(String text) {
		out.println("PED> " + (text == null ? "" : text));
		out.flush();
	}

	// ---- small helpers ----

	private static Element response(String result, int code, String text) {
		Element response = new Element("RESPONSE");
		add(response, "RESULT", result);
		add(response, "RESULT_CODE", String.valueOf(code));
		return add(response, "RESPONSE_TEXT", text);
	}

	private static Element ok(String text) {
		return response("OK", -1, text);
	}

	private static Element error(int code, String text) {
		return response("FAILED", code, text);
	}

	private static Element unsupported(String function, String command) {
		return error(NO_FIELD, "UNSUPPORTED COMMAND " + function + "/" + command);
	}

	private static Element add(Element parent, String name, String value) {
		if (value != null) {
			parent.addContent(new Element(name).setText(value));
		}
		return parent;
	}

	private static String need(Element element, String name) {
		String value = element.getChildTextTrim(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(name + " MISSING");
		}
		return value;
	}

	private synchronized String terminalId() {
		return parameters.getOrDefault("PARM_TID", String.format("%08d", port));
	}

	private synchronized int nextCtroutd() {
		return nextCtroutd++;
	}

	/** Date and time of a transaction, one second apart at least, so that no two transactions share them. */
	private synchronized String[] stamp() {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		lastStamp = lastStamp != null && !now.isAfter(lastStamp) ? lastStamp.plusSeconds(1) : now;
		return new String[] { lastStamp.format(DATE), lastStamp.format(TIME) };
	}

	private static String money(BigDecimal amount) {
		return amount == null ? null : amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String mask(String pan) {
		return "*".repeat(pan.length() - 4) + pan.substring(pan.length() - 4);
	}

	private static String media(String pan) {
		switch (pan.charAt(0)) {
		case '3':
			return "AMEX";
		case '4':
			return "VISA";
		case '5':
			return "MC";
		case '6':
			return "DISC";
		default:
			return "OTHER";
		}
	}

	private static String hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
