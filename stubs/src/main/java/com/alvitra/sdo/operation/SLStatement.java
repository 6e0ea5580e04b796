/*
 * Stand-in for the platform's SLStatement: an operation's statement, converted from the parsed DSL.
 */
package com.alvitra.sdo.operation;

public interface SLStatement
{
    String getOperationName();
}
