/*
 * Answers each request with a plain-text greeting for the name parameter and logs it through
 * log4j. When a db parameter is present, it looks up a JNDI DataSource, prints every row of a
 * version query, and runs a second statement whose SQLException is reported by class name instead
 * of failing the request.
 */
package com.ralvalor.appserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The test web application: greets the name it is given, logs it through log4j, and with ?db
 * reads the database version through its JNDI DataSource, then runs a
 * statement that fails.
 */
public class HelloServlet extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        String name = req.getParameter("name");
        // A missing name parameter prints "hello null", because string concatenation turns null
        // into "null".
        out.println("hello " + name);
        Logger.getLogger(HelloServlet.class).info("greeted " + name);
        // Only the parameter's presence counts, so "?db" with an empty value also runs the
        // database part.
        if (req.getParameter("db") != null) {
            try {
                DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/testdb");
                Connection conn = ds.getConnection();
                try {
                    ResultSet rs = conn.createStatement().executeQuery("SELECT VERSION()");
                    while (rs.next()) {
                        out.println(rs.getString(1));
                    }
                    try {
                        conn.createStatement().execute("SELECT * FROM nosuchtable");
                    } catch (SQLException e) {
                        // Catching here keeps the expected failure away from the outer catch, so
                        // the response still completes normally.
                        out.println("caught " + e.getClass().getSimpleName());
                    }
                } finally {
                    // Runs before the outer catch wraps any error, so the connection is released
                    // even when the version query throws.
                    conn.close();
                }
            } catch (Exception e) {
                // Lookup, connection and version-query failures all surface as a ServletException
                // carrying the cause.
                throw new ServletException(e);
            }
        }
    }
}
