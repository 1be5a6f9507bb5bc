/*
 * Tests the signing programs end to end by starting each one in a fresh JVM and checking both what
 * it prints and what it leaves in the XML file. The class-level setup must run first, because it
 * fills in the classpath and creates test.jks, other.jks and their exported certificates inside
 * the shared temporary folder. Every run goes through exec, which uses that folder as the current
 * directory, so keystore and certificate names given without a path resolve there. XML inputs are
 * written to numbered files in the same folder, so no two calls share an input file.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each program as the README starts it, in a JVM of its own whose current folder holds
 * test.jks, and reads what it prints and what it leaves in the file.
 */
public class ProgramsTest {

	/**
	 * As a class rule, one folder serves every test and is removed after the last one, so
	 * keystores made once are reused by all tests.
	 */
	@ClassRule
	public static TemporaryFolder folder= new TemporaryFolder();

	/**
	 * fileChangedAfterSigningFailsVerification rewrites the date inside these IssueInstant values
	 * after signing, so each of the three documents must carry it.
	 */
	private static final String ASSERTION= "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
			+ " MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_a1\" Issuer=\"https://idp.example.org\""
			+ " IssueInstant=\"2026-12-17T00:00:00Z\"><saml:AuthenticationStatement"
			+ " AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" AuthenticationInstant=\"2026-12-17T00:00:00Z\">"
			+ "<saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier></saml:Subject>"
			+ "</saml:AuthenticationStatement></saml:Assertion>";
	private static final String REQUEST= "<samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\""
			+ " xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\""
			+ " RequestID=\"_q1\" IssueInstant=\"2026-12-17T00:00:00Z\">"
			+ "<saml:AssertionIDReference>_a1</saml:AssertionIDReference></samlp:Request>";
	private static final String RESPONSE= "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\""
			+ " MajorVersion=\"1\" MinorVersion=\"1\" ResponseID=\"_r1\" IssueInstant=\"2026-12-17T00:00:00Z\">"
			+ "<samlp:Status><samlp:StatusCode Value=\"samlp:Success\"/></samlp:Status></samlp:Response>";

	/** Each kind with its XML and the program that signs it with test.jks. */
	private static final String[][] KINDS= {{"assertion", ASSERTION, "SAMLAssertionTest"}, {"request", REQUEST, "SAMLRequestTest"},
			{"response", RESPONSE, "SAMLResponseTest"}};

	/**
	 * Set once in makeKeystores and prepended, through run, to every program launch.
	 */
	private static String classpath;
	/**
	 * Never reset, so each write gets a new name such as saml0.xml, then saml1.xml, across all
	 * tests in the class.
	 */
	private static int files;

