/*
 * Stand-in for the platform's SLFileSessionContext: the side of a session that holds its files.
 */
package com.alvitra.slex.file;

public enum SLFileSessionContext
{
    SERVER,
    CLIENT
}
