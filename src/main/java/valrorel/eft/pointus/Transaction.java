/*
 * Plain data holder for one stored transaction record, covering card, amount, routing,
 * authorization, token, location and EMV data. Every field is set and read through its own setter
 * and getter with no checks or conversion, so amounts stay as Strings. Its only behaviour is
 * natural ordering by SAF number, which lets a collection of records be sorted into SAF order.
 */
package valrorel.eft.pointus;

public class Transaction implements Comparable<Transaction>
{
    private String accountNumber;
    /**
     * Amounts are kept as the text given, with no parsing or format check here.
     */
    private String transAmt;
    private String approvedAmt;
    private String invoice;
    private String paymentType;
    private String paymentMedia;
    /**
     * The only field compareTo reads; it defaults to 0 until setSafNum is called, so unset records
     * sort together at 0.
     */
    private int safNum;
    private String safStatus;
    private String ctroutd;
    private String troutd;
    private String authCode;
    private String cardToken;
    private String tokenSource;
    private String cvv2Code;
    private String bankUserData;
    private String merchantID;
    private String terminalID;
    private String laneID;
    private String storeNum;
    private String emvMode;
    private String emvChipIndicator;
    private String emvCVM;
    
    public int compareTo (Transaction other)
    {  // ordered by SAF number; a null other compares as equal
        // Compares with < and > rather than subtracting, so widely separated SAF numbers cannot
        // overflow int; for example 3 against 7 gives -1, and 7 against 3 gives 1.
        int result = 0;
        if (other != null)
        {
            if (safNum > other.getSafNum())
            {
                result = 1;
            }
            else if (safNum < other.getSafNum())
            {
                result = -1;
            }            
        }
        // Equal SAF numbers give 0, so Collections.sort, being stable, keeps such records in their
        // prior order, while a TreeSet would treat them as duplicates.
        return result;
    }
    
    /**
     * Getters return the stored references as they are; each is null until its setter is called,
     * except getSafNum, which returns 0.
     */
    public String getAccountNumber()
    {
        return accountNumber;
    }
    public String getApprovedAmt()
    {
        return approvedAmt;
    }
    public String getAuthCode()
    {
        return authCode;
    }
    public String getBankUserData()
    {
        return bankUserData;
    }
    public String getCardToken()
    {
        return cardToken;
    }
    public String getCtroutd()
    {
        return ctroutd;
    }
    public String getCvv2Code()
    {
        return cvv2Code;
    }
    public String getEmvChipIndicator()
    {
        return emvChipIndicator;
    }
    public String getEmvCVM()
    {
        return emvCVM;
    }
    public String getEmvMode()
    {
        return emvMode;
    }
    public String getInvoice()
    {
        return invoice;
    }
    public String getLaneID()
    {
        return laneID;
    }
    public String getMerchantID()
    {
        return merchantID;
    }
    public String getPaymentMedia()
    {
        return paymentMedia;
    }
    public String getPaymentType()
    {
        return paymentType;
    }
    public int getSafNum()
    {
        return safNum;
    }
    public String getSafStatus()
    {
        return safStatus;
    }
    public String getStoreNum()
    {
        return storeNum;
    }
    public String getTerminalID()
    {
        return terminalID;
    }
    public String getTokenSource()
    {
        return tokenSource;
    }
    public String getTransAmt()
    {
        return transAmt;
    }
    public String getTroutd()
    {
        return troutd;
    }
    /**
     * Setters store the argument as given, null included, with no validation or trimming.
     */
    public void setAccountNumber(String argAccountNumber)
    {
        accountNumber = argAccountNumber;
    }
    public void setApprovedAmt(String argApprovedAmt)
    {
        approvedAmt = argApprovedAmt;
    }
    public void setAuthCode(String argAuthCode)
    {
        authCode = argAuthCode;
    }
    public void setBankUserData(String argBankUserData)
    {
        bankUserData = argBankUserData;
    }
    public void setCardToken(String argCardToken)
    {
        cardToken = argCardToken;
    }
    public void setCtroutd(String argCtroutd)
    {
        ctroutd = argCtroutd;
    }
    public void setCvv2Code(String argCvv2Code)
    {
        cvv2Code = argCvv2Code;
    }
    public void setEmvChipIndicator(String argEmvChipIndicator)
    {
        emvChipIndicator = argEmvChipIndicator;
    }
    public void setEmvCVM(String argEmvCVM)
    {
        emvCVM = argEmvCVM;
    }
    public void setEmvMode(String argEmvMode)
    {
        emvMode = argEmvMode;
    }
    public void setInvoice(String argInvoice)
    {
        invoice = argInvoice;
    }
    public void setLaneID(String argLaneID)
    {
        laneID = argLaneID;
    }
    public void setMerchantID(String argMerchantID)
    {
        merchantID = argMerchantID;
    }
    public void setPaymentMedia(String argPaymentMedia)
    {
        paymentMedia = argPaymentMedia;
    }
    public void setPaymentType(String argPaymentType)
    {
        paymentType = argPaymentType;
    }
    /**
     * Changes the record's position under compareTo; a record already in a sorted collection is
     * not moved by this call.
     */
    public void setSafNum(int argSafNum)
    {
        safNum = argSafNum;
    }
    public void setSafStatus(String argSafStatus)
    {
        safStatus = argSafStatus;
    }
    public void setStoreNum(String argStoreNum)
    {
        storeNum = argStoreNum;
    }
    public void setTerminalID(String argTerminalID)
    {
        terminalID = argTerminalID;
    }
    public void setTokenSource(String argTokenSource)
    {
        tokenSource = argTokenSource;
    }
    public void setTransAmt(String argTransAmt)
    {
        transAmt = argTransAmt;
    }
    public void setTroutd(String argTroutd)
    {
        troutd = argTroutd;
    }
}
