/*
 * Collects what is known about a database's SQL dialect through setters, then renders it as one
 * JSON object in toString. Every field starts as null, meaning unknown. toString writes only the
 * fields that were set, so a consumer sees a missing key, never a JSON null, for anything left
 * unset. Setters may be called in any order and more than once; the last value wins.
 */
package com.elverel.jdbc;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;

/**
 * The SQL dialect of a connection's database; its text is a JSON object.
 */
public class JDBCDialectProperties {
    /**
     * How much of SQL-92 the database supports. toString writes it as the constant's name, e.g.
     * "SQL92_ENTRY".
     */
    public enum SQL92_LEVEL { SQL_MINIMUM, SQL92_ENTRY, SQL92_INTERMEDIATE, SQL92_FULL }

    /**
     * One builder factory shared by all instances. Passing null creates it with no configuration.
     */
    private static final JsonBuilderFactory factory = Json.createBuilderFactory(null);

    private SQL92_LEVEL sql92Level;
    private String identifierQuoteString;
    private String numericFunctions;
    private String stringFunctions;
    private String timedateFunctions;
    private String systemFunctions;
    private String schemaTerm;
    private String catalogTerm;
    /**
     * The three Boolean fields are boxed so that null can stand for unknown, separate from false.
     */
    private Boolean supportOuterJoins;
    private String catalogSeparator;
    private Boolean supportsMixedCaseIdentifiers;
    private Boolean supportsMixedCaseQuotedIdentifiers;

    public void setSQL92Level(SQL92_LEVEL sql92Level) {
        this.sql92Level = sql92Level;
    }

    public void setIdentifierQuoteString(String identifierQuoteString) {
        this.identifierQuoteString = identifierQuoteString;
    }

    public void setNumericFunctions(String numericFunctions) {
        this.numericFunctions = numericFunctions;
    }

    public void setStringFunctions(String stringFunctions) {
        this.stringFunctions = stringFunctions;
    }

    public void setTimedateFunctions(String timedateFunctions) {
        this.timedateFunctions = timedateFunctions;
    }

    public void setSystemFunctions(String systemFunctions) {
        this.systemFunctions = systemFunctions;
    }

    public void setSchemaTerm(String schemaTerm) {
        this.schemaTerm = schemaTerm;
    }

    public void setCatalogTerm(String catalogTerm) {
        this.catalogTerm = catalogTerm;
    }

    public void setSupportOuterJoins(Boolean supportOuterJoins) {
        this.supportOuterJoins = supportOuterJoins;
    }

    public void setCatalogSeparator(String catalogSeparator) {
        this.catalogSeparator = catalogSeparator;
    }

    public void setSupportsMixedCaseIdentifiers(Boolean supportsMixedCaseIdentifiers) {
        this.supportsMixedCaseIdentifiers = supportsMixedCaseIdentifiers;
    }

    public void setSupportsMixedCaseQuotedIdentifiers(Boolean supportsMixedCaseQuotedIdentifiers) {
        this.supportsMixedCaseQuotedIdentifiers = supportsMixedCaseQuotedIdentifiers;
    }

    /**
     * Example: with only identifierQuoteString set to a double quote and supportOuterJoins set to
     * true, the result holds exactly the keys "identifier-quote-string" and
     * "supports-outer-joins". All other keys are left out.
     */
    @Override
    public String toString() {
        JsonObjectBuilder b = factory.createObjectBuilder();
        add(b, "sql92-level", sql92Level == null ? null : sql92Level.name());
        add(b, "identifier-quote-string", identifierQuoteString);
        add(b, "numeric-functions", numericFunctions);
        add(b, "string-functions", stringFunctions);
        add(b, "timedate-functions", timedateFunctions);
        add(b, "system-functions", systemFunctions);
        add(b, "schema-term", schemaTerm);
        add(b, "catalog-term", catalogTerm);
        add(b, "catalog-separator", catalogSeparator);
        // The Boolean fields go out as JSON true or false, not as strings. Each one is written
        // only when it is non-null.
        if (supportOuterJoins != null) {
            b.add("supports-outer-joins", supportOuterJoins);
        }
        if (supportsMixedCaseIdentifiers != null) {
            b.add("supports-mixed-case-identifiers", supportsMixedCaseIdentifiers);
        }
        if (supportsMixedCaseQuotedIdentifiers != null) {
            b.add("supports-mixed-case-quoted-identifiers", supportsMixedCaseQuotedIdentifiers);
        }
        return b.build().toString();
    }

    /**
     * Skips only null. An empty string is still written as an empty JSON string.
     */
    private static void add(JsonObjectBuilder b, String name, String value) {
        if (value != null) {
            b.add(name, value);
        }
    }
}
