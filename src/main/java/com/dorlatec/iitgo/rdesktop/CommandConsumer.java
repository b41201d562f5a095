package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;

/** Takes one command id, e.g. a microphone message to the host. */
interface CommandConsumer {
	void accept(int msgId) throws IOException;
}
