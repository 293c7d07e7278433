package com.vallalor.connect.service;

public class QueryHelpers {
  /**
   * Read once at class load, with a default of 65536 characters. A non-numeric value fails class
   * initialization.
   */
  private static final int MAX_QUERY_LOG_LENGTH = Integer.valueOf(
      System.getProperty("tableau.maxQueryLogLengthInCharacters", "65536"));

  /**
   * Formats the query to complete a multiline log statement, indents the query and limits the number of log characters
   */
  public static String formatQueryForLogs(String query) {
    if (query.length() > MAX_QUERY_LOG_LENGTH) {
      // Truncation runs before indenting, so the newlines in the marker get indented too.
      query = truncateQuery(query);
    }

    // Trim windows EOL for better log readability
    query = query.replace("\r", "");

    // We place a newline at the front of the query so that the message will begin on a new line
    query = "\n" + query;

    // Indent every line of the query
    return query.replace("\n", "\n   ");
  }

  /**
   * Keeps the first and last half of the limit. With 65536, 32768 characters are kept from each
   * end. An odd limit drops one character.
   */
  private static String truncateQuery(String query) {
    int endLength = MAX_QUERY_LOG_LENGTH / 2;

    return query.substring(0, endLength)
        + "...\n   <truncated>\n   ..."
        + query.substring(query.length() - endLength);
  }
}
