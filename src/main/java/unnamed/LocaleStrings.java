package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides localized strings with getString().
 * Identifies the locale at runtime with the "microedition.locale" property.
 * 
 * <p>Structure of the localization file /im.lng as read here:<br>
 * <code>
 *   (Byte) (1 byte) <i>not used</i><br>
 *   (Byte) (1 byte) <i>groups</i><br>
 *   (Byte) (1 byte) <i>languages</i><br>
 *   (Int x languages) offsets of the language blocks<br>
 *   (LangBlock) (Int x groups) offsets of the groups from file beginning<br>
 *   (LangGroup)<br>
 *   - (Byte) (1 byte) <i>items</i><br>
 *   - (Int) (4 bytes) <i>offset of the referenced strings</i><br>
 *   - (Int x items) offsets of the items<br>
 *   (LangItem) (Byte) length, locale code bytes, (Short) count, UTF strings<br>
 *   (Referenced strings) (Short) count, UTF strings<br>
 * </code>
 * </p>
 */
public final class LocaleStrings {
	/** 
	 * Default locale codes, each separated by ",".
	 */
	private static String [] localeCodes = AppResources.split("en_US", ',');
	
	/**
	 * Identified locale.
	 */
	private final static int localeIndex = detectLocaleIndex();
	
	/**
	 * Stream for reading language file
	 */
	private static DataInputStream langStream = null;
	
	private static String currentLocale = localeCodes[localeIndex];
	
	private static String loadedLocale;
	
	/**
	 * Referenced strings, used for indices below 1000.
	 */
	private static String [] strings = null;
	
	/** Locale specific strings, referenced with indices from 1000 on */
	private static String [] extendedStrings = null;

	private LocaleStrings() {
		
	}
	
	private static String replaceAll(String content, String pattern, String replacement) {
		int pos = content.indexOf(pattern);
		while (pos >= 0) {
			content = content.substring(0, pos) + replacement 
						+ content.substring(pos + pattern.length());
			pos = content.indexOf(pattern, pos + replacement.length());
		}
		return content;
	}
	
	/**
	 * Replaces occurrences of %pattern with values from matching index of
	 * the supplied strings array. Each occurrence is replaced once; a value
	 * put in for a key is not searched for that key again.
	 * @param content Content where pattern is replaced
	 * @param replacements Array of replacement values
	 * @return Formatted message
	 */
	private static String formatMessage(String content, String [] replacements) {
		if (replacements != null) {
			for (int i = 0; i < replacements.length; i++)
				content = replaceAll(content, "%" + (i+1), replacements[i]);
		}
		return content;
	}
	
	/**
	 * Detects the currently used locale identifier and returns index
	 * of current locale code.
	 */
	private static int detectLocaleIndex() {
		String value = System.getProperty("microedition.locale");
		
		if (value != null && value.length() >= 2) {
			value = value.replace('-', '_').toLowerCase();
		
			// Special case handling
			if (value.equals("ae")) {
				value = "en";
			} else if (value.equals("cf")) {
				value = "fr";
			} else if (value.equals("xl")) {
				value = "es";
			}
			int matchIndex = 0;
			for (int i = 0; i < localeCodes.length; i++) {
				String temp = localeCodes[i].toLowerCase();
				if (temp.equals(value)) {
					return i;
				} else if (temp.startsWith(value.substring(0, 2))) {
					matchIndex = i;
				}
			}
			return matchIndex;
		}
		// fallback on unknown 
		return 0;
	}
	
	private static void closeLangStream() {
		if (langStream != null) {
			try {
				// A stream that supports marks is reset and kept instead of closed, and langStream
				// stays set.
				if (langStream.markSupported()) {
					try {
						langStream.reset();
						return;
					} catch (IOException ioe) {
						// reset() not supported
					}
				}
				langStream.close();
			} catch (IOException ioe) {
				// stream is dropped anyway
			}
			langStream = null;
		}
	}
	
