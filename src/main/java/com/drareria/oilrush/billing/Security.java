/*
 * Verifies signed purchase data and tracks nonces. generateNonce draws a random long and records
 * it; BillingService later checks the nonce in signed data with isNonceKnown and drops it with
 * removeNonce once its orders are handled. verifyPurchases decodes a Base64 X.509 public key,
 * checks the Base64 signature over the data's bytes with SHA1withRSA, and reports one of three
 * levels. The nonce set is static, so every caller in the process shares it.
 */
package com.drareria.oilrush.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

public class Security {
    private static final String TAG = "Security";
    
    /** The base64 public key. */
    private static final String BASE64_PUBLIC_KEY_DEMO =
    	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhea6kWxi52WpO41mmaB" +
        "PL45ae0hffb6vRJe9eqGUVP4q3wC6QrBMN7SNhtna9cKqsBnP/h6boGf9KyoQ0w" +
        "aH/4omFh2xpErZpBkMdPUoT64YQhKi0GNSpaDu/viSHaJgu3onKmvAnb67m1Umq" +
        "K0hp0nDZcoyFhTcRqMQYM5LjvT2tv0KNTbTxvbkETTdAFMOtzcrANmQ/lQlW2Tt" +
        "ndKo/DofxIwr7apPZWeaj9RO6bxWvfdFyGoV3Ld42sGmx3OPADJb9cekNHVpWcY" +
        "l32HIPRE/p6aWcpc31jk9bIL2WUP36kqVR/T4Ck7v718nd4kWcL/tSlfbLZ5IaK" +
        "pwD7QX2QIDAQAB";

    private static final String BASE64_PUBLIC_KEY_FULL =
    	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtlKpyRP648fssyRMeVZ" + 
    	"27XYnK2T2NlvDEZijlI32js9dZd+f/uzTvOeeXzoH6R8bjMOWrQJny0oxYjBBaV" +
    	"onKR3dr7Du/2QEwPcUp01Qnk8tk/WC2aZera5LNR3MbR7086jI1LLWQFjByQO4c" + 
    	"j6sn/7Qduktel7PFjPapVmDGMBZblZNW404C8HQNbLFy9RF89qx7QConVdeHOID" + 
    	"nsHNf+OLM+GLaS5KBJOHzE05fRDetxldoKGJRQEkZJmQGrRCb1oMNXaLZZezhqQ" + 
    	"R8A1xV8flJC3vXKFzBbq9RcnVaYxgGBdK0/OfrCWP2xblxxB9Bb/8bYWJ/DcizbY" + 
    	"2o9zh5QIDAQAB";
    
    /**
     * Key bytes are parsed as an X.509 encoded key for this algorithm, and signatures are checked
     * with SHA-1 digests under RSA.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
    // Verification results
    public static final int PURCHASES_STATE_INVALID = 0;
    /**
     * Returned when data is present but the signature is empty; BillingService then skips orders
     * in the PURCHASED state.
     */
    public static final int PURCHASES_STATE_WITHOUT_PURCHASED = 1;
    public static final int PURCHASES_STATE_OK = 2;

    private static final SecureRandom random = new SecureRandom();
    
    /**
     * Holds every nonce from generateNonce until removeNonce; a nonce whose purchase data never
     * arrives stays for the life of the process.
     */
    private static HashSet<Long> known_nonces = new HashSet<Long>();
    
    public static long generateNonce()
    {
        // Any long value, zero and negatives included; the set stores a repeated value only once.
        long nonce = random.nextLong();
        known_nonces.add(nonce);
        return nonce;
    }
    
    public static void removeNonce(long nonce)
    {
        known_nonces.remove(nonce);
    }
    
    public static boolean isNonceKnown(long nonce)
    {
    	return known_nonces.contains(nonce);
    }
    
    public static int verifyPurchases(String signed_data, String signature)
    {
    	int result = PURCHASES_STATE_INVALID;
    	
    	// Cases: null data gives INVALID (0); data with a null or empty signature gives
    	// WITHOUT_PURCHASED (1); otherwise OK (2) only if the signature verifies, else INVALID.
    	if(signed_data == null)
    		Log.e(TAG, "Signed data is null");
    	else if(TextUtils.isEmpty(signature))
    		result = PURCHASES_STATE_WITHOUT_PURCHASED;
    	else
    	{
    		// The key is decoded again on each call; generatePublicKey returns null if decoding or
    		// parsing fails.
    		PublicKey key = generatePublicKey(BASE64_PUBLIC_KEY_DEMO);
    		boolean verified = verifySignature(key, signed_data, signature);
    		
    		if(!verified)
    			Log.e(TAG, "Signature verification failed");
    		else
    			result = PURCHASES_STATE_OK;
    	}

    	return result;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     * 
     * @param encodedPublicKey Base64-encoded public key
     * @return the public key, or null if encodedPublicKey is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey)
    {
        try
        {
            // Malformed Base64 throws IllegalArgumentException, which is caught below.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e(TAG, "No such algorithm exception");
        }
        catch(InvalidKeySpecException e)
        {
            Log.e(TAG, "Invalid key specification");
        }
        catch(IllegalArgumentException e)
        {
            Log.e(TAG, "Base64 decoding failed");
        }
        return null;
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     * 
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature)
    {
        boolean result = false;
        try
        {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // On Android the default charset is UTF-8, so the data is verified as its UTF-8 bytes.
            signatureAlgorithm.update(signedData.getBytes());
            // verify returns false on a mismatch; a signature that is not valid Base64 lands in
            // the IllegalArgumentException branch instead.
            result = signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e(TAG, "No such algorithm exception");
        }
        catch(InvalidKeyException e)
        {
            Log.e(TAG, "Invalid key specification");
        }
        catch(SignatureException e)
        {
            Log.e(TAG, "Signature exception");
        }
        catch(IllegalArgumentException e)
        {
            Log.e(TAG, "Base64 decoding failed");
        }
        // Any exception caught above leaves result false, so verifyPurchases reports INVALID.
        return result;
    }
}
