package com.beldevex.platform.shared.standin.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Files / Folders and ZIP steps, on folders the test makes. */
class FilesJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.";
    @TempDir Path dir;
    String src;

    @BeforeEach
    void tree() throws Exception {
        write("src/a.txt", "hello");
        write("src/b.log", "log");
        write("src/sub/c.txt", "deep");
        src = p("src");
    }

    Path write(String rel, String text) throws Exception {
        Path f = dir.resolve(rel);
        Files.createDirectories(f.getParent());
        return Files.writeString(f, text);
    }

    String p(String rel) {
        return dir.resolve(rel).toString();
    }

    String read(String rel) throws Exception {
        return Files.readString(dir.resolve(rel));
    }

    static Run run(boolean expected, String step, String... fields) {
        Run r = AgentStandIn.run(PKG + step, fields);
        assertEquals(expected, r.result.isResult(), r.result.getDescription());
        return r;
    }

    static Set<String> names(File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            Set<String> s = new TreeSet<>();
            z.stream().forEach(e -> s.add(e.getName()));
            return s;
        }
    }

    @Test
    void createFolderAndEmptyFile() {
        run(true, "actions.CreateFolder", "newFolderPath=" + p("n/x/y"));
        assertTrue(new File(p("n/x/y")).isDirectory());
        run(false, "actions.CreateFolder", "newFolderPath=" + p("n/x/y"), "failIfExist=true");
        run(true, "actions.files.CreateEmptyFile", "path=" + p("e/new.txt"));
        assertEquals(0, new File(p("e/new.txt")).length());
        run(false, "actions.files.CreateEmptyFile", "path=" + p("e/new.txt"));
    }

    @Test
    void copyWithBackupKeepsTheOverwrittenFiles() throws Exception {
        write("target/a.txt", "old");
        run(true, "actions.CopyAndBackup", "sourcePath=" + src, "targetPath=" + p("target"), "backupPath=" + p("bak"));
        assertEquals("hello", read("target/a.txt"));
        assertEquals("old", read("bak/a.txt"));
        assertTrue(new File(p("target/sub/c.txt")).exists());
    }

    @Test
    void copyLegacyByWildcardRegexAndWithPermissions() throws Exception {
        run(true, "actions.files.CopyFileOrFolder", "sourceExp=" + src + "/*.txt", "targetExp=" + p("c1"), "overwrite=true", "isRegularExpression=false");
        assertArrayEquals(new String[] { "a.txt" }, new File(p("c1")).list());
        Files.setPosixFilePermissions(dir.resolve("src/b.log"), PosixFilePermissions.fromString("rw-r-----"));
        run(true, "actions.files.CopyFileOrFolder", "sourceExp=" + src + "/.*\\.log", "targetExp=" + p("c2"), "overwrite=true", "isRegularExpression=true", "preservePermissions=true");
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("c2/b.log"))));
        run(true, "actions.files.CopyFileOrFolder", "sourceExp=" + src, "targetExp=" + p("c3"), "overwrite=true", "isRegularExpression=false", "preservePermissions=true");
        assertEquals("deep", read("c3/src/sub/c.txt"));
        run(false, "actions.files.CopyFileOrFolder", "sourceExp=" + src + "/*.zzz", "targetExp=" + p("c1"), "overwrite=true", "isRegularExpression=false");
    }

    @Test
    void copySingleDeprecated() throws Exception {
        run(true, "actions.CopyFileOrFolder", "sourcePath=" + p("src/a.txt"), "targetPath=" + p("s1/a.txt"));
        run(true, "actions.CopyFileOrFolder", "sourcePath=" + src, "targetPath=" + p("s2"));
        assertEquals("hello", read("s1/a.txt"));
        assertEquals("deep", read("s2/sub/c.txt"));
    }

    @Test
    void moveAndRename() throws Exception {
        Run r = run(true, "actions.files.MoveFileOrFolder", "sourceExp=" + src + "/*.txt", "targetExp=" + p("mv"), "isRegularExpression=false");
        assertEquals(0, ((String[]) r.out("skippedFiles")).length);
        assertFalse(new File(p("src/a.txt")).exists());
        write("mv2/sub/c.txt", "old");
        run(true, "actions.files.MoveFileOrFolder", "sourceExp=" + src + "/*", "targetExp=" + p("mv2"), "overwrite=false", "isRegularExpression=false");
        assertEquals("deep", read("src/sub/c.txt"));
        run(true, "actions.files.RenameFileFolder", "sourcePath=" + p("mv/a.txt"), "targetPath=" + p("mv/a2.txt"));
        run(true, "actions.files.RenameFileOrFolder", "sourceFile=" + p("mv/a2.txt"), "newFileName=a3.txt");
        assertEquals("hello", read("mv/a3.txt"));
        run(false, "actions.files.RenameFileOrFolder", "sourceFile=" + p("mv/none"), "newFileName=x");
    }

    @Test
    void deleteSteps() throws Exception {
        run(true, "actions.files.DeleteFileOrFolder", "target=" + src + "/*.txt", "deleteRecursive=false", "deleteFolders=false",
                "failIfNotExist=true", "failIfNotEmpty=false", "isRegularExpression=false");
        assertFalse(new File(p("src/a.txt")).exists());
        assertTrue(new File(p("src/b.log")).exists());
        run(true, "actions.DeleteFile", "filePath=" + p("src/b.log"));
        run(false, "actions.DeleteFile", "filePath=" + p("src/b.log"), "failIfNotExist=true");
        run(false, "actions.DeleteFolder", "folderPath=" + src, "failIfNotEmpty=true");
        run(true, "actions.DeleteFolder", "folderPath=" + src);
        assertFalse(new File(src).exists());
    }

    @Test
    void deleteFolderRemovesALinkNotTheLinkedFolder() throws Exception {
        write("keep/k.txt", "keep");
        Files.createSymbolicLink(dir.resolve("src/link"), dir.resolve("keep"));
        run(true, "actions.DeleteFolder", "folderPath=" + src);
        assertFalse(new File(src).exists());
        assertEquals("keep", read("keep/k.txt"));
    }

    @Test
    void deleteFileOrFolderRecursiveReachesEveryLevel() throws Exception {
        write("src/sub/x/y/d.txt", "d");
        write("src/sub/x/y/d.log", "d");
        run(true, "actions.files.DeleteFileOrFolder", "target=" + src + "/*.txt", "deleteRecursive=true", "deleteFolders=false",
                "failIfNotExist=true", "failIfNotEmpty=false", "isRegularExpression=false");
        assertFalse(new File(p("src/sub/c.txt")).exists());
        assertFalse(new File(p("src/sub/x/y/d.txt")).exists());
        assertTrue(new File(p("src/sub/x/y/d.log")).exists());
    }

    @Test
    void readOnlyChmodChownAndSymlink() throws Exception {
        String a = p("src/a.txt");
        run(true, "actions.ChangeReadOnly", "fileName=" + a, "readOnlyMode=true");
        assertFalse(Files.getPosixFilePermissions(Path.of(a)).toString().contains("WRITE"));
        run(true, "actions.ChangeReadOnly", "fileName=" + a, "readOnlyMode=false");
        run(true, "actions.Chmod", "fileOrFolderPath=" + a, "mode=640");
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(Path.of(a))));
        run(false, "actions.Chmod", "fileOrFolderPath=" + p("none"), "mode=640");
        String me = System.getProperty("user.name");
        run(true, "actions.ChangeOwner", "fileName=" + src, "newOwner=" + me, "changeRecursively=true");
        run(false, "actions.ChangeOwner", "fileName=" + a, "newOwner=no_such_user_xyz");
        run(true, "actions.files.CreateSymbolicLinkAction", "SymbolicLinkPath=" + p("lnk"), "TargetPath=" + src);
        assertEquals(Path.of(src), Files.readSymbolicLink(dir.resolve("lnk")));
    }

    @Test
    void existenceDetailsPropertiesAndChecksums() throws Exception {
        String ev = "evaluators.FileExistanceEvaluator";
        run(true, ev, "fileOrFolderPath=" + src + "/*.log");
        run(false, ev, "fileOrFolderPath=" + src + "/*.zip");
        run(false, ev, "fileOrFolderPath=" + p("src/sub"), "shouldExist=false");
        Run r = run(true, "actions.files.GetFileDetails", "fullFileName=" + p("src/sub"));
        assertEquals(true, r.out("isDirectory"));
        assertEquals("sub", r.out("fileName"));
        r = run(true, "actions.GetFileProperties", "filePath=" + p("src/a.txt"));
        assertEquals(5L, r.out("fileSize"));
        r = run(true, "actions.GetFileChecksum", "filePath=" + p("src/a.txt"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", r.out("fileChecksum"));
        run(false, "actions.GetFileChecksum", "filePath=" + p("src/none"));
        write("other.txt", "hello");
        assertEquals(true, run(true, "actions.CompareTwoFileChecksums", "firstFilePath=" + p("src/a.txt"), "secondFilePath=" + p("other.txt")).out("resultOfComparison"));
        assertEquals(false, run(false, "actions.CompareTwoFileChecksums", "firstFilePath=" + p("src/a.txt"), "secondFilePath=" + p("src/b.log")).out("resultOfComparison"));
    }

    @Test
    void compareAndSynchronizeFolders() throws Exception {
        write("f2/a.txt", "HELLO");
        write("f2/sub", "a file where the first has a folder");
        write("f2/extra.txt", "x");
        Run r = run(false, "actions.CompareTwoFolders", "firstFolderPath=" + src, "secondFolderPath=" + p("f2"), "comparisonReportPath=" + p("report.txt"));
        assertTrue(read("report.txt").contains("No match"), read("report.txt"));
        r = run(true, "actions.SynchTwoFolders", "firstFolderPath=" + src, "secondFolderPath=" + p("f2"));
        assertTrue(Arrays.asList((String[]) r.out("changedFilesList")).contains(p("src/a.txt")));
        assertEquals("deep", read("f2/sub/c.txt"));
        assertFalse(new File(p("f2/extra.txt")).exists());
        run(true, "actions.CompareTwoFolders", "firstFolderPath=" + src, "secondFolderPath=" + p("f2"));
        run(false, "actions.CompareTwoFolders", "firstFolderPath=" + src, "secondFolderPath=" + p("none"));
    }

    @Test
    void findFilesAndDownloadFromNetworkDrive() throws Exception {
        Run r = run(true, "actions.FindFileFolder", "rootFolderPath=" + src, "nameFormat=*.txt");
        assertEquals(2, r.out("numberOfEntries"));
        run(false, "actions.FindFileFolder", "rootFolderPath=" + p("none"), "nameFormat=*.txt");
        run(true, "actions.files.GetRemoteFile", "sourceURL=" + p("src/a.txt"), "destinationPath=" + p("dl/a.txt"));
        run(true, "actions.files.GetRemoteFile", "sourceURL=" + new File(p("src/b.log")).toURI(), "destinationPath=" + p("dl/b.log"));
        assertEquals("hello" + "log", read("dl/a.txt") + read("dl/b.log"));
        run(true, "actions.files.GetRemoteFile", "sourceURL=" + new File(p("none")).toURI(), "destinationPath=" + p("dl/c"));
        run(false, "actions.files.GetRemoteFile", "sourceURL=" + new File(p("none")).toURI(), "destinationPath=" + p("dl/c"), "failIfNotExist=true");
    }

    @Test
    void zipSteps() throws Exception {
        run(true, "actions.zip.CreateZipAction", "sourcePath=" + src, "zipFilePath=" + p("a.zip"), "filesFilter=*.txt");
        assertEquals(Set.of("src/", "src/sub/", "src/a.txt", "src/sub/c.txt"), names(new File(p("a.zip"))));
        run(false, "actions.zip.CreateZipAction", "sourcePath=" + p("none"), "zipFilePath=" + p("b.zip"));
        write("more/x.ini", "[s]");
        run(true, "actions.zip.ZipManyFilesAction", "zipFilePath=" + p("m.zip"), "sourcePaths=" + p("src/a.txt") + "," + p("more"),
                "filesFilter=.*\\.ini", "regularExpressionFilter=true");
        assertEquals(Set.of("a.txt", "more/", "more/x.ini"), names(new File(p("m.zip"))));
        run(true, "actions.zip.ZipManyFilesAction", "zipFilePath=" + p("w.zip"), "sourcePaths=" + src, "filesFilter=*.txt");
        assertEquals(Set.of("src/", "src/sub/", "src/a.txt", "src/sub/c.txt"), names(new File(p("w.zip"))));
        run(false, "actions.zip.ZipManyFilesAction", "zipFilePath=" + p("m2.zip"), "sourcePaths=" + src + "," + p("none"));
        write("out/src/sub/c.txt", "stale");
        run(true, "actions.zip.ExtractZipAction", "zipFilePath=" + p("a.zip"), "destinationPath=" + p("out"));
        assertEquals("deep", new String(Files.readAllBytes(dir.resolve("out/src/sub/c.txt")), StandardCharsets.UTF_8));
    }

    @Test
    void extractZipWithoutCharsetUsesTheDefault() throws Exception {
        run(true, "actions.zip.CreateZipAction", "sourcePath=" + src, "zipFilePath=" + p("a.zip"));
        run(true, "actions.zip.ExtractZipAction", "zipFilePath=" + p("a.zip"), "destinationPath=" + p("out"), "selectCharest1=<null>");
        assertEquals("hello", read("out/src/a.txt"));
    }

    @Test
    void extractZipUtf8KeepsUtf8Names() throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve("u.zip")))) {
            z.putNextEntry(new ZipEntry("caf\u00e9.txt"));
            z.write("x".getBytes(StandardCharsets.UTF_8));
        }
        run(true, "actions.zip.ExtractZipAction", "zipFilePath=" + p("u.zip"), "destinationPath=" + p("out"), "selectCharest1=UTF_8");
        assertEquals("x", read("out/caf\u00e9.txt"));
    }
}
