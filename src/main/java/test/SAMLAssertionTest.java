/*
 * Command-line tool that reads a SAML assertion from a file and either signs it in place with a
 * key from a local JKS keystore or checks its existing signature. main parses the file into a
 * SAMLAssertion, then either calls generateSignature and rewrites the same file, or calls
 * verifySignature, which only reports. The input stream is closed before the file is reopened for
 * writing, so writing never overlaps reading.
 */
package test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;

/**
 * Sign or verify the signature of a SAML assertion.
 */
public class SAMLAssertionTest {

	/**
	 * Algorithm URI passed to sign, so the key stored under ALIAS must be an RSA key.
	 */
	private static final String ALGO_ID_SIGNATURE_RSA_SHA1= "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	private static final String KEYSTORE_PATH= "test.jks";
	private static final char[] PASSWORD= "password".toCharArray();
	private static final String ALIAS= "test";
			
	private static void showUsage() {
		System.err.println("Usage: test.SAMLAssertionTest [-sign | -verify] <filename>");
	}
	
    /**
     * A SAMLException from verify counts as failure and is printed here; any other exception
     * propagates to the catch in main. The result is printed as well as returned.
     */
    private static boolean verifySignature(SAMLAssertion a) {
    	boolean verified= false;
    	System.out.println("Verifying SAML assertion signature");
    	try {
    		a.verify();
    		verified= true;
    	} catch (SAMLException e) {
    		e.printStackTrace();
    	}
    	System.out.println("SAML assertion signature verified: " + verified);
    	return verified;
    }
    
    /**
     * Uses the fixed keystore, alias and password above, and the same password opens both the
     * store and the key. Any failure is printed here, and false tells the caller not to save.
     */
    private static boolean generateSignature(SAMLAssertion a) {
    	try {
	    	System.out.println("Loading keystore " + KEYSTORE_PATH);
	    	KeyStore ks= KeyStore.getInstance("JKS");
	    	try (FileInputStream fis= new FileInputStream(KEYSTORE_PATH)) {
	    		ks.load(fis, PASSWORD);
	    	}
	    	System.out.println("Accessing key " + ALIAS);
	    	Key key= ks.getKey(ALIAS, PASSWORD);
	    	List certificates= new ArrayList();
	        // Only the alias's own certificate is attached, not a chain; a missing alias makes
	        // getKey and getCertificate return null, and those reach sign unchecked.
	        certificates.add(ks.getCertificate(ALIAS));
	        System.out.println("Creating SAML assertion signature");
            a.sign(ALGO_ID_SIGNATURE_RSA_SHA1, key, certificates);
            return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public static void main(String[] args) {
    	try {
            // Arguments past the second are ignored, and the option match ignores case, so -SIGN
            // is accepted too.
            if (args.length < 2) {
            	showUsage();
            	return;
            }
            String option= args[0];
            String filename= args[1];
	    	boolean generateSignature= false;
            if (option.equalsIgnoreCase("-sign")) {
            	generateSignature= true;
            } else if (option.equalsIgnoreCase("-verify")) {
            	generateSignature= false;
            } else {
            	showUsage();
            	return;
            }
            
            System.out.println("Loading SAML assertion from " + filename);
            FileInputStream fis= new FileInputStream(filename);
            SAMLAssertion a= new SAMLAssertion(fis);
            fis.close();
            
            if (generateSignature) {
            	if (a.isSigned()) {
            		System.out.println(filename + " is already signed.");
            	} else {
		    		// Returning here leaves the file untouched, because the output stream that
		    		// would truncate it has not been opened yet.
		    		if ( ! generateSignature(a)) {
		    			return;
		    		}
		            System.out.println("Updating " + filename);
		            FileOutputStream fos= new FileOutputStream(filename);
		            a.toStream(fos);
		            fos.close();
            	}
            } else {
            	verifySignature(a);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
