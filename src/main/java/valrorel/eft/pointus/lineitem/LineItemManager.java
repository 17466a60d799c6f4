/*
 * Runs a background daemon thread that drains a queue of session start, session finish and line
 * item update objects and turns them into device commands that keep a line display in step with
 * the current basket. Callers hand work to queue(), which drops any pending update so only the
 * newest one waits, then interrupts the thread's sleep. Nothing is taken from the queue until
 * coreInitialised is set. For each update the new product list is compared position by position
 * with displayedProducts to decide whether to leave each line, remove and re-add it, append or
 * trim the tail, or clear everything and redraw. displayedProducts and displayedTenders record
 * what is believed to be on screen, and a zero activeTransaction means updates are dropped.
 */
package valrorel.eft.pointus.lineitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.GetCounterCommand;
import valrorel.eft.pointus.PointUSProduct;
import valrorel.eft.pointus.PointUSUtils;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;
import valrorel.eft.pointus.SessionFinishCommand;
import valrorel.eft.pointus.SessionStartCommand;

public class LineItemManager implements Runnable {

	private static final EPSLogger log = EPSLogger.getEPSLogger(LineItemManager.class);
	
	/**
	 * Products last sent to the display; cleared on session start and finish, and replaced by the
	 * caller's list at the end of updateLineDisplay.
	 */
	protected List<EPSProduct> displayedProducts = new ArrayList<>();

	/**
	 * Synchronized wrapper, because this list is handed to add commands and exposed by a getter;
	 * removeTenders still locks it explicitly while iterating.
	 */
	protected List<EPSTender> displayedTenders = Collections.synchronizedList(new ArrayList<>());	
	
	/**
	 * Most products sent in one add command; longer addition lists are split into batches of this
	 * size.
	 */
	protected int maxLineItems;
	/**
	 * Most remove and add messages allowed for one update before the display is cleared and fully
	 * redrawn instead.
	 */
	protected int maxLineItemUpdates;
	protected static final int DEFAULT_MAX_LINE_ITEM_TEXT_LENGTH = 17;
	protected int maxLineItemTextLength = DEFAULT_MAX_LINE_ITEM_TEXT_LENGTH;	
	protected static final int DEFAULT_MAX_LINE_ITEMS = 10;
	protected static final int DEFAULT_MAX_LINE_ITEM_UPDATES = 20;

	protected Thread lineItemManagerThread;
	
	/**
	 * terminated ends the run loop; busy is true while the thread drains the queue, which tells
	 * queue() that no interrupt is needed.
	 */
	protected volatile boolean terminated;
	protected volatile boolean busy;
	
	/**
	 * FIFO of command objects, guarded by lineItemQueueLock; queue() keeps at most one
	 * LineItemUpdate in it.
	 */
	protected ArrayList lineItemQueue = new ArrayList();
	protected final Object lineItemQueueLock = 0;
	protected EPSProperties configProperties;
	protected RuntimeProperties runtimeProperties;
	protected CounterManager counterManager;
	/**
	 * Zero means no open session; line item updates are only sent while this is non-zero.
	 */
	protected volatile long activeTransaction;
	
	/**
	 * Base line id for the tender block, 1000 by default: the separator takes 1000, the header
	 * 1001.
	 */
	protected int tenderLineItemIdAddend;
	
	protected boolean removeOfferLineItem;

	protected volatile boolean coreInitialised = false;
	
	protected EPSRequest activeRequest;
	
	/**
	 * Set by removeAllLines after a successful clear and recomputed on each updateLineDisplay
	 * call.
	 */
	private boolean updateLineDisplay = false;

