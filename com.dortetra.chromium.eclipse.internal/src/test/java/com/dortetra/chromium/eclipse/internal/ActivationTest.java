/*
 * Tests that Activation refuses activation links and activation files that carry no valid
 * signature. Each test runs against a temporary user home, so no real activation file is read or
 * written. The activation property is set before every test. Each refusal must then leave no
 * activation file behind and must clear that property, which shows that a refusal actively turns
 * activation off.
 */
package com.dortetra.chromium.eclipse.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence's refusals: nothing here is signed with the maker's key.
 */
class ActivationTest {
	private static final String ACTIVE = "chromium.activate_equo_chromium";
	private Path activationFile;
	private Activation activation;

	@BeforeEach
	void useTemporaryHome(@TempDir Path home) {
		// user.home is changed before Activation is built, and the tests expect the activation
		// file under that temporary folder.
		System.setProperty("user.home", home.toString());
		activationFile = home.resolve(".equo/.chromiumEclipse");
		activation = new Activation();
		System.setProperty(ACTIVE, "set");
	}

	@Test
	void refusesLinksWithoutTheMakersSignature() {
		String payload = "u=" + activation.getUser() + "&d=" + LocalDateTime.now();
		String forged = payload + "&s=" + Base64.getEncoder().encodeToString(new byte[64]);
		// Three links: the payload with an invented s signature appended, the same payload with no
		// signature, and an address that carries no payload at all.
		for (String link : new String[] { link(forged), link(payload), "https://acme.example/chromium_integration_for_eclipse" }) {
			assertFalse(activation.handleActivationUrl(link), link);
			assertFalse(Files.exists(activationFile), link);
			assertNull(System.getProperty(ACTIVE), link);
		}
	}

	@Test
	void refusesActivationFileThatIsUnsignedOrUnreadable() throws Exception {
		Activation.ActivationInfo info = new Activation.ActivationInfo();
		info.user = activation.getUser();
		info.dateOfActivation = LocalDateTime.now();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(info);
		Files.createDirectories(activationFile.getParent());
		// The first content is a properly serialized ActivationInfo for the current user but
		// unsigned; the second is not Base64 at all, because the question mark is outside its
		// alphabet. Both must leave the licence inactive.
		for (String content : new String[] { "Activation=" + Base64.getEncoder().encodeToString(bytes.toByteArray()), "Activation=?" }) {
			Files.writeString(activationFile, content);
			assertFalse(activation.checkActive(LocalDateTime.now()), content);
			assertNull(System.getProperty(ACTIVE), content);
		}
	}

	@Test
	void hasNoExpirationDateWithoutActivationFile() {
		assertNull(activation.getExpirationDate());
	}

	@Test
	void takesOnlyTheActivationAddress() {
		// Validity goes by prefix: anything appended to CHROMIUM_ECLIPSE_URL passes, while the two
		// lookalike addresses, one without a query and one over http, are refused.
		assertTrue(activation.isUrlValid(Activation.CHROMIUM_ECLIPSE_URL + "x"));
		assertFalse(activation.isUrlValid("https://acme.example/chromium_integration_for_eclipse"));
		assertFalse(activation.isUrlValid("http://acme.example/chromium_integration_for_eclipse?x"));
	}

	/**
	 * Encodes the payload as URL-safe Base64 with padding and appends it to the activation
	 * address.
	 */
	private static String link(String payload) {
		return Activation.CHROMIUM_ECLIPSE_URL + Base64.getUrlEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
	}
}
