/*
 * Validates and stores a signed license activation. An activation URL's query holds URL-safe
 * Base64 text of the form "u=user&d=date&s=signature". handleActivationUrl decodes it, verifies
 * the ECDSA signature over the part before "&s=" with PUBLIC_KEY and checks the user against the
 * OS account. It then serializes the result into a properties file under the user's home and sets
 * a system property. checkActive later re-reads that file and re-checks the signature, one-year
 * validity and user; whichever of the two methods ran last decides whether the property is set or
 * cleared.
 */
package com.dortetra.chromium.eclipse.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Properties;

class Activation {
	/**
	 * Base64 of an X.509-encoded EC public key, rebuilt by stringToPublicKey for every signature
	 * check, on both URL and file data.
	 */
	private final String PUBLIC_KEY;
	private static final String KEY_TYPE = "EC";
	private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
	static final String CHROMIUM_ECLIPSE_URL = "https://acme.example/chromium_integration_for_eclipse?";

	Activation() {
		PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEcJrJX6zfKlZt5cEURNEBMSSnt2/OFOJHu9mDH1OLYX6GxfBKF3pCAzyf0bGPLH2R6Fe6Umg9HdCd9O+/0WVwFw==";
	}
	/**
	 * @param publicKey The key that should be used
	 */
	Activation(String publicKey) {
		// A value that is not valid Base64 of an EC key makes verification fail or throw, so both
		// handleActivationUrl and checkActive return false.
		this.PUBLIC_KEY = publicKey;
	}

	boolean isUrlValid(String stringUrl) {
		// Only a prefix test; the query itself is checked later by readActivationUrl.
		return stringUrl.startsWith(CHROMIUM_ECLIPSE_URL);
	}

	boolean handleActivationUrl(String stringUrl) {
		try {
			ActivationInfo act = readActivationUrl(stringUrl);
			LocalDateTime currentDate = LocalDateTime.now();
			// Activation goes ahead only while no valid file exists; checkIfUserIsValid may also
			// fill act.user before the file is written.
			if (!checkActive(currentDate) && checkIfUserIsValid(act, currentDate)) {
				createActivationFile(act);
				setActiveProperty();
				return true;
			}
		} catch (Exception e) {
			System.out.println("Something went wrong creating the activation file. " + e.getMessage());
		}
		clearActiveProperty();
		return false;
	}

	private void clearActiveProperty() {
		System.clearProperty("chromium.activate_equo_chromium");
	}

	boolean checkActive(LocalDateTime currentDate) {
		Path file = getActivationFile();

		if (Files.exists(file) && !Files.isDirectory(file)) {
			try {
				ActivationInfo infoFromFile = readFileData(file);
				LocalDateTime beginDate = infoFromFile.dateOfActivation;
				// True here means still valid: the current time is not after the activation time
				// plus one year.
				boolean isValidDate = checkIfTimeExpired(currentDate, beginDate, 1, ChronoUnit.YEARS);
				boolean isValidUser = checkIfUserIsValid(infoFromFile, currentDate);
				boolean isValidSign = checkIfSignIsValid(infoFromFile);
				if (isValidSign && isValidDate && isValidUser) {
					setActiveProperty();
					return true;
				}
			} catch (Exception e) {
				System.out.println("Something went wrong getting the activation file.");
			}
		}
		clearActiveProperty();
		return false;
	}

	private boolean checkIfSignIsValid(ActivationInfo infoFromFile) {
		// Rebuilds the signed text, so the date must have been signed in the exact form
		// LocalDateTime.toString prints, or the check fails.
		String data = "u=" + infoFromFile.user + "&d=" + infoFromFile.dateOfActivation;
		return verifySignature(data, infoFromFile.encodedSign);
	}

