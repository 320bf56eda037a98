package utils.iab;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String).
 */
public class IabResult {
	int responseCode;
	
	/* message */
	String message; 

	public IabResult(int responseCode, String message) {
		this.responseCode = responseCode;

		// A blank or null message is replaced by the code's description. Otherwise that
		// description is appended.
		if (message == null || message.trim().length() == 0) {
			this.message = BillingHelper.describeResponse(responseCode);
		} else {
			this.message = message + " (response: " + BillingHelper.describeResponse(responseCode) + ")";
		}
	}

	/* message */
	public String getMessage() {
		return message;
	}

	/**
	 * Only response code 0 counts as success.
	 */
	public boolean isSuccess() {
		return responseCode == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
