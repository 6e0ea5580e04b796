/*
 * Stand-in for the platform's AbstractSLStatement: the base of the operations' Definitions.
 */
package com.alvitra.sdo.operation;

public abstract class AbstractSLStatement implements SLStatement
{
    private final String operationName;

    protected AbstractSLStatement(String operationName)
    {
        this.operationName = operationName;
    }

    @Override
    public String getOperationName()
    {
        return operationName;
    }
}
