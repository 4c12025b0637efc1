package com.lorvivia.MLCServer;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Creates the SSLContext of the server from the key pair in mlcserver.jks
public class MLCSslContextFactory {

	private static final String KEYSTORE = "/mlcserver.jks";
	private static final char[] PASSWORD = "mlcserver".toCharArray();

	private static SSLContext serverContext = null;

	// Returns the server's SSLContext, created on first use
	public static synchronized SSLContext getServerContext() {
		if (serverContext == null) {
			try {
				KeyStore ks = KeyStore.getInstance("JKS");
				InputStream in = MLCSslContextFactory.class
						.getResourceAsStream(KEYSTORE);
				try {
					ks.load(in, PASSWORD);
				} finally {
					in.close();
				}

				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, PASSWORD);

				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), null, null);
				serverContext = context;
			} catch (Exception e) {
				throw new Error("Failed to initialize the server SSLContext", e);
			}
		}
		return serverContext;
	}
}
