/*
 * Checked exception carrying an integer status code, which appears both in its message and through
 * getStatus.
 */
package com.epson.epsonio;

// An EPOSIO error carrying its status code.
public class EpsonIoException extends Exception {
	private static final long	serialVersionUID = 1L;
	private int					mStatus;

	public EpsonIoException(int status)
	{
		super("EpsonIo status: " + status);
		mStatus = status;
	}

	public int getStatus()
	{
		return mStatus;
	}
}
