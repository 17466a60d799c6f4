// Stand-in for the payment host that loads the PointUS core: a console POS, not a rebuild of the host.
// It creates the core, hands it this host, and turns typed operator commands into the host's calls.
// Start it in an instance folder (working directory, or -Deftlink.root=DIR):
//   java -cp target/pointuscore.jar stubs.host.ConsoleHost
package stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.pointus.PointUSCore;

public class ConsoleHost implements EPSHost {

	/** The commands that are one request action with an optional amount. */
	private static final Map<String, Integer> ACTIONS = Map.of("gift-redeem", 16, "gift-add", 15, "gift-balance", 17,
			"gift-activate", 24, "gift-deactivate", 26, "swipe", 9, "loyalty", 10);

	private final BufferedReader in;
	private final PrintStream out;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final PointUSCore core = new PointUSCore();
	private final List<EPSProduct> products = new ArrayList<>();
	private final List<EPSTender> tenders = new ArrayList<>();
	private volatile boolean busy;
	private String subType;
	private long transactionNumber;
	private long saleNumber;

	public ConsoleHost(Reader in, PrintStream out) {
		this.in = new BufferedReader(in);
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		ConsoleHost host = new ConsoleHost(new InputStreamReader(System.in), System.out);
		host.start(args, new EPSProperties());
		host.run();
		System.exit(0);
	}

