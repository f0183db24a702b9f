/*
 * Forwards chain checks and the accepted-issuer list to the platform's default X509 manager, so a
 * chain passes here exactly when the default trust store accepts it. The delegate is looked up
 * while each instance is constructed.
 */
package app.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** 
 * Trust servers according to the platform's default certificate checks 
 */
public final class PlatformTrustManager implements X509TrustManager {

	/**
	 * Every check below is delegated to this platform default manager, built once per instance.
	 */
	private final X509TrustManager platformManager = defaultTrustManager();

	public PlatformTrustManager(int i) {
	}

	/**
	 * Takes the first X509 manager from the default factory; a null key store means the platform's
	 * default trust store.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// A factory may return several managers; only the first X509 one is used.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Setup errors become unchecked, so constructing this class can throw.
			throw new IllegalStateException(e);
		}
		// Reached only when the factory returns no X509 manager at all.
		throw new IllegalStateException("no default X509TrustManager");
	}
	 
	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) {
		try {
			platformManager.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// Checked certificate failures are rethrown unchecked because the overrides declare no
			// exceptions.
			throw new IllegalStateException(e);
		}
    }
	
    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) {
		try {
			platformManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// A rejected server chain surfaces as IllegalStateException with the
			// CertificateException as its cause.
			throw new IllegalStateException(e);
		}
    }
 
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // Issuers come straight from the default trust store, unfiltered.
        return platformManager.getAcceptedIssuers();
    }

	public PlatformTrustManager() {
	}
}
