package com.belsatro.plugin.databuilder;

import com.belsatro.platform.api.service.ApplicationManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an internal-data .dat file from "|"-separated headers and sample templates.
 */
public class DataBuilderHelper {

	/**
	 * This method calls the sampleDataGenerator function and generates sample data
	 * for the specified value of rows
	 * 
	 * @param dataFileName
	 * @param headers
	 * @param sampleValues
	 * @param rowCount
	 */

	public static void prepareDataFile(String dataFileName, StringBuilder headers, StringBuilder sampleValues, int rowCount) {
		String headerData = generateHeaders(headers);

		StringBuilder allData = new StringBuilder();
		// Each row is the same templates regenerated, so rowCount 3 gives three <data> elements
		// with fresh random values.
		for (int index = 0; index < rowCount; index++) {
			String rowData = sampleDataGenerator(sampleValues);
			allData.append("<data>").append(rowData).append("</data>\n");
		}

		String finalContent = headerData + "\n" + allData.toString();

		createAndWriteDataToFile(dataFileName, finalContent);
	}

	/**
	 * This method retrieves and sets the header names where the column index will
	 * automatically increase with every cycle and jump to create a new header.
	 * 
	 * @param headers
	 */

	public static String generateHeaders(StringBuilder headers) {
		// Split drops a trailing empty element, so "A|B|" and "A|B" both give columns A (0) and
		// B (1).
		String[] headerArray = headers.toString().split("\\|");

		StringBuilder headerContent = new StringBuilder();
		int columnIndex = 0;

		for (int i = 0, length = headerArray.length; i < length; i++) {
			// Escaped for XML, so a name such as "R&D" keeps the file well-formed.
			String header = headerArray[i].trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

			String entry = String.format(
					"<internalDataColumns>\n      <columnIndex>%d</columnIndex>\n      <name>%s</name>\n      <size>2</size>\n   </internalDataColumns>\n",
					columnIndex, header);
			headerContent.append(entry);
			columnIndex++;
		}
		return headerContent.toString();
	}

	/**
	 * This method generates sample data for the provided column parameters and
	 * returns the compiled string
	 * 
	 * @param sampleData
	 */

	public static String sampleDataGenerator(StringBuilder sampleData) {

		// Splits only on " | " with spaces on both sides; a bare "|" stays inside one template.
		String[] parts = sampleData.toString().split(" \\| ");

		List<String> outputValues = new ArrayList<>();

		for (String part : parts) {
			String randomValue = getRandomValue(part);
			outputValues.add(randomValue);
		}

		// Values are joined by a single space; since each is URL-encoded, spaces inside a value
		// appear as "+".
		return String.join(" ", outputValues);
	}

	/**
	 * This method replaces substring within curly braces in input string with
	 * random values.
	 * 
	 * @param originalInput
	 */

	public static String getRandomValue(String originalInput) {

		String convertedValue = null;

		// Each {...} token is replaced separately; text outside braces is kept as is.
		String pattern = "\\{([^{}]*)\\}"; // Find strings between curly braces without nested braces
		Pattern regex = Pattern.compile(pattern);
		Matcher matcher = regex.matcher(originalInput);

		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			String input = matcher.group(1); // This is the substring between curly braces
			String modifiedSubstring = modifySubstring(input);
			// quoteReplacement stops "$" or "\" in generated text from being read as group
			// references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(modifiedSubstring));
		}
		matcher.appendTail(result);

