package com.beldevex.platform.shared.streams;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream that can only save up to a certain amount of chars.
 */
public class LimitedCapacityOutputStream extends OutputStream {

    protected static transient Logger _log = LoggerFactory.getLogger(LimitedCapacityOutputStream.class);
	
	/**
	 * Indicates whether the chars insertions are only counting (discarding
	 * older chars) or should count the all chars till 'size'.
     * <P>
     * think of it as the difference between starting writing to the stream from its beginning or continuing from the end and not dropping older values.
     * <P>
     * For example, if the buf size is 100 and the user wants to write 150 values, when "discardOlderChars" is:
     * <UL>
     * <LI><B>true:</B> then once he reached to index 100 he restarts from index 0 and works in a 'cyclic' manner.
     * <LI><B>false:</B> once the buffer is full he's done.
     * </UL>
	 */
	protected boolean discardOlderChars;

	/**
	 * The buffer of the output stream.
	 */
	protected byte buf[];

	/**
	 * The current position in the buffer.
	 */
	protected int currentPos;

    /**
     * Whether the current position has already wrapped around from the end of the buffer back to 0.
     */
    boolean cycled = false;

	/**
	 * The output writer in case we need to write the stream to a writer. 
	 */
	protected Writer outputWriter;

    /**
     * The file that writes to it.
     */
    protected File file;

	/**
	 * A mutex that no other thread can write to the writer at the same time. When outputting to the same file from different streams, we want to enforce ordered writes one per time.
	 */
	protected Object mutexLock;

    /**
     * The written chars are first collected in this char array and then output to the writer.
     */
    char[] fileBuffer;

    /**
     * the current char position in our internal file buffer.
     */
    int fileBufferPos;

