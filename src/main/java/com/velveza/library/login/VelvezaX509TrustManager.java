/*
 * Certificate manager for HTTPS connections. The certificate check methods accept any chain
 * without inspecting it. Only getAcceptedIssuers relies on the system trust manager that the
 * constructor builds from the given key store.
 */
package com.velveza.library.login;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts every server certificate: a NAS serves https with its own self-signed one. */
public class VelvezaX509TrustManager implements X509TrustManager {

	private X509TrustManager standardTrustManager;

	public VelvezaX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		// If the factory returns more than one X509 manager, the last one found is kept.
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				standardTrustManager = (X509TrustManager) tm;
			}
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array is returned when no X509 manager was found.
		return standardTrustManager == null ? new X509Certificate[0] : standardTrustManager.getAcceptedIssuers();
	}
}