	/**
	 * Reads the display limits from configuration, falling back to the defaults, and starts the
	 * worker thread as the last step, after every field has been set.
	 */
	public LineItemManager(EPSProperties configProperties, RuntimeProperties runtimeProperties, CounterManager counterManager) {

		this.configProperties = configProperties;
		this.runtimeProperties = runtimeProperties;
		this.counterManager = counterManager;
		
		maxLineItems = configProperties.getInteger("MaxLineItems", DEFAULT_MAX_LINE_ITEMS);
		maxLineItemUpdates = configProperties.getInteger("MaxLineItemUpdates", DEFAULT_MAX_LINE_ITEM_UPDATES);
		maxLineItemTextLength = configProperties.getInteger("MaxLineItemTextLength", DEFAULT_MAX_LINE_ITEM_TEXT_LENGTH);
		removeOfferLineItem = configProperties.getBoolean("RemoveOfferLineItem", false);
		tenderLineItemIdAddend = configProperties.getInteger("TenderLineItemIdAddend", 1000);
		
		lineItemManagerThread = new Thread(this, "LineItemManager");
		lineItemManagerThread.setDaemon(true);
		lineItemManagerThread.start();
	}

	public void run() {
	
		while (!terminated) {
			
			try {

				// an item queued while the last one was being finished sent no interrupt: take it at once
				if (!isBusy()) {
					// Sleeps up to a minute; queue() interrupts the sleep, which pause() catches,
					// so new work is picked up at once.
					pause(60000);
				}

				while (lineItemQueue.size() > 0 && !terminated) {
				
					if (coreInitialised) {
						// Set before the item is removed so isBusy() stays true between taking the
						// item and acting on it.
						busy = true;
						
						Object queuedObj;
						synchronized (lineItemQueueLock) {
							queuedObj = lineItemQueue.remove(0);
						}
						
						if (queuedObj instanceof SessionStartCommand) {
							
							// Always clear the displayed products as soon as a session is started
							LineItemDummyProduct.reset();
							displayedProducts.clear();
							SessionStartCommand sessionStartCommand = (SessionStartCommand) queuedObj;
							processSessionStart(sessionStartCommand);
						}
						else if (queuedObj instanceof SessionFinishCommand) {

							// activeTransaction is zeroed before the finish is sent, so later
							// updates are dropped even when the device reports busy or no session.
							displayedProducts.clear();
							activeTransaction = 0;
							SessionFinishCommand sessionFinishCommand = getSessionFinishCommand();
							
							sessionFinishCommand.sendRequestGetResponse();
							if (sessionFinishCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
								log.info("device busy when ending session");
							}
							if (sessionFinishCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
								log.info("no session when ending session");
							}						
						}
						else if (queuedObj instanceof LineItemUpdate) {
						
							LineItemUpdate lineItemUpdate = (LineItemUpdate) queuedObj;
							
							// activeTransaction is set from outside through setActiveTransaction.
							if (activeTransaction != 0) {
								updateLineDisplay(lineItemUpdate.products, lineItemUpdate.runningTotal, lineItemUpdate.runningTotalTax, lineItemUpdate.getTenders());
							} else {
								log.info("no open session - cannot display line items");
							}
						}
					}
				}
				
				// Cleared only once the queue is empty, so queue() interrupts the thread again for
				// the next item.
				busy = false;
			}
			catch (Exception ex) {
				log.error("Error in line item manager thread", ex);
			}
		}
		
		log.info("Line item manager thread terminating");
	}

