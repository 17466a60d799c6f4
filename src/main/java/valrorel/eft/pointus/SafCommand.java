/*
 * Base class for SAF commands sent through PointCommand. initialiseXML adds FUNCTION_TYPE SAF to
 * the request. sendRequestGetResponse calls the superclass and then, on ResultCode.OK, keeps the
 * TOTAL_AMOUNT and RECORD_COUNT text from the response root. populateTransactionList, called by
 * subclasses after a response has been received, walks each RECORDS/RECORD child and builds one
 * Transaction from whichever known child elements are present. These Transactions are appended to
 * an internal list that callers see only through a copy from getTransactions.
 */
package valrorel.eft.pointus;

import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLElement;

public abstract class SafCommand extends PointCommand
{
  private static final EPSLogger LOG =
      EPSLogger.getEPSLogger(SafCommand.class);

  /**
   * These names are looked up under the response root and under each RECORD element, so they must
   * match the tag names in the response exactly.
   */
  public static final String RECORD_COUNT_ELEMENT              = "RECORD_COUNT";
  public static final String TOTAL_AMOUNT_ELEMENT              = "TOTAL_AMOUNT";
  public static final String RECORDS_ELEMENT                   = "RECORDS";
  public static final String RECORD_ELEMENT                    = "RECORD";
  public static final String ACCOUNT_NUMBER_ELEMENT            = "ACCT_NUM";
  public static final String TRANSACTION_AMOUNT_ELEMENT        = "TRANS_AMOUNT";
  public static final String INVOICE_ELEMENT                   = "INVOICE";
  public static final String PAYMENT_TYPE_ELEMENT              = "PAYMENT_TYPE";
  public static final String PAYMENT_MEDIA_ELEMENT             = "PAYMENT_MEDIA";
  public static final String SAF_STATUS_ELEMENT                = "SAF_STATUS";
  public static final String SAF_NUM_ELEMENT                   = "SAF_NUM";

  //This is the successful Authorization CTROUTD 
  public static final String CTROUTD_ELEMENT                   = "CTROUTD";
  
  //This is the successful void CTROUTD 
  public static final String TROUTD_ELEMENT                   = "TROUTD";
  
  public static final String AUTH_CODE_ELEMENT                 = "AUTH_CODE";
  public static final String CARD_TOKEN_ELEMENT                = "CARD_TOKEN";
  public static final String CARD_TOKEN_SOURCE_ELEMENT         = "TOKEN_SOURCE";
  public static final String CVV2_CODE_ELEMENT                 = "CVV2_CODE";
  public static final String BANK_USERDATA_ELEMENT             = "BANK_USERDATA";
  public static final String APPROVED_AMOUNT_ELEMENT           = "APPROVED_AMOUNT";
  public static final String MERCHANT_ID_ELEMENT               = "MERCHID";
  public static final String TERMINAL_ID_ELEMENT               = "TERMID";
  public static final String LANE_ELEMENT                      = "LANE";
  public static final String STORE_NUM_ELEMENT                 = "STORE_NUM";
  public static final String EMV_MODE_ELEMENT                  = "EMV_MODE";
  public static final String EMV_CVM_ELEMENT                   = "EMV_CVM";
  public static final String EMV_CHIP_INDICATOR_ELEMENT        = "EMV_CHIP_INDICATOR";

  // frequently used SAF status
  public static final String SAF_STATUS_ELIGIBLE               = "ELIGIBLE";
  /**
   * The other statuses sit beside SAF_STATUS_ELIGIBLE for comparison against a Transaction's SAF
   * status text.
   */
  public static final String SAF_STATUS_IN_PROCESS             = "IN_PROCESS";
  public static final String SAF_STATUS_PREAUTH                = "PREAUTH";
  public static final String SAF_STATUS_PROCESSED              = "PROCESSED";
  public static final String SAF_STATUS_DECLINED               = "DECLINED";
  public static final String SAF_STATUS_NOT_PROCESSED          = "NOT_PROCESSED";
    

