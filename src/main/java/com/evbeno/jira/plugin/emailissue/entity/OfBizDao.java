/*
 * Runs raw SQL against Jira's database on a JDBC connection obtained through OfBiz's 'default'
 * group helper. findFirst and findAll open a new connection and statement per call and map rows
 * with a caller-supplied ResultReader. They always close the result set, statement and connection,
 * in that order. SQL errors are logged at info level and never thrown to the caller.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.ConnectionFactory;
import org.ofbiz.core.entity.GenericEntityException;

public class OfBizDao {

    private final OfBizDelegator ofBizDelegator;
    private Logger logger = Logger.getLogger(this.getClass());

    public OfBizDao(OfBizDelegator ofBizDelegator) {
        this.ofBizDelegator = ofBizDelegator;
    }

    /**
     * Returns the reader's value for the first row only. It returns null when there is no row,
     * when the reader is null, or when any exception occurs.
     */
    public <T> T findFirst(String sql, ResultReader<T> reader) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        T value = null;
        try {
            logger.info("SD SQL: " + sql);
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (reader != null && rs.next()) {
                logger.info("SD SQL: result found");
                value = reader.read(rs);
            }
        } catch (Exception e) {
            logger.info(e.getMessage(),e);
        } finally {
            close(rs);
            close(stmt);
            close(conn);
        }
        return value;
    }

    /**
     * Maps every row in result order. A null reader gives an empty list, and an exception partway
     * through returns the rows mapped before it.
     */
    public <T> List<T> findAll(String sql, ResultReader<T> reader) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<T> value = new LinkedList<T>();
        try {
            logger.info("SD SQL: " + sql);
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (reader != null) {
                logger.info("SD SQL: result found");
                while (rs.next()) {
                    value.add(reader.read(rs));
                }
            }
        } catch (Exception e) {
            logger.info(e.getMessage(),e);
        } finally {
            close(rs);
            close(stmt);
            close(conn);
        }
        return value;
    }


    /**
     * Resolves the datasource helper name for the 'default' group and asks OfBiz's
     * ConnectionFactory for a connection, which the caller must close.
     */
    private Connection getConnection() throws SQLException, GenericEntityException {
        String helperName = ofBizDelegator.getDelegatorInterface().getGroupHelperName("default");
        return ConnectionFactory.getConnection(helperName);
    }

    /**
     * Returns the JDBC driver name, or null when no connection could be obtained.
     */
    public String getDbDriver() {
        String driver = null;
        Connection conn = null;
        try {
            conn = getConnection();
            if (conn != null) {
                driver = conn.getMetaData().getDriverName();
            }
        } catch (SQLException e) {
        } catch (GenericEntityException e) {
        } finally {
            close(conn);
        }
        return driver;
    }

    /**
     * Close failures are ignored, so a failure closing one resource never stops the others from
     * being closed.
     */
    private void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    private void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
            }
        }
    }

    private void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called with the cursor already on a row; it should read only that row and not advance the
     * cursor, because findAll calls next itself.
     */
    public static interface ResultReader<T> {

        T read(ResultSet resultSet) throws SQLException;

    }

}
