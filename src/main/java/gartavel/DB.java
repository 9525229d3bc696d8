package gartavel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 * The program's database access over the connection that GartaVel_Modem.main opens. Callers have
 * no try around these calls, so a failure is printed and an empty result comes back.
 */
public class DB {

    public static Connection connection = null;

    /**
     * The first column of the first row, or null.
     */
    public static Object get(String sql) {
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void exicuteQury(String sql) {
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every row as an array of its columns, as getObject gives them.
     */
    public static Object[][] getTable(String sql) {
        Vector<Object[]> rows = new Vector<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rows.clear();
        }
        return rows.toArray(new Object[0][]);
    }
}
