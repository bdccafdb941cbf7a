package com.velbelor.webServices;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;

/**
 * The https socket factory of Config's Apache client: it trusts the certificates of the bundled
 * keystore. Host names are checked by the inherited verifier. A keystore that could not be loaded
 * makes the constructor throw, which Config catches.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

	public ExSSLSocketFactory(KeyStore truststore) throws Exception {
		// the KeyStore constructor is the one that both Android's Apache classes and httpclient 4.5 have
		super(truststore);
	}
}