	/** Sends the log to eftlink.log in the instance folder and initialises the core. */
	public void start(String[] args, EPSProperties hostProperties) throws IOException {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
			handler.close();
		}
		Handler file = new FileHandler(new File(EFTLink.INSTANCE_ROOT(), "eftlink.log").getPath(), true);
		file.setFormatter(new SimpleFormatter());
		file.setLevel(Level.ALL);
		root.addHandler(file);
		root.setLevel(Level.FINE);
		core.init(this, args, hostProperties);
		out.println("READY " + core.getId());
	}

	/** Reads operator lines: abort at once, answers to a running command's dialogs, else the next command. */
	public void run() throws Exception {
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("abort")) {
				new Thread(() -> { core.abort(); out.println("RESULT: abort sent"); }).start();
			} else if (busy) {
				answers.add(line);
			} else if (line.equals("quit")) {
				break;
			} else if (!line.isEmpty()) {
				busy = true;
				String command = line;
				worker.execute(() -> {
					try {
						execute(command);
					} catch (Exception e) {
						result("error " + e);
					}
				});
			}
		}
		worker.shutdown();
		worker.awaitTermination(1, java.util.concurrent.TimeUnit.HOURS);
		core.shutdown();
		out.println("RESULT: shut down");
	}

	/** Runs one operator command against the core and prints its RESULT line. */
	public void execute(String line) {
		String[] w = line.split("\\s+");
		String rest = line.length() > w[0].length() ? line.substring(w[0].length()).trim() : "";
		switch (w[0]) {
		case "sale":
			EPSRequest sale = request(1, w[1]);
			if (w.length > 2) {
				EPSCard card = new EPSCard();
				card.setToken(w[2]);
				sale.setCard(card);
			}
			report(core.authorise(sale));
			break;
		case "refund":
			EPSRequest refund = request(2, w[1]);
			if (w.length > 2) {
				refund.setOriginalTransaction(original(w[2]));
			}
			report(core.authorise(refund));
			break;
		case "void":
		case "gift-void":
			EPSRequest reversal = request(w[0].equals("void") ? 3 : 22, null);
			reversal.setOriginalTransaction(original(w[1]));
			report(core.authorise(reversal));
			break;
		case "gift-unload":
			EPSRequest unload = request(16, null);
			unload.setActionQualifier(3);
			report(core.authorise(unload));
			break;
		case "display":
			report(core.deviceAccess(new DeviceRequest(40, rest)));
			break;
		case "question":
			report(core.deviceAccess(new DeviceRequest(42, rest)));
			break;
		case "capture":
			report(core.deviceAccess(capture(rest)));
			break;
		case "item":
			boolean hasQuantity = w.length > 3 && w[w.length - 2].matches("-?[0-9.]+");
			BigDecimal quantity = hasQuantity ? new BigDecimal(w[w.length - 1]) : BigDecimal.ONE;
			BigDecimal price = new BigDecimal(w[w.length - (hasQuantity ? 2 : 1)]);
			EPSProduct item = new EPSProduct(String.valueOf(products.size() + 1), quantity, price);
			item.setDescription(String.join(" ", Arrays.copyOfRange(w, 1, w.length - (hasQuantity ? 2 : 1))));
			products.add(item);
			saleChanged();
			break;
		case "price":
			EPSProduct old = products.get(Integer.parseInt(w[1]) - 1);
			BigDecimal newPrice = new BigDecimal(w[2]);
			BigDecimal entered = old.getOriginalValue() != null ? old.getOriginalValue() : old.getValue();
			BigDecimal newValue = newPrice.multiply(old.getQuantity());
			EPSProduct changed = new EPSProduct(old.getId(), old.getQuantity(), newPrice);
			changed.setDescription(old.getDescription());
			if (newValue.compareTo(entered) < 0) {
				// a lower price is a discount on the price entered
				changed.setUnitPrice(old.getUnitPrice());
				changed.setOriginalValue(entered);
				changed.setValue(newValue);
			}
			products.set(Integer.parseInt(w[1]) - 1, changed);
			saleChanged();
			break;
		case "remove":
			products.remove(Integer.parseInt(w[1]) - 1);
			saleChanged();
			break;
		case "tender":
			EPSTender tender = new EPSTender(w[1], new BigDecimal(w[2]));
			tender.setLineItem(tenders.size() + 1);
			tenders.add(tender);
			saleChanged();
			break;
		case "end-sale":
			products.clear();
			tenders.clear();
			saleNumber = 0;
			core.posTransactionInProgress(false);
			result("sale ended");
			break;
		case "open":
			report(core.openSession(w.length > 1 ? w[1] : String.valueOf(nextTransaction())));
			break;
		case "close":
			result("success=" + core.closeSession());
			break;
		case "dayend":
			report(core.reconciliation(1));
			break;
		case "shift":
			report(core.reconciliation(0));
			break;
		case "admin":
			subType = rest.isEmpty() ? null : rest.toUpperCase();
			try {
				core.maintenance();
			} finally {
				subType = null;
			}
			result("admin done");
			break;
		case "logon":
			report(core.logon("POS1"));
			break;
		case "logoff":
			report(core.logoff());
			break;
		case "caps":
			result("cancellation=" + core.getCapCancellation() + " manualPAN=" + core.getCapManualPAN() + " reversal=" + core.getCapReversal());
			break;
		default:
			if (ACTIONS.containsKey(w[0])) {
				report(core.authorise(request(ACTIONS.get(w[0]), w.length > 1 ? w[1] : null)));
			} else {
				result("unknown command " + w[0]);
			}
			break;
		}
	}

	private long nextTransaction() {
		return saleNumber != 0 ? saleNumber : ++transactionNumber;
	}

	private EPSRequest request(int action, String amount) {
		EPSRequest request = new EPSRequest(action);
		request.setTransactionNumber(nextTransaction());
		if (amount != null) {
			request.setValue(new BigDecimal(amount));
		}
		return request;
	}

	private EPSOriginalTransaction original(String reference) {
		EPSOriginalTransaction original = new EPSOriginalTransaction();
		original.setAcquirerTransactionReference(reference);
		return original;
	}

	/** capture ID [TEXT] [; VALUE or CHOICE, CHOICE…] */
	private DeviceRequest capture(String args) {
		String[] parts = args.split(";", 2);
		String[] head = parts[0].trim().split("\\s+", 2);
		PinpadInput input = new PinpadInput(Integer.parseInt(head[0]));
		if (parts.length > 1) {
			if (input.getId() == 17) {
				input.setValue(parts[1].trim());
			} else {
				for (String choice : parts[1].split(",")) {
					input.getChoices().add(choice.trim());
				}
			}
		}
		DeviceRequest request = new DeviceRequest(44, head.length > 1 ? head[1] : null);
		request.setPinpadInputList(new PinpadInput[] { input });
		return request;
	}

	private void saleChanged() {
		if (saleNumber == 0) {
			saleNumber = ++transactionNumber;
		}
		core.posTransactionInProgress(saleNumber);
		result("sale " + saleNumber + " total " + runningTotal());
	}

	private BigDecimal runningTotal() {
		BigDecimal total = BigDecimal.ZERO.setScale(2);
		for (EPSProduct product : products) {
			total = total.add(product.getValue());
		}
		return total;
	}

	/** Ends the running command: the operator's next line is a command again. */
	private void result(String text) {
		busy = false;
		out.println("RESULT: " + text);
	}

	private void report(EPSResult result) {
		result("success=" + result.isSuccessful() + " error=" + result.getErrorCode()
				+ " tender=" + result.getTender() + " ref=" + result.getAcquirerTransactionReference()
				+ " card=" + (result.getCard() == null ? null : result.getCard().getPan())
				+ " message=" + Text.translate(result.getOperatorMessage()));
	}

	private void report(DeviceResponse response) {
		StringBuilder inputs = new StringBuilder();
		if (response.getPinpadInputList() != null) {
			for (PinpadInput input : response.getPinpadInputList()) {
				inputs.append(' ').append(input.getId()).append('=').append(input.getValue());
			}
		}
		result("success=" + response.isSuccessful() + " cancelled=" + response.isCancelled()
				+ " unsupported=" + response.isUnsupported() + " input=" + response.getOperatorInput() + inputs);
	}

	private String ask(String prompt) {
		out.println("? " + prompt);
		try {
			return answers.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		}
	}

	@Override
	public void display(String text) {
		out.println("DISPLAY: " + Text.translate(text));
	}

	@Override
	public void display(String text, boolean error) {
		display(text);
	}

	@Override
	public void display(String text, boolean error, int type) {
		display(text);
	}

	@Override
	public void print(String[] lines) {
		for (String line : lines) {
			out.println("PRINT: " + line);
		}
	}

	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
		DeviceResponse response = new DeviceResponse(true);
		String text = Text.translate(request.getTextAsString());
		switch (request.getAction()) {
		case 3:
			response.setOperatorInputBoolean(ask(text + " (y/n)").toLowerCase().startsWith("y"));
			break;
		case 4:
			String[] labels = request.getLabels();
			StringBuilder menu = new StringBuilder(text);
			for (int i = 0; i < labels.length; i++) {
				menu.append("\n  ").append(i + 1).append(' ').append(Text.translate(labels[i]));
			}
			String choice = ask(menu.toString());
			if (choice.matches("[0-9]+")) {
				response.setOperatorInputInt(Integer.parseInt(choice));
			} else {
				response.setSuccessful(false);
			}
			break;
		case 5:
		case 6:
			response.setOperatorInput(ask(text));
			break;
		case 20:
			EPSCard card = request.getCard();
			if (ask("Card " + card.getPan() + " valid (y/n)").toLowerCase().startsWith("y")) {
				card.setCategory(6);
			}
			response.setCard(card);
			break;
		case 30:
			print(request.getText());
			break;
		default:
			response.setSuccessful(false);
			break;
		}
		return response;
	}

	@Override
	public OPISession getSession() {
		// a fresh snapshot each time: the core keeps the lists it was given to diff the next sale state against
		OPISaleStateNotificationSession session = new OPISaleStateNotificationSession();
		session.getProducts().addAll(products);
		session.getTenders().addAll(tenders);
		session.setRunningTotal(runningTotal());
		session.setRunningTotalTax(BigDecimal.ZERO.setScale(2));
		session.setRequestSubType(subType);
		return session;
	}
}
