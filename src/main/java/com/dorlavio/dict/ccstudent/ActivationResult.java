package com.dorlavio.dict.ccstudent;

/**
 * Outcome of activation, which ActivationThread sends as the message object.
 */
public enum ActivationResult {
	/**
	 * Everything is ok
	 */
	OK,

	/**
	 * Request failed or the reply was not recognized
	 */
	FAIL,
	
	/**
	 * Cannot activate this device
	 */
	CANNOT_ACTIVE,
	
	/**
	 * Invalid Code
	 */
	INVALID_CODE
}