	/** test.jks as the *Test programs expect it, and other.jks under another alias and password. */
	@BeforeClass
	public static void makeKeystores() throws Exception {
		// The compiled classes come first, followed by the dependency classpath from
		// target/classpath.txt, trimmed to drop a trailing newline; the tests fail here if that
		// file has not been generated.
		classpath= new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ new String(Files.readAllBytes(new File("target/classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
		makeKeystore("test", "password");
		makeKeystore("other", "secret");
	}

	private static void makeKeystore(String alias, String password) throws Exception {
		// Uses the keytool of the JDK running the tests, so the keystore format matches the java
		// binary started in run.
		String keytool= System.getProperty("java.home") + "/bin/keytool";
		String store= alias + ".jks";
		// The store and the key share one password, and the key pair is valid for two days.
		exec(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
				"-validity", "2", "-storetype", "JKS", "-keystore", store, "-storepass", password, "-keypass", password);
		// The exported alias.cer is what Verify receives through -c.
		exec(keytool, "-exportcert", "-alias", alias, "-keystore", store, "-storepass", password, "-file", alias + ".cer");
	}

	/** Runs a command in the folder and returns what it printed on System.out and on System.err. */
	private static String[] exec(String... command) throws Exception {
		// Both capture files are overwritten by every command, so the returned strings hold only
		// the output of this call.
		File out= new File(folder.getRoot(), "out.txt");
		File err= new File(folder.getRoot(), "err.txt");
		Process process= new ProcessBuilder(command).directory(folder.getRoot()).redirectOutput(out).redirectError(err).start();
		// The exit code is ignored; callers judge success only by the printed text and the file
		// contents.
		process.waitFor();
		return new String[] {read(out), read(err)};
	}

	private static String[] run(String program, String... args) throws Exception {
		List<String> command= new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "test." + program));
		command.addAll(Arrays.asList(args));
		return exec(command.toArray(new String[0]));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String write(String xml) throws Exception {
		// The returned path is absolute, because the folder root is, so bytes and read find the
		// file from the test JVM's own directory.
		File file= new File(folder.getRoot(), "saml" + (files++) + ".xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(new File(name).toPath());
	}

	private static String signedWithOther(String kind, String xml) throws Exception {
		String file= write(xml);
		// Only standard output, at index 0, is checked here.
		String out= run("Sign", "-" + kind, "-k", "other.jks", "-p", "secret", "-a", "other", file)[0];
		assertTrue(out, out.contains("Signing SAML " + kind));
		assertTrue(read(new File(file)).contains("Signature"));
		return file;
	}

	private static void signAndVerifyWithTestKeystore(String[] kind) throws Exception {
		String file= write(kind[1]);
		// The named program uses test.jks from its current directory, which is why the keystore
		// was built in the folder.
		run(kind[2], "-sign", file);
		assertTrue(read(new File(file)).contains("ds:Signature"));
		String out= run(kind[2], "-verify", file)[0];
		assertTrue(out, out.contains("SAML " + kind[0] + " signature verified: true"));
	}

	@Test
	public void assertionTestSignsAndVerifies() throws Exception {
		signAndVerifyWithTestKeystore(KINDS[0]);
	}

	@Test
	public void requestTestSignsAndVerifies() throws Exception {
		signAndVerifyWithTestKeystore(KINDS[1]);
	}

	@Test
	public void responseTestSignsAndVerifies() throws Exception {
		signAndVerifyWithTestKeystore(KINDS[2]);
	}

	@Test
	public void signSignsEachKindAndVerifyAcceptsIt() throws Exception {
		for (String[] kind : KINDS) {
			String out= run("Verify", "-" + kind[0], signedWithOther(kind[0], kind[1]))[0];
			assertTrue(out, out.contains("SAML " + kind[0] + " signature verified"));
		}
	}

	@Test
	public void verifyChecksAgainstTheGivenCertificate() throws Exception {
		String file= signedWithOther("assertion", ASSERTION);
		assertTrue(run("Verify", "-assertion", "-c", "other.cer", file)[0].contains("SAML assertion signature verified"));
		// With the certificate from the other key, nothing reports verified on standard output,
		// and an exception appears on standard error.
		String[] printed= run("Verify", "-assertion", "-c", "test.cer", file);
		assertFalse(printed[0], printed[0].contains("verified"));
		assertTrue(printed[1], printed[1].contains("Exception"));
	}

	@Test
	public void fileChangedAfterSigningFailsVerification() throws Exception {
		for (String[] kind : KINDS) {
			String file= write(kind[1]);
			run(kind[2], "-sign", file);
			// The edit changes signed content, so the program's own check prints false and Verify
			// prints no verified line at all.
			Files.write(new File(file).toPath(), read(new File(file)).replace("2026-12-17", "2026-12-18").getBytes(StandardCharsets.UTF_8));
			String out= run(kind[2], "-verify", file)[0];
			assertTrue(out, out.contains("SAML " + kind[0] + " signature verified: false"));
			out= run("Verify", "-" + kind[0], file)[0];
			assertFalse(out, out.contains("verified"));
		}
	}

	@Test
	public void signingASignedFileLeavesItAsItWas() throws Exception {
		String file= write(ASSERTION);
		run("SAMLAssertionTest", "-sign", file);
		// This snapshot is taken after the first signing; both later attempts must leave these
		// exact bytes.
		byte[] signed= bytes(file);
		assertTrue(run("SAMLAssertionTest", "-sign", file)[0].contains(file + " is already signed."));
		assertArrayEquals(signed, bytes(file));
		// Signing with a different keystore is refused in the same way.
		assertTrue(run("Sign", "-assertion", "-k", "other.jks", "-p", "secret", "-a", "other", file)[0].contains("Already signed."));
		assertArrayEquals(signed, bytes(file));
	}

	@Test
	public void verifyReportsAnUnsignedFile() throws Exception {
		assertTrue(run("Verify", "-request", write(REQUEST))[0].contains("No signature to verify."));
	}

	@Test
	public void wrongArgumentsPrintUsageAndTouchNoFile() throws Exception {
		String file= write(ASSERTION);
		// Each call drops or misspells one argument; for example, -s instead of -k, or -c with no
		// certificate, so the file is read as the certificate.
		String[][] calls= {
				{"SAMLAssertionTest", file},
				{"SAMLAssertionTest", "-check", file},
				{"Sign", "-assertion", "-k", "other.jks", "-p", "secret", file},
				{"Sign", "-token", "-k", "other.jks", "-p", "secret", "-a", "other", file},
				{"Sign", "-assertion", "-s", "other.jks", "-p", "secret", "-a", "other", file},
				{"Sign", "-assertion", "-k", "other.jks", "-w", "secret", "-a", "other", file},
				{"Sign", "-assertion", "-k", "other.jks", "-p", "secret", "-n", "other", file},
				{"Verify", file},
				{"Verify", "-token", file},
				{"Verify", "-assertion", "-c", file}};
		for (String[] call : calls) {
			// The program name is removed before the remaining entries are passed as arguments.
			String[] printed= run(call[0], Arrays.copyOfRange(call, 1, call.length));
			// The usage text is expected on standard error, and the call is included in the
			// message to show which case failed.
			assertTrue(Arrays.toString(call) + printed[1], printed[1].contains("Usage: test." + call[0]));
			// The file is compared with the original after every call, so a single write from any
			// call fails the test.
			assertEquals(ASSERTION, read(new File(file)));
		}
	}

	@Test
	public void signWithAnUnknownAliasLeavesTheFileUnchanged() throws Exception {
		String file= write(RESPONSE);
		// The alias does not exist in other.jks; the output is not checked, only that the file is
		// left as it was written.
		run("Sign", "-response", "-k", "other.jks", "-p", "secret", "-a", "nobody", file);
		assertEquals(RESPONSE, read(new File(file)));
	}
}
