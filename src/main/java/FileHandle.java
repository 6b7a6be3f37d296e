/*
 * Wraps one JSR-75 FileConnection for a phone file, turning a backslash path into a file URL.
 * Callers open a handle with openFile, read or write through streams that are opened on first use
 * and then kept, and must call close to release the streams and the connection. Because the
 * streams are kept, successive reads or writes continue where the previous one stopped. exists
 * opens and closes its own connection and creates no handle.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file on the phone, through JSR-75. A path such as 0:\Misc\Patches\ptc\0000001a.ptc is the
 * URL file:///0:/Misc/Patches/ptc/0000001a.ptc.
 */

public class FileHandle {

    FileConnection connection;
    InputStream in;
    OutputStream out;

    FileHandle(FileConnection connection) {
        this.connection = connection;
    }

    static FileConnection connect(String path, int mode) throws IOException {
        // Only backslashes are changed; the rest of the path goes into the URL as it stands.
        return (FileConnection) Connector.open("file:///" + path.replace('\\', '/'), mode);
    }


    // ----------------------------------------------------------------
    // Methods.
    // ----------------------------------------------------------------

    public static boolean exists(String path) throws IOException {
        // READ mode is enough to test existence, and the connection is closed before returning.
        FileConnection connection = connect(path, Connector.READ);
        boolean exists = connection.exists();
        connection.close();
        return exists;
    }

    // Opens for reading and writing, and creates the file when it is absent.
    public static FileHandle openFile(String path) throws IOException {
        FileConnection connection = connect(path, Connector.READ_WRITE);
        if (!connection.exists()) connection.create();
        return new FileHandle(connection);
    }

    public int length() throws IOException {
        return (int) connection.fileSize();
    }

    // Stops without error at the end of the file.
    public void read(byte[] bytes, int offset, int size) throws IOException {
        if (in == null) in = connection.openInputStream();
        while (size > 0) {
            // read may return fewer bytes than asked, so the loop repeats until size bytes arrive.
            // On -1 it leaves the rest of the caller's array untouched.
            int n = in.read(bytes, offset, size);
            if (n < 0) break;
            offset += n;
            size -= n;
        }
    }

    public void write(byte[] bytes, int offset, int size) throws IOException {
        // Opened once and reused, so consecutive writes land one after another in the file.
        if (out == null) out = connection.openOutputStream();
        out.write(bytes, offset, size);
    }

    public void close() throws IOException {
        // Either stream may be null if it was never used; both are closed before the connection.
        if (in != null) in.close();
        if (out != null) out.close();
        connection.close();
    }
}
