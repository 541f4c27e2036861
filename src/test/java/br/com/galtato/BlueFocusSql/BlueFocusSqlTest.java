package br.com.galtato.BlueFocusSql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlueFocusSqlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlueFocusSql sql = new BlueFocusSql();
    private String url;
    private String lib;

    @Before
    public void setUp() throws IOException {
        url = "jdbc:h2:" + folder.getRoot() + "/banco";
        lib = folder.newFolder("lib").getPath();
    }

    private boolean execute(String statement) throws Exception {
        return sql.executeSQL(url, statement, "sa", "", "org.h2.Driver", lib);
    }

    private boolean executeFile(String... lines) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        return sql.executeSQLFile(url, file.getPath(), "sa", "", "org.h2.Driver", lib);
    }

    private String query(String statement) {
        return sql.executeQuery(url, statement, "sa", "", "org.h2.Driver", lib);
    }

    private void assertNoSessionLeft() {
        assertEquals("[{\"QtdColuna\":1,\"NumLinha\":0,\"ViewBancoCampo01\":\"S\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":1,\"ViewBancoCampo01\":\"1\"}]",
                query("SELECT COUNT(*) S FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    @Test
    public void executeSQLRunsStatementsThroughNativeSQLAndFailsOnBadSQL() throws Exception {
        assertTrue(execute("CREATE TABLE T (ID INT, DIA DATE)"));
        assertTrue(execute("INSERT INTO T VALUES (1, {d '2024-01-02'})"));
        assertEquals("[{\"QtdColuna\":2,\"NumLinha\":0,\"ViewBancoCampo01\":\"ID\",\"ViewBancoCampo02\":\"DIA\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":1,\"ViewBancoCampo01\":\"1\",\"ViewBancoCampo02\":\"2024-01-02\"}]",
                query("SELECT * FROM T"));
        assertFalse(execute("INSERT INTO NADA VALUES (1)"));
        assertNoSessionLeft();
    }

    @Test
    public void executeSQLFileRunsLinesInOrderAndPrintsHundreds() throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("CREATE TABLE T (ID INT PRIMARY KEY)");
        for (int i = 1; i <= 100; i++) {
            lines.add("INSERT INTO T VALUES (" + i + ")");
        }
        lines.add("DELETE FROM T WHERE ID > 2");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(executeFile(lines.toArray(new String[0])));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().endsWith(String.join("", Collections.nCopies(100, "|")) + "1||"));
        assertEquals("[{\"QtdColuna\":1,\"NumLinha\":0,\"ViewBancoCampo01\":\"ID\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":1,\"ViewBancoCampo01\":\"1\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":2,\"ViewBancoCampo01\":\"2\"}]", query("SELECT ID FROM T ORDER BY ID"));
    }

    @Test
    public void executeSQLFileStopsAtFirstFailingLineAndAcceptsEmptyFile() throws IOException {
        assertTrue(executeFile());
        assertFalse(executeFile("CREATE TABLE T (ID INT)", "INSERT INTO T VALUES (7)", "INSERT INTO NADA VALUES (1)",
                "INSERT INTO T VALUES (8)"));
        assertEquals("[{\"QtdColuna\":1,\"NumLinha\":0,\"ViewBancoCampo01\":\"ID\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":1,\"ViewBancoCampo01\":\"7\"}]", query("SELECT ID FROM T"));
        assertNoSessionLeft();
    }

    @Test
    public void executeQueryWritesHeaderAndRows() throws Exception {
        execute("CREATE TABLE T (ID INT, NOME VARCHAR(20))");
        execute("INSERT INTO T VALUES (1, 'diz \"oi\"')");
        execute("INSERT INTO T VALUES (2, NULL)");
        assertEquals("[{\"QtdColuna\":2,\"NumLinha\":0,\"ViewBancoCampo01\":\"ID\",\"ViewBancoCampo02\":\"NOME\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":1,\"ViewBancoCampo01\":\"1\",\"ViewBancoCampo02\":\"diz \\\"oi\\\"\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":2,\"ViewBancoCampo01\":\"2\",\"ViewBancoCampo02\":\"\"}]",
                query("SELECT * FROM T ORDER BY ID"));
        assertEquals("[{\"QtdColuna\":2,\"NumLinha\":0,\"ViewBancoCampo01\":\"ID\",\"ViewBancoCampo02\":\"NOME\"}]",
                query("SELECT * FROM T WHERE ID = 0"));
        String tenColumns = query("SELECT 1 A1, 2 A2, 3 A3, 4 A4, 5 A5, 6 A6, 7 A7, 8 A8, 9 A9, 10 A10");
        assertTrue(tenColumns, tenColumns.contains("\"ViewBancoCampo09\":\"A9\",\"ViewBancoCampo10\":\"A10\"}"));
        assertTrue(tenColumns, tenColumns.endsWith("\"ViewBancoCampo09\":\"9\",\"ViewBancoCampo10\":\"10\"}]"));
        String error = query("SELECT * FROM NADA");
        assertTrue(error, error.startsWith("Table \"NADA\" not found"));
        assertNoSessionLeft();
        assertEquals("[{\"QtdColuna\":1,\"NumLinha\":0,\"ViewBancoCampo01\":\"a\\\"b\"},"
                + "{\"QtdColuna\":0,\"NumLinha\":1,\"ViewBancoCampo01\":\"c:\\\\d\\u000a\"}]",
                query("SELECT 'c:\\d' || CHAR(10) \"a\"\"b\""));
    }

    @Test(expected = ClassNotFoundException.class)
    public void unknownDriverIsReported() throws Exception {
        assertFalse(sql.executeSQLFile(url, folder.newFile().getPath(), "sa", "", "org.nada.Driver", lib));
        assertEquals("org.nada.Driver", sql.executeQuery(url, "SELECT 1", "sa", "", "org.nada.Driver", lib));
        sql.executeSQL(url, "SELECT 1", "sa", "", "org.nada.Driver", lib);
    }
}
