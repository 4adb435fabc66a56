/*
 * Stand-in for the Siemens phone's file API, which no registry serves.
 * Only the members SMSMe calls, working on real files in the storage
 * directory, which here is the folder the program is started in.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {

    private Vector files = new Vector(); // open files, the descriptor is the index

    // opens the file, creating it when missing, and returns its descriptor
    public int open(String fileName) throws IOException {
        files.addElement(new RandomAccessFile(fileName, "rw"));
        return files.size() - 1;
    }

    public int length(int fd) throws IOException {
        return (int) get(fd).length();
    }

    public int read(int fd, byte[] buf, int offset, int numBytes) throws IOException {
        return get(fd).read(buf, offset, numBytes);
    }

    public void write(int fd, byte[] buf, int offset, int numBytes) throws IOException {
        get(fd).write(buf, offset, numBytes);
    }

    public void seek(int fd, int seekpos) throws IOException {
        get(fd).seek(seekpos);
    }

    public void close(int fd) throws IOException {
        get(fd).close();
        files.setElementAt(null, fd);
    }

    private RandomAccessFile get(int fd) {
        return (RandomAccessFile) files.elementAt(fd);
    }

    // >= 0 when the file is there, < 0 when not
    public static int exists(String fileName) {
        return new java.io.File(fileName).isFile() ? 0 : -1;
    }

    public static void delete(String fileName) throws IOException {
        if (!new java.io.File(fileName).delete()) {
            throw new IOException("cannot delete " + fileName);
        }
    }

    public static void rename(String source, String dest) throws IOException {
        if (!new java.io.File(source).renameTo(new java.io.File(dest))) {
            throw new IOException("cannot rename " + source + " to " + dest);
        }
    }
}