	private static String loadStrings(int refIndex, int extendedIndex) {
		// fallback values in case reading fails
		String str = "NoLang";
		// The -2 value loads all strings into fixed arrays of 128 and 104 entries. More strings
		// than that throw, and the catch below leaves the rest null.
		if (refIndex == -2)
			strings = new String[128];
		if (extendedIndex == -2)
			extendedStrings = new String[104];
		try {
			try {
				if (langStream == null) {
					InputStream input = LocaleStrings.class.getResourceAsStream("/im.lng");
					langStream = new DataInputStream(input);
				}
				if (langStream != null) {
					// first byte is not used
					langStream.readByte();
					
					byte groups = langStream.readByte();
					byte languages = langStream.readByte();
					
					// skip is relative, so offset tracks the absolute file position. Each readInt
					// adds 4.
					int offset = 3;
					if (localeIndex < languages) {
						int langOffset = 0;

						// This reads localeIndex+1 offsets and keeps the last one. For localeIndex
						// 1, offset ends at 11, and skip moves langOffset-11 further.
						for (int i = 0; i <= localeIndex; i++) {
							langOffset = langStream.readInt();
							offset += 4;
						}
						langStream.skip(langOffset - offset);
						int [] groupOffsets = new int[groups];
						for (int i = 0; i < groups; i++) {
							groupOffsets[i] = langStream.readInt();
							offset += 4;
						}
						// skip around groups until target is found
						closeLangStream();
						// count runs across all groups, so the strings of every group are stored
						// one after another.
						int count = 0;
						
						
						group: for (int g = 0; g < groups; g++) {
							
							if (langStream == null) {
								InputStream input = LocaleStrings.class.getResourceAsStream("/im.lng");
								langStream = new DataInputStream(input);
							}
							
							langStream.skip(groupOffsets[g]);
							offset = groupOffsets[g];
							byte itemCount = langStream.readByte();
							offset++;
							int groupEndOffset = langStream.readInt();
							offset += 4;
							
							int [] itemOffsets = new int[itemCount];
							for (int i = 0; i < itemCount; i++) {
								itemOffsets[i] = langStream.readInt();
								offset += 4;
							}
							
							if (refIndex == -1) {

								// scan for matching locale string and read extended strings matching that group
								for (int i = 0; i < itemCount; i++) {
									langStream.skip(itemOffsets[i] - offset);
									offset = itemOffsets[i];
									int len = langStream.readByte();
									offset++;
									byte [] localeCode = new byte[len];
									int read = langStream.read(localeCode, 0, len);
									offset += read;
									if (currentLocale.equals(new String(localeCode)))
										break;
									
								}
								short stringCount = langStream.readShort();
								for (int k = 0; k < stringCount; k++) {
									String temp = langStream.readUTF();
									if (extendedIndex == -2) {
										extendedStrings[count++] = temp;
									} else if (extendedIndex == k) {
										str = temp;
										break group;
									}
								}
								
								
							} else {
								// reference strings
								langStream.skip(groupEndOffset - offset);
								offset = groupEndOffset;
								
								short stringCount = langStream.readShort();
								for (int i = 0; i < stringCount; i++) {
									String temp = langStream.readUTF();
									if (refIndex == -2) {
										strings[count++] = temp;
									} else if (refIndex == i) {
										str = temp;
										break group;
									}
								}
							}
							closeLangStream();
						}
					} else {
						// no language block for the detected locale
						str = null;
					}
				}
			} catch (Exception e) {
				// fall back to the default value
			}
		} finally {
			closeLangStream();
		}
		return str;
	}
	
	public static final void setLocale(String locale, String defaultTitle, int titleIndex) {
		currentLocale = locale;
	}
	
	/**
	 * Provides string for given index.
	 * @param index Index of string to provide
	 * @return String data
	 */
	public final static synchronized String getString(int index) {
		return getFormattedString(index, null);
	}
	
	/**
	 * Provides string for given index, with occurrences of parameter 
	 * strings replaced at keys.
	 * 
	 * @param index Index of string to provide
	 * @param keyValues Replacement string values, one string value per matching key
	 * @return String data
	 */
	public final static synchronized String getFormattedString(int index, String[] keyValues) {
		String value = null;
		
		// Indices from 1000 read the extended table, so 1067 reads entry 67. Indices below 1000
		// use the reference table, loaded once.
		if (index >= 1000) {
			index -= 1000;
			// The strings are compared by reference, so a setLocale call with a different String
			// object reloads, even if its content is equal.
			if (currentLocale != loadedLocale) {
				// reload strings of the current locale
				loadedLocale = currentLocale;
				loadStrings(-1, -2);
			}
			value = extendedStrings[index];
		} else {
			if (strings == null) {
				loadStrings(-2, -1);
			}
			value = strings[index];
		}
		if (value != null)
			return formatMessage(value, keyValues);
		
		// A missing entry, including one left unread by a failed load, returns "NoLang".
		return "NoLang";
	}
}
