/*
 * A checked exception that carries an IabResult. Its message is the result's message, and the
 * constructors that take an int and a string build that result first.
 */
package com.torderen.tool.iapgooglev3;

public class IabException extends Exception {
	IabResult result;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}
	
	public IabResult getResult() { return result; }
}
