package com.beldevex.platform.shared.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.nio.cs.StandardCharsets;
import sun.nio.cs.ext.ExtendedCharsets;

public class CharsetUtils {
	protected static Logger _log = LoggerFactory.getLogger(CharsetUtils.class);

	private static final int BUFFER_SIZE = 4096;
	private static final StandardCharsets STANDARD_CHARSETS = new StandardCharsets();
	private static final ExtendedCharsets EXTENDED_CHARSETS = new ExtendedCharsets();

	public static boolean isResponseHeadersContainCharsetInfo(HttpMethod method) {
		Header[] headers = method.getResponseHeaders();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Content-Type")) {
				// Only the first Content-Type header is examined; the check is just for the
				// substring "charset".
				return (-1 != header.getValue().toLowerCase().indexOf("charset"));
			}
		}
		return false;
	}

	public static String inputStreamToStringUsingCharset(InputStream in, String charset) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in, charset));
		StringBuilder sb = new StringBuilder();
		int i;
		// Reading continues until the end of the stream, so a slow stream still gives its
		// full content.
		while ((i = br.read()) != -1) {
			sb.append((char) i);
		}
		return sb.toString();

	}

	/**
	 * Returns html encoding from 'content-type' that appears in the given html file - inside html <code>&lt;head&gt;</code> invariant tag.
	 * or null if no such data exist (or the html is malformed).
	 * The returned value is the string within the <code>charset</code> substring in the 'content-type' header (i.e. - the value to pass to {@link InputStreamReader})
	 * For example, if we get '<code>&lt;meta http-equiv="Content-Type" content="text/html;charset=windows-1255" /&gt;</code>'
	 * the returned value is "windows-1255"
	 *
	 * @param html the string html to search it's meta data
	 * @return the charset encoding (as indicated by earlier described manner) or null if not found
	 */
	public static String getCharEncodingFromHtml(String html) {
		// Tags are matched case-sensitively and only in the exact forms "<head>" and "</head>";
		// the pattern below ignores case.
		int startInd = html.indexOf("<head>");
		int endInd = html.indexOf("</head>");
		if (startInd == -1 || endInd == -1){
			return null;
		}
		String head = html.substring(startInd, endInd);

		Pattern pattern = Pattern.compile("<meta[^>]*http-equiv[^>]*\"Content-Type\"[^>]*content *= *\"[^>\"]*charset *= *([^>\";]*)[^>\"]*[\"][^>]*>", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(head);
		if (!matcher.find()) {
			return null;
		}
		// The captured value stops at a quote, semicolon or '>', e.g.
		// content="text/html;charset=windows-1255" gives "windows-1255".
		return matcher.group(1).trim();
	}

	/**
	 * @description get a channel, and a charset encoding and 'scan' upto bytesReadLimit amount of bytes to check if the channel is 
	 * indeed compatible with the given <code>charsetEncoding</code> encoding.
	 * 
	 * @param channel a channel to read from
	 * @param charsetEncoding a charset encoding to verify with
	 * @param bytesReadLimit a limit to stop reading the characters from the channel.
	 * @return true if indeed this <code>charsetEncoding</code> is good and false otherwise or null if this file can't be validated.
	 * @throws IOException - in any way possible IO read-write failed - see {@link ReadableByteChannel#read(ByteBuffer)}
	 * @CAUTION
	 * <OL>
	 * <LI>Notice that the <code>channel</code> is <b>read</b> by the given <code>bytesReadLimit</code> thus it will be in the end of the read (or it was already).</LI>
	 * <LI>This is mainly for usage for big 'usually auto-generated' files (like a big logfile of 1M characters). We don't want to check the whole file, we just care that it'll be able to read most of it, that's why we won't check all of the valuables but instead stop at a certain point</LI>
	 * <LI>If we get an unfamiliar charset we will return null</LI>
     * </OL>
	 * @throw IllegalArgumentException and <code>NullPointerException</code> - as indicated.
	 */
	public static Boolean validateCharsetEncoding(ReadableByteChannel channel,
			String charsetEncoding, int bytesReadLimit) throws IOException {

		_log.debug("Validating charset encoding [" + charsetEncoding
				+ "] with byte read limit " + bytesReadLimit);

		validateInput(channel, charsetEncoding);

		CharsetDecoder decoder = getDecoder(charsetEncoding);
		if (decoder == null) {
			return null;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		CharBuffer charBuffer = CharBuffer.allocate(BUFFER_SIZE);

		int totalBytesRead = 0;

		_log.debug("Starting to read byte channel...");

		// The limit is checked before each read, so up to one buffer (4096 bytes) beyond
		// bytesReadLimit can be decoded.
		for (int bytesRead = channel.read(byteBuffer); (bytesRead != -1)
				&& (totalBytesRead < bytesReadLimit); bytesRead = channel
				.read(byteBuffer)) {

			totalBytesRead += bytesRead;

			// flip makes the bytes in the buffer visible to the decoder, starting from
			// position 0.
			byteBuffer.flip();

			_log.debug("Starting to read from buffer...");
			CoderResult coderResult;
			// With endOfInput false, a character split over two reads is left as underflow rather
			// than reported as malformed.
			do {
				// The decoded chars are not kept; only the CoderResult is used.
				charBuffer.clear(); // Discard successfully decoded input
				coderResult = decoder.decode(byteBuffer, charBuffer, false);
			} while (coderResult.isOverflow() && !coderResult.isError());
			_log.debug("Finished reading from buffer.");

			if (coderResult.isError()) {
				_log.debug("Incompatible charset encoding.");
				return false;
			}

			// Bytes left undecoded at the end of one read are kept by compact, so a character
			// split over two reads is decoded with the next read.
			byteBuffer.compact();
		}

		_log.debug("finished reading " + totalBytesRead
				+ " bytes from byte channel.");

		return true;
	}

	/**
	 * Verify that the given charset encoding is valid and that the channel it is reading is open
	 */
	private static void validateInput(ReadableByteChannel channel, String charsetEncoding) {

		if (channel == null) {
			throw new IllegalArgumentException("Channel cannot be null nor closed.");
		}
		if (!channel.isOpen()) {
			throw new IllegalArgumentException("Channel cannot be null nor closed.");
		}
		if (charsetEncoding == null) {
			throw new NullPointerException("Must specify the charset encoding to validate");
		}
	}

	private static CharsetDecoder getDecoder(String charsetEncoding)
			throws UnsupportedCharsetException {
		// Looking up through the standard and then the extended provider returns null for unknown
		// names, so getDecoder gives null instead of throwing.
		Charset charset = STANDARD_CHARSETS.charsetForName(charsetEncoding);
		if (charset == null) {
			charset = EXTENDED_CHARSETS.charsetForName(charsetEncoding);
			if (charset == null) {
				_log.warn("Unfamiliar charset encoding: " + charsetEncoding);
				return null;
			}
		}

		CharsetDecoder decoder = charset.newDecoder();
		// REPORT makes decode return an error result on bad bytes instead of replacing them.
		decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

		return decoder;
	}
	
	
	
}
