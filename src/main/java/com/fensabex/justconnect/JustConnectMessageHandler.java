package com.fensabex.justconnect;

import com.fensabex.justsuite.JustSuiteMessageHandler;

class JustConnectMessageHandler extends JustSuiteMessageHandler {

	public JustConnectMessageHandler() {
	}
	
	@Override
	public void startProcessPendingField() {
	}
	
	@Override
	public boolean endProcessPendingField() {
		// Always false, so no pending field is ever reported as processed.
		return false;
		//We don't care about 'pending' fields. The data will still be broadcast.
	}
}
