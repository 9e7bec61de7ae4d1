package net.oblato.dbutils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The README's example: runs a table-valued function on a named datasource and prints the first
 * column of each row. Arguments: datasource name, function name, then integer arguments.
 */
public class Example {

    /**
     * Runs the example, e.g. with "config generate_series 1 3"
     *
     * @param args datasource name, function name, integer arguments
     * @throws Exception when the connection or the query fails
     */
    public static void main(String[] args) throws Exception {
        DbHelper helper = new DbHelper();
        int n = args.length - 2;
        Connection con = helper.getConnection(args[0], "example");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = DbHelper.prepareStatement(con, args[1], n);
            for (int i = 0; i < n; i++) {
                stmt.setInt(i + 1, Integer.parseInt(args[i + 2]));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                System.out.println(rs.getString(1));
            }
        } finally {
            helper.closeQuietly(con, stmt, rs);
        }
    }
}