	/**
	 * Sends the start request and, on failure, tries one recovery: resync the counter from the
	 * device, or close a session that is already open, then retry once.
	 */
	protected void processSessionStart(SessionStartCommand sessionStartCommand) {
		sessionStartCommand.sendRequestGetResponse();
		if (!sessionStartCommand.isSuccessful()) {

			if (sessionStartCommand.isInvalidCounter()) {
				
				log.info("Received an invalid counter response, will try to get the counter from the PED...");
				// -1 means the device gave no response, in which case no retry is made.
				long counterFromPED = getCounterFromPED();
				if (counterFromPED != -1) {
					// The next request uses one past the device's value, e.g. the device reports
					// 41 and the retry uses 42; the request is rebuilt so it carries the new
					// counter.
					counterManager.setCounter(counterFromPED + 1);
					sessionStartCommand.buildRequest();
					sessionStartCommand.sendRequestGetResponse();
					if (sessionStartCommand.isSuccessful()) {
						
						log.info("session start retry succeeds with the new counter");
					}
					else {
						log.warn("session start retry failed with the new counter.");
					}
				}	
			}			
			else if (sessionStartCommand.getResultCode() == ResultCode.SESSION_IN_PROGRESS) {
				log.warn("session already open - closing it");
				// The retry only happens if closing the old session succeeds; otherwise the start
				// stays failed.
				SessionFinishCommand sessionFinishCommand = getSessionFinishCommand();
				sessionFinishCommand.sendRequestGetResponse();
				if (sessionFinishCommand.isSuccessful()) {

					log.info("trying session open again");
					sessionStartCommand.buildRequest();
					sessionStartCommand.sendRequestGetResponse();
					if (sessionStartCommand.isSuccessful()) {
						log.info("successful on retry");
					}
					else {
						log.info("still failed");
						setActiveTransaction(0);
					}
				}
			}
			else if (sessionStartCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
				log.info("device busy when starting session");
			}
			else if (sessionStartCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
				log.info("no session when starting session");
			}
		}
	}
		
	/**
	 * Returns the device's counter, or -1 when sendRequestGetResponse gives no response document.
	 */
	public long getCounterFromPED() {
		GetCounterCommand cmd = getCounterCommand();
		if (cmd.sendRequestGetResponse() != null) {
			return cmd.getCounter();
		}
		return -1;
	}

	public void setCoreInitialised(boolean coreInitialised) {
		this.coreInitialised = coreInitialised;
	}

	/**
	 * Each factory call builds a fresh command object, so no command is reused between requests.
	 */
	public GetCounterCommand getCounterCommand() {
		return new GetCounterCommand(runtimeProperties, configProperties, counterManager);
	}

	public SessionStartCommand getSessionStartCommand(String invoiceNumber) {
		return new SessionStartCommand(invoiceNumber, runtimeProperties, configProperties, counterManager);
	}

	protected LineItemAddCommand getLineItemAddCommand(LineItemDummyProduct dummyProduct, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		return new LineItemAddCommand(dummyProduct, runningTotal, runningTotalTax, runtimeProperties, configProperties, this.getDisplayedTenders(), tenderLineItemIdAddend, counterManager);
	}
	
	protected LineItemAddCommand getLineItemAddCommand(List<EPSProduct> products, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		return new LineItemAddCommand(products, runningTotal, runningTotalTax, runtimeProperties, configProperties, this.getDisplayedTenders(), tenderLineItemIdAddend, counterManager);
	}
	
	public SessionFinishCommand getSessionFinishCommand() {
		return new SessionFinishCommand(runtimeProperties, configProperties, counterManager);
	}

	public long getActiveTransaction() {
		return activeTransaction;
	}

	public void setActiveTransaction(long activeTransaction) {
		this.activeTransaction = activeTransaction;
	}

	public List<EPSProduct> getDisplayedProducts() {
		return displayedProducts;
	}

	public List<EPSTender> getDisplayedTenders() {
		return displayedTenders;
	}

	protected LineItemRemoveCommand getLineItemRemoveCommand(int lineItemIdValue, BigDecimal runningTotal, BigDecimal runningTotalTax, boolean removeOfferLineItem, final BigDecimal discount) {
		return new LineItemRemoveCommand(lineItemIdValue, runningTotal, runningTotalTax, runtimeProperties, configProperties, counterManager, removeOfferLineItem, discount);
	}
	
	protected LineItemRemoveAllCommand getLineItemRemoveAllCommand() {
		return new LineItemRemoveAllCommand(runtimeProperties, configProperties, counterManager);
	}	
		
	/**
	 * True while the thread is working on an item or any item still waits; run() skips its sleep
	 * while this holds.
	 */
	public boolean isBusy() {
		synchronized(lineItemQueueLock) {
			return busy || lineItemQueue.size() > 0;
		}
	}
	
