package com.ralnotro.middleware.filesystem;

import com.ralnotro.middleware.activbase.MiddlewareException;

import java.io.File;

/**
 * A directory walking utility.  It visits the entries directly inside a
 * directory and hands each of them to {@code onFile} or {@code onDirectory}.
 *
 */
public class DirectoryWalker {
    /**
     * This method walks the entries of the directory at the supplied path.  For
     * each regular file it invokes {@code onFile} and for each directory it invokes
     * {@code onDirectory}.  Subdirectories are not descended into by this method.
     *
     * @param directoryName The base directory, passed unchanged as directoryName to the onFile
     *                      and onDirectory routines.  An empty name means the current directory.
     * @throws MiddlewareException Thrown if onFile or onDirectory throws.
     */
    public void walk(String directoryName) throws MiddlewareException {
        // An empty name is replaced by "." so that File resolves the current directory. The
        // callbacks still receive the original directoryName, including when it is empty.
        String directoryToCheck = directoryName;
        if (directoryToCheck.length() == 0) {
            directoryToCheck += ".";
        }

        File dir = new File(directoryToCheck);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // no callback is invoked.
        if (files == null) {
            // May not be directory
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                onDirectory(directoryName, file.getAbsolutePath());
            }
            else if (file.isFile()) {
                onFile(directoryName, file.getAbsolutePath());
            }
        }
    }

    /**
     * These hooks do nothing by default, and subclasses override them.
     */
    protected void onFile(String directoryToWalk, String fileName) throws MiddlewareException {}
    protected void onDirectory(String directoryToWalk, String fileName) throws MiddlewareException {}
}
