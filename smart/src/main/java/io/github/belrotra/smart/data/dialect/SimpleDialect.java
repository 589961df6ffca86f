/*
 * Builds a Dialect from a database type string. The static getDbType helpers derive that string
 * from a DataSource, a Connection, a JDBC URL or a product name, and initialSimpleDialect, run by
 * the constructor, maps it to quote characters, sequence and identity query templates, a version
 * number and a paging function. Paging calls go through the pageHandler field, which holds one of
 * the static page-SQL methods below as a method reference. The other settings are plain fields
 * that setters may override after construction. Unrecognized or null types keep zero quote
 * characters, null templates and a handler that returns the query unchanged.
 */
package io.github.belrotra.smart.data.dialect;

import io.github.belrotra.smart.utils.BeanUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.springframework.util.StringUtils;

/**
 * Dialect configured from the database type name.
 */
  public class SimpleDialect  implements Dialect {
    private String dbType;
    /**
     * Stays the zero char unless initialSimpleDialect recognizes the type or a setter changes it.
     */
    private char closeQuote = 0;
    private char openQuote = 0;
    private String sequenceNextValString;
    private String identitySelectString;
    /**
     * Parsed from the digits in dbType, so "mssql2012" gives 2012.0 and a type with no digits
     * gives 0.0; mssqlLimitPageSQL reads it.
     */
    private Double version;
    /**
     * The default handler leaves the query unchanged, so types without a paging mapping ignore
     * limit and offset.
     */
    private PageHandler pageHandler = SimpleDialect::emptyPageHandler;

    /**
     * With a null type, initialization only sets version to 0.0 and returns.
     */
    public SimpleDialect() {
        this(null);
    }

    public SimpleDialect(String dbType) {
        this.dbType = dbType;
        // Defaults are filled here, so setters called after construction override them.
        initialSimpleDialect(this);
    }

    public void setSequenceNextValString(String sequenceNextValString) {
        this.sequenceNextValString = sequenceNextValString;
    }

    public void setIdentitySelectString(String identitySelectString) {
        this.identitySelectString = identitySelectString;
    }

    @Override
    public String getDbType() {
        return this.dbType;
    }

    @Override
    public char closeQuote() {
        return this.closeQuote;
    }

    @Override
    public char openQuote() {
        return this.openQuote;
    }

    public void setCloseQuote(char closeQuote) {
        this.closeQuote = closeQuote;
    }

    public void setOpenQuote(char openQuote) {
        this.openQuote = openQuote;
    }

    @Override
    public String getSequenceNextValString(String sequenceName) {
        // Returns null when no template is set. With a name and a '%' in the template, the name is
        // formatted in, e.g. "select %s.nextval from dual" with "seq_user" gives "select
        // seq_user.nextval from dual". Otherwise the template is returned as is.
        if (StringUtils.isEmpty(sequenceNextValString)) {
            return null;
        } else if (StringUtils.isEmpty(sequenceName)) {
            return sequenceNextValString;
        } else if (sequenceNextValString.indexOf('%') > -1) {
            return String.format(sequenceNextValString, sequenceName);
        } else {
            return sequenceNextValString;
        }
    }

    /**
     * The template is used raw when both table and column are empty, or when it has no '%'
     * placeholder.
     */
    private static boolean isSimpleIdentitySelectString(String table, String column, String identitySelectString) {
        return (StringUtils.isEmpty(table) && StringUtils.isEmpty(column)) || identitySelectString.indexOf('%') == -1;
    }

    @Override
    public String getIdentitySelectString(String table, String column, int type) {
        if (StringUtils.isEmpty(identitySelectString)) {
            return null;
        } else if (isSimpleIdentitySelectString(table, column, identitySelectString)) {
            return identitySelectString;
        }
        // Arguments fill the placeholders in order, e.g. "select currval('%s_%s_seq')" with table
        // "users" and column "id" gives "select currval('users_id_seq')". The type argument is
        // ignored unless the template has a third placeholder.
        return String.format(identitySelectString, table, column, type);
    }

    @Override
    public StringBuilder buildPageSQL(String query, int limit, int offset) {
        return this.pageHandler.getPageSQL(this, query, limit, offset);
    }

    @Override
    public void setPageHandler(PageHandler pageHandler) {
        // A null handler is ignored, so the field never becomes null through this setter.
        if (pageHandler != null) {
            this.pageHandler = pageHandler;
        }
    }

    @Override
    public PageHandler getPageHandler() {
        return this.pageHandler;
    }

    public Double getVersion() {
        return this.version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

    public static void initialSimpleDialect(SimpleDialect dialect) {
        String dbType = dialect.getDbType();
        // A version already set is kept, so calling this on an existing dialect does not overwrite
        // it.
        if (dialect.version == null) {
            dialect.setVersion(getVersionNumber(dbType));
        }
        if (dbType == null) {
            return;
        }
        // Matching is by case-sensitive substring and the first branch wins, so "mssql2012" takes
        // the mssql branch. Any type without a matching branch, such as "sqlite", keeps its
        // defaults. The handler is assigned to the field directly.
        if (dbType.contains("mysql")) {
            dialect.setCloseQuote('`');
            dialect.setOpenQuote('`');
            dialect.setIdentitySelectString("select last_insert_id()");
            dialect.pageHandler = SimpleDialect::mysqlLimitPageSQL;
        } else if (dbType.contains("mssql")) {
            dialect.setOpenQuote('[');
            dialect.setCloseQuote(']');
            dialect.setIdentitySelectString("select scope_identity()");
            dialect.pageHandler = SimpleDialect::mssqlLimitPageSQL;
        } else if (dbType.contains("oracle")) {
            dialect.setOpenQuote('"');
            dialect.setCloseQuote('"');
            dialect.setSequenceNextValString("select %s.nextval from dual");
            dialect.pageHandler = SimpleDialect::oracleLimitPageSQL;
        } else if (dbType.contains("db2") || dbType.contains("derby")) {
            dialect.setOpenQuote('"');
            dialect.setCloseQuote('"');
            dialect.setSequenceNextValString("values nextval for %s");
            dialect.setIdentitySelectString("values identity_val_local()");
        } else if (dbType.contains("firebird")) {
            dialect.setOpenQuote('"');
            dialect.setCloseQuote('"');
            dialect.setSequenceNextValString("select gen_id(%s,1) from RDB$DATABASE");
            dialect.pageHandler = SimpleDialect::firebirdLimitPageSQL;
        } else if (dbType.contains("h2")) {
            dialect.setOpenQuote('`');
            dialect.setCloseQuote('`');
            dialect.setSequenceNextValString("call next value for %s");
            dialect.setIdentitySelectString("call identity()");
            dialect.pageHandler = SimpleDialect::h2LimitPageSQL;
        } else if (dbType.contains("hsql")) {
            dialect.setOpenQuote('"');
            dialect.setCloseQuote('"');
            dialect.setIdentitySelectString("call identity()");
            dialect.setSequenceNextValString("call next value for %s");
            dialect.pageHandler = SimpleDialect::hsqlLimitPageSQL;
        } else if (dbType.contains("postgre")) {
            dialect.setOpenQuote('"');
            dialect.setCloseQuote('"');
            dialect.setIdentitySelectString("select currval('%s_%s_seq')");
            // Postgres reuses the h2 handler, since both use the "limit n offset m" form.
            dialect.pageHandler = SimpleDialect::h2LimitPageSQL;
        }
    }

    // digits, plus '.' and '0' once a number has started
    private static boolean isVersionNumChar(char ch, StringBuilder builder) {
        // A leading '.' or '0' is skipped, so "v0.9" collects "9"; after a nonzero digit, zeros
        // and dots are kept.
        return (ch == '.' || ch == '0') && builder.length() > 0 || ch > '0' && ch <= '9';
    }

    private static Double getVersionNumber(String dbType) {
        Double ver = 0.0;
        if (dbType != null) {
            StringBuilder builder = new StringBuilder();
            // Qualifying characters are collected from anywhere in the string, not just one run,
            // e.g. "a1.2b3" yields "1.23".
            for (char ch : dbType.toCharArray()) {
                if (isVersionNumChar(ch, builder)) {
                    builder.append(ch);
                }
            }
            if (builder.length() > 0) {
                ver = BeanUtils.convert(builder.toString(), ver, Double.class);
            }
        }
        return ver;
    }

    public static String getDbType(DataSource dataSource) {
        // Try-with-resources closes the connection it opened. Any exception, including failing to
        // connect, yields null.
        try (Connection connection = dataSource.getConnection()) {
            return getDbType(connection);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The connection is not closed here; the caller owns it. Any metadata failure is swallowed and
     * yields null.
     */
    public static String getDbType(Connection connection) {
        String dbType = null;
        try {
            DatabaseMetaData md = connection.getMetaData();
            String url = md.getURL();
            dbType = getDbType(url, md.getDatabaseProductName());
        } catch (Exception e) {
        }
        return dbType;
    }

    public static String getDbType(String jdbcUrl, String databaseProductName) {
        // URL prefixes are checked first. The product name is consulted only when the URL is empty
        // or has no known prefix, and it returns null when neither matches.
        if (!StringUtils.isEmpty(jdbcUrl)) {
            if (jdbcUrl.startsWith("jdbc:mysql:") || jdbcUrl.startsWith("jdbc:mariadb:") || jdbcUrl.startsWith("jdbc:cobar:")
                    || jdbcUrl.startsWith("jdbc:log4jdbc:mysql:")) {
                return "mysql";
            } else if (jdbcUrl.startsWith("jdbc:oracle:") || jdbcUrl.startsWith("jdbc:log4jdbc:oracle:")) {
                return "oracle";
            } else if (jdbcUrl.startsWith("jdbc:sqlserver:") || jdbcUrl.startsWith("jdbc:microsoft:")) {
                return "mssql";
            } else if (jdbcUrl.startsWith("jdbc:sqlserver2012:")) {
                return "mssql2012";
            } else if (jdbcUrl.startsWith("jdbc:postgresql:") || jdbcUrl.startsWith("jdbc:log4jdbc:postgresql:")) {
                return "postgre";
            } else if (jdbcUrl.startsWith("jdbc:hsqldb:") || jdbcUrl.startsWith("jdbc:log4jdbc:hsqldb:")) {
                return "hsql";
            } else if (jdbcUrl.startsWith("jdbc:db2:")) {
                return "db2";
            } else if (jdbcUrl.startsWith("jdbc:sqlite:")) {
                return "sqlite";
            } else if (jdbcUrl.startsWith("jdbc:h2:") || jdbcUrl.startsWith("jdbc:log4jdbc:h2:")) {
                return "h2";
            }
        }
        if (!StringUtils.isEmpty(databaseProductName)) {
            // The lowercase name is searched by substring. "sqlserver2012" must be tested before
            // "sqlserver", which would also match it.
            String dbpn = databaseProductName.toLowerCase();
            if (dbpn.contains("mysql")) {
                return "mysql";
            } else if (dbpn.contains("oracle")) {
                return "oracle";
            } else if (dbpn.contains("sqlserver2012")) {
                return "mssql2012";
            } else if (dbpn.contains("sqlserver")) {
                return "mssql";
            } else if (dbpn.contains("postgresql")) {
                return "postgre";
            } else if (dbpn.contains("hsql")) {
                return "hsql";
            } else if (dbpn.contains("db2")) {
                return "db2";
            } else if (dbpn.contains("sqlite")) {
                return "sqlite";
            } else if (dbpn.contains("h2")) {
                return "h2";
            }
        }
        return null;
    }

    /**
     * 获取空的分页SQL语句，即不处理分页参数offset、limit，返回原始sql
     */
    public static StringBuilder emptyPageHandler(Dialect dialect, String query, int limit, int offset) {
        return new StringBuilder(query);
    }

    public static StringBuilder mysqlLimitPageSQL(Dialect dialect, String query, int limit, int offset) {
        // Example: "select * from t", limit 10, offset 20 gives "select * from t limit 10 offset
        // 20". Offset 0 gives "... limit 10". The extra capacity only presizes the builder.
        StringBuilder builder = new StringBuilder(query.length() + 21);
        builder.append(query);
        if (offset > 0) {
            builder.append(" limit ").append(limit).append(" offset ").append(String.valueOf(offset));
        } else {
            builder.append(" limit ").append(limit);
        }
        return builder;
    }

    public static StringBuilder mssqlLimitPageSQL(Dialect dialect, String query, int limit, int offset) {
        SimpleDialect sd = BeanUtils.of(dialect, SimpleDialect.class);
        StringBuilder builder;
        // The offset/fetch form is used only when the dialect resolves to a SimpleDialect with
        // version at least 2012. Otherwise, as for plain "mssql" with version 0.0, the query is
        // returned unchanged. SQL Server accepts this clause only after an ORDER BY, which the
        // query must already contain.
        if (sd != null && sd.version != null && sd.version >= 2012.0 ) {
            builder = new StringBuilder(query.length() + 50);
            builder.append(query);
            // Example: limit 10, offset 20 appends " offset 20 rows fetch next 10 rows only", and
            // offset is written even when it is 0.
            builder.append(" offset ").append(String.valueOf(offset)).append(" rows fetch next ").append(limit)
                    .append(" rows only");
        } else {
            builder = new StringBuilder(query);
        }
        return builder;
    }

    public static StringBuilder hsqlLimitPageSQL(Dialect dialect, String query, int limit, int offset) {
        StringBuilder builder = new StringBuilder(query);
        if (offset > 0) {
            // HSQL puts offset before limit: limit 10 and offset 20 append " offset 20 limit 10".
            builder.append(" offset ").append(String.valueOf(offset)).append(" limit ").append(limit);
        } else {
            builder.append(" limit ").append(limit);
        }
        return builder;
    }

    public static StringBuilder h2LimitPageSQL(Dialect dialect, String query, int limit, int offset) {
        StringBuilder builder = new StringBuilder(query.length() + 30);
        builder.append(query);
        if (offset > 0) {
            builder.append(" limit ").append(limit).append(" offset ").append(String.valueOf(offset));
        } else {
            builder.append(" limit ").append(limit);
        }
        return builder;
    }

    public static StringBuilder firebirdLimitPageSQL(Dialect dialect, String query, int limit, int offset) {
        // The lowercase copy is used only to find the position, so the query's own case is kept.
        // The query must contain "select ".
        String sql = query.toLowerCase();
        // Adding 6 points just past "select", before its space. With limit 10 and offset 20,
        // "select * from t" becomes "select first 10 skip 20 * from t".
        int idx = sql.indexOf("select ") + 6;
        return new StringBuilder(query.length() + 20).append(query)
                .insert(idx, offset > 0 ? " first " + limit + " skip " + offset : " first  " + limit);
    }

    public static StringBuilder oracleLimitPageSQL(Dialect dialect, String query, int limit, int offset) {
        // A positive offset needs the numbered rownum_ column, because rownum cannot be filtered
        // with a lower bound directly.
        boolean hasOffset = offset > 0;
        StringBuilder builder = new StringBuilder(query.length() + (hasOffset ? 70 : 30));
        if (hasOffset) {
            builder.append("select * from ( select row_.*, rownum rownum_ from ( ");
        } else {
            builder.append("select * from ( ");
        }
        builder.append(query);
        if (hasOffset) {
            // Example: limit 10 and offset 20 keep rownum_ in the range 21 to 30, via "rownum_ <=
            // (30) and rownum_ > 20".
            builder.append(" ) row_ ) where rownum_ <= (").append(String.valueOf(limit + offset))
                    .append(") and rownum_ > ").append(String.valueOf(offset));
        } else {
            builder.append(" ) where rownum <= ").append(limit);
        }
        return builder;
    }

}