	/**
	 * Catching the interrupt ends the sleep early; the exception clears the thread's interrupt
	 * status, so the next sleep is not cut short.
	 */
	private void pause(long millis) {
		try {
			log.debug("sleeping: " + millis);
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			log.debug("LineDisplayManager pause interrupted");
		}
	}

	public void queue(Object obj) {
		
		synchronized (lineItemQueueLock) {

			// optimise the command list - so that multiple line item updates are not queued
			if (obj instanceof LineItemUpdate) {

				// Walks backwards so removing an entry does not shift entries still to be checked.
				for (int i = lineItemQueue.size() - 1; i >= 0; i--) {
					if (lineItemQueue.get(i) instanceof LineItemUpdate) {

						log.debug("optimising line item queue");
						lineItemQueue.remove(i);
					}
				}
			}
			
			// For example, a queue of [start, update1] receiving update2 becomes [start, update2].
			lineItemQueue.add(obj);
		}

		// While busy, the drain loop will reach the new item without being woken.
		if (!busy) {
			lineItemManagerThread.interrupt();
		}
	}

	/**
	 * On success both display lists are emptied, so the next isCleanCall sees an empty display and
	 * re-adds every product.
	 */
	protected void removeAllLines() {
		LineItemRemoveAllCommand lineItemRemoveAllCommand = getLineItemRemoveAllCommand();
			
		lineItemRemoveAllCommand.sendRequestGetResponse();
		
		if (lineItemRemoveAllCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
			log.info("no session when removing item");
		} else if (lineItemRemoveAllCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
			log.info("device busy when removing item");
		} else {
			log.debug("cleared line display");
			displayedProducts.clear();
			displayedTenders.clear();
			updateLineDisplay = true;
		}
	}
	
	/**
	 * Sends one remove command per displayed tender, holding the list's lock for the whole loop.
	 */
	protected void removeTenders(final BigDecimal runningTotal, final BigDecimal runningTotalTax) {
		
		if (!displayedTenders.isEmpty()) {
		
			// hold the list lock while iterating so the tenders are not modified meanwhile
			synchronized(displayedTenders) {
				for (EPSTender tender : displayedTenders) {
					
					int lineItem = tender.getLineItem();
					// real tenders are shifted past the separator and header line ids
					if (!"BlankLineSeparatorID".equals(tender.getId()) && !"TendersHeaderID".equals(tender.getId())) {
						lineItem = lineItem + this.tenderLineItemIdAddend + 1;
					}
					// Tenders carry no discount, so no offer line is removed with them.
					LineItemRemoveCommand lineItemRemoveCommand = getLineItemRemoveCommand(lineItem, runningTotal, runningTotalTax, false, null);
					
					lineItemRemoveCommand.sendRequestGetResponse();
					if (lineItemRemoveCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
						log.info("no session when removing item");
					} else if (lineItemRemoveCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
						log.info("device busy when removing item");
					} else if (lineItemRemoveCommand.getResultCode() == ResultCode.FIELD_ERROR_FIELD_DOES_NOT_EXIST) {
						log.info("field does not exist");
					} else {
						log.debug("Tender " + tender.getId() + " was removed");
					}
				}
			}
		}
	}
	
	/**
	 * Syncs the display with the given products and totals: tenders first, then line numbering,
	 * then a diff against displayedProducts.
	 */
	protected void updateLineDisplay(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax, List<EPSTender> argTenders) {
		
		updateLineDisplay = false;
		// When tenders are supplied the whole display is cleared, which empties displayedProducts
		// and turns this call into a full redraw.
		setDisplayTenders(runningTotal, runningTotalTax, argTenders);
		// Numbering runs before the diff so each product gets the same id it had on the previous
		// call.
		setProducts(activeProducts);

		if (runningTotal == null) {
			// Without a running total, the line values are summed instead.
			runningTotal = this.getRunningTotal(activeProducts);
		}
		if (runningTotalTax == null) {
			log.warn("RunningTotalTax missing - assuming 0.00");
			// Scale 2 gives 0.00 rather than 0.
			runningTotalTax = new BigDecimal(0).setScale(2);
		}

		List<EPSProduct> additionList = new ArrayList<>();
		List<PointUSProduct> removalList = new ArrayList<>();

		if (isCleanCall(activeProducts, additionList)) {
			updateLineDisplay = true;
		} 
		else {
			updateLineDisplay = isLineDisplayUpdateRequired(activeProducts, runningTotal, runningTotalTax, additionList, removalList);
		}

		if (updateLineDisplay) {
			addLines(additionList, runningTotal, runningTotalTax);
		} 
		else {
			log.info("no item changes");
		}

		// Keeps the caller's list object itself, including the descriptions and line ids set by
		// setProducts.
		displayedProducts = activeProducts;
	} // end updateLineDisplay

