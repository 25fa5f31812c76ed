package eu.symevia.cb2g.rest;

/**
 * Holds code and data of a response.
 * 
 * It consists of:
 * <ul>
 * <li>Response code</li>
 * <li>Arbitrary response data</li> 
 * </ul> 
 */
public class SdsResponse {

	/**
	 * Both fields are set once; a null code is allowed here and is treated as failure by
	 * wasSuccessful.
	 */
	private final SdsResponseCode mCode;
	private final Object mData;

	/**
	 * Constructs response with response code.
	 * 
	 * @param code The response code.
	 */
	public SdsResponse(SdsResponseCode code) {
		mCode = code;
		mData = null;
	}

	/**
	 * Constructs response with response code and arbitrary data.
	 * 
	 * @param code The response code.
	 * @param data The response data.
	 */
	public SdsResponse(SdsResponseCode code, Object data) {
		mCode = code;
		mData = data;
	}

	/**
	 * Whether response was successful or not.
	 * 
	 * @return True when response was successful, false otherwise. 
	 */
	public boolean wasSuccessful() {
		// Only positive codes count as success, such as SUCCESS (1) or AUTH_TOKEN_CREATED (200);
		// UNKNOWN (0) and every negative code count as failure.
		return mCode != null && mCode.getNumber() > 0;
	}

	/**
	 * Gets the response code.
	 * 
	 * @return The response code.
	 */
	public SdsResponseCode getCode() {
		return mCode;
	}

	/**
	 * Gets the response data.
	 * 
	 * @return The response data.
	 */
	public Object getData() {
		return mData;
	}
}
