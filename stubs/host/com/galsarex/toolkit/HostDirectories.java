/*
 * Stand-in for the phone's open(2) of a directory, which ChatPhotoLocal uses to fsync the folders
 * it writes photos into (Os.open, Os.fstat, Os.fsync, Os.close). Robolectric's Linux opens paths
 * through RandomAccessFile, which cannot open a directory; here a directory opens as a descriptor
 * that fstat reports as that directory. Files still open as Robolectric opens them.
 */
package com.galsarex.toolkit;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = Linux.class, isInAndroidSdk = false)
public class HostDirectories extends ShadowLinux {
    private static final Map<FileDescriptor, String> opened = Collections.synchronizedMap(new WeakHashMap<>());

    @Override @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return super.open(path, flags, mode);
        FileDescriptor directory = new FileDescriptor();
        opened.put(directory, path);
        return directory;
    }

    @Override @Implementation
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        String path = opened.get(fd);
        return path == null ? super.fstat(fd) : stat(path);
    }
}
