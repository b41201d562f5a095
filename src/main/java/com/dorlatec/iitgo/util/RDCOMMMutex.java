package com.dorlatec.iitgo.util;

/**
 * A lock object with a state value, always used under synchronized (mutex).
 * m_locked: 1 = running (the start value), 0 = stopped; SOCK_CHANNEL sets 3 once connected.
 */
public class RDCOMMMutex {
	public int m_locked = 1;
}
