/*
 * Runs an operator maintenance menu on a payment device. Menus are built from configuration
 * entries AdminMenuN.1 to AdminMenuN.8 and shown through the host, and each chosen action is sent
 * to a command object that exchanges one request and response with the device. Each send method
 * gets its command from a protected factory method, calls sendRequestGetResponse, and turns the
 * result code or error text into a host display or print. If the host session already has a
 * request subtype, the menu is skipped and that one action runs directly. Setting device
 * parameters first queries SAF transactions: it refuses while any are pending and removes finished
 * ones.
 */
package valrorel.eft.pointus.maintenance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.pointus.CounterManager;
import valrorel.eft.pointus.DailySummaryCommand;
import valrorel.eft.pointus.LastTranCommand;
import valrorel.eft.pointus.PaymentTokenCommand;
import valrorel.eft.pointus.RegisterCommand;
import valrorel.eft.pointus.RegisterEncryptionCommand;
import valrorel.eft.pointus.RemoveSafTransactionCommand;
import valrorel.eft.pointus.ResultCode;
import valrorel.eft.pointus.RuntimeProperties;
import valrorel.eft.pointus.SafCommand;
import valrorel.eft.pointus.SafQueryCommand;
import valrorel.eft.pointus.SessionFinishCommand;
import valrorel.eft.pointus.SessionStartCommand;
import valrorel.eft.pointus.SetParmCommand;
import valrorel.eft.pointus.SettlementCommand;
import valrorel.eft.pointus.TestMACCommand;
import valrorel.eft.pointus.Transaction;
import valrorel.eft.pointus.UnregisterCommand;
import valrorel.eft.pointus.device.SignatureCaptureCommand;

public class AdminMenu {

    /**
     * Set up logging
     */
    protected static final EPSLogger log = EPSLogger.getEPSLogger(AdminMenu.class);

    /**
     * Holds the MaintenanceTimeout, FullPacketEncryption and AdminMenu entries, and is passed to
     * every command this class creates.
     */
    protected final EPSProperties configProperties;

    protected final RuntimeProperties runtimeProperties;

    /**
     * Gives device access, display, print and the session whose request subtype and background
     * flag steer the flows below.
     */
    protected EPSHost host;

    /**
     * Text placed on the menu request when buildMenu creates it; showSubMenu replaces it with the
     * label of the chosen entry.
     */
    protected String title;

    protected CounterManager counterManager;

    /**
     * Read once in the constructor and used as the timeout of every menu request, so later
     * configuration changes have no effect on this instance.
     */
    protected int maintenanceTimeout;

    /**
     * Used when MaintenanceTimeout is absent from the configuration.
     */
    protected static final int DEFAULT_MAINTENANCE_TIMEOUT = 60;

    /**
     * Prefix of an action that opens another menu: "MENU3" opens the menu built from the
     * AdminMenu3 entries.
     */
    public static final String MENU = "MENU";

    public static final String MENU_REGISTER = "REGISTER";

    public static final String MENU_UNREGISTER = "UNREGISTER";

    /**
     * These action names are matched by menuAction after upper-casing, so configuration may write
     * them in any case.
     */
    public static final String MENU_TEST_MAC = "TEST MAC";
    public static final String MENU_LAST_TRAN = "LAST TRANSACTION";
    public static final String MENU_OPEN_SESSION = "OPEN SESSION";
    public static final String MENU_CLOSE_SESSION = "CLOSE SESSION";
    public static final String MENU_DAY_REPORT = "DAY REPORT";
    public static final String MENU_DAY_END = "DAY END";
    public static final String MENU_SIGNATURE_CAPTURE = "SIGNATURE CAPTURE";
    public static final String MENU_TOKEN_CAPTURE = "TOKEN CAPTURE";
    public static final String MENU_SETUP_DEVICE_PARAM = "SETUP DEVICE PARAMETERS";
    public static final String MENU_CANCEL = "CANCEL";

    public AdminMenu(String title,
                     EPSHost host,
                     RuntimeProperties runtimeProperties,
                     EPSProperties configProperties,
                     CounterManager counterManager) {
        this.title = title;
        this.host = host;
        this.configProperties = configProperties;
        this.runtimeProperties = runtimeProperties;
        this.counterManager = counterManager;

        maintenanceTimeout = configProperties.getInteger("MaintenanceTimeout", DEFAULT_MAINTENANCE_TIMEOUT);
    }

