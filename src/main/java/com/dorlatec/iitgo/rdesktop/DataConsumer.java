package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;

/** Takes one piece of data, e.g. an encoded sound buffer to send; must not keep it. */
interface DataConsumer<T> {
	void accept(T data) throws IOException;
}
