package com.lanvebex.vplmposadminservices;

/**
 * Concentrates all calls to catalog for fine-tuning output
 * according to interface.
 * 
 *
 */
public interface ICatalogHandler {
	//markup in case of correct translation
	public String onCorrectTag(String msg);
	
	//markup in case of no translation
	public String onWrongTag(String msg);
	
	//error when building output on translation
	public String onWrongFormat(Exception e, String userMsg, String catMsg)
			throws IllegalArgumentException ;
}