		try {
			// Returns null only if UTF-8 were unsupported, which a standard JVM never is.
			convertedValue = URLEncoder.encode(result.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return convertedValue;
	}

	/**
	 * This method writes the 'with headers' data to the .dat file format
	 * 
	 * @param newFileName
	 * @param newContent
	 */

	public static void createAndWriteDataToFile(String newFileName, String newContent) {

		// Getting the directory that will store the file
		String inputPath = getProjectPath().replaceAll("\\\\", "/").replaceAll("/[^/]+$", "") + "/Data Files/";

		String destinationPath = (inputPath + newFileName + ".dat");

		String firstPart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<DataFileEntity>\n"
				+ "   <description></description>\n" + "   <name>" + newFileName + "</name>\n"
				+ "   <tag></tag>\n" + "   <connectionProperties/>\n"
				+ "   <containsHeaders>true</containsHeaders>\n" + "   <csvSeperator></csvSeperator>\n"
				+ "   <dataFileGUID>" + UUID.randomUUID() + "</dataFileGUID>\n"
				+ "   <dataSourceUrl></dataSourceUrl>\n" + "   <driver>InternalData</driver>";

		String thirdPart = "<isInternalPath>false</isInternalPath>\n" + "   <query></query>\n"
				+ "   <secureUserAccount>false</secureUserAccount>\n" + "   <sheetName></sheetName>\n"
				+ "   <usingGlobalDBSetting>false</usingGlobalDBSetting>\n" + "</DataFileEntity>";

		String fullContent = firstPart + "\n" + newContent + "\n" + thirdPart;

		try {
			// Encoded in UTF-8, as the header declares.
			Files.write(Paths.get(destinationPath), fullContent.getBytes(StandardCharsets.UTF_8));
			System.out.println("File saved successfully to: " + destinationPath);
			System.out.println("***Success***");
		} catch (IOException e) {
			System.err.println("Error writing to file: " + e.getMessage());
		}
	}

	/**
	 * This method takes input as the substring enclosed in curly braces and
	 * generates a random string based on the specified rules
	 * 
	 * @param input
	 */

	private static String modifySubstring(String input) {

		if (input.matches("[0-9]+")) {
			// {123} becomes a random three-digit number from 100 to 999.
			return generateRandomNumber(input.length());
		} else if (input.matches("([0-9]+)::([0-9]+)")) {
			// {5::10} gives a value from 5 to 10 inclusive; bounds past int range make parseInt
			// throw.
			return generateRandomNumberInBetween(input);
		} else if (input.matches("[0-9]*\\.[0-9]+")) {
			return input;
		} else if (input.matches("[a-zA-Z]+")) {
			return convertCase(generateRandomString(input, input.length()), input);
		} else if (input.matches("[a-zA-Z0-9]+")) {
			return generateRandomAlphaNumericString(input, input.length());
		} else if (input.matches("[^a-zA-Z0-9]+")) {
			return input;
		} else {
			return input;
		}
	}

	/**
	 * This method provides a random number with the given number of digits
	 * 
	 * @param length
	 */

	private static String generateRandomNumber(int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		// nextInt(9)+1 gives 1 to 9, so the result has exactly the requested digit count.
		sb.append(random.nextInt(9) + 1); // Exclude 0 as the first digit
		for (int i = 1; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * This method provides a random number in between the range specified
	 * 
	 * @param input
	 */

	private static String generateRandomNumberInBetween(String input) {
		String[] parts = input.split("::");
		int startValue = Integer.parseInt(parts[0]);
		int endValue = Integer.parseInt(parts[1]);

		// Example: 5::10 gives a span of 6, so (int)(r*6)+5 lies in 5..10.
		int randomNumber = (int) (Math.random() * (endValue - startValue + 1)) + startValue;

		return String.valueOf(randomNumber);
	}

	/**
	 * This method generates a random string similar to the input
	 * 
	 * @param input
	 * @param desiredLength
	 */

	private static String generateRandomString(String input, int desiredLength) {
		StringBuilder randomString = new StringBuilder();
		Random random = new Random();

		for (int i = 0; i < desiredLength; i++) {
			// Draws only letters found in the input, with repetition, so {abc} yields letters from
			// a, b and c.
			char ch = input.charAt(random.nextInt(input.length()));
			randomString.append(ch);
		}

		return randomString.toString();
	}

	/**
	 * This method checks the case of the original input and sets the case of the
	 * replacement to the same
	 * 
	 * @param firstString
	 * @param secondString
	 */

	private static String convertCase(String firstString, String secondString) {
		StringBuilder convertedString = new StringBuilder();

		// Copies the case of each template letter position by position, so {Ab} gives an upper
		// then a lower letter.
		for (int i = 0; i < Math.min(firstString.length(), secondString.length()); i++) {
			char firstChar = firstString.charAt(i);
			char secondChar = secondString.charAt(i);

			if (Character.isUpperCase(secondChar)) {
				convertedString.append(Character.toUpperCase(firstChar));
			} else {
				convertedString.append(Character.toLowerCase(firstChar));
			}
		}

		if (firstString.length() > secondString.length()) {
			convertedString.append(firstString.substring(secondString.length()));
		}

		return convertedString.toString();
	}

	/**
	 * This method generates a random string of the desired length from the
	 * letters and digits of the input
	 * 
	 * @param input
	 * @param desiredLength
	 */

	private static String generateRandomAlphaNumericString(String input, int desiredLength) {
		Random random = new Random();

		List<Character> upperCaseChars = new ArrayList<>();
		List<Character> lowerCaseChars = new ArrayList<>();
		List<Character> digits = new ArrayList<>();

		for (char ch : input.toCharArray()) {
			if (Character.isUpperCase(ch)) {
				upperCaseChars.add(ch);
			} else if (Character.isLowerCase(ch)) {
				lowerCaseChars.add(ch);
			} else if (Character.isDigit(ch)) {
				digits.add(ch);
			}
		}

		// Shuffling before a uniform random pick adds no randomness; each character is weighted by
		// how often it occurs in the input.
		Collections.shuffle(upperCaseChars, random);
		Collections.shuffle(lowerCaseChars, random);
		Collections.shuffle(digits, random);

		List<Character> allChars = new ArrayList<>();
		allChars.addAll(upperCaseChars);
		allChars.addAll(lowerCaseChars);
		allChars.addAll(digits);

		StringBuilder randomString = new StringBuilder();

		for (int i = 0; i < desiredLength; i++) {
			char ch = allChars.get(random.nextInt(allChars.size()));
			randomString.append(ch);
		}

		return randomString.toString();
	}

	/**
	 * This method gets the current project path as output for creating the file in
	 * the Data Files directory
	 */
	public static String getProjectPath() {
		// The project id is used as a file-system path here.
		return ApplicationManager.getInstance().getProjectManager().getCurrentProject().getId();
	}
}
