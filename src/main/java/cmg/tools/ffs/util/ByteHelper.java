package cmg.tools.ffs.util;

import cmg.tools.ffs.util.charset.HexCharset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

/**
 * This class holds methods for the manipulation of byte arrays.
 */
public class ByteHelper {

    /**
     * 
     * @param b
     * @return returns the bytes in b as hex digits. 
     */
    public static String bytesToHex(byte[] b) {
        return byteArrayToHexString(b);
    }

    /**
     * 
     * @param b
     * @return returns the bytes in b as hex digits. 
     */
    public static String byteArrayToHexString(byte[] b) {
        return HexCharset.byteArrayToHexString(b);
    }
    
    /**
     * 
     * @param s
     * @return a byte array with the hex digits from s as bytes. 
     */
    public static final byte[] hexToBytes(String s) {
        return HexCharset.hexToBytes(s);
    }

    /**
     * Concatenates given byte arrays, i.e. constructs an array with
     * the full content of each array. 
     * @param arrays the arrays to concatenate
     * @return the concatenated array, at least a zero sized array
     * @throws NullPointerException if arrays contains any element that is null
     */
    public static byte[] concatArrays(byte[]... arrays) {
        int length = 0;
        int i = 0;
        for (byte[] part : arrays) {
            if (part == null) {
                throw new NullPointerException("Argument " + i + " is null.");
            }
            length += part.length;
            ++i;
        }
        byte[] r = new byte[length];
        i = 0;
        for (byte[] part : arrays) {
            System.arraycopy(part, 0, r, i, part.length);
            i += part.length;
        }
        return r;
    }

    /**
     * Concatenates given byte arrays, i.e. constructs an array with
     * the full content of each array. 
     * @param arrays the arrays to concatenate
     * @return the concatenated array, at least a zero sized array
     * @throws NullPointerException if arrays contains any element that is null
     */
    public static byte[] concatArrays(Collection<byte[]> arrays) {
        int length = 0;
        int i = 0;
        for (byte[] part : arrays) {
            if (part == null) {
                throw new NullPointerException("Argument " + i + " is null.");
            }
            length += part.length;
            ++i;
        }
        byte[] r = new byte[length];
        i = 0;
        for (byte[] part : arrays) {
            System.arraycopy(part, 0, r, i, part.length);
            i += part.length;
        }
        return r;
    }

    /**
     * Returns a byte array of size i containing the lower bytes of value
     * in big endian order.
     * @param value the value to convert
     * @param i the number of result bytes
     * @return the byte array containing the value
     */
    public static byte[] longToOctetsBigEndian(long value, int i) {
        byte[] result = new byte[i];
        while (0 < i) {
            result[--i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /**
     * serialize a object to a byte array.
     * @param retVal the object to serialize
     * @return the serialized object as byte array.
     * @throws IOException thrown if the serialization failed.
     */
    public static byte[] serialize(Serializable retVal) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Now store the object in a byte array
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        try {
            oos.writeObject(retVal);
        } finally {
            oos.close();
        }
        return baos.toByteArray();
    }

    /**
     * 
     * reads a object from a byte array
     * @param buffer the buffer containing the object to deserialize
     * @return the desirelized object.
     * @throws Exception if the deserialisation fails.
     */
    public static Map<String, Object> deserialize(byte[] buffer) throws Exception {
        ObjectInputStream ois = null;
        Map<String, Object> message = null;
        try {
            // read the message 
            ois = new ObjectInputStream(new ByteArrayInputStream(buffer));
            message = (Map<String, Object>)ois.readObject();
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
        return message;
    }

    /**
     * Converts a byte array into an integer.
     * @param data the array which contains the number.
     * @return the integer as int value
     */
    public static int byteToInt(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return buffer.getInt();
    }
}