	/**
	 * Splits the additions into batches of maxLineItems, e.g. 23 products with a limit of 10 go
	 * out as 10, 10 and 3; additionList is emptied by the split.
	 */
	protected void addLines(List<EPSProduct> additionList, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		
		if (additionList.size() > 0) {
			
			if (additionList.size() > maxLineItems) {

				while (additionList.size() > 0) {
					ArrayList subList = new ArrayList();
					for (int i = 0; additionList.size() > 0 && i < maxLineItems; i++) { // re-check list size in loop condition here as it is updated by the remove() operation
						subList.add(additionList.remove(0));
					}
					addLineItems(subList, runningTotal, runningTotalTax);
				}
			} else {
				addLineItems(additionList, runningTotal, runningTotalTax);
			}
		}
	}

	protected void addLineItems(List<EPSProduct> additionList, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		LineItemAddCommand lineItemAddCommand = getLineItemAddCommand(additionList, runningTotal, runningTotalTax);
		lineItemAddCommand.sendRequestGetResponse();
		if (lineItemAddCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
			log.info("no session when adding lineitems");
		}
		if (lineItemAddCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
			log.info("device busy when adding lineitems");
		}
	}

	/**
	 * Counts one message per removal plus one add command if anything is to be added, e.g. two
	 * changed lines give 2 + 1 = 3.
	 */
	protected void removeLines(List<EPSProduct> activeProducts, List<EPSProduct> additionList, List<PointUSProduct> removalList, BigDecimal runningTotal, BigDecimal runningTotalTax) {
	
		int updateMessageCount = removalList.size() + (additionList.size() > 0 ? 1 : 0);
		// Over the limit, the display is cleared and every active product is queued for adding
		// again.
		if (updateMessageCount > maxLineItemUpdates) {

			additionList.clear();
			additionList.addAll(activeProducts);
			removeAllLines();
		} else if (removalList.size() > 1) {

			additionList.clear();
			additionList.addAll(activeProducts);
			removeAllLines();
		} else {

			// Here removalList holds at most one entry, so at most one remove command is sent.
			removeLineItem(removalList, runningTotal, runningTotalTax);
		}		
	}

	/**
	 * Treats an empty display as a clean start: every active product goes into additionList and
	 * the caller skips the diff.
	 */
	protected boolean isCleanCall(List<EPSProduct> activeProducts, List<EPSProduct> additionList) {
		if (!displayedProducts.isEmpty()) {
			return false;
		}

		log.info("adding " + activeProducts.size() + " new line(s)");
		additionList.addAll(activeProducts);

		return true;
	}

