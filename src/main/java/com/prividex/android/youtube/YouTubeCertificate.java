/*
 * Loads a PKCS12 key store from a raw app resource, either on the download thread pool or, when
 * that pool is absent, right away on the calling thread, and keeps the store and its X.509
 * certificate in static fields. The loader and both getters lock the same object, so a getter
 * called during loading waits for it to finish. Before init, or after a failed load, both getters
 * return null. The private key is fetched from the stored key store on each request, using the
 * same alias and password that loaded the store.
 */
package com.prividex.android.youtube;

import android.content.Context;

import com.prividex.android.ui.R;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.WorkerTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Loads YouTube certificate and key store and provides their access in the thread-safe manner
 */
public class YouTubeCertificate
{
    private static final String PKCS12 = "PKCS12";
    private static final String ALIAS = "RSA Certificate";
    /**
     * The same password opens the store and recovers the private key.
     */
    private static final String PWD = "111111";
    private static final int BUFFER_SIZE = 4096;
    
    /**
     * Guards both ks_ and cert_ so readers never see one set without the other.
     */
    private static Object sync_ = new Object();
    private static KeyStore ks_ = null;
    private static X509Certificate cert_ = null;
    
    /**
     * Initiates certificate loading
     */
    public static void init(Context appContext) 
    {
        // Without a pool the load runs synchronously, blocking the caller until the resource is
        // read.
        if (DownloadThreads.pool != null) {
            DownloadThreads.pool.queueTask(new CertificateFetcher(appContext) );
        } else {
            Logger.e("DownloadThreads.pool is null");
            new CertificateFetcher(appContext).run();
        }
    }
    
    /**
     * @return YouTube certificate or null if it can't be loaded  
     */
    public static X509Certificate getCertificate()
    {
        synchronized(sync_) {
            return cert_;
        }
    }
    
    /**
     * @return private key of YouTube certificate or null if it can't be loaded
     */
    public static PrivateKey getPrivateKey()
    {
        synchronized(sync_) {
            if (ks_ != null) {
                try {
                    // A non-private key under the alias returns null. Any failure is logged and
                    // also ends in null.
                    Key key = ks_.getKey(ALIAS, PWD.toCharArray());
                    if (key instanceof PrivateKey) {
                        return (PrivateKey)key;
                    }
                } catch (KeyStoreException e) {
                    Logger.e("Could not get key from YouTube certificate");
                } catch (NoSuchAlgorithmException e) {
                    Logger.e("Could not get key from YouTube certificate");
                } catch (UnrecoverableKeyException e) {
                    Logger.e("Could not get key from YouTube certificate");
                }
            }
            return null;
        }
    }
    
    /**
     * Loads YouTube certificate store and certificate
     */
    private static class CertificateFetcher implements WorkerTask
    {
        private Context context_;
        
        public CertificateFetcher(Context appContext)
        {
            context_ = appContext;
        }
        
        @Override
        public void requestStop()
        {
        }

        @Override
        public void run()
        {
            InputStream is = null;
            // The whole load holds the lock. ks_ and cert_ are assigned together only after an
            // X.509 certificate is found, so a failed load leaves both at their previous values.
            synchronized(sync_) {
                try {
                    KeyStore ks = KeyStore.getInstance(PKCS12);
                    is = context_.getResources().openRawResource(R.raw.rsa_cert);
                    is = new BufferedInputStream(is, BUFFER_SIZE);
                    ks.load(is, PWD.toCharArray());
                    Logger.v("Read YouTube key store");
                    Certificate cert = ks.getCertificate(ALIAS);
                    // A missing alias and a non-X.509 certificate are both thrown as
                    // CertificateException so they reach the same logging handler below.
                    if (cert == null) {
                        throw new CertificateException("Certificate not found");
                    } else if (cert instanceof X509Certificate) {
                        ks_ = ks;
                        cert_ = (X509Certificate)cert;
                        Logger.v("YouTube certificate is loaded");
                    } else {
                        throw new CertificateException("Invalid certificate type: " + cert.getType());
                    }
                } catch (KeyStoreException e) {
                    Logger.e("Could not read YouTube certificate");
                } catch (NoSuchAlgorithmException e) {
                    Logger.e("Could not read YouTube certificate");
                } catch (CertificateException e) {
                    Logger.e("Could not read YouTube certificate");
                } catch (IOException e) {
                    Logger.e("Could not read YouTube certificate");
                }
            }
            // is is assigned inside the try, so a stream opened before a failed load is still
            // closed here, outside the lock; an error while closing is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        
    }
}
