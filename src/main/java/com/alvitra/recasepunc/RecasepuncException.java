/*
 * Unchecked wrapper that carries the cause of model loading or prediction failures.
 */
package com.alvitra.recasepunc;

public class RecasepuncException extends RuntimeException {

	public RecasepuncException(Throwable cause)
	{
		super(cause);

	}

}
