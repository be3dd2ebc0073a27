/*
 * Copies files and folders on this machine to serve a transfer request, resolving the
 * requester-side path against the requester's working directory. transfer checks that the source
 * exists and that canCopy allows the target, then copy walks a folder depth-first, creating target
 * folders and replacing files. When the request asks to preserve permissions, copy also copies
 * modes and then sets owners. Every failure, whether a missing source, a refused overwrite or an
 * exception, comes back as an unsuccessful FileStorageResponse rather than a thrown exception.
 */
package com.beldevex.platform.shared.files.service;

import com.beldevex.platform.shared.storage.sync.messages.FileStorageResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's files transfer service: it serves {@link FileTranferRequest}s sent to this agent
 * (service id {@value #SERVICE_ID}). A folder is merged into an existing folder, the source taking
 * precedence; replacing a file by a folder or a folder by a file fails.
 */
public class FileTransferCommunicationService {
    private static final Logger _log = LoggerFactory.getLogger(FileTransferCommunicationService.class);

    public static final String SERVICE_ID = "FILES_TRANSFER_SERVICE";

    /**
     * Returns true when writing to destinationPath is allowed: always with overwrite, otherwise
     * only when nothing exists there yet.
     */
    public static boolean canCopy(String destinationPath, boolean overwrite) {
        // Example: an existing target with overwrite false gives false; the same target with
        // overwrite true gives true, and a folder source is then merged into it.
        return overwrite || !new File(destinationPath).exists();
    }

    /**
     * Serves a transfer request on this agent. On this machine both sides of the transfer are local
     * paths, so the transfer is a copy.
     */
    public static FileStorageResponse transfer(FileTranferRequest request) {
        File requesterDir = new File(request.getRequesterDirectory());
        File source;
        File target;
        // ASK leaves the source path as given and resolves the target against the requester's
        // directory; PUT does the reverse. Example: requester directory /home/a and target out/x
        // give /home/a/out/x, while an absolute target is kept.
        if (request.getType() == FileTranferRequest.Type.ASK) {
            source = new File(request.getSource());
            target = resolve(requesterDir, request.getTarget());
        } else {
            source = resolve(requesterDir, request.getSource());
            target = new File(request.getTarget());
        }
        _log.info("Transferring [" + source + "] to [" + target + "]");
        try {
            if (!source.exists()) {
                return new FileStorageResponse(false, "File or folder [" + source + "] does not exist.", null);
            }
            if (!canCopy(target.getPath(), request.isOverwrite())) {
                return new FileStorageResponse(false, "File: '" + target + "' already exists and can not be overwritten.", null);
            }
            copy(source.toPath(), target.toPath(), request);
            return new FileStorageResponse(true, "Transferred [" + source + "] to [" + target + "]", null);
        } catch (Exception e) {
            _log.error("File transfer failed: " + request, e);
            return new FileStorageResponse(false, "Cannot transfer [" + source + "] to [" + target + "]: " + (e.getMessage() != null ? e.getMessage() : e.toString()), e);
        }
    }

    private static File resolve(File dir, String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(dir, path);
    }

    private static void copy(Path source, Path target, FileTranferRequest request) throws IOException {
        if (Files.isDirectory(source)) {
            if (Files.exists(target) && !Files.isDirectory(target)) {
                throw new IOException("Cannot replace file [" + target + "] with folder [" + source + "]");
            }
            // Does nothing on an existing folder, which is how a folder is merged into one already
            // there.
            Files.createDirectories(target);
            try (java.util.stream.Stream<Path> children = Files.list(source)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    // The overwrite check is made only once, at the top level; inside a folder,
                    // existing files are replaced and target entries the source lacks are left in
                    // place.
                    copy(child, target.resolve(child.getFileName().toString()), request);
                }
            }
            // Folder modes are copied after the children, since a read-only mode set first could
            // stop them being written; a file system without POSIX views is skipped.
            if (request.isPreserveUnixModePermissions()) {
                PosixFileAttributeView targetDirView = Files.getFileAttributeView(target, PosixFileAttributeView.class);
                PosixFileAttributeView sourceDirView = Files.getFileAttributeView(source, PosixFileAttributeView.class);
                if (targetDirView != null && sourceDirView != null) {
                    targetDirView.setPermissions(sourceDirView.readAttributes().permissions());
                }
            }
        } else {
            if (Files.isDirectory(target)) {
                throw new IOException("Cannot replace folder [" + target + "] with file [" + source + "]");
            }
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            if (request.isPreserveUnixModePermissions()) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } else {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (request.isPreserveUnixModePermissions()) {
            setOwner(source, target, request.getUnixFileOwner());
        }
    }

    /**
     * Gives the target the owner and group the request names ("owner", ":group" or "owner:group"),
     * or else those of the source.
     */
    private static void setOwner(Path source, Path target, String owner) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(target, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (view == null) {
            return;
        }
        // A blank owner copies the source's owner and group, setting each only when it differs, so
        // no change is asked for when the two already match.
        if (owner == null || owner.trim().isEmpty()) {
            PosixFileAttributeView sourceView = Files.getFileAttributeView(source, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            UserPrincipal sourceOwner = sourceView.getOwner();
            GroupPrincipal sourceGroup = sourceView.readAttributes().group();
            if (!sourceOwner.equals(view.getOwner())) {
                view.setOwner(sourceOwner);
            }
            if (!sourceGroup.equals(view.readAttributes().group())) {
                view.setGroup(sourceGroup);
            }
            return;
        }
        UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
        // Example: 'alice:staff' sets both, ':staff' only the group, 'alice' only the owner, and
        // 'a:b:c' looks up group 'b:c' because the split stops at the first colon. A name the
        // lookup can't find throws, which transfer turns into a failed response.
        String[] parts = owner.trim().split(":", 2);
        if (parts[0].length() > 0) {
            view.setOwner(lookup.lookupPrincipalByName(parts[0]));
        }
        if (parts.length > 1 && parts[1].length() > 0) {
            view.setGroup(lookup.lookupPrincipalByGroupName(parts[1]));
        }
    }
}
