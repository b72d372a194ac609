/*
 * Turns objects into byte arrays and back with ObjectOutputStream and ObjectInputStream, so that
 * callers can store events as raw bytes.
 */
package o;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a NetworkEvent into bytes and back with Java serialization.
 */
public class Serializer {

    public byte[] serialize(NetworkEvent event) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(event);
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so an IOException is
            // rethrown unchecked and the signature stays free of checked exceptions.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Throws IOException for bytes that hold no readable object. */
    public Object deserialize(byte[] data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so that callers handle a single checked type for any unreadable input. The
            // caller still has to cast the result.
            throw new IOException(e);
        }
    }
}