	/**
	 * Compares lines by position over the shorter list, fills the addition and removal lists,
	 * sends any removals, and reports whether adding is needed.
	 */
	protected boolean isLineDisplayUpdateRequired(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax, List<EPSProduct> additionList, List<PointUSProduct> removalList) {

		boolean updateRequired = false;
		boolean flushAllLines = false;
		for (int i = 0; i < Math.min(displayedProducts.size(), activeProducts.size()); i++) {
		
			boolean discounted = false;
			BigDecimal discountAmt = null;
			
			EPSProduct displayedProduct = displayedProducts.get(i);
			EPSProduct activeProduct = activeProducts.get(i);

			// A different id, or a changed original price when both are known, means the lines no
			// longer line up, so the whole display is redrawn.
			if (!displayedProduct.getId().equals(activeProduct.getId())
					||
					(activeProduct.getOriginalValue() != null
						&&
						displayedProduct.getOriginalValue() != null
						&& activeProduct.getOriginalValue().compareTo(displayedProduct.getOriginalValue()) != 0)) {
				
				log.info("displayed products do not match active products");
				flushAllLines = true;
				break;
			}

			if (displayedProduct.getValue().compareTo(activeProduct.getValue()) != 0) {

				// No original price, so this is a plain price change.
				if (activeProduct.getOriginalValue() == null) {
					updateRequired = true;
					log.info("item #" + (i + 1) + " value modified");
				} else if (displayedProduct.getValue().compareTo(activeProduct.getOriginalValue()) == 0) {
					updateRequired = true;
					log.info("item #" + (i + 1) + " offer applied"); 
				} else if (activeProduct.getValue().compareTo(activeProduct.getOriginalValue()) == 0) {
					updateRequired = true;
					log.info("item #" + (i + 1) + " offer reverted");
					discounted = true;
					discountAmt = activeProduct.getValue().subtract(displayedProduct.getValue()).abs();
				} else {
					// The offer amount changed; the discount removed is the one shown on screen,
					// original minus shown value.
					discountAmt = displayedProduct.getOriginalValue().subtract(displayedProduct.getValue()).abs();
					discounted = true;
					updateRequired = true;
					log.info("item #" + (i + 1) + " offer modified");
				}

				// A changed line is removed with its old discount details and then added again.
				PointUSProduct pointUSProduct = new PointUSProduct(activeProduct, discounted, discountAmt);
				removalList.add(pointUSProduct);
				additionList.add(activeProduct);
			} else {

				log.info("item #" + (i + 1) + "  no change");
			}
		}

		if (flushAllLines) {
			resetLineDisplay(activeProducts, additionList, removalList);
			updateRequired = true;
		} else if (activeProducts.size() > displayedProducts.size()) {

			appendLines(activeProducts, additionList);
			updateRequired = true;
		} else if (activeProducts.size() < displayedProducts.size()) {

			removeOldLines(activeProducts, removalList);
			updateRequired = true;
		} else {
			log.debug("no change to line display");
		}

		if (updateRequired) {
			// removeLines may replace additionList with the full product list when it chooses a
			// full clear.
			removeLines(activeProducts, additionList, removalList, runningTotal, runningTotalTax);
		}

		return updateRequired;
	}

	/**
	 * Queues each displayed line past the end of the new list for removal, with its discount as
	 * original minus value, or null when there is no original price.
	 */
	protected void removeOldLines(List<EPSProduct> activeProducts, List<PointUSProduct> removalList) {
		
		log.info("removing " + (displayedProducts.size() - activeProducts.size()) + " old line(s)");

		for (int i = activeProducts.size(); i < displayedProducts.size(); i++) {
			EPSProduct product = displayedProducts.get(i);
			boolean discounted = PointUSUtils.hasDiscount(product);
			BigDecimal discount = product.getOriginalValue() != null ? product.getOriginalValue().subtract(product.getValue()).abs() : null;
			PointUSProduct pointUSProduct = new PointUSProduct(product, discounted, discount);
			removalList.add(pointUSProduct);
		}
	}
	
	protected void removeLineItem(List<PointUSProduct> removalList, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		
		for (int i = 0; i < removalList.size(); i++) {
			
			PointUSProduct pointUSProduct = removalList.get(i);
			// The offer line is removed with the item only when the item is discounted and
			// RemoveOfferLineItem is set.
			boolean includeOfferItemInRemoveCommand = pointUSProduct.isDiscounted() && removeOfferLineItem;
			EPSProduct product = pointUSProduct.getProduct();

			log.info("removing line " + (product.getLineItem() / 10));

			LineItemRemoveCommand lineItemRemoveCommand = getLineItemRemoveCommand(product.getLineItem(), runningTotal, runningTotalTax, includeOfferItemInRemoveCommand, pointUSProduct.getDiscount());
			lineItemRemoveCommand.sendRequestGetResponse();

			if (lineItemRemoveCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) {
				log.info("no session when removing item");
			}

			if (lineItemRemoveCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
				log.info("device busy when removing item");
			}
		}
	}

