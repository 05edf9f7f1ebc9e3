/*
 * Holds one JNDI directory context as given and returns it unchanged.
 */
package com.lanvebex.vplmposadminservices.cloud;

import javax.naming.directory.DirContext;

public class CloudDirContext {
	DirContext _ctx = null;
	
	public CloudDirContext(DirContext ctx) {
		_ctx = ctx;
	}
	
	public DirContext getContext() {
		return _ctx;
	}
}
