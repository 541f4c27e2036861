/*
 * Runs SQL against a database whose JDBC driver is loaded at runtime from jar files in a folder.
 * Each public method first calls configure, which stores its arguments in the fields, adds every
 * jar in the folder to the system class loader, loads the driver class and opens a connection.
 * executeSQL runs one statement, executeSQLFile runs each line of a file as one statement, and
 * executeQuery returns the rows as JSON text. The fields are overwritten on every call, and
 * try-with-resources closes the connection and statement after each call.
 */
package br.com.galtato.BlueFocusSql;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class BlueFocusSql {

    private String jdbcUrl;
    private String inputSQL;
    private String userName;
    private String userPass;
    private Boolean retorno;
    private String classPath;

    /**
     * Sets the fields before anything else, because classLoaderJDBC reads this.classPath and the
     * callers later read this.inputSQL.
     */
    private Connection configure(String jdbcUrl,
            String inputSQL,
            String userName,
            String userPass,
            String driverName,
            String classPath) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, IOException, MalformedURLException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException {

        this.jdbcUrl = jdbcUrl;
        this.inputSQL = inputSQL;
        this.userName = userName;
        this.userPass = userPass;
        this.classPath = classPath;
        this.classLoaderJDBC();
        // Runs after the jars are added so the driver class can be found; loading a JDBC driver
        // class runs its static initializer, which registers it with DriverManager.
        Class.forName(driverName);

        System.setProperty("java.class.path", this.classPath + File.separator);

        System.out.println("jdbcUrl" + this.jdbcUrl);
        System.out.println("inputSQL" + this.inputSQL);
        System.out.println("userName" + this.userName);
        // The password is masked rather than printed.
        System.out.println("userPass" + "****");
        System.out.println("driverName" + driverName);
        System.out.println("classPath" + this.classPath);

        // The URL, user and password are trimmed, so leading or trailing spaces in the arguments
        // are ignored.
        return DriverManager.getConnection(this.jdbcUrl.trim(),
                this.userName.trim(),
                this.userPass.trim());
    }

    public boolean executeSQL(String jdbcUrl,
            String inputSQL,
            String userName,
            String userPass,
            String driverName,
            String classPath)
            throws ClassNotFoundException, InstantiationException, IOException, IllegalAccessException, MalformedURLException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        // Only SQLException is caught here and turned into false; the other checked exceptions
        // from configure reach the caller.
        try (Connection conn = this.configure(jdbcUrl, inputSQL, userName, userPass, driverName, classPath);
                Statement stmt = conn.createStatement()) {
            // nativeSQL converts JDBC escape syntax into the driver's native SQL before it runs.
            stmt.execute(conn.nativeSQL(this.inputSQL));
            retorno = true;
        } catch (SQLException ex) {
            retorno = false;
            ex.printStackTrace(System.out);
        }
        return retorno;
    }

    public boolean executeSQLFile(String jdbcUrl,
            String inputSQL,
            String userName,
            String userPass,
            String driverName,
            String classPath) {

        try (Connection conn = this.configure(jdbcUrl, inputSQL, userName, userPass, driverName, classPath);
                Statement stmt = conn.createStatement()) {
            // inputSQL is a file path here; each line is run as one statement
            List<String> list = Files.readAllLines(Paths.get(this.inputSQL));
            // Counts statements for the progress display: one '|' is printed per statement, and
            // after every hundredth the hundreds count is printed, so after statement 200 it
            // prints "2".
            int i = 0;
            for (String sql : list) {
                stmt.execute(sql);
                i++;
                System.out.print('|');
                if (i % 100 == 0) {
                    Integer j = (i / 100);
                    System.out.print(j.toString());
                }
            }
            retorno = true;
        } catch (IllegalArgumentException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException | ClassNotFoundException | SQLException | IOException ex) {
            retorno = false;
            ex.printStackTrace(System.out);
        }
        return retorno;
    }

    public String executeQuery(String jdbcUrl,
            String inputSQL,
            String userName,
            String userPass,
            String driverName,
            String classPath) {

        try (Connection conn = this.configure(jdbcUrl, inputSQL, userName, userPass, driverName, classPath);
                Statement stmt = conn.createStatement()) {
            String result;
            ResultSet rs = stmt.executeQuery(this.inputSQL);
            ResultSetMetaData meta = rs.getMetaData();
            // The column count sets the number of fields in the header object and in every row
            // object.
            Integer numberOfColumns = meta.getColumnCount();

            // first JSON object holds the column names, each following one holds a row
            result = "[{\"QtdColuna\":" + numberOfColumns.toString() + ",\"NumLinha\":0,";
            // Numbers the fields from 1 and pads them to two digits, so column 3 gives
            // ViewBancoCampo03 and column 12 gives ViewBancoCampo12.
            for (int i = 0; i < numberOfColumns; i++) {
                Integer j = i + 1;
                String numCampo;
                if (j > 9) {
                    numCampo = j.toString();
                } else {
                    numCampo = "0" + j.toString();
                }
                result += "\"ViewBancoCampo" + numCampo + "\":\"";
                result += escapeJson(meta.getColumnName(i + 1));
                result += "\"";
                // A comma is written only between fields, so no object has a trailing comma.
                if (i + 1 != numberOfColumns) {
                    result += ",";
                }
            }
            result += "}";

            Integer k = 0;
            // With columns NAME and AGE and one row (Ann, 30), the result is
            // [{"QtdColuna":2,"NumLinha":0,"ViewBancoCampo01":"NAME","ViewBancoCampo02":"AGE"},{"QtdColuna":0,"NumLinha":1,"ViewBancoCampo01":"Ann","ViewBancoCampo02":"30"}],
            // with every value written as a string.
            while (rs.next()) {
                k++;
                result += ",{\"QtdColuna\":0,\"NumLinha\":" + k.toString() + ",";
                for (int i = 0; i < numberOfColumns; i++) {
                    Integer j = i + 1;
                    String numCampo;
                    if (j > 9) {
                        numCampo = j.toString();
                    } else {
                        numCampo = "0" + j.toString();
                    }
                    result += "\"ViewBancoCampo" + numCampo + "\":\"";
                    // An SQL NULL is written as an empty string.
                    if (rs.getString(i + 1) != null) {
                        result += escapeJson(rs.getString(i + 1));
                    }
                    result += "\"";
                    if (i + 1 != numberOfColumns) {
                        result += ",";
                    }
                }
                result += "}";
            }
            result += "]";

            return result;
        } catch (NullPointerException | ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException | IOException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException ex) {
            ex.printStackTrace(System.out);
            return ex.getLocalizedMessage();
        }
    }

    /**
     * Escapes text for a JSON string: a double quote as \", a backslash as \\ and a control
     * character as a four-digit unicode escape.
     */
    private static String escapeJson(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The quote or backslash itself is then appended by the else branch, since both are
            // above the space character.
            if (c == '"' || c == '\\') {
                escaped.append('\\');
            }
            if (c < ' ') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Adds each .jar file directly inside classPath to the system class loader. If classPath is
     * not a readable directory, listFiles returns null and the loop throws NullPointerException.
     */
    private void classLoaderJDBC() {
        File folder = new File(Paths.get(this.classPath).toAbsolutePath().normalize().toString());
        File[] listOfFiles = folder.listFiles();

        for (File file : listOfFiles) {
            if (file.isFile() && file.getName().endsWith(".jar")) {
                try {
                    URL url = file.toURI().toURL();
                    URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                    // addURL is protected in URLClassLoader, so it is reached through reflection
                    // and setAccessible.
                    Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
                    method.setAccessible(true);
                    method.invoke(classLoader, new Object[]{url});
                    System.out.println("adicionando ao classpath==> " + file.getName());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }
}
