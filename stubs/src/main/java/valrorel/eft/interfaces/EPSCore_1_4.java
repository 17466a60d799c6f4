// Stand-in for the payment host's core interface (version 1.4): written from the PointUS core's calls.
package valrorel.eft.interfaces;

public interface EPSCore_1_4 {
	void init(EPSHost host, String[] initParameters, EPSProperties hostProperties);

	String getId();

	EPSResult authorise(EPSRequest request);

	DeviceResponse deviceAccess(DeviceRequest request);

	void abort();

	boolean closeSession();

	EPSResult openSession(String invoiceNumber);

	boolean getCapCancellation();

	boolean getCapManualPAN();

	boolean getCapReversal();

	EPSResult logon(String operator);

	EPSResult logon(String operator, String password);

	EPSResult logon(String operator, String password, String till);

	EPSResult logoff();

	void maintenance();

	void posTransactionInProgress(boolean inProgress);

	void posTransactionInProgress(long transactionNumber);

	EPSResult reconciliation(int shift);

	void shutdown();
}