    /**
     * Only the title changes here. The parent menu request already holds its own text, so when the
     * submenu loop ends, the parent loop shows its original title again.
     */
    protected void showSubMenu(int menuNumber, String argTitle) {
        setTitle(argTitle);
        showMenu(menuNumber);
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * A non-null request subtype is treated as an action name and run once, with no menu shown.
     * Otherwise the interactive menu loop runs.
     */
    public void showMenu(int menuNumber) {
        String preselection = host.getSession().getRequestSubType();
        if (preselection != null) {
            menuAction(preselection);
        } else {
            buildMenu(menuNumber);
        }
    }

    /**
     * Each entry has the form "label,action" and is split at the first comma. For example, "Day
     * end, DAY END" gives the label "Day end" and the action "DAY END". Missing entry numbers are
     * skipped and the lists stay packed: if only .1 and .3 exist, they become selections 1 and 2.
     */
    protected void buildMenu(int menuNumber) {
        ArrayList labelList = new ArrayList();
        ArrayList actionList = new ArrayList();

        // Only entry numbers 1 through 8 are read.
        for (int i = 1; i < 9; i++) {
            String menuEntry = configProperties.getProperty("AdminMenu" + menuNumber + "." + i);
            if (menuEntry != null) {
                int commaPos = menuEntry.indexOf(',');
                // Requiring the comma past position 0 rejects an entry with an empty label as well
                // as one with no comma.
                if (commaPos > 0) {
                    labelList.add(menuEntry.substring(0, commaPos).trim());
                    actionList.add(menuEntry.substring(commaPos + 1).trim());
                } else {
                    log.error("invalid menu line <" + menuEntry + ">");
                }
            } else {
                log.debug("no option <" + "AdminMenu" + menuNumber + "." + i + ">");
            }
        }

        // This one request object is built once and sent again on every pass of the loop below.
        DeviceRequest menu = new DeviceRequest(4);
        menu.setText(this.title);
        String[] labels = new String[labelList.size()];
        for (int i = 0; i < labelList.size(); i++) {
            labels[i] = (String)labelList.get(i);
        }
        menu.setLabels(labels);
        menu.setTimeout(this.maintenanceTimeout);

        // keep showing the menu until it is cancelled or the device access fails
        for (;;) {
            DeviceResponse menuResponse = host.deviceAccess(menu);
            if (menuResponse.isSuccessful()) {
                // The selection is 1-based and indexes actionList, which runs parallel to
                // labelList.
                int selection = menuResponse.getOperatorInputInt();
                if (selection > 0) {
                    String action = (String)actionList.get(selection - 1);
                    if (action != null) {
                        // The comparison is case-insensitive, so "cancel" in the configuration
                        // also ends this menu and returns to the caller, which may be a parent
                        // menu loop.
                        if (MENU_CANCEL.equals(action.toUpperCase(Locale.ENGLISH))) {
                            break;
                        } else if (action.toUpperCase(Locale.ENGLISH).startsWith(MENU)) {
                            // The text after "MENU" must be an integer; a non-numeric suffix makes
                            // Integer.parseInt throw NumberFormatException out of this method.
                            showSubMenu(Integer.parseInt(action.substring(MENU.length())), (String)labelList.get(selection - 1));
                        } else {
                            // The background message is shown before each action runs. After the
                            // action returns, the loop shows the menu again.
                            host.display("TXT_BACKGROUND_MESSAGE");
                            menuAction(action);
                        }
                    }
                } else {
                    log.error("Invalid selection <" + selection + ">");
                }
            } else {
                // Any unsuccessful device response ends the loop, just as CANCEL does.
                break;
            }
        }
    }

    protected void menuAction(String action) {
        // Locale.ENGLISH keeps upper-casing free of locale-specific mappings such as the Turkish
        // dotted i. Unknown names are logged and shown as a configuration error.
        switch (action.toUpperCase(Locale.ENGLISH)) {
            case MENU_REGISTER:
                sendRegisterRequest();
                break;
            case MENU_UNREGISTER:
                sendUnRegisterRequest();
                break;
            case MENU_TEST_MAC:
                sendTestMacRequest();
                break;
            case MENU_SIGNATURE_CAPTURE:
                sendSignatureCaptureRequest();
                break;
            case MENU_TOKEN_CAPTURE:
                sendTokenCaptureRequest();
                break;
            case MENU_OPEN_SESSION:
                sendOpenSessionRequest();
                break;
            case MENU_CLOSE_SESSION:
                sendCloseSessionRequest();
                break;
            case MENU_SETUP_DEVICE_PARAM:
                sendSetParmRequest();
                break;
            case MENU_DAY_REPORT:
                sendDailySummaryRequest();
                break;
            case MENU_DAY_END:
                sendReconciliationRequest();
                break;
            case MENU_LAST_TRAN:
                sendLastTransactionRequest();
                break;
            default:
                log.error("Invalid action <" + action + ">");
                host.display("TXT_CONFIGURATION_ERROR", true);
                break;
        }
    }
    /**
     * Results are handled in this order: OK with a non-empty report prints the report, and OK with
     * a null or empty report shows no-data. A failure with response text is only logged if the
     * device is busy; otherwise the failure is shown with the text appended. A failure without
     * response text falls back to the command's error message. Any exception becomes an
     * internal-error display.
     */
    protected void sendLastTransactionRequest(){
        try {
            /*
             * get/build/send LAST_TRAN request
             *
             */
             LastTranCommand command = getLastTranCommand();
             command.sendRequestGetResponse();
             if (command.getResultCode() == ResultCode.OK) {
                 if (command.getReport() != null && command.getReport().length > 0) {
                     host.print(command.getReport());
                 } else {
                     log.error("successful LAST_TRAN, but no data");
                     host.display("TXT_NO_REPORT_DATA", true);
                 }
             } else if (command.getResponseText() != null) {
                 if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                     log.info("device busy when adding line items");
                 } else {
                     host.display("TXT_REPORT_FAILED - " + command.getResponseText(), true);
                 }
            }else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("last transaction check failed", e);
            host.display("TXT_INTERNAL_ERROR", true);
        }
    }
    /**
     * The daily summary is requested first so that its report can be printed after a successful
     * settlement; its own result never stops the settlement. Success depends only on the
     * settlement code being SETTLED or SETTLEMENT_SCHEDULED. Messages appear only outside
     * background sessions, but the report prints in either case. This method has no catch, so
     * exceptions reach the caller.
     */
    protected void sendReconciliationRequest() {
        EPSResult result = new EPSResult(false);
        if (!host.getSession().isBackground()) {
            host.display("TXT_BACKGROUND_MESSAGE");
        }

        /*
        * Send DAILY_SUMMARY request first.
        */
        DailySummaryCommand dailySummaryCommand = getDailySummaryCommand();
        dailySummaryCommand.sendRequestGetResponse();
        if ((dailySummaryCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) || (dailySummaryCommand.getResultCode() == ResultCode.DEVICE_BUSY)) {
            log.info("device nosession|busy when adding line items");
        }


        /*
        * Send SETTLEMENT request next.
        */
        SettlementCommand settlementCommand = getSettlementCommand();
        settlementCommand.sendRequestGetResponse();
         if ((settlementCommand.getResultCode() == ResultCode.ERROR_NO_SESSION) || (settlementCommand.getResultCode() == ResultCode.DEVICE_BUSY)) {
            log.info("device busy when adding line items");
        }

        if ((settlementCommand.getResultCode() == ResultCode.SETTLED) || (settlementCommand.getResultCode() == ResultCode.SETTLEMENT_SCHEDULED)) {
            log.error("reconciliation successful");
            result.setSuccessful(true);
            if (!host.getSession().isBackground()) {
                host.display("TXT_DAYEND_SUCCESSFUL");
                try {
                    // The two-second pause keeps the success message on screen before printing
                    // starts.
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            }
            if (dailySummaryCommand.getReport() != null && dailySummaryCommand.getReport().length > 0) {
                host.print(dailySummaryCommand.getReport());
            }
        } else {
            log.error("reconciliation failed");
            result.setSuccessful(false);
            if (!host.getSession().isBackground()) {
                host.display("TXT_DAYEND_FAILED", true);
            }
        }
    }

    /**
     * Handles results exactly as sendLastTransactionRequest does, but for the DAILY_SUMMARY
     * report.
     */
    protected void sendDailySummaryRequest() {
            try {
        /*
                * get/build/send DAILY_SUMMARY request
                *
                * print DAILY_SUMMARY
                *
                */
            DailySummaryCommand command = getDailySummaryCommand();
            command.sendRequestGetResponse();
            if (command.getResultCode() == ResultCode.OK) {
                if (command.getReport() != null && command.getReport().length > 0) {
                    host.print(command.getReport());
                } else {
                    log.error("successful report, but no data");
                    host.display("TXT_NO_REPORT_DATA", true);
                }
            } else if (command.getResponseText() != null) {
                if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    host.display("TXT_REPORT_FAILED - " + command.getResponseText(), true);
                }
            } else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("daily summary failed", e);
            host.display("TXT_INTERNAL_ERROR", true);
        }
    }

