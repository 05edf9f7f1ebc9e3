package com.lanvebex.vplmposadminservices;

/**
 * Default implementation for on-catalog requests:
 * - does not depend on output given to client-side
 * - no markup added to the translated messages and no checks on formats and
 *   parameters are done
 *
 */
public class DefaultCatalogHandler implements ICatalogHandler {

	public String onCorrectTag(String msg) {
		return msg;
	}

	public String onWrongTag(String msg) {
		return msg;
	}

	/**
	 * Never returns normally: always throws, and the message carries both the raw catalog text and
	 * the key so a bad pattern can be found.
	 */
	public String onWrongFormat(Exception e, String userMsg, String catMsg) throws IllegalArgumentException {
		String help = new StringBuffer("Err=Format[").append(e.getMessage()).append("], in message [").append(catMsg)
				.append("] from key [").append(userMsg).append("]").toString();
		throw new IllegalArgumentException(help, e);
	}

}
