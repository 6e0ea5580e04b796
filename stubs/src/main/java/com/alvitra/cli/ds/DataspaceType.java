/*
 * Stand-in for the platform's DataspaceType: the kinds of dataspace. The service names only TSPACE.
 */
package com.alvitra.cli.ds;

public enum DataspaceType
{
    TSPACE
}
