/*
 * Checks the signature of a SAML assertion, request or response file, optionally against a
 * certificate file given with -c. main runs parseArguments, which sets the static input type and
 * file names, then loadCertificate, which fills x509Certificate only when -c was given, then one
 * verify method that calls verify with that certificate or verify with no argument. An unsigned
 * file is reported and not treated as an error; a failed check throws, and main exits with status
 * 1.
 */
package test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;

/**
 * Verify a SAML assertion, request or response signature.
 * An optional certificate can be specified for the signature check.
 */
public class Verify {

	/**
	 * Minimum is the type plus a filename; the -c form needs four arguments, which parseArguments
	 * checks separately.
	 */
	private static final int expectedArgCount= 2;
	
	enum InputType {ASSERTION, REQUEST, RESPONSE};
	
	private static InputType inputType;
	private static String certificateFileName;
	private static String fileName;
	
	private static X509Certificate x509Certificate;
	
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
		// For example, -response -c cert.pem r.xml takes the certificate from index 2 and the file
		// from index 3, while -response r.xml takes the file from index 1. Anything after the
		// filename is ignored.
		if (args[1].equals("-c")) {
			if (args.length < 4) {
				throw new IllegalArgumentException("Wrong number of arguments.");
			}
			certificateFileName= args[2];
			fileName= args[3];
		} else {
			fileName= args[1];
		}
	}
	
	private static void showUsage() {
		System.err.println("Usage: test.Verify [-assertion | -request | -response] [-c <certificateFileName>] <filename>");
	}

    private static void closeInputStream(InputStream inputStream) {
    	try {if (inputStream != null) inputStream.close();} catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Without -c this does nothing and x509Certificate stays null. The result of an X.509
     * CertificateFactory is an X509Certificate, so the cast holds.
     */
    private static void loadCertificate() throws Exception {
    	FileInputStream fis= null;
		try {
    		if (certificateFileName != null) {
    	    	System.out.println("Loading certificate " + certificateFileName);
    			fis= new FileInputStream(certificateFileName);
    			CertificateFactory cf= CertificateFactory.getInstance("X.509");
    			x509Certificate= (X509Certificate) cf.generateCertificate(fis);
    		}
		} finally {
			closeInputStream(fis);
		}
    }
    
    /**
     * The success message is reached only if verify returns without throwing; the exception itself
     * carries a failed check up to main.
     */
    private static void verifyAssertion(InputStream inputStream) throws Exception {
        SAMLAssertion assertion= new SAMLAssertion(inputStream);
        if (assertion.isSigned()) {
        	System.out.println("Verifying SAML assertion signature");
        	if (x509Certificate != null) {
        		assertion.verify(x509Certificate);
        	} else {
        		assertion.verify();
        	}
	        System.out.println("SAML assertion signature verified");
        } else {
        	System.out.println("No signature to verify.");
        }
    }

    private static void verifyRequest(InputStream inputStream) throws Exception {
        SAMLRequest request= new SAMLRequest(inputStream);
        if (request.isSigned()) {
        	System.out.println("Verifying SAML request signature");
        	if (x509Certificate != null) {
        		request.verify(x509Certificate);
        	} else {
        		request.verify();
        	}
	        System.out.println("SAML request signature verified");
        } else {
        	System.out.println("No signature to verify.");
        }
    }
    
    private static void verifyResponse(InputStream inputStream) throws Exception {
        SAMLResponse response= new SAMLResponse(inputStream);
        if (response.isSigned()) {
        	System.out.println("Verifying SAML response signature");
        	if (x509Certificate != null) {
        		response.verify(x509Certificate);
        	} else {
        		response.verify();
        	}
	        System.out.println("SAML response signature verified");
        } else {
        	System.out.println("No signature to verify.");
        }
    }
    
    public static void main(String[] args) {
    	FileInputStream fis= null;
    	try {
    		parseArguments(args);

			loadCertificate();
            
			System.out.println("Loading SAML from " + fileName);
			// The certificate is loaded before this, so a bad certificate file fails before the
			// SAML file is opened.
			fis= new FileInputStream(fileName);

            switch (inputType) {
            case ASSERTION:
            	verifyAssertion(fis);
            	break;
            case REQUEST:
            	verifyRequest(fis);
            	break;
            case RESPONSE:
            	verifyResponse(fis);
            	break;
            }
            
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (e instanceof IllegalArgumentException) {
    			showUsage();
    		}
    		// System.exit does not return, so the finally block is not reached on this path and
    		// the process ends with the stream still open.
    		System.exit(1);
    	} finally {
    		closeInputStream(fis);
    	}
    }
}
