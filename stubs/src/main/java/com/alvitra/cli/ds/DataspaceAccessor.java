/*
 * Stand-in for the platform's DataspaceAccessor: a connection to one dataspace. Every accessor in the
 * JVM shares one in-memory store (dataspace -> collections -> rows); the system dataspaces TSPACE SYS
 * and SDS exist from the start. executeQuery runs only the query forms that TranscriptCollectionHelper
 * sends (create facets/aspects/dataspace/persistent table, insert with toFlob(?, ?), select .. where ..
 * limit, update .. set, drop collection, list collections, describe collection .. tuples) on real rows;
 * any other query fails. A collection named "[ds].name" is in the dataspace ds of the accessor's type,
 * a bare name in the accessor's own dataspace. toFlob(name, text) stores a Map.Entry name -> text.
 */
package com.alvitra.cli.ds;

import com.alvitra.ds.NameManager;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataspaceAccessor
{
    private static final String NAME = "((?:\\[[^\\]]+\\]\\.)?[^\\s()\\[\\],]+)";
    private static final String WHERE = "\\s+where\\s+(\\w+)\\s*=\\s*\\?";
    // a comma that is not inside parentheses
    private static final String LIST_SPLIT = "\\s*,(?![^(]*\\))\\s*";
    private static final Pattern CREATE_TYPE = compile("create\\s+(facets|aspects)\\s+(\\w+)\\s*\\(([^)]*)\\)\\s+if\\s+not\\s+exists");
    private static final Pattern CREATE_DATASPACE = compile("create\\s+dataspace\\s+(\\S+)\\s+type\\s+(\\w+)");
    private static final Pattern CREATE_TABLE = compile("create\\s+persistent\\s+table\\s+" + NAME + "\\s*\\((.+)\\)");
    private static final Pattern INSERT = compile("insert\\s+into\\s+" + NAME + "\\s+values\\s*\\((.+)\\)");
    private static final Pattern TO_FLOB = compile("toFlob\\(\\s*\\?\\s*,\\s*\\?\\s*\\)");
    private static final Pattern SELECT = compile("select\\s+(.+?)\\s+from\\s+" + NAME + "(?:" + WHERE + ")?(?:\\s+limit\\s+(\\d{1,9}))?");
    private static final Pattern UPDATE = compile("update\\s+" + NAME + "\\s+set\\s+(\\w+)\\s*=\\s*"
        + "(?:(\\w+)\\.(setAll\\(\\(map\\)|appendAll\\(\\(list\\))\\?\\)|new\\s+(facets|aspects))" + WHERE);
    private static final Pattern DROP = compile("drop\\s+collection\\s+" + NAME);
    private static final Pattern LIST = compile("list\\s+collections");
    private static final Pattern DESCRIBE = compile("describe\\s+collection\\s+" + NAME + "\\s+tuples");

    /** The store: "TYPE.name" of each dataspace -> its collections by name. Guards itself. */
    private static final Map<String, Map<String, Table>> DATASPACES = new HashMap<>();
    /** Facets and aspects types by name -> their kind and item types, e.g. "aspects(string)". */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        DATASPACES.put(DataspaceType.TSPACE + ".SYS", new TreeMap<>());
        DATASPACES.put(DataspaceType.TSPACE + ".SDS", new TreeMap<>());
    }

    private final DataspaceType type;
    private final String key;
    private boolean closed;

    public DataspaceAccessor(DataspaceType type, String dataspaceName)
    {
        this.type = type;
        this.key = type.name() + "." + dataspaceName;
    }

    public boolean isAvailable()
    {
        synchronized (DATASPACES) {
            return DATASPACES.containsKey(key);
        }
    }

    public void close()
    {
        closed = true;
    }

    public RowSet executeQuery(String query) throws DataspaceComponentException
    {
        return executeQuery(query, new Object[0]);
    }

    public RowSet executeQuery(String query, Object[] parameters) throws DataspaceComponentException
    {
        String q = query.trim();
        Object[] params = parameters == null ? new Object[0] : parameters;
        long marks = q.chars().filter(c -> c == '?').count();
        if (marks != params.length) {
            throw new DataspaceComponentException("Query has " + marks + " parameter marks but " + params.length + " parameters were given: " + query);
        }
        synchronized (DATASPACES) {
            if (closed) {
                throw new DataspaceComponentException("The accessor to dataspace " + key + " is closed.");
            }
            if (!isAvailable()) {
                throw new DataspaceComponentException("Dataspace " + key + " doesn't exist.");
            }
            Matcher m;
            if ((m = CREATE_TYPE.matcher(q)).matches()) {
                TYPES.putIfAbsent(m.group(2), m.group(1).toLowerCase() + "(" + m.group(3).trim() + ")");
                return empty();
            }
            if ((m = CREATE_DATASPACE.matcher(q)).matches()) {
                createDataspace(m.group(1), m.group(2));
                return empty();
            }
            if ((m = CREATE_TABLE.matcher(q)).matches()) {
                createTable(m.group(1), m.group(2));
                return empty();
            }
            if ((m = INSERT.matcher(q)).matches()) {
                insert(table(m.group(1)), m.group(2).trim().split(LIST_SPLIT), params);
                return empty();
            }
            if ((m = SELECT.matcher(q)).matches()) {
                return select(table(m.group(2)), m.group(1), m.group(3), m.group(4), params);
            }
            if ((m = UPDATE.matcher(q)).matches()) {
                update(table(m.group(1)), m, params);
                return empty();
            }
            if ((m = DROP.matcher(q)).matches()) {
                if (dataspaceOf(m.group(1)).remove(collectionName(m.group(1))) == null) {
                    throw new DataspaceComponentException("Collection " + m.group(1) + " doesn't exist.");
                }
                return empty();
            }
            if (LIST.matcher(q).matches()) {
                RowSet rs = new RowSet(new RowMetaData().addColumn("Name", String.class));
                for (String name : DATASPACES.get(key).keySet()) {
                    rs.addToRowSet(name);
                }
                return rs;
            }
            if ((m = DESCRIBE.matcher(q)).matches()) {
                Table t = table(m.group(1));
                RowSet rs = new RowSet(new RowMetaData().addColumn("Name", String.class).addColumn("Type", String.class));
                for (int i = 0; i < t.names.size(); i++) {
                    rs.addToRowSet(t.names.get(i), t.types.get(i));
                }
                return rs;
            }
            throw new DataspaceComponentException("Unknown query: " + query);
        }
    }

    private void createDataspace(String fullName, String typeName) throws DataspaceComponentException
    {
        DataspaceType dsType;
        try {
            dsType = DataspaceType.valueOf(typeName.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new DataspaceComponentException("Unknown dataspace type " + typeName + ".");
        }
        String[] dn = NameManager.splitDataspaceName(fullName);
        if (dn.length == 2 && !dn[0].equalsIgnoreCase(dsType.name())) {
            throw new DataspaceComponentException("Dataspace name " + fullName + " doesn't match type " + dsType + ".");
        }
        String dsKey = dsType.name() + "." + dn[dn.length - 1];
        if (DATASPACES.putIfAbsent(dsKey, new TreeMap<>()) != null) {
            throw new DataspaceComponentException("Dataspace " + dsKey + " already exists.");
        }
    }

    private void createTable(String name, String columns) throws DataspaceComponentException
    {
        Map<String, Table> ds = dataspaceOf(name);
        if (ds.containsKey(collectionName(name))) {
            throw new DataspaceComponentException("Collection " + name + " already exists.");
        }
        Table t = new Table();
        for (String column : columns.trim().split(LIST_SPLIT)) {
            String[] parts = column.trim().split("\\s+", 2);
            if (parts.length < 2 || !parts[0].matches("\\w+") || typeClass(parts[1]) == null || t.find(parts[0]) >= 0) {
                throw new DataspaceComponentException("Bad column definition '" + column + "' for collection " + name + ".");
            }
            t.names.add(parts[0]);
            t.types.add(parts[1].trim());
        }
        ds.put(collectionName(name), t);
    }

    private static void insert(Table t, String[] items, Object[] params) throws DataspaceComponentException
    {
        if (items.length != t.names.size()) {
            throw new DataspaceComponentException(items.length + " values given for " + t.names.size() + " columns.");
        }
        Object[] row = new Object[items.length];
        int p = 0;
        for (int i = 0; i < items.length; i++) {
            boolean flob = baseType(t.types.get(i)).equals("flob");
            if (!flob && items[i].equals("?")) {
                row[i] = value(t, i, params[p++]);
            } else if (flob && TO_FLOB.matcher(items[i]).matches()) {
                Object fileName = params[p++];
                Object text = params[p++];
                if (!(fileName instanceof String) || !(text instanceof String)) {
                    throw new DataspaceComponentException("toFlob takes a file name and its text, for column " + t.names.get(i) + ".");
                }
                row[i] = Map.entry(fileName, text);
            } else {
                throw new DataspaceComponentException("Bad value '" + items[i] + "' for column " + t.names.get(i) + ".");
            }
        }
        for (int i = 0; i < row.length; i++) {
            if (t.types.get(i).toLowerCase().contains("primary key")) {
                if (row[i] == null) {
                    throw new DataspaceComponentException("Primary key " + t.names.get(i) + " is null.");
                }
                for (Object[] other : t.rows) {
                    if (row[i].equals(other[i])) {
                        throw new DataspaceComponentException("Duplicate primary key " + t.names.get(i) + " = " + row[i] + ".");
                    }
                }
            }
        }
        t.rows.add(row);
    }

    private static RowSet select(Table t, String columns, String whereColumn, String limit, Object[] params) throws DataspaceComponentException
    {
        List<Integer> selected = new ArrayList<>();
        RowMetaData metaData = new RowMetaData();
        for (String column : columns.trim().equals("*") ? t.names.toArray(new String[0]) : columns.trim().split("\\s*,\\s*")) {
            int i = t.column(column);
            selected.add(i);
            metaData.addColumn(t.names.get(i), typeClass(t.types.get(i)));
        }
        int where = whereColumn == null ? -1 : t.column(whereColumn);
        Object match = whereColumn == null ? null : value(t, where, params[0]);
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        RowSet rs = new RowSet(metaData);
        for (Object[] row : t.rows) {
            if (rs.getRows().size() < max && (where < 0 || Objects.equals(row[where], match))) {
                rs.addToRowSet(selected.stream().map(i -> copy(row[i])).toArray());
            }
        }
        return rs;
    }

    @SuppressWarnings("unchecked")
    private static void update(Table t, Matcher m, Object[] params) throws DataspaceComponentException
    {
        int column = t.column(m.group(2));
        String kind = baseType(t.types.get(column));
        boolean fresh = m.group(5) != null;
        String wanted = fresh ? m.group(5).toLowerCase() : m.group(4).startsWith("setAll") ? "facets" : "aspects";
        if (!kind.equals(wanted) || (!fresh && !m.group(3).equalsIgnoreCase(m.group(2)))) {
            throw new DataspaceComponentException("Can't set column " + m.group(2) + " (" + t.types.get(column) + ") that way: " + m.group());
        }
        Object items = fresh ? null : value(t, column, params[0]);
        if (!fresh && items == null) {
            throw new DataspaceComponentException("No " + kind + " items given for column " + m.group(2) + ".");
        }
        int where = t.column(m.group(6));
        Object match = value(t, where, params[params.length - 1]);
        for (Object[] row : t.rows) {
            if (Objects.equals(row[where], match)) {
                Object current = fresh || row[column] == null ? (kind.equals("facets") ? new HashMap<>() : new ArrayList<>()) : row[column];
                if (items instanceof Map) {
                    ((Map<String, String>) current).putAll((Map<String, String>) items);
                } else if (items instanceof List) {
                    ((List<String>) current).addAll((List<String>) items);
                }
                row[column] = current;
            }
        }
    }

    /** The value v checked and converted for column i of t (Long for long, a copy for dates, maps and lists). */
    private static Object value(Table t, int i, Object v) throws DataspaceComponentException
    {
        if (v == null) {
            return null;
        }
        Class<?> c = typeClass(t.types.get(i));
        if (c == Long.class && (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)) {
            return ((Number) v).longValue();
        }
        if ((c == Map.class && v instanceof Map && strings(((Map<?, ?>) v).keySet()) && strings(((Map<?, ?>) v).values()))
            || (c == List.class && v instanceof List && strings((List<?>) v))
            || (c == v.getClass() && c != Map.Entry.class)) {
            return copy(v);
        }
        throw new DataspaceComponentException("Column " + t.names.get(i) + " (" + t.types.get(i) + ") can't take a " + v.getClass().getName() + ".");
    }

    private static boolean strings(java.util.Collection<?> values)
    {
        return values.stream().allMatch(s -> s instanceof String);
    }

    private static Object copy(Object v)
    {
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).clone();
        }
        if (v instanceof Map) {
            return new HashMap<>((Map<?, ?>) v);
        }
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        return v;
    }

    /** The Java class of a declared column type, null for a type the store doesn't know. */
    private static Class<?> typeClass(String type)
    {
        switch (baseType(type)) {
            case "string": return String.class;
            case "long": return Long.class;
            case "sqldate": return Date.class;
            case "sqltimestamp": return Timestamp.class;
            case "flob": return Map.Entry.class;
            case "facets": return Map.class;
            case "aspects": return List.class;
            default: return null;
        }
    }

    /** The first word of a declared column type: "facets(TranscriptMeta)" -> "facets". */
    private static String baseType(String type)
    {
        return type.trim().split("[\\s(]", 2)[0].toLowerCase();
    }

    private Map<String, Table> dataspaceOf(String name) throws DataspaceComponentException
    {
        String dsKey = name.startsWith("[") ? type.name() + "." + name.substring(1, name.indexOf(']')) : key;
        Map<String, Table> ds = DATASPACES.get(dsKey);
        if (ds == null) {
            throw new DataspaceComponentException("Dataspace " + dsKey + " doesn't exist.");
        }
        return ds;
    }

    private static String collectionName(String name)
    {
        return name.startsWith("[") ? name.substring(name.indexOf("].") + 2) : name;
    }

    private Table table(String name) throws DataspaceComponentException
    {
        Table t = dataspaceOf(name).get(collectionName(name));
        if (t == null) {
            throw new DataspaceComponentException("Collection " + name + " doesn't exist.");
        }
        return t;
    }

    private static RowSet empty()
    {
        return new RowSet(new RowMetaData());
    }

    private static Pattern compile(String regex)
    {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /** One collection: its columns (name, declared type such as "string primary key") and rows. */
    private static class Table
    {
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();

        int find(String column)
        {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(column)) {
                    return i;
                }
            }
            return -1;
        }

        int column(String column) throws DataspaceComponentException
        {
            int i = find(column);
            if (i < 0) {
                throw new DataspaceComponentException("Unknown column " + column + ".");
            }
            return i;
        }
    }
}
