/*
 * Holds the integer result codes that commands compare against their resultCode field, for example
 * SafCommand and SecurityCommand treat only OK as success. The class has no methods and is used
 * only for its constants. Values fall into small groups: negative values for success and XML
 * format problems, small positive values for transaction states, a few field errors, and a 59000
 * range for device, communication, session and field errors.
 */
package valrorel.eft.pointus;

public class ResultCode
{
public static final int OK                                =   -1; 
public static final int XML_FORMAT_INCORRECT              =   -2;
/**
 * SUCCESS has the same value as OK, so a check against either also matches the other, and a switch
 * cannot list both as case labels.
 */
public static final int SUCCESS			                  =	  -1;

/**
 * Zero is the only non-negative code below the transaction states, so a result code that was never
 * set to anything else compares equal to UNKNOWN.
 */
public static final int UNKNOWN							  =    0;
public static final int SETTLED	                  =    2; 	
public static final int CAPTURED	                  =    4;
public static final int APPROVED	                  =    5;
public static final int DECLINED	                  =    6;
public static final int VOIDED	                  	  =    7;
public static final int COMPLETED				      =   10; 
public static final int PARTCOMP				      =   16; 
public static final int TIP_MODIFIED				  =   17;
public static final int SETTLEMENT_SCHEDULED		  =   21;

//TransactionResponse Field Error Result Code Mapping
public static final int  INVALID_CARD_NUMBER          =	   93;
public static final int  INVALID_EXPIRY_DATE          =	   97;
public static final int  INVALID_AMOUNT          	  =	 1010;
/**
 * This value lies far outside the other ranges, so range checks such as "between 59000 and 59999"
 * do not catch it.
 */
public static final int  AUTHENTICATION_ERROR		  = 2029999;

//Device Errors
public static final int ERROR_NO_SESSION              = 59004;

public static final int   CANCELED    				  =  59001;
public static final int   DEVICE_BUSY    			      =  59002;
//Common - Unsupported command errors
public static final int  ERROR_UNSUPPORTED_OPERATION = 59005;
public static final int  ERROR_UNSUPPORTED_COMMAND   = 59006;
public static final int ERROR_BAD_CARD_READ	    = 59007;
public static final int INTERNAL_SYSTEM_ERROR   				  = 59020;
public static final int INTERNAL_LIBRARY_ERROR  				  = 59021;
public static final int INTERNAL_APPLICATION_ERROR  			  = 59022;
public static final int COMM_ERROR_UNABLE_TO_CONNECT              = 59023;
public static final int COMM_ERROR_CONNECTION_TIMEOUT  			  = 59024;
public static final int COMM_ERROR_CONNECTION_DISRUPTED 		  = 59025;
public static final int COMM_ERROR_RESPONSE_TIMEOUT  			  = 59026;
public static final int XML_ERROR  						          = 59027;
public static final int CONFIGURATION_ERROR  					  = 59028;
public static final int FIELD_ERROR_MISMATCH  					  = 59040;
public static final int FIELD_ERROR_INVALID_COMBINATION  		  = 59041;
public static final int FIELD_ERROR_FIELD_IS_REQUIRED  			  = 59042;
public static final int FIELD_ERROR_FIELD_IS_INVALID  			  = 59043;
public static final int FIELD_ERROR_FIELD_ALREADY_EXISTS  		  = 59044;
public static final int FIELD_ERROR_FIELD_DOES_NOT_EXIST  		  = 59045;
public static final int FIELD_ERROR_INVALID_VALUE  				  = 59046;
public static final int FIELD_ERROR_FIELD_CANNOT_BE_NEGATIVE  	  = 59047;
public static final int FIELD_ERROR_FIELD_MUST_BE_POSITIVE  	  = 59048;
/**
 * Declared last in this group, but its value 59003 falls between DEVICE_BUSY 59002 and
 * ERROR_NO_SESSION 59004, so the numbering is not in declaration order.
 */
public static final int SESSION_IN_PROGRESS                       = 59003;

public static final int COMM_CALL_FOR_AUTH = 59074;
}