  /**
   * The list only grows: populateTransactionList appends without clearing, so calling it twice on
   * the same command lists every record twice.
   */
  private List<Transaction> transactions = new ArrayList<Transaction>();
  /**
   * Both values are kept as raw response text and stay null until a successful response contains
   * the element.
   */
  private String    totalAmount;
  private String    recordCount;

  public SafCommand( RuntimeProperties argRuntimeProperties,
                     EPSProperties argConfigProperties,
                     CounterManager argCounterManager )
  {
    super( argRuntimeProperties, argConfigProperties, argCounterManager );
  }

  public String getRecordCount( )
  {
    return recordCount;
  }
  
  public String getTotalAmount( )
  {
    return totalAmount;
  }

  public List<Transaction> getTransactions( )
  {
    // The copy keeps callers from adding or removing entries, but it holds the same Transaction
    // objects, so changes to those are shared.
    return new ArrayList<Transaction>(this.transactions);
  }

  public XMLElement sendRequestGetResponse( )
  {
    // The code below reads resultCode and responseRoot, which it relies on this superclass call
    // having set.
    XMLElement xmlElement = super.sendRequestGetResponse();

    if (resultCode == ResultCode.OK)
    {
      String totalAmtElement = getChildText(responseRoot, TOTAL_AMOUNT_ELEMENT );
      // Values are replaced only when the element is present, so a response without it keeps the
      // value from an earlier call.
      if( totalAmtElement != null )
      {
        totalAmount = totalAmtElement;
      }
      String recordCountElement = getChildText(responseRoot, RECORD_COUNT_ELEMENT );
      if( recordCountElement != null )
      {
        recordCount = recordCountElement;
      }
    }
    
    return xmlElement;
  }

  protected void initialiseXML( )
  {
    super.initialiseXML();
    // Added after the superclass setup, so the element goes into the request root that the
    // superclass prepares.
    addElement(requestRoot, "FUNCTION_TYPE", "SAF");
  }

