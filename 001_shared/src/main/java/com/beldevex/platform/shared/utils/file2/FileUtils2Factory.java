/*
 * Copies files and folder trees with java.nio.file, keeping permissions and times and, where this
 * user is allowed, owner and group. get() returns a new NioFileUtils on each call, and that class
 * keeps no state of its own. copyFile creates the destination's parent folders and then calls
 * copy. copyDirectory walks the source tree, creates each folder before its content, and copies
 * each file through copy. It gives a folder its attributes only after the folder's whole content
 * is written. copy runs Files.copy and then copyAttributes, which keeps only the modification time
 * where either side has no POSIX attribute view.
 */
package com.beldevex.platform.shared.utils.file2;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the {@link FileUtils2Ifc} of this platform: java.nio.file copies with their attributes.
 */
public class FileUtils2Factory {

    private static final Logger _log = LoggerFactory.getLogger(FileUtils2Factory.class);

    public static FileUtils2Ifc get() {
        return new NioFileUtils();
    }

    private static class NioFileUtils implements FileUtils2Ifc {

        @Override
        public void copyFile(File src, File dest) throws IOException {
            // A bare name such as new File("a.txt") has a null parent, so there is no folder to
            // create.
            if (dest.getParentFile() != null) {
                Files.createDirectories(dest.getParentFile().toPath());
            }
            copy(src.toPath(), dest.toPath());
        }

        @Override
        public void copyDirectory(File srcDir, File destDir) throws IOException {
            final Path source = srcDir.toPath();
            final Path target = destDir.toPath();
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Relativizing against source and resolving the text form on target maps
                    // /src/a/b under source /src to target/a/b. The text form avoids mixing Path
                    // objects of two different file system providers, which resolve(Path) rejects.
                    Path to = target.resolve(source.relativize(dir).toString());
                    // A folder that already exists is merged into rather than replaced.
                    if (!Files.isDirectory(to)) {
                        Files.createDirectories(to);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    copy(file, target.resolve(source.relativize(file).toString()));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // exc is set when listing the folder's entries failed; rethrowing ends the
                    // walk instead of stamping attributes on a partial copy.
                    if (exc != null) {
                        throw exc;
                    }
                    // attributes of a folder are set after its content, so a read-only folder can be filled
                    copyAttributes(dir, target.resolve(source.relativize(dir).toString()));
                    return FileVisitResult.CONTINUE;
                }
            });
        }

        private static void copy(Path from, Path to) throws IOException {
            // NOFOLLOW_LINKS copies a symbolic link as a link, not its target. REPLACE_EXISTING
            // overwrites a file of the same name at the destination.
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS);
            // A link is skipped because the attribute views follow links by default, so they would
            // change the link's target rather than the link.
            if (!Files.isSymbolicLink(from)) {
                copyAttributes(from, to);
            }
        }

        /** Permissions, times, owner and group; owner/group only where this user may set them. */
        private static void copyAttributes(Path from, Path to) throws IOException {
            PosixFileAttributeView fromView = Files.getFileAttributeView(from, PosixFileAttributeView.class);
            PosixFileAttributeView toView = Files.getFileAttributeView(to, PosixFileAttributeView.class);
            // Without POSIX views, for example on Windows file systems, only the last-modified
            // time is carried over.
            if (fromView == null || toView == null) {
                Files.setLastModifiedTime(to, Files.getLastModifiedTime(from));
                return;
            }
            PosixFileAttributes attrs = fromView.readAttributes();
            toView.setPermissions(attrs.permissions());
            // A null creation time leaves that time unchanged.
            toView.setTimes(attrs.lastModifiedTime(), attrs.lastAccessTime(), null);
            try {
                // Owner and group are set only when they differ, so a user copying its own files
                // never asks for a change it may not make. A refused change is logged and the copy
                // itself still stands.
                if (!attrs.owner().equals(Files.getOwner(to))) {
                    toView.setOwner(attrs.owner());
                }
                if (!attrs.group().equals(toView.readAttributes().group())) {
                    toView.setGroup(attrs.group());
                }
            } catch (IOException e) {
                _log.warn("Could not keep the owner/group of " + from + " on " + to + ": " + e.getMessage());
            }
        }
    }
}
