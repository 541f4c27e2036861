// Example: creates a table in an H2 file database under target/, fills it from exemplo.sql and
// prints it as JSON; the H2 driver is reached only through the folder target/lib.

import br.com.galtato.BlueFocusSql.BlueFocusSql;

public class Exemplo {

    public static void main(String[] args) throws Exception {
        String url = "jdbc:h2:./target/exemplo";
        BlueFocusSql sql = new BlueFocusSql();
        sql.executeSQL(url, "DROP TABLE IF EXISTS CLIENTE", "sa", "", "org.h2.Driver", "target/lib");
        sql.executeSQL(url, "CREATE TABLE CLIENTE (ID INT PRIMARY KEY, NOME VARCHAR(50), DESDE DATE)", "sa", "", "org.h2.Driver", "target/lib");
        System.out.println();
        System.out.println(sql.executeSQLFile(url, "exemplo/exemplo.sql", "sa", "", "org.h2.Driver", "target/lib"));
        System.out.println(sql.executeQuery(url, "SELECT * FROM CLIENTE ORDER BY ID", "sa", "", "org.h2.Driver", "target/lib"));
    }
}
