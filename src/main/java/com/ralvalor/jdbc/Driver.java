/*
 * Registers a JDBC driver for its own URL prefixes. It resolves a logical database name to real
 * server addresses and hands the connection off to the MySQL driver. connect extracts the name
 * from the URL. getDatabaseURL then finds it in a static cache, or fetches the host list over HTTP
 * and turns it into a jdbc:mysql URL. Finally createConnection merges URL parameters into the
 * properties and picks the plain or replication driver. A failed attempt is retried once with a
 * freshly fetched URL.
 */
package com.ralvalor.jdbc;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Driver implements java.sql.Driver {
    static {
        Driver driverInst = new Driver();
        try {
            DriverManager.registerDriver(driverInst);
            loadMySQLDriver();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        getDatabaseConnectInfoBaseURL = "https://api.cloudbees.com/";
        getDatabaseConnectInfoURLFormat  = "%sapi/db/getDatabaseConnectInfoList/%s";
    }
    
    private static java.sql.Driver mysqlDriver;
    private static java.sql.Driver mysqlReplicationDriver;

    /**
     * Creates the delegate driver once by reflection. If the class cannot be loaded, the error is
     * printed, null is returned, and the next call tries again.
     */
    private static java.sql.Driver loadMySQLDriver() {
        if (mysqlDriver == null) {
            String mysqlDriverClassName = "com.mysql.jdbc.Driver";
            try {
                mysqlDriver = (java.sql.Driver)Class.forName(mysqlDriverClassName).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mysqlDriver;
    }
    
    /**
     * Same lazy pattern as loadMySQLDriver, applied to the replication-capable driver used when
     * useReplicationMode is true.
     */
    private static java.sql.Driver loadMySQLReplicationDriver() {
        if (mysqlReplicationDriver == null) {
            String mysqlDriverClassName = "com.mysql.jdbc.ReplicationDriver";
            try {
                mysqlReplicationDriver = (java.sql.Driver)Class.forName(mysqlDriverClassName).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mysqlReplicationDriver;
    }

    /* (非 Javadoc)
     * @see java.sql.Driver#acceptsURL(java.lang.String)
     */
    private static String JDBC_URL_PREFIX = "jdbc:cloudbees://";
    private static String JDBC_URL_PREFIX_OLD = "jdbc:stax://";
    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // The current prefix and the older prefix are both accepted and are handled identically.
        return url.startsWith(JDBC_URL_PREFIX) || url.startsWith(JDBC_URL_PREFIX_OLD);
    }

    /* (非 Javadoc)
     * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for an unrecognised URL lets DriverManager move on to other registered
        // drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        int startIndex = url.indexOf("://") + 3;
        // The name ends at the first '/' or '?' after the prefix, and runs to the end when neither
        // is there. A '?' alone keeps the query: for a URL ending in //mydb?x=1 the name is
        // mydb?x=1, and its query is split out later in createConnection. For //mydb/more and
        // //mydb/more?x=1 the name is mydb.
        int slashIndex = url.indexOf('/', startIndex + 1);
        int queryIndex = url.indexOf('?', startIndex + 1);
        int endIndex = queryIndex == -1 ? slashIndex : Math.min(slashIndex, queryIndex);
        endIndex = endIndex != -1 ? endIndex : url.length();
        String dbName = url.substring(startIndex, endIndex);
        // a copy, so that the URL's parameters and the defaults stay out of the caller's object
        return getMySqlConnection(dbName, (Properties) info.clone());
    }

    /* (非 Javadoc)
     * @see java.sql.Driver#getMajorVersion()
     */
    @Override
    public int getMajorVersion() {
        return 0;
    }

    /* (非 Javadoc)
     * @see java.sql.Driver#getMinorVersion()
     */
    @Override
    public int getMinorVersion() {
        return 1;
    }

    /* (非 Javadoc)
     * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // Only user and password are advertised, both without defaults; the url and info arguments
        // are not consulted.
        return new DriverPropertyInfo[]{
                createDriverProperty("user", null),
                createDriverProperty("password", null)
        };
    }
    
    private DriverPropertyInfo createDriverProperty(String name, String defaultValue) {
        return new DriverPropertyInfo(name, defaultValue);
    }

    /* (非 Javadoc)
     * @see java.sql.Driver#jdbcCompliant()
     */
    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
    
    /**
     * Maps each database name to its resolved jdbc:mysql URL. The map is shared by all Driver
     * instances and filled lazily by getDatabaseURL, from every thread that connects.
     */
    private static Map<String, String> dburlTable = new ConcurrentHashMap<String, String>();
    
    private Connection getMySqlConnection(String dbName, Properties info) throws SQLException {
        String dbURL = getDatabaseURL(dbName, false);
        Connection conn = null;
        // Any exception from the first attempt, such as one caused by a stale cached address,
        // triggers one retry with a refreshed lookup. A failure on the retry propagates to the
        // caller. The same info object is reused, so properties added by the first attempt are
        // already present.
        try {
            conn = createConnection(dbName, info, dbURL);
        } catch (Exception e) {
            // retry with a refreshed URL if the connection attempt fails.
            dbURL = getDatabaseURL(dbName, true);
            conn = createConnection(dbName, info, dbURL);
        }
        return conn;
    }
    
    private Connection createConnection(String dbName, Properties info, String dbURL)
            throws SQLException {
        // Parameters after '?' are copied into info, overriding values the caller supplied. For
        // example, a=1&b&c=2=3 sets a=1 and c=2, and skips b because it has no '='. The name is
        // then cut back to the part before '?'.
        int queryIndex = dbName.indexOf('?');
        if (queryIndex > -1) {
            if (dbName.length() > queryIndex + 1) {
                String queryString = dbName.substring(queryIndex + 1);
                String[] nvPairs = queryString.split("&");
                for (String nvPair:nvPairs) {
                    String[] pair = nvPair.split("=");
                    if (pair.length>1) {
                        info.put(pair[0], pair[1]);
                    }
                }
            }
            dbName = dbName.substring(0,queryIndex);
        }
        
        java.sql.Driver driver;
        
        // Replication mode is selected only by the exact string true, whether that value came from
        // the caller or from the URL query.
        String useReplicationMode = info.getProperty("useReplicationMode");
        if (useReplicationMode != null && useReplicationMode.equals("true")) {
            driver = loadMySQLReplicationDriver();
            
            // Defaults are applied only when the key is absent, so an explicit autoReconnect=false
            // from the caller or the URL is kept.
            setDefaultProperty("autoReconnect","true",info);
            setDefaultProperty("roundRobinLoadBalance","true",info);
        } else {
            driver = loadMySQLDriver();
            
            setDefaultProperty("autoReconnect","true",info);
        }
        if (driver == null) {
            throw new SQLException("MySQL driver could not be loaded");
        }
        
        Connection conn = driver.connect(dbURL,info);
        return conn;
    }

    private void setDefaultProperty(String name, String defaultValue, Properties props) {
        if (!props.containsKey(name)) {
            props.put(name, defaultValue);
        }
    }

    /**
     * Returns the cached URL unless refreshCache is set or no entry exists. A refresh overwrites
     * the entry, so later connections also use the new address.
     */
    private String getDatabaseURL(String dbName, boolean refreshCache) throws SQLException {
        String dbURL = dburlTable.get(dbName);
        if (refreshCache || dbURL == null) {
            List<DatabaseConnectInfo> connectionInfo = getConnectionInfoList(dbName);
            String url = createDriverUrl(dbName, connectionInfo);
            dburlTable.put(dbName, url);
            dbURL = url;
        }
        return dbURL;
    }

    private String createDriverUrl(String databaseName, List<DatabaseConnectInfo> connInfos) {
        
        List<DatabaseConnectInfo> slaveInfos = new ArrayList<DatabaseConnectInfo>();
        List<DatabaseConnectInfo> masterInfos = new ArrayList<DatabaseConnectInfo>();
        
        // Entries with no type count as masters. Entries of any type other than master or slave
        // are dropped.
        for (DatabaseConnectInfo connectInfo : connInfos) {
            String type = connectInfo.getType();
            if (type==null || type.equals("master")) {
                masterInfos.add(connectInfo);
            } else if (type.equals("slave")) {
                slaveInfos.add(connectInfo);
            }
        }
        
        StringBuilder sb = new StringBuilder();
        for (DatabaseConnectInfo info:masterInfos) {
            if (sb.length()>0) {
                sb.append(",");
            }
            sb.append(info.getAddress());
            sb.append(":");
            sb.append(info.getPort());
        }
        
        for (DatabaseConnectInfo info:slaveInfos) {
            if (sb.length()>0) {
                sb.append(",");
            }
            sb.append(info.getAddress());
            sb.append(":");
            sb.append(info.getPort());
        }
        
        sb.append("/");
        sb.append(databaseName);
        return "jdbc:mysql://" + sb.toString();
    }
    
    public static String getDatabaseConnectInfoBaseURL;
    private static String getDatabaseConnectInfoURLFormat;
    private List<DatabaseConnectInfo> getConnectionInfoList(String dbName) throws SQLException {
        // The format's first slot takes the base URL and the second takes the database name, which
        // is inserted without encoding.
        String apiUrl = String.format(getDatabaseConnectInfoURLFormat, getDatabaseConnectInfoBaseURL, dbName);

        try {
            URL url = new URL(apiUrl );
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // A 500 status is reported as no access to the named database; any other non-200
            // status reports its code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // the error answer is left unread, so its connection is released here
                connection.disconnect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new SQLException("cannot access Stax database: " + dbName);
                }
               throw new SQLException("Error getting database connection info (status=" + connection.getResponseCode() 
                      + ", message=" + connection.getResponseMessage() + ")");
            }
            InputStream in = connection.getInputStream();
            try {
                // Deserialization starts from no permitted types, then allows only nulls,
                // primitives and the four listed classes. The aliases and the implicit collection
                // map the XML element names onto the result classes.
                XStream xstream = new XStream();
                xstream.addPermission(NoTypePermission.NONE);
                xstream.addPermission(NullPermission.NULL);
                xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                xstream.allowTypes(new Class[] {
                        GetDatabaseConnectInfoListResult.class,
                        DatabaseConnectInfo.class,
                        String.class,
                        ArrayList.class });
                xstream.alias("getDatabaseConnectInfoListResult",
                        GetDatabaseConnectInfoListResult.class);
                xstream.addImplicitCollection(
                        GetDatabaseConnectInfoListResult.class, "infos");
                xstream.alias("databaseConnectInfo", DatabaseConnectInfo.class);
    
                Object result = xstream.fromXML(in);
                // Any root object other than the expected result type is rejected with its class
                // name.
                if (!(result instanceof GetDatabaseConnectInfoListResult)) {
                    throw new SQLException("unexpected result detected: "
                            + result.getClass().getName());
                }
                return ((GetDatabaseConnectInfoListResult) result).getInfos();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new SQLException("Error getting connection info");
        }
    }

}