	String getExpirationDate() {
		Path file = getActivationFile();

		if (Files.exists(file) && !Files.isDirectory(file)) {
			try {
				ActivationInfo infoFromFile = readFileData(file);
				// The expiry is the activation time plus one year, given as ISO yyyy-MM-dd; null
				// when the file is absent or cannot be read or deserialized.
				LocalDateTime endDate = infoFromFile.dateOfActivation.plus(1, ChronoUnit.YEARS);
				return endDate.toLocalDate().toString();
			} catch (IOException | ClassNotFoundException e) {
				return null;
			}
		}
		return null;
	}

	private void setActiveProperty() {
		System.setProperty("chromium.activate_equo_chromium",
				"This distribution of the Acme browser is licensed only for use with Chromium Integration for Eclipse");
	}

	/**
	 * Writes two keys, replacing any earlier file: "Activation", which readFileData reads back,
	 * and "License", a human-readable notice.
	 */
	private void createActivationFile(ActivationInfo act) throws IOException {
		Path file = getActivationFile();
		final Properties prop = new Properties();
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(act);
			// Uses standard Base64, not URL-safe, to match Base64.getDecoder in readFileData.
			String a = base64BytesEncoderBytes(baos.toByteArray());
			FileOutputStream fileOutputStream = new FileOutputStream(file.toString());
			prop.setProperty("Activation", a);
			prop.setProperty("License",
					"This distribution of Acme browser is licensed only for " + "\"" + act.user + "\"" + ", and must only be used within the Eclipse " + "IDE for one year," + " starting on " + DateTimeFormatter.ofPattern("yyyy/MM/dd").format(act.dateOfActivation) + ". It's redistribution is prohibited. For support contact support@acme.example");
			prop.store(fileOutputStream, null);
			fileOutputStream.close();
		}

	}

	private ActivationInfo readFileData(Path file) throws IOException, ClassNotFoundException {

		ActivationInfo activationFileData = new ActivationInfo();
		Properties prop = new Properties();

		try (FileInputStream fileInputStream = new FileInputStream(file.toString())) {
			prop.load(fileInputStream);
			byte[] data = Base64.getDecoder().decode(prop.getProperty("Activation"));
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			// The filter must be set before readObject. It admits only ActivationInfo, java.time
			// classes and String up to depth 5, and "!*" rejects all else, so the cast below meets
			// nothing else.
			ois.setObjectInputFilter(activationInfoFilter());
			activationFileData = (ActivationInfo) ois.readObject();
			fileInputStream.close();
		}
		return activationFileData;
	}

	private static ObjectInputFilter activationInfoFilter() {
		return ObjectInputFilter.Config.createFilter(ActivationInfo.class.getName()
				+ ";java.time.*;java.lang.String;maxdepth=5;!*");
	}

	private boolean checkIfTimeExpired(LocalDateTime currentDate, LocalDateTime beginDate, long timeToPass, ChronoUnit unit) {
		LocalDateTime endDate = beginDate.plus(timeToPass, unit);
		// The end is inclusive: with a start T and three days, exactly T plus three days gives
		// true and one second later gives false.
		return !(currentDate.isAfter(endDate));
	}

	private static String base64UrlDecoder(String data) {
		byte[] decodedBytes = Base64.getUrlDecoder().decode(data);
		return new String(decodedBytes, StandardCharsets.UTF_8);
	}

	private String base64BytesEncoderBytes(byte[] bs) {
		return Base64.getEncoder().encodeToString(bs);
	}

	/**
	 * An activation without a user is accepted only within three days of its date.
	 */
	private boolean checkIfCanActivateWhenUserIsNull(ActivationInfo infoFile, LocalDateTime currentDate) {
		LocalDateTime beginDate = infoFile.dateOfActivation;
		return checkIfTimeExpired(currentDate, beginDate, 3, ChronoUnit.DAYS);
	}

	private boolean checkIfUserIsValid(ActivationInfo infoFile, LocalDateTime currentDate) {
		if (infoFile.user == null) {
			if (checkIfCanActivateWhenUserIsNull(infoFile, currentDate)) {
				// Fills the missing user with the current OS account, so createActivationFile
				// stores that name in both properties.
				infoFile.user = getUser();
				return true;
			} else {
				return false;
			}
		} else {
			// Exact, case-sensitive comparison with the name from getUser.
			return infoFile.user.equals(getUser());
		}
	}

	private ActivationInfo readActivationUrl(String stringUrl) throws MalformedURLException, DateTimeParseException {
		ActivationInfo tempParsedLicense = new ActivationInfo();
		URL url = new URL(stringUrl);
		String query = url.getQuery();
		if (query == null)
			throw new MalformedURLException();
		// The text before "&s=" is the signed payload and the next piece is the standard Base64
		// signature. Without "&s=", index 1 throws ArrayIndexOutOfBoundsException, which
		// handleActivationUrl catches.
		String[] decodedQueries = base64UrlDecoder(query).split("&s=");
		String userAndDate = decodedQueries[0];
		String encodedSign = decodedQueries[1];
		if (verifySignature(userAndDate, encodedSign)) {
			tempParsedLicense.encodedSign = encodedSign;
			for (String s : userAndDate.split("&")) {
				// "u=alice" splits into "" and "alice", giving "alice". A bare "u=" leaves user
				// null, the three-day case. The "d=" value must be ISO LocalDateTime text, or
				// parse throws DateTimeParseException.
				if (s.startsWith("u=") && !s.endsWith("u="))
					tempParsedLicense.user = s.split("u=")[1];
				else if (s.startsWith("d="))
					tempParsedLicense.dateOfActivation = LocalDateTime.parse(s.split("d=")[1]);
			}
		} else {
			throw new RuntimeException("Invalid signature");
		}
		return tempParsedLicense;
	}

	private boolean verifySignature(String data, String encodedSign) {
		try {
			// Crypto failures give false, but invalid Base64 throws IllegalArgumentException,
			// which passes to the caller.
			byte[] signature = Base64.getDecoder().decode(encodedSign);
			Signature signatureVerifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			signatureVerifier.initVerify(stringToPublicKey(PUBLIC_KEY));
			signatureVerifier.update(data.getBytes(StandardCharsets.UTF_8));
			boolean isValid = signatureVerifier.verify(signature);
			if (!isValid)
				return false;

		} catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			return false;
		}
		return true;
	}

	private static PublicKey stringToPublicKey(String encodedPublicKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] publicKeyBytes = Base64.getDecoder().decode(encodedPublicKey.getBytes(StandardCharsets.UTF_8));
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_TYPE);
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * Static and shared by all instances; each getUser call overwrites them.
	 */
	private static Class<?> system;
	private static Object thisConstructor;
	private static Method thisMethod;

	String getUser() {
		String methodName;
		try {
			// Reflection avoids a compile-time link to these JDK classes. If loading or calling
			// them fails, including a missing os.name, the user.name property is returned instead.
			if (System.getProperty("os.name").contains("Windows")) {
				system = Class.forName("com.sun.security.auth.module.NTSystem");
				methodName = "getName";
			} else {
				system = Class.forName("com.sun.security.auth.module.UnixSystem");
				methodName = "getUsername";
			}
			thisConstructor = system.getDeclaredConstructor().newInstance();
			thisMethod = system.getDeclaredMethod(methodName);
			return (String) thisMethod.invoke(thisConstructor);
		} catch (Exception e) {
			return System.getProperty("user.name");
		}

	}

	private Path getActivationFile() {
		// A fixed path under user.home. The parent is created on demand, and a failure here is
		// ignored, so the error surfaces when the file is opened.
		Path activationFilePath = Paths.get(System.getProperty("user.home"), ".equo", ".chromiumEclipse");
		if (!Files.exists(activationFilePath.getParent()))
			try {
				Files.createDirectories(activationFilePath.getParent());
			} catch (IOException e) {
				// couldn't create
			}
		return activationFilePath;
	}

	/**
	 * The serialized form of the activation file; changing its fields or serialVersionUID makes
	 * existing files fail to deserialize, so checkActive reports inactive.
	 */
	static class ActivationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    LocalDateTime dateOfActivation;
		String user;
		String encodedSign;

	}
}
