package com.lorvivia.MLCServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Creates the SSLContext of the server from the key pair in the keystore file that
// the system property mlcserver.keystore names, opened with the password in
// mlcserver.keystorePassword; without them, from the bundled mlcserver.jks
public class MLCSslContextFactory {

	private static final String KEYSTORE = "/mlcserver.jks";
	private static final String PASSWORD = "mlcserver";

	private static SSLContext serverContext = null;

	// Returns the server's SSLContext, created on first use
	public static synchronized SSLContext getServerContext() {
		// Created only once; if creating fails, serverContext stays null and the next call tries
		// again.
		if (serverContext == null) {
			try {
				String file = System.getProperty("mlcserver.keystore");
				char[] password = System.getProperty(
						"mlcserver.keystorePassword", PASSWORD).toCharArray();
				KeyStore ks = KeyStore.getInstance("JKS");
				InputStream in = file == null ? MLCSslContextFactory.class
						.getResourceAsStream(KEYSTORE) : new FileInputStream(file);
				try {
					ks.load(in, password);
				} finally {
					in.close();
				}

				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The key entries must have the keystore's password, or init fails.
				kmf.init(ks, password);

				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), null, null);
				serverContext = context;
			} catch (Exception e) {
				// Any failure, such as a missing file or a wrong password, reaches callers as an
				// unchecked Error.
				throw new Error("Failed to initialize the server SSLContext", e);
			}
		}
		return serverContext;
	}
}