	/**
	 * Creates a new stream, with a buffer
	 * capacity of the specified size, in bytes.
	 * 
	 * @param size
	 *            the initial size.
	 * @param indicator
	 *            'counting' mode indicator (description inside the field
	 *            javadoc).
	 * @exception IllegalArgumentException
	 *                if <code>size</code> is negative.
	 */
	public LimitedCapacityOutputStream(int size, boolean indicator) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: " + size);
		}
		buf = new byte[size];
		currentPos = 0;
		discardOlderChars = indicator;
	}

	/**
	 * Creates a new stream, with a buffer
	 * capacity of the specified size, in bytes. Also, the stream will output
	 * its updates to the writer that is given.
	 * 
	 * @param size
	 *            the initial size.
	 * @param file
	 *            the file that is written to.
	 * @param outputWriter
	 *            the output writer to used for writing out the stream.
	 * @param indicator
	 *            'counting' mode indicator (description inside the field
	 *            javadoc).
	 * @exception IllegalArgumentException
	 *                if <code>size</code> is negative.
	 */
    public LimitedCapacityOutputStream(int size, File file, Writer outputWriter, boolean indicator) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: " + size);
		}
		buf = new byte[size];
		currentPos = 0;
		discardOlderChars = indicator;
        setOutputFileProperties(file, outputWriter, new Object());
	}

    /**
     * Set the file properties, that is, this will set up the file to write to, a filewriter and a <B>lock</B> (for shared usage).
     * <P>
     * We should call this method if we didn't already do so when first instantiating the class (i.e. - not using the matching constructor).
     * @param file
     * @param outputFileWriter
     * @param mutexLock
     */
    public void setOutputFileProperties(File file, Writer outputFileWriter, Object mutexLock) {
        this.mutexLock = mutexLock;
        this.file = file;
        this.outputWriter = outputFileWriter;
        // The file buffer has the same length as the memory buffer, so a size of 0 also fails here
        // on the first write once a writer is set.
        fileBuffer = new char[buf.length]; // and so our limit for writing to the file (the buffer overall) is same as our limit for keeping the data in memory.
        fileBufferPos = 0;
    }

	/**
	 * Writes the specified byte/char to this byte array output stream.
	 * 
	 * @param c
	 *            the char to be written.
	 */
	@Override
	public void write(int c) throws IOException {
        // In non-discarding mode the in-memory copy stops once it has wrapped, but the writer
        // below still receives every char.
        if ( this.discardOlderChars || !this.cycled ) { // if we discard chars or we didn't cycle yet
            // A negative c is narrowed to its low byte here, and a zero-length buffer throws
            // ArrayIndexOutOfBoundsException on the first write.
            buf[currentPos] = (byte) c;
            currentPos++;
            // Wrapping resets to 0 and marks the buffer full, so size() and toString() from then
            // on treat the whole array as content.
            if (currentPos == buf.length) {
                currentPos = 0;
                this.cycled = true;
            }
        }

		// also, if we are given an output writer, output his saved content to the character stream
		if (outputWriter != null) {
            // Each byte is widened to a char, so a multi-byte encoded character reaches the writer
            // as several separate chars.
            this.fileBuffer[this.fileBufferPos]=(char)c;
            this.fileBufferPos++;
            // Output is flushed per line or per full buffer, so each write under the shared lock
            // is a whole line when lines fit in the buffer; a longer line is split across several
            // writes.
            if ( c=='\n' || this.fileBufferPos==this.fileBuffer.length) { // we got a new line character or filled the buffer - then we should output what we have so far.
                // write the content of the "fileBuffer" to the writer
                synchronized (this.mutexLock) {
                    this.outputWriter.write(this.fileBuffer, 0, this.fileBufferPos);
                    this.fileBufferPos = 0; // also clear the buffer for next time
                }
            }
		}
	}

    /**
     * Flushes this output stream and forces any buffered output bytes to be written out. The general contract of flush is that calling it is an indication that, if any bytes previously written have been buffered by the implementation of the output stream, such bytes should immediately be written to their intended destination.
     * <P>
     * For this we output our character buffer to its writer.
     */
    @Override
    public void flush() throws IOException {
        // first output what we have so far, if we have anything...
        if (this.fileBufferPos > 0) {
            synchronized (this.mutexLock) {
                this.outputWriter.write(this.fileBuffer, 0, this.fileBufferPos);
                this.fileBufferPos=0; // also clear the buffer for next time
            }
        }
        super.flush();
    }

    /**
	 * Calculates this output stream size.
	 * <P>
     * This will be the size of the <b>actual content</b> that is currently saved, which is at most the buffer length.
	 * 
	 * @return this stream content size.
	 */
	public int size() {
        // Once cycled, the buffer stays full for good, because currentPos only moves forward and
        // wraps.
        if (this.cycled){
            // when we cycled we can always say we're full
            return buf.length;
        }
		return currentPos;
	}

	/**
	 * Returns the content of the stream writer as a string.
	 * <P>
	 * (The string was decoded from the character set of the default
	 * character encoding.)
	 * 
	 * @return The string representation of the content of the stream.
	 */
	@Override
	public String toString() {
        String result;
        // After wrapping, the oldest byte is at currentPos, e.g. size 5, 7 writes "abcdefg": buf
        // is "fgcde", currentPos 2, result "cdefg".
        if ( this.cycled ){  // when we cycled we are at our 'end'... so from cur pos to the buf end and then only from 0 till cur pos.
            // Bytes are decoded with the platform default charset, so the string length can differ
            // from size().
            result = new String(buf, currentPos, buf.length - currentPos);
            result = result.concat(new String(buf, 0, currentPos));
        } else {
            result = new String(buf, 0, currentPos);
        }
		return result;
	}

    /**
     * Trims the text to at most size chars: the newest ones in discarding mode, the oldest ones
     * otherwise.
     */
    public String toString(int size){
        String stdOutOutput = this.toString();
        if (stdOutOutput.length() > size) {  // get only the last/first 'size' characters...
            if (this.discardOlderChars) { // take the last chars
                stdOutOutput = stdOutOutput.substring(stdOutOutput.length() - size);
            } else { // take the first chars
                stdOutOutput = stdOutOutput.substring(0, size);
            }
        }
        return stdOutOutput;
    }

	/**
	 * Checks if the passed stream is writing to the same file.
	 * 
	 * @param otherStream
	 *            the other stream to check with.
	 * @return <code>true</code> if the passed stream is writing to the same
	 *         file as this stream is.
	 */
	public boolean isWritingToSameFile(LimitedCapacityOutputStream otherStream) {
		// return true if both are writing to the same file
		if (otherStream.outputWriter == this.outputWriter) {
			return true;
		}
		return false;
	}

    /**
     * Flush and close the file (along with the char stream).
     * <P>
     * @return null return value if the files were closed and no IOException thrown; the IOException message otherwise
     */
    public String flushAndCloseFiles(){

        // if we got a writer we should flush and close it to make sure the actual writing will actually happen (and all this data gets out of the memory)
        String failureString = null;
        if ( this.outputWriter!=null ){
            try {
                // flush
                this.flush();
                this.outputWriter.flush();
                this.outputWriter.close();
            } catch (IOException e) {
                failureString = "IOException while trying to flush/close the stdout/err filewriter: " + e.getMessage();
                _log.error(failureString, e);
            }
        }
        return failureString;
    }
}
