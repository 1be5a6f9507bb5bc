/*
 * Signs a SAML assertion, request or response file in place, using a key and one certificate from
 * a JKS keystore named on the command line. main runs parseArguments, which fills the static
 * settings, then loadKeyAndCertificate, which fills key and certificates, then one of the three
 * sign methods, which read both; this order is required because the sign methods use whatever the
 * static fields hold. The parsed object is written back to the same file even when it was already
 * signed.
 */
package test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLObject;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;

/**
 * Sign a SAML assertion, request or response with a key and certificate chain
 * loaded from a keystore.
 */
public class Sign {

	/**
	 * Fixed layout of type, -k, keystore, -p, password, -a, alias, filename; flags are checked by
	 * position, and extra arguments are ignored.
	 */
	private static final int expectedArgCount= 8;
	
	enum InputType {ASSERTION, REQUEST, RESPONSE};
	
	private static final String ALGO_ID_SIGNATURE_RSA_SHA1= "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	private static InputType inputType;
	private static String keyStoreFileName;
	private static char[] password;
	private static String alias;
	private static String fileName;
	
	private static Key key;
	private static ArrayList<Certificate> certificates;
	
	/**
	 * For example, -request -k s.jks -p pw -a me in.xml sets REQUEST, s.jks, pw, me and in.xml
	 * from indexes 0, 2, 4, 6 and 7. Matching is case-sensitive, and flags given in another order
	 * fail.
	 */
	private static void parseArguments(String[] args) throws IllegalArgumentException {
		if (args.length < expectedArgCount) {
			throw new IllegalArgumentException("Wrong number of arguments.");
		}
		if (args[0].equals("-assertion")) {
			inputType= InputType.ASSERTION;
		} else if (args[0].equals("-request")) {
			inputType= InputType.REQUEST;
		} else if (args[0].equals("-response")) {
			inputType= InputType.RESPONSE;
		} else {
			throw new IllegalArgumentException("Unknown input type - must be assertion, request or response.");
		}
		if ( ! args[1].equals("-k")) {
			throw new IllegalArgumentException("Missing key store.");
		}
		keyStoreFileName= args[2];
		if ( ! args[3].equals("-p")) {
			throw new IllegalArgumentException("Missing key store password.");
		}
		password= args[4].toCharArray();
		if ( ! args[5].equals("-a")) {
			throw new IllegalArgumentException("Missing key alias.");
		}
		alias= args[6];
		fileName= args[7];
	}
	
	private static void showUsage() {
		System.err.println("Usage: test.Sign [-assertion | -request | -response] " + 
										"-k <keystore> -p <password> -a <alias>" + 
										" <filename>");
	}

    /**
     * Accepts null and swallows close errors, so a call from a finally block cannot replace the
     * exception already being handled.
     */
    private static void closeInputStream(InputStream inputStream) {
    	try {if (inputStream != null) inputStream.close();} catch (Exception e) {e.printStackTrace();}
    }
    
    private static void closeOutputStream(OutputStream outputStream) {
    	try {if (outputStream != null) outputStream.close();} catch (Exception e) {e.printStackTrace();}
    }
    
    private static void loadKeyAndCertificate() throws Exception {
    	FileInputStream fis= null;
		try {
	    	System.out.println("Loading keystore " + keyStoreFileName);
			fis= new FileInputStream(keyStoreFileName);
			KeyStore ks= KeyStore.getInstance("JKS");
	    	ks.load(fis, password);
	    	// The same password opens both the store and the key; a wrong one throws from load or
	    	// getKey, and the finally block still closes the stream.
	    	key= ks.getKey(alias, password);
	    	certificates= new ArrayList<Certificate>();
	        certificates.add(ks.getCertificate(alias));
		} finally {
			closeInputStream(fis);
		}
    }
    
    /**
     * An already signed assertion is returned unchanged, and main still writes it back.
     */
    private static SAMLAssertion signAssertion(InputStream inputStream) throws Exception {
        SAMLAssertion assertion= new SAMLAssertion(inputStream);
        if (assertion.isSigned()) {
        	System.out.println("Already signed.");
        } else {
	        System.out.println("Signing SAML assertion");
	        assertion.sign(ALGO_ID_SIGNATURE_RSA_SHA1, key, certificates);
        }
        return assertion;
    }

    private static SAMLRequest signRequest(InputStream inputStream) throws Exception {
        SAMLRequest request= new SAMLRequest(inputStream);
        if (request.isSigned()) {
        	System.out.println("Already signed.");
        } else {
	        System.out.println("Signing SAML request");
	        request.sign(ALGO_ID_SIGNATURE_RSA_SHA1, key, certificates);
        }
        return request;
    }

    private static SAMLResponse signResponse(InputStream inputStream) throws Exception {
        SAMLResponse response= new SAMLResponse(inputStream);
        if (response.isSigned()) {
        	System.out.println("Already signed.");
        } else {
	        System.out.println("Signing SAML response");
	        response.sign(ALGO_ID_SIGNATURE_RSA_SHA1, key, certificates);
        }
        return response;
    }

    public static void main(String[] args) {
    	FileInputStream fis= null;
    	FileOutputStream fos= null;
    	SAMLObject saml= null;
    	try {
    		parseArguments(args);

			loadKeyAndCertificate();
            
			System.out.println("Loading SAML from " + fileName);
			fis= new FileInputStream(fileName);

            switch (inputType) {
            case ASSERTION:
            	saml= signAssertion(fis);
            	break;
            case REQUEST:
            	saml= signRequest(fis);
            	break;
            case RESPONSE:
            	saml= signResponse(fis);
            	break;
            }
            
            // The input is closed and nulled before the same file is opened for writing, so
            // reading is finished before truncation and the finally block does not close it twice.
            closeInputStream(fis);
            fis= null;

            System.out.println("Updating SAML to " + fileName);
            // saml is non-null here, since parseArguments sets one of the three handled types or
            // throws, and each sign method returns a new object or throws.
            fos= new FileOutputStream(fileName);
            saml.toStream(fos);
            
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Only argument errors also print the usage; keystore, parse or signing errors print
    		// just the stack trace.
    		if (e instanceof IllegalArgumentException) {
    			showUsage();
    		}
    	} finally {
    		closeInputStream(fis);
    		closeOutputStream(fos);
    	}
    }
}
