package cmg.tools.ffs.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Creates a reader out of several readers.
 *
 */
public class SequenceReader extends java.io.Reader {

	/**
	 * Readers are used in the collection's iteration order, and each leaves the queue when it
	 * becomes current.
	 */
	private final Queue<? extends Reader> queue;
    private Reader currentReader = null;
    
    
    public SequenceReader(Collection<? extends Reader> listWithReaders) {
    	// capacity must be at least 1, even for an empty collection
    	queue = new ArrayBlockingQueue<Reader>(Math.max(1, listWithReaders.size()), false, listWithReaders);
    }

	@Override
	public void close() throws IOException {
		if( currentReader != null ) {
			currentReader.close();
			currentReader = null;
		}
		// Readers not yet reached are closed too.
		for (Reader reader : queue) {
			reader.close();
		}
		queue.clear();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
        if( currentReader == null ) {
            if( !nextReader()) {
                return -1; // No readers
            }
        }
        
        int read = currentReader.read(cbuf, off, len);
        // End of one reader moves on to the next, so -1 is returned only after the last one. Each
        // consecutive empty reader adds one level of recursion.
        if( read == -1 ) {
            if( nextReader()) {
                // New reader. Read again
                read = read(cbuf, off, len);
            }
        }
        return read;
	}

    public Reader getCurrentReader() {
        return currentReader;
    }

    private boolean nextReader() throws IOException {
        // The previous reader is closed before it is replaced.
        if (currentReader != null) {
            currentReader.close();
        }
        currentReader = queue.poll(); // non blocking
        return currentReader != null;
    }

}
