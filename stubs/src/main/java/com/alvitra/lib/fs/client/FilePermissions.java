/*
 * Stand-in for the platform's FilePermissions: the permissions of a file's owner, group and others.
 */
package com.alvitra.lib.fs.client;

import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class FilePermissions
{
    public enum Permission
    {
        READ_EXECUTE(true, false, true);

        private final boolean read;
        private final boolean write;
        private final boolean execute;

        Permission(boolean read, boolean write, boolean execute)
        {
            this.read = read;
            this.write = write;
            this.execute = execute;
        }
    }

    private final Permission owner;
    private final Permission group;
    private final Permission others;

    public FilePermissions(Permission owner, Permission group, Permission others)
    {
        this.owner = owner;
        this.group = group;
        this.others = others;
    }

    /**
     * The same permissions as a POSIX set, e.g. READ_EXECUTE for all three is r-xr-xr-x.
     */
    public Set<PosixFilePermission> toPosixPermissions()
    {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        add(set, owner, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
        add(set, group, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE);
        add(set, others, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE);
        return set;
    }

    private static void add(Set<PosixFilePermission> set, Permission p, PosixFilePermission r, PosixFilePermission w, PosixFilePermission x)
    {
        if (p.read) {
            set.add(r);
        }
        if (p.write) {
            set.add(w);
        }
        if (p.execute) {
            set.add(x);
        }
    }
}