    /**
     * Runs only when isOkToSetParam allows it, and that check may already have removed finished
     * SAF transactions. A null response shows the command's error message. Otherwise the result
     * text and response text are joined with "-" only when both are present: "OK" and "Done" give
     * "OK-Done", and only "Done" gives "Done".
     */
    protected void sendSetParmRequest() {
        if (isOkToSetParam()) {
            SetParmCommand command = new SetParmCommand(runtimeProperties, configProperties, counterManager);
            if (command.sendRequestGetResponse() == null) {
                displayOperatorMessage(command.getErrorMessage());
            } else {
                StringBuilder message = new StringBuilder(64);
                if (!Utils.isNullOrEmpty(command.getResultText())) {
                    message.append(command.getResultText());
                }
                if (!message.toString().isEmpty() && !Utils.isNullOrEmpty(command.getResponseText())) {
                    message.append("-");
                }
                if (!Utils.isNullOrEmpty(command.getResponseText())) {
                    message.append(command.getResponseText());
                }
                if (!message.toString().isEmpty()) {
                    host.display(message.toString(),true);
                } else {
                    host.display("Set device param was sent bot got no response text from Point",true);
                }
            }
        } else {
            log.warn("SET_PARM is not allowed at this time.");
        }
    }

    /**
     * Same pattern as the other session commands: a non-null response is shown unless the device
     * is busy, a null response shows the error message, and exceptions are only logged, with
     * nothing displayed.
     */
    protected void sendCloseSessionRequest() {
        try {
            SessionFinishCommand command = getSessionFinishCommand();
            if (command.sendRequestGetResponse() != null) {
                if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    host.display(command.getResponseText(), true);
                }
            }else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("SESSION FINISH failed", e);
        }
    }

    protected void sendOpenSessionRequest() {
        try {
            // The invoice number passed to the session start is fixed here.
            SessionStartCommand command = getSessionStartCommand("12345");
            if (command.sendRequestGetResponse() != null) {
                if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    host.display(command.getResponseText(), true);
                }
            } else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("SESSION START failed", e);
        }
    }

    /**
     * On a non-busy response, the response text is shown first. When the result is APPROVED, the
     * token from the card in the command result is shown as a second message.
     */
    protected void sendTokenCaptureRequest() {
        try {
            PaymentTokenCommand command = getPaymentTokenCommand();
            if (command.sendRequestGetResponse() != null) {
                if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    host.display(command.getResponseText(), true);
                    if (command.getResultCode() == ResultCode.APPROVED) {
                        host.display(command.getResult().getCard().getToken(), true);
                    }
                }
            } else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("TOKEN_CAPTURE failed", e);
        }
    }

    protected void sendSignatureCaptureRequest() {
        try {
            SignatureCaptureCommand command = getSignatureCaptureCommand();
            if (command.sendRequestGetResponse() != null) {
                if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    host.display(command.getResponseText(), true);
                    // On OK, the captured signature vector is shown with a confirmation prompt,
                    // using request type 3; the operator's answer is not examined.
                    if (command.getResultCode() == ResultCode.OK) {
                        DeviceRequest sigCheck = new DeviceRequest(3, "Signature OK?");
                        sigCheck.setSignature(command.getSignatureVector());
                        host.deviceAccess(sigCheck);
                    }
                }
            } else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("SIGNATURE_CAPTURE failed", e);
        }
    }

    protected void sendTestMacRequest() {
        try {
            TestMACCommand command = getTestMACCommand();
            if (command.sendRequestGetResponse() != null) {
                if (command.getResultCode() == ResultCode.DEVICE_BUSY) {
                    log.info("device busy when adding line items");
                } else {
                    host.display(command.getResponseText(), true);
                }
            } else {
                displayOperatorMessage(command.getErrorMessage());
            }
        } catch (Exception e) {
            log.error("TEST_MAC failed", e);
        }
    }


    /**
     * A null or empty message falls back to the TXT_COMMS_ERROR text.
     */
    protected void displayOperatorMessage(String message){
      if(Utils.isNullOrEmpty(message)) {
          message = "TXT_COMMS_ERROR";
        }
        host.display(message, true);

    }

    /**
     * With no label given, the overload below asks the operator for one.
     */
    protected void sendUnRegisterRequest() {
        sendUnRegisterRequest(null);
    }

    /**
     * With no label given, the operator chooses one. If the history is empty, a number is typed
     * and prefixed, so 7 becomes "P_7"; otherwise the label is picked from the history list. A
     * cancel (-1), a device failure (-2) or empty input leaves the label empty, and nothing is
     * sent. The entry code is shown before sending. A null response shows the fixed comms error,
     * not the command's message.
     */
    protected void sendUnRegisterRequest(String macLabel) {
        try {
            if (Utils.isNullOrEmpty(macLabel)) {
                String[] macLabelHistory = runtimeProperties.getMacLabelHistory();
                if (macLabelHistory.length == 0) {
                    String macNumber = getOperatorNumericInput("TXT_MAC_LABEL P#?", 30);
                    if (!Utils.isNullOrEmpty(macNumber)) {
                        macLabel = "P_" + macNumber;
                    }
                } else {
                    int selection = getOperatorSelection("TXT_MAC_LABEL?", macLabelHistory, 30);
                    if (selection >= 0) {
                        macLabel = macLabelHistory[selection];
                    }
                }
            }
            if (!Utils.isNullOrEmpty(macLabel)) {

                /*
                 * get unregister request
                 */
                UnregisterCommand unregisterCommand = getUnregisterCommand(macLabel);
                host.display("TXT_ENTRY_CODE " + unregisterCommand.getEntryCode());
                if (unregisterCommand.sendRequestGetResponse() != null) {
                    if (unregisterCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
                        log.info("device busy when adding line items");
                    } else {
                        host.display(unregisterCommand.getResponseText(), true);
                    }
                } else {
                    host.display("TXT_COMMS_ERROR", true);
                }
            }
        } catch (Exception e) {
            log.error("UNREGISTER failed", e);
        }
    }

    /**
     * FullPacketEncryption defaults to false, which selects the plain registration flow.
     */
    protected void sendRegisterRequest() {
        boolean fullPacketEncryption = configProperties.getBoolean("FullPacketEncryption", false);
        if (fullPacketEncryption) {
            registerEncryptedDevice();
        } else {
            registerDevice();
        }
    }

    /**
     * If the command reports an abort after a response, a validation error is shown and an
     * unregister is sent with the command's own MAC label. Because that label is passed in, the
     * operator is not prompted.
     */
    protected void registerEncryptedDevice() {
        RegisterEncryptionCommand registerCommand = getRegisterEncryptionCommand();
        host.display("TXT_ENTRY_CODE " + registerCommand.getEntryCode());

        if (registerCommand.sendRequestGetResponse() != null) {
            if (registerCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
                log.info("device busy when adding line items");
            } else {
                if (registerCommand.isAbort()) {
                    host.display("TXT_REGISTRATION_VALIDATION_ERROR", true);
                    /*
                     * send unregister over the current session to clean up
                     */
                    sendUnRegisterRequest(registerCommand.getMacLabel());
                } else {
                    host.display(registerCommand.getResponseText(), true);
                }
            }
        } else {
            host.display("TXT_COMMS_ERROR", true);
        }
    }

    /**
     * Shows the entry code before sending, then shows the response text unless the device is busy.
     * A null response shows the fixed comms error.
     */
    protected void registerDevice() {
        RegisterCommand registerCommand = getRegisterCommand();
        host.display("TXT_ENTRY_CODE " + registerCommand.getEntryCode());

        if (registerCommand.sendRequestGetResponse() != null) {
            if (registerCommand.getResultCode() == ResultCode.DEVICE_BUSY) {
                log.info("device busy when adding line items");
            } else {
                host.display(registerCommand.getResponseText(), true);
            }
        } else {
            host.display("TXT_COMMS_ERROR", true);
        }
    }

    /**
     * Returns the typed input on success and null otherwise; callers treat null or empty input as
     * no entry.
     */
    protected String getOperatorNumericInput(String prompt, int timeout) {
        DeviceRequest request = new DeviceRequest(6);
        request.setText(prompt);
        request.setTimeout(timeout);

        DeviceResponse result = host.deviceAccess(request);
        if (result.isSuccessful()) {
            return result.getOperatorInput();
        }
        return null;
    }

    /**
     * A "Cancel" label is appended as the last choice. For input k from 1 to n, the result is k-1;
     * input n+1 (Cancel) gives -1; an unsuccessful response gives -2. For example, with labels
     * {"P_1","P_2"}, input 2 returns 1 and input 3 returns -1.
     */
    protected int getOperatorSelection(String prompt, String[] labels, int timeout) {
        DeviceRequest request = new DeviceRequest(4);
        request.setText(prompt);
        String[] labelsWithCancel = new String[labels.length + 1];
        System.arraycopy(labels, 0, labelsWithCancel, 0, labels.length);
        labelsWithCancel[labelsWithCancel.length - 1] = "Cancel";
        request.setLabels(labelsWithCancel);
        request.setTimeout(timeout);

        DeviceResponse result = host.deviceAccess(request);
        if (result.isSuccessful()) {
            return (result.getOperatorInputInt() > labels.length ? -1 : result.getOperatorInputInt() - 1);
        }
        return -2;
    }

    /**
     * Each factory method builds a new command on every call, so a subclass can override it to
     * supply a different command.
     */
    protected RegisterCommand getRegisterCommand() {

        return new RegisterCommand(runtimeProperties, configProperties, counterManager);
    }

    protected RegisterEncryptionCommand getRegisterEncryptionCommand() {
        return new RegisterEncryptionCommand(runtimeProperties, configProperties, counterManager);
    }

    protected UnregisterCommand getUnregisterCommand(String macLabel) {
        return new UnregisterCommand(macLabel, runtimeProperties, configProperties, counterManager);
    }

    protected TestMACCommand getTestMACCommand() {
        return new TestMACCommand(runtimeProperties, configProperties, counterManager);
    }

    protected SignatureCaptureCommand getSignatureCaptureCommand() {
        return new SignatureCaptureCommand(runtimeProperties, configProperties, counterManager);
    }

    protected PaymentTokenCommand getPaymentTokenCommand() {
        return new PaymentTokenCommand (runtimeProperties, configProperties, counterManager);
    }

    protected DailySummaryCommand getDailySummaryCommand() {
        return new DailySummaryCommand (runtimeProperties, configProperties, counterManager);
    }

    protected SettlementCommand getSettlementCommand() {
        return new SettlementCommand(runtimeProperties, configProperties, counterManager);
    }

    /**
     * Permission is computed from the query before any removal. Finished transactions are removed
     * even when permission is refused. A query result other than OK leaves the answer false.
     */
    protected boolean isOkToSetParam() {
        boolean result = false;
        SafCommand querySaf = new SafQueryCommand(runtimeProperties,configProperties,counterManager);
        querySaf.sendRequestGetResponse();
        if (querySaf.resultCode == ResultCode.OK) {
            result = doesStatusAllowSetParm(querySaf.getTransactions());
            List<Transaction> transToRemove = getTransactionToRemove(querySaf.getTransactions());
            if (!transToRemove.isEmpty()) {
                log.info("removing SAF transaction");
                removeSafTransaction(transToRemove);
            }
        } else {
            log.warn("SAF query failed");
        }
        return result;
    }

    /**
     * Collects transactions whose status is DECLINED, PROCESSED or NOT_PROCESSED, ignoring case;
     * null or empty input gives an empty list.
     */
    protected List<Transaction> getTransactionToRemove(List<Transaction> trans) {
        List<Transaction> result = new ArrayList<>();
        if (trans != null && !trans.isEmpty()) {
            for(Transaction tran: trans) {
                if ("DECLINED".equalsIgnoreCase(tran.getSafStatus()) ||
                    "PROCESSED".equalsIgnoreCase(tran.getSafStatus()) ||
                    "NOT_PROCESSED".equalsIgnoreCase(tran.getSafStatus())) {
                    result.add(tran);
                }
            }
        }
        return result;
    }

    protected void removeSafTransaction(List<Transaction> trans) {
        if (!trans.isEmpty()) {
            // isSAFNumSequential sorts the list in place, so the first and last elements read
            // below are taken after sorting. For example, SAF numbers 4, 5, 6 are sent as one
            // range command from 4 to 6, while 4, 6 become two single-number commands. Failures
            // are only logged.
            if ( isSAFNumSequential(trans)) {
                int safNumBegin = trans.get(0).getSafNum();
                int safNumEnd = trans.get(trans.size() - 1).getSafNum();
                RemoveSafTransactionCommand removeSafCmd = new RemoveSafTransactionCommand(safNumBegin, safNumEnd, runtimeProperties, configProperties, counterManager);
                removeSafCmd.sendRequestGetResponse();
                if (removeSafCmd.resultCode != ResultCode.OK) {
                    log.info("failed removing SAF transactions at once.");
                }
            } else {
                for(Transaction tran:trans) {
                    RemoveSafTransactionCommand removeSafCmd = new RemoveSafTransactionCommand(tran.getSafNum(), tran.getSafNum(), runtimeProperties, configProperties, counterManager);
                    removeSafCmd.sendRequestGetResponse();
                    if (removeSafCmd.resultCode != ResultCode.OK) {
                        log.info("failed removing SAF transaction with SAF_NUM: " + tran.getSafNum());
                    }
                }
            }
        }
    }


    /**
     * Sorts by the Transaction natural order, then requires each SAF number to be one more than
     * the previous one. A null or empty list counts as sequential. Any exception while sorting or
     * checking returns false, which makes the caller remove transactions one at a time.
     */
    private boolean isSAFNumSequential(List<Transaction> trans) {
        boolean result = true;
        if (trans != null && !trans.isEmpty()) {
            try {
                Collections.sort(trans);
                int previousSafNum = 0;
                for (int i = 0; i < trans.size(); i++) {
                    if (i == 0) {
                        previousSafNum = trans.get(i).getSafNum();
                    } else {
                        if (previousSafNum + 1 == trans.get(i).getSafNum()) {
                            previousSafNum = trans.get(i).getSafNum();
                        } else {
                            result = false;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                log.warn("Error sorting the transaction list to be removed", ex);
                result = false;
            }
        }
        return result;
    }

    /**
     * Any transaction with status ELIGIBLE, IN_PROCESS or PREAUTH, ignoring case, blocks SET_PARM;
     * a null or empty list allows it.
     */
    protected boolean doesStatusAllowSetParm(List<Transaction> trans) {
        if (trans != null && !trans.isEmpty()) {
            for(Transaction tran: trans) {
                if ("ELIGIBLE".equalsIgnoreCase(tran.getSafStatus()) ||
                    "IN_PROCESS".equalsIgnoreCase(tran.getSafStatus()) ||
                    "PREAUTH".equalsIgnoreCase(tran.getSafStatus())) {
                    return false;
                }
            }
        }
        return true;
    }

    protected LastTranCommand getLastTranCommand() {

        return new LastTranCommand(runtimeProperties, configProperties, counterManager);
    }

    /**
     * Public so that code outside this class can build a session start for a given invoice number.
     */
    public SessionStartCommand getSessionStartCommand(String invoiceNumber) {
        return new SessionStartCommand(invoiceNumber, runtimeProperties, configProperties, counterManager);
    }

    public SessionFinishCommand getSessionFinishCommand() {
        return new SessionFinishCommand(runtimeProperties, configProperties, counterManager);
    }



}