	protected void appendLines(List<EPSProduct> activeProducts, List<EPSProduct> additionList) {
		log.info("adding " + (activeProducts.size() - displayedProducts.size()) + " new line(s)");
		for (int i = displayedProducts.size(); i < activeProducts.size(); i++) {
			additionList.add(activeProducts.get(i));
		}
	}
	
	/**
	 * Marks every displayed line for removal and every active product for adding; with more than
	 * one line shown, removeLines then clears the display.
	 */
	protected void resetLineDisplay(List<EPSProduct> activeProducts, List<EPSProduct> additionList, List<PointUSProduct> removalList) {
		
		log.info("removing all old lines, adding " + activeProducts.size() + " new");
		removalList.clear();
		if (!displayedProducts.isEmpty()) {
			for (int i = 0; i < displayedProducts.size(); i++) {
				EPSProduct product = displayedProducts.get(i);
				boolean discounted = PointUSUtils.hasDiscount(product);
				BigDecimal discount = product.getOriginalValue() != null ? product.getOriginalValue().subtract(product.getValue()).abs() : null;
				PointUSProduct pointUSProduct = new PointUSProduct(product, discounted, discount);
				removalList.add(pointUSProduct);
			}
		}
		additionList.clear();
		additionList.addAll(activeProducts);
	}

	/**
	 * Changes the caller's products in place: descriptions over the limit are cut, e.g. a
	 * 20-character description becomes its first 17 characters by default.
	 */
	protected void setProducts(List<EPSProduct> activeProducts) {
		
		for (int i = 0; i < activeProducts.size(); i++) {
		
			EPSProduct product = activeProducts.get(i);
			
			if (product.getDescription() != null && product.getDescription().length() > maxLineItemTextLength) {
				product.setDescription(product.getDescription().substring(0, maxLineItemTextLength));
			}
			
			product.setLineItem((i + 1) * 10); // line items are numbered 10, 20, 30, ...
		}
	}
	
	protected void setDisplayTenders(final BigDecimal runningTotal, final BigDecimal runningTotalTax, List<EPSTender> argTenders) {
	
		// only when tenders were supplied
		if (argTenders != null && !argTenders.isEmpty()) {
			
			// The display and the local list are cleared before the tender block is rebuilt.
			removeAllLines();
			displayedTenders.clear();
			
			// create a dummy tender to act as a blank separator
			EPSTender blankLineSeparator = new EPSTender("BlankLineSeparatorID", BigDecimal.ZERO);
			// Separator and header take the two ids just below the shifted tender ids, e.g. 1000
			// and 1001.
			blankLineSeparator.setLineItem(this.tenderLineItemIdAddend);
			displayedTenders.add(blankLineSeparator);
			EPSTender tendersHeader = new EPSTender("TendersHeaderID", BigDecimal.ZERO);
			tendersHeader.setLineItem(this.tenderLineItemIdAddend + 1);
			displayedTenders.add(tendersHeader);
			displayedTenders.addAll(argTenders);
		}
	}

	/**
	 * Sums the line values, starting from 0.00; BigDecimal addition keeps the larger scale of its
	 * operands.
	 */
	protected BigDecimal getRunningTotal(List<EPSProduct> activeProducts) {
		
		BigDecimal runningTotal = new BigDecimal(0).setScale(2);
		log.warn("runningTotal missing - adding up lines instead");
		
		for (int i = 0; i < activeProducts.size(); i++) {

			EPSProduct product = activeProducts.get(i);
			runningTotal = runningTotal.add(product.getValue());
		}
		
		return runningTotal;
	}
	
	public void setActiveRequest(EPSRequest request) {
		
		activeRequest = request;
	}

	public EPSRequest getActiveRequest() {
		return activeRequest;
	}
}
