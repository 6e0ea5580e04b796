/*
 * Stand-in for the platform's InvokeMode: how the platform calls a service or handler.
 */
package com.alvitra.service.osf.enums;

public enum InvokeMode
{
    DIRECT
}
