package com.beldevex.platform.shared.standin.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text, INI, JavaScript and "Find text in HTML" steps, on files the test makes. */
class TextJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.";
    @TempDir Path dir;

    String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    static Run run(boolean expected, String step, String... fields) {
        Run r = AgentStandIn.run(PKG + step, fields);
        assertEquals(expected, r.result.isResult(), r.result.getDescription());
        return r;
    }

    @Test
    void addFindAndExtractText() throws Exception {
        String f = file("a.txt", "line one\nkey=alpha\n");
        run(true, "actions.AddTextBlockToFile", "filePath=" + f, "textToAdd=INSERTED", "addAfterThisText=one", "addWithNewLine=true");
        assertEquals("line one\nINSERTED\nkey=alpha\n", Files.readString(Path.of(f)));
        run(false, "actions.AddTextBlockToFile", "filePath=" + dir.resolve("none"), "textToAdd=x");
        run(true, "actions.FindTextInFile", "filePath=" + f, "textToFind=key=\\w+", "isRegularExpression=true");
        run(false, "actions.FindTextInFile", "filePath=" + f, "textToFind=beta");
        run(false, "actions.FindTextInFile", "filePath=" + f, "textToFind=key=(", "isRegularExpression=true", "textShouldExist=false");
        Run r = run(true, "actions.ExtractTextFromFile", "filename=" + f, "regularExpression=(\\w+)=(\\w+)", "resultTemplate=$2/$1");
        assertEquals("alpha/key", r.out("extractionResult"));
        run(false, "actions.ExtractTextFromFile", "filename=" + f, "regularExpression=zzz(\\d)");
    }

    @Test
    void readAndWriteStringsAndArrays() throws Exception {
        String bom = dir.resolve("bom.txt").toString();
        Files.write(Path.of(bom), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i', '\n' });
        assertEquals("hi", run(true, "actions.ReadStringFromFile", "filename=" + bom, "fileEncoding=UTF-8").out("resultString"));
        String u16 = dir.resolve("u16.txt").toString();
        Files.write(Path.of(u16), "\uFEFFhi".getBytes(StandardCharsets.UTF_16LE));
        assertEquals("hi", run(true, "actions.ReadStringFromFile", "filename=" + u16, "fileEncoding=UTF-16LE").out("resultString"));
        run(false, "actions.ReadStringFromFile", "filename=" + dir.resolve("none"));
        String arr = dir.resolve("arr.txt").toString();
        run(false, "actions.WriteArrayToFile", "filename=" + arr, "array=x,y");
        run(true, "actions.WriteArrayToFile", "filename=" + arr, "array=x,y,z", "createFileIfNotExists=true");
        assertArrayEquals(new String[] { "x", "y", "z" }, (String[]) run(true, "actions.ReadStringArrayFromFile", "filename=" + arr).out("resultArray"));
    }

    @Test
    void replaceSteps() throws Exception {
        String b = file("b.txt", "x foo y"), c = file("c.txt", "foo bar");
        run(true, "actions.ReplaceTextInFile", "filePath=" + b, "textToFind=foo", "textToReplace=BAR");
        run(false, "actions.ReplaceTextInFile", "filePath=" + b, "textToFind=foo", "textToReplace=BAR");
        run(true, "actions.ReplaceTextInManyFiles", "filePathes=" + b + "," + c, "textToFind=(BAR|foo)", "textToReplace=Q", "isRegularExpression=true");
        assertEquals("x Q y|Q bar", Files.readString(Path.of(b)) + "|" + Files.readString(Path.of(c)));
        run(true, "actions.ReplaceManyStringsInFile", "fileName=" + c, "replacementsFile=" + file("r.txt", "Q\nR\nbar\nBAZ\n"));
        assertEquals("R BAZ", Files.readString(Path.of(c)));
        run(false, "actions.ReplaceManyStringsInFile", "fileName=" + dir.resolve("none"), "replacementsFile=" + dir.resolve("r.txt"));
    }

    @Test
    void replaceMultiLineTextLiterally() throws Exception {
        String f = file("m.txt", "f(x) = [1]\nnext\n");
        run(true, "actions.ReplaceTextInFile", "filePath=" + f, "textToFind=f(x) = [1]\nnext", "textToReplace=Z");
        assertEquals("Z\n", Files.readString(Path.of(f)));
    }

    @Test
    void replaceManyStringsSkipsAnEmptySearchText() throws Exception {
        String f = file("e.txt", "foo bar"), r = file("er.txt", "\n\nfoo\nQ\n");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run(true, "actions.ReplaceManyStringsInFile", "fileName=" + f, "replacementsFile=" + r));
        assertEquals("Q bar", Files.readString(Path.of(f)));
    }

    @Test
    void matchTextInFileTimesOutWithoutPause() throws Exception {
        String f = file("w.txt", "nothing yet");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run(false, "evaluators.MatchTextInFile", "targetURL=" + f, "textToMatch=ready",
                "repeatUntilFound=true", "timeToWaitBetweenRetries=0", "maximumTimeToWait=1"));
    }

    @Test
    void matchTextInFileHonoursTheUnicodeBom() throws Exception {
        String f = dir.resolve("u16.txt").toString();
        Files.write(Path.of(f), "\uFEFFdeploy here".getBytes(StandardCharsets.UTF_16LE));
        run(true, "evaluators.MatchTextInFile", "targetURL=" + f, "textToMatch=deploy here", "isUnicode=true");
        run(false, "evaluators.MatchTextInFile", "targetURL=" + f, "textToMatch=deploy here", "isUnicode=false");
    }

    @Test
    void matchTextInHtml() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "<html><body>Hello deploy world</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/index.html") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            run(true, "evaluators.html.MatchTextInHtml", "targetURL=" + base + "/index.html", "textToMatch=deploy");
            run(false, "evaluators.html.MatchTextInHtml", "targetURL=" + base + "/index.html", "textToMatch=absent");
            run(false, "evaluators.html.MatchTextInHtml", "targetURL=" + base + "/none.html", "textToMatch=deploy");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void iniSteps() throws Exception {
        String a = file("a.ini", "[main]\nname=one\nport=80\n[other]\nk=v\n"), b = file("b.ini", Files.readString(Path.of(a)));
        assertEquals("80", run(true, "actions.GetValueFromIniFile", "INIFilePath=" + a, "INISectionName=main", "INIKeyName=port").out("INIKeyValue"));
        run(false, "actions.GetValueFromIniFile", "INIFilePath=" + a, "INISectionName=main", "INIKeyName=none");
        assertEquals("v", run(true, "actions.GetINIKeyValue", "INIFilePath=" + a, "INISectionName=other", "INIKeyName=k").out("INIKeyValue"));
        run(false, "actions.GetINIKeyValue", "INIFilePath=" + dir.resolve("none.ini"), "INISectionName=other", "INIKeyName=k");
        run(true, "actions.ManipulateIniFile", "INIFilePath=" + a, "INISectionName=main", "keyValueArray=port=8080,new=nv");
        assertTrue(Files.readString(Path.of(a)).matches("(?s).*port = 8080\\s+new = nv.*"), Files.readString(Path.of(a)));
        run(false, "actions.ManipulateIniFile", "INIFilePath=" + a, "INISectionName=main", "keyValueArray=novalue");
        run(true, "actions.FileINIMod", "INIFilePath=" + b, "INISectionName=other", "keyValueArray=k=-Xmx=512m,k3=v3");
        assertEquals("-Xmx=512m", run(true, "actions.GetINIKeyValue", "INIFilePath=" + b, "INISectionName=other", "INIKeyName=k").out("INIKeyValue"));
        run(false, "actions.FileINIMod", "INIFilePath=" + b, "INISectionName=nosect", "keyValueArray=k=1", "sectionShouldExist=true");
    }

    @Test
    void javaScript() {
        Run r = run(true, "actions.JavaScriptAction", "script=arrOutput1 = []; for (var i = 0; i < arrInput1.length; i++) arrOutput1.push(arrInput1[i] + '!'); output1 = 'done'; 6*7",
                "arrayInput1=p,q");
        assertEquals("42", r.out("resultOutput"));
        assertEquals("done", r.out("output1"));
        assertArrayEquals(new String[] { "p!", "q!" }, (String[]) r.out("arrayOutput1"));
        r = run(true, "actions.JavaScriptAction", "script=output2 = input1 + '-' + input2; arrOutput2 = arrInput2", "input1=a", "input2=b", "arrayInput2=m,n");
        assertEquals("a-b", r.out("output2"));
        assertArrayEquals(new String[] { "m", "n" }, (String[]) r.out("arrayOutput2"));
        assertArrayEquals(new String[] { "x", "y" }, (String[]) run(true, "actions.JavaScriptAction", "script=['x', 'y']").out("arrayResultOutput"));
        run(false, "actions.JavaScriptAction", "script=this is not js(");
    }
}
