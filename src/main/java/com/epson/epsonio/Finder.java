/*
 * Decides by a case-sensitive prefix check whether a name belongs to a printer. A null name is
 * rejected.
 */
package com.epson.epsonio;

// Device discovery helpers.
public class Finder {
	private static final String	PRINTER_NAME_PREFIX = "TM-";

	// True for the names that the printers advertise.
	public static boolean isEpson(String printerName)
	{
		if( printerName == null )
		{
			return false;
		}
		return printerName.startsWith(PRINTER_NAME_PREFIX);
	}
}
