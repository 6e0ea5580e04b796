/*
 * Stand-in for the platform's object-model Utils; the members the service uses are those of
 * com.alvitra.lib.utils.Utils.
 */
package com.alvitra.omf.java;

public class Utils extends com.alvitra.lib.utils.Utils
{
}
