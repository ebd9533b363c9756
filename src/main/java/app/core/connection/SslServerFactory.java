/*
 * Builds a TLSv1.2 server socket whose identity comes from a JKS keystore and whose peer checks
 * combine two trust sources. createSslServerSocket loads the keystore and derives a key manager
 * and a trust manager from it. It then adds a second trust store read from another stream. The
 * combined trust manager tries that second store first and falls back to the keystore-based one.
 * The listener threads pass in the two resource streams and the password, then require client
 * certificates, so checkClientTrusted decides which devices may connect.
 */
package app.core.connection;

import app.util.Throttle;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SslServerFactory {


	public static SSLServerSocket createSslServerSocket(int port, InputStream resourceAsStream, InputStream resourceAsStream2, String password)
			throws IOException, KeyManagementException, KeyStoreException, 
			NoSuchAlgorithmException, UnrecoverableKeyException,
			CertificateException {

		TrustManager[] trust = new TrustManager[1];
		KeyManager[] key = new KeyManager[1];

		KeyStore keystore = KeyStore.getInstance("JKS");
		// The keystore must be loaded before either factory reads it; a wrong password fails here
		// with an IOException.
		keystore.load(resourceAsStream, password.toCharArray());

		trust[0] = createTrustManager(keystore, resourceAsStream2);
		key[0] = getKeyManager(keystore, password);

		// Only TLSv1.2 is requested for the context, and a null SecureRandom makes init use the
		// platform default.
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(key, trust, null);

		SSLServerSocketFactory factory = ctx.getServerSocketFactory();
		return (SSLServerSocket) factory.createServerSocket(port);
	}

	/**
	 * The custom store from resourceAsStream is opened with Throttle.getKeystorePassword(), not
	 * with the password of the main keystore. The first X509TrustManager of each factory is the
	 * one used.
	 */
	private static X509TrustManager createTrustManager(KeyStore keystore,
			InputStream resourceAsStream) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		X509TrustManager defaultTm = getDefaultTrustManager(keystore);

		// Create a truststore from the specified inputstream
		final KeyStore customKs = KeyStore.getInstance(KeyStore.getDefaultType());
		customKs.load(resourceAsStream, Throttle.getKeystorePassword().toCharArray());
		final TrustManagerFactory customTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		customTmf.init(customKs);
		X509TrustManager customTm = null;
		for (TrustManager tm : customTmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				customTm = (X509TrustManager)tm;
				break;
			}
		}

		// Wrap the two TrustManagers in one that tries the custom one first
		final X509TrustManager finalDefaultTm = defaultTm;
		final X509TrustManager finalCustomTm = customTm;
		// Each check asks the custom store first and swallows its CertificateException, then lets
		// the keystore-based manager decide. A chain trusted by either one is accepted.
		X509TrustManager customizedTm = new X509TrustManager() {
			// Joins both issuer lists without removing duplicates.
			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> allIssuers = new ArrayList<X509Certificate>();
				// Add issuers from default truststore
				for (X509Certificate cert : finalDefaultTm.getAcceptedIssuers()) {
					allIssuers.add(cert);
				}
				// Add issuers from custom truststore
				for (X509Certificate cert : finalCustomTm.getAcceptedIssuers()) {
					allIssuers.add(cert);
				}

				return allIssuers.toArray(new X509Certificate[0]);     
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					finalCustomTm.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					// This will throw another CertificateException if this fails too.
					finalDefaultTm.checkServerTrusted(chain, authType);
				}
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					finalCustomTm.checkClientTrusted(chain, authType);
				} catch (CertificateException e) {
					// This will throw another CertificateException if this fails too.
					finalDefaultTm.checkClientTrusted(chain, authType);
				}
			}
		};

		return customizedTm;
	}

	/**
	 * The factory is initialised with the passed keystore, so despite the name this trusts the
	 * certificates in that keystore, not the JVM's bundled ones. Returns null when the factory
	 * yields no X509TrustManager.
	 */
	private static X509TrustManager getDefaultTrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keystore);
		TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
		for (int i = 0; i < trustManagers.length; i++) {
			if (trustManagers[i] instanceof X509TrustManager) {
				return (X509TrustManager) trustManagers[i];
			}
		}
		return null;
	}

	/**
	 * The same password that opened the store unlocks its private keys here; returns the first
	 * X509KeyManager, or null if there is none.
	 */
	private static X509KeyManager getKeyManager(KeyStore keyStore, final String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());

		KeyManager[] keyManagers = kmf.getKeyManagers();
		for (int i = 0; i < keyManagers.length; i++) {
			if (keyManagers[i] instanceof X509KeyManager) {
				return (X509KeyManager) keyManagers[i];
			}
		}
		return null;
	}


}
