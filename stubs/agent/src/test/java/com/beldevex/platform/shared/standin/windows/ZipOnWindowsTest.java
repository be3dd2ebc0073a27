package com.beldevex.platform.shared.standin.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Extract ZIP takes the in-Java extraction on Windows (elsewhere it runs unzip). */
class ZipOnWindowsTest {
    @TempDir Path dir;

    @Test
    void extractZipInJava() throws Exception {
        Path zip = dir.resolve("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("top/"));
            out.putNextEntry(new ZipEntry("top/sub/c.txt"));
            out.write("deep".getBytes());
        }
        Files.createDirectories(dir.resolve("out"));
        AgentStandIn.Run r = AgentStandIn.run("com.beldevex.platform.shared.executables.actions.zip.ExtractZipAction",
                "zipFilePath=" + zip, "destinationPath=" + dir.resolve("out"));
        assertTrue(r.result.isResult(), r.result.getDescription());
        assertEquals("deep", Files.readString(dir.resolve("out/top/sub/c.txt")));
    }
}
