/*
 * Delegates X.509 certificate checks to the platform's default trust manager, which is looked up
 * again from the default TrustManagerFactory on every call. The client and server checks throw
 * CertificateException when the chain is rejected or when no default manager can be obtained.
 * getAcceptedIssuers instead returns an empty array when that lookup fails. The owner reference is
 * stored but plays no part in the checks.
 */
package app.settings;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SystemTrustManager implements X509TrustManager 
        {
            public final Object owner;
         
            public SystemTrustManager(Object owner, int variant)  {
                super();
                this.owner = owner;
            }

            // Certificates are checked against the platform's default trust store
            private static X509TrustManager systemTrustManager() throws CertificateException {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    // The first X509TrustManager among the factory's managers is used, and any
                    // others are ignored.
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) {
                            return (X509TrustManager) manager;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    // Algorithm and key store failures are rethrown as CertificateException, which
                    // is the only checked exception the check methods declare.
                    throw new CertificateException(e);
                }
                throw new CertificateException("No default X509TrustManager available");
            }
         
            public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                systemTrustManager().checkClientTrusted(chain, authType);
            }
         
            public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                systemTrustManager().checkServerTrusted(chain, authType);
            }
         
            public final X509Certificate[] getAcceptedIssuers() {
                try {
                    return systemTrustManager().getAcceptedIssuers();
                } catch (CertificateException e) {
                    // getAcceptedIssuers declares no checked exception, so a failed lookup yields
                    // an empty issuer list.
                    return new X509Certificate[0];
                }
            }
        }