  protected void populateTransactionList( )
  {
    // A response without RECORDS adds nothing and raises no error.
    XMLElement recordsElement = responseRoot.getChild(RECORDS_ELEMENT);
    if( recordsElement != null )
    {
      List<XMLElement> recordListElement = recordsElement.getChildren(RECORD_ELEMENT);
      for (XMLElement elem : recordListElement )
      {
        Transaction trans = new Transaction();

        String acctNumElement = getChildText(elem, ACCOUNT_NUMBER_ELEMENT );
        if( acctNumElement != null )
        {
          trans.setAccountNumber(acctNumElement);
        }

        String transAmtElement = getChildText(elem, TRANSACTION_AMOUNT_ELEMENT );
        if( transAmtElement != null )
        {
          trans.setTransAmt(transAmtElement);
        }

        String invoiceElement = getChildText(elem, INVOICE_ELEMENT );
        if( invoiceElement != null )
        {
          trans.setInvoice(invoiceElement);
        }

        String paymentTypeElement = getChildText(elem, PAYMENT_TYPE_ELEMENT );
        // Fall back to PAYMENT_TYPES when PAYMENT_TYPE is missing or empty
        if (Utils.isNullOrEmpty(paymentTypeElement))
        {
          paymentTypeElement = getChildText(elem,PAYMENT_TYPE_ELEMENT+"S");
        }
        // If PAYMENT_TYPE is empty and PAYMENT_TYPES is also missing, the fallback result replaces
        // the empty text, and the payment type is left unset whenever that result is null.
        if( paymentTypeElement != null )
        {
          trans.setPaymentType(paymentTypeElement);
        }

        String paymentMediaElement = getChildText(elem, PAYMENT_MEDIA_ELEMENT );
        if( paymentMediaElement != null )
        {
          trans.setPaymentMedia(paymentMediaElement);
        }

        String safStatusElement = getChildText(elem, SAF_STATUS_ELEMENT );
        if( safStatusElement != null )
        {
          trans.setSafStatus(safStatusElement);
        }
        
        String safNumElement = getChildText(elem, SAF_NUM_ELEMENT );
        if( safNumElement != null )
        {
          try 
          {
        	// Trimming lets " 3 " parse as 3. A non-numeric value such as "x" is logged, the SAF
        	// number stays unset, and the record is still added.
        	int safNum = Integer.parseInt( safNumElement.trim() );
            trans.setSafNum(safNum);
          }
          catch (NumberFormatException nfex)
          {
            LOG.error("Got a non-numeric "+SAF_NUM_ELEMENT+" from Point");
          }
        }
        
        String ctroutdElement = getChildText(elem, CTROUTD_ELEMENT );
        if( ctroutdElement != null )
        {
          // CTROUTD and TROUTD both feed setTroutd.
          trans.setTroutd(ctroutdElement);
        }
        
        String troutdElement = getChildText(elem, TROUTD_ELEMENT );
        if( troutdElement!= null )
        {
          // TROUTD is read after CTROUTD, so it wins when both are present. For example, CTROUTD
          // 100 and TROUTD 200 give a troutd of 200.
          trans.setTroutd(troutdElement);
        }

        String authCodeElement = getChildText(elem, AUTH_CODE_ELEMENT );
        if( authCodeElement != null )
        {
          trans.setAuthCode(authCodeElement);
        }
        
        String cardTokenElement = getChildText(elem, CARD_TOKEN_ELEMENT );
        if( cardTokenElement != null )
        {
          trans.setCardToken(cardTokenElement);
        }
        
        String cardTokenSourceElement = getChildText(elem, CARD_TOKEN_SOURCE_ELEMENT );
        if( cardTokenSourceElement != null )
        {
          trans.setTokenSource(cardTokenSourceElement);
        }

        String cvv2CodeElement = getChildText(elem, CVV2_CODE_ELEMENT );
        if( cvv2CodeElement != null )
        {
          trans.setCvv2Code(cvv2CodeElement);
        }
        
        String bankUserdataElement = getChildText(elem, BANK_USERDATA_ELEMENT );
        if( bankUserdataElement != null )
        {
          trans.setBankUserData(bankUserdataElement);
        }
        
        String approvedAmtElement = getChildText(elem, APPROVED_AMOUNT_ELEMENT );
        if( approvedAmtElement != null )
        {
          trans.setApprovedAmt(approvedAmtElement);
        }
        
        String merchantIDElement = getChildText(elem, MERCHANT_ID_ELEMENT );
        if( merchantIDElement != null )
        {
          trans.setMerchantID(merchantIDElement);
        }
        
        String terminalIDElement = getChildText(elem, TERMINAL_ID_ELEMENT );
        if( terminalIDElement != null )
        {
          trans.setTerminalID(terminalIDElement);
        }
        
        String laneElement = getChildText(elem, LANE_ELEMENT );
        if( laneElement != null )
        {
          trans.setLaneID(laneElement);
        }
        
        String storeNumElement = getChildText(elem, STORE_NUM_ELEMENT );
        if( storeNumElement != null )
        {
          trans.setStoreNum(storeNumElement);
        }
        
        String emvModeElement = getChildText(elem, EMV_MODE_ELEMENT );
        if( emvModeElement != null )
        {
          trans.setEmvMode(emvModeElement);
        }
        
        String emvCVMElement = getChildText(elem, EMV_CVM_ELEMENT );
        if( emvCVMElement != null )
        {
          trans.setEmvCVM(emvCVMElement);
        }

        String emvChipIndicatorElement = getChildText(elem, EMV_CHIP_INDICATOR_ELEMENT);
        if( emvChipIndicatorElement != null )
        {
          trans.setEmvChipIndicator(emvChipIndicatorElement);
        }


        // A record is added even when none of its known child elements were found.
        transactions.add( trans );
      }
    }
  }
}
