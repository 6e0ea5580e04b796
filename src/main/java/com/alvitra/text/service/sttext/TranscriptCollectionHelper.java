/*
 * Stores speech transcripts as rows of dataspace collections and manages those collections through
 * a ServiceContext. Every public method except initTranscriptTypes opens an accessor with
 * createDataspaceAccessor. That method resolves the dataspace from the sessionDataspace property,
 * creates it if needed and records its name in defaultDataspaceName. buildTableName then prefixes
 * collection names with that name, so it must run after the accessor is opened, and every method
 * closes its accessor in a finally block. initTranscriptTypes works on the SDS dataspace instead,
 * creating the facet and aspect types that the schema in createTranscriptCollection refers to, so
 * it belongs before collection creation.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.NameManager;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.service.ServiceContext;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no open connection between calls: each operation opens and closes its own accessor, and
 * the only state carried across calls is the resolved dataspace name.
 */
public class TranscriptCollectionHelper {

    private ServiceContext serviceContext;
    /**
     * Bare dataspace name without its type part, rewritten by every createDataspaceAccessor call;
     * it is null until the first call, and while null buildTableName leaves names unqualified.
     */
    private String defaultDataspaceName;

    /**
     * Snapshot of one transcript row as built by describeTranscript, covering every column except
     * the trFile content; setters return this so they can be chained.
     */
    public static class TranscriptMeta {
        private String trName;
        private java.sql.Timestamp trTimestamp;
        private String trSource;
        private java.sql.Date trSourceDate;
        private Long trSourceSize;
        private String trSourceType;
        private Long trSize;
        private Map<String, String> trMeta;
        private List<String> trKeys;

        public String getTrName() {
            return trName;
        }

        public TranscriptMeta setTrName(String trName) {
            this.trName = trName;
            return this;
        }

        public java.sql.Timestamp getTrTimestamp() {
            return trTimestamp;
        }

        public TranscriptMeta setTrTimestamp(java.sql.Timestamp trTimestamp) {
            this.trTimestamp = trTimestamp;
            return this;
        }

        public String getTrSource() {
            return trSource;
        }

        public TranscriptMeta setTrSource(String trSource) {
            this.trSource = trSource;
            return this;
        }

        public java.sql.Date getTrSourceDate() {
            return trSourceDate;
        }

        public TranscriptMeta setTrSourceDate(java.sql.Date trSourceDate) {
            this.trSourceDate = trSourceDate;
            return this;
        }

        public Long getTrSourceSize() {
            return trSourceSize;
        }

        public TranscriptMeta setTrSourceSize(Long trSourceSize) {
            this.trSourceSize = trSourceSize;
            return this;
        }

        public String getTrSourceType() {
            return trSourceType;
        }

        public TranscriptMeta setTrSourceType(String trSourceType) {
            this.trSourceType = trSourceType;
            return this;
        }

        public Long getTrSize() {
            return trSize;
        }

        public TranscriptMeta setTrSize(Long trSize) {
            this.trSize = trSize;
            return this;
        }

        public Map<String, String> getTrMeta() {
            return trMeta;
        }

        public TranscriptMeta setTrMeta(Map<String, String> trMeta) {
            this.trMeta = trMeta;
            return this;
        }

        public List<String> getTrKeys() {
            return trKeys;
        }

        public TranscriptMeta setTrKeys(List<String> trKeys) {
            this.trKeys = trKeys;
            return this;
        }

    }

    /**
     * Only stores the context; no dataspace is touched until a method runs.
     */
    public TranscriptCollectionHelper(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * Create facets(TranscriptMeta) and aspects(TranscriptKeys) if they don't exist
     */
    public void initTranscriptTypes() throws FabricComponentAccessorException {
        // facets and aspects are created in the SDS dataspace
        DataspaceAccessor dataspaceAccessor = serviceContext.createDataspaceAccessor(DataspaceType.TSPACE, "SDS");
        // Both statements use if not exists, so repeated calls create nothing new; if the first
        // fails the second is skipped, the error is only logged, and the method returns normally.
        try {
            dataspaceAccessor.executeQuery("create facets TranscriptMeta() if not exists");
            dataspaceAccessor.executeQuery("create aspects TranscriptKeys(string) if not exists");
        } catch (DataspaceComponentException e) {
            Trace.logError(this, "Failed to create facets TranscriptMeta");
            Trace.logException(this, e, false);
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Create transcript collection if it doesn't exist
     *
     * @param collectionName
     *
     * @throws FabricComponentAccessorException
     * @throws DataspaceComponentException
     */
    public void createTranscriptCollection(String collectionName) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(collectionName);
            try {
                Trace.logInfo(this, "Checking that " + fullCollectionName + " table exists.");
                // Existence probe: any exception from this query, not only a missing table, is
                // taken to mean the table must be created; an error from the create statement
                // itself propagates to the caller.
                dataspaceAccessor.executeQuery("select * from " + fullCollectionName + " limit 1");
            } catch (Exception e) {
                // create table
                Trace.logInfo(this, "Creating " + fullCollectionName + " table.");
                // trName is the primary key that every later update and lookup matches on; trMeta
                // and trKeys use the types made by initTranscriptTypes.
                dataspaceAccessor.executeQuery("create persistent table " + fullCollectionName +
                "(trName string primary key," +
                "trTimestamp sqltimestamp," +
                "trSource string," +
                "trSourceDate sqldate," +
                "trSourceSize long," +
                "trSourceType string," +
                "trFile flob(autotag)," +
                "trSize long," +
                "trMeta facets(TranscriptMeta)," +
                "trKeys aspects(TranscriptKeys))");
            }
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Add transcription to transcript dataspace
     */
    public void addTranscription(String collectionName,
                                 String transcriptionName,
                                 String transcription,
                                 String sourceFileName,
                                 long sourceFileSize,
                                 long sourceFileCreationTime) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(collectionName);
            // Eleven values fill the ten columns in declaration order, with toFlob consuming two
            // of them: the file name and the transcript text. For example, source audio.wav with
            // text hello stores a trFile named audio.wav.tr and trSize 5, a count of chars from
            // String.length. trTimestamp is the insert time, trSourceDate converts the
            // epoch-millisecond creation time, trSourceType is always FILE, and facets and aspects
            // start empty. A null transcription throws NullPointerException at length() before any
            // query runs.
            dataspaceAccessor.executeQuery("insert into " + fullCollectionName + " values (?,?,?,?,?,?,toFlob(?, ?),?,?,?)", new Object[]{
                transcriptionName,
                new Timestamp(System.currentTimeMillis()),
                sourceFileName,
                new Date(sourceFileCreationTime),
                sourceFileSize,
                "FILE",
                sourceFileName + ".tr",
                transcription,
                transcription.length(),
                new HashMap(),
                new ArrayList()
            });
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Qualifies a collection name with the current dataspace: defaultDataspaceName ds1 and
     * collection calls give [ds1].calls, while a null dataspace name returns the input unchanged.
     */
    private String buildTableName(String collectionName) {
        String fullCollectionName = collectionName;
        if (defaultDataspaceName != null) {
            fullCollectionName = "[" + defaultDataspaceName + "]." + fullCollectionName;
        }
        return fullCollectionName;
    }

    /**
     * Resolves the dataspace from the trimmed advanced property sessionDataspace; a missing, null
     * or blank value throws STTextException.
     */
    private DataspaceAccessor createDataspaceAccessor() throws FabricComponentAccessorException, DataspaceComponentException {
        ConfigurationProperty prop = serviceContext.getServiceConfiguration().getAdvancedProperty("sessionDataspace");
        if (prop != null && prop.getValue() != null && String.valueOf((Object) prop.getValue()).trim().length() != 0) {
            String dataspaceFullName = String.valueOf((Object) prop.getValue()).trim();
            String dataspaceName = dataspaceFullName;
            // When the split yields two parts, the first, upper-cased, selects the DataspaceType
            // and the second is the bare name; otherwise the whole value is the name and TSPACE is
            // assumed. An unknown type name makes DataspaceType.valueOf throw
            // IllegalArgumentException.
            String[] dn = NameManager.splitDataspaceName(dataspaceName);
            DataspaceType type = DataspaceType.TSPACE;
            if (dn.length == 2) {
                type = DataspaceType.valueOf(dn[0].toUpperCase());
                dataspaceName = dn[1];
            }

            DataspaceAccessor dataspaceAccessor =
                serviceContext.createDataspaceAccessor(type, dataspaceName);
            // An unavailable dataspace is created from the SYS dataspace using the full configured
            // value and the resolved type, and the SYS accessor is then what gets returned, so the
            // caller's queries run through SYS with table names qualified by buildTableName. A
            // failed create closes the SYS accessor before rethrowing.
            if (!dataspaceAccessor.isAvailable()) {
                serviceContext.logInfo("Dataspace " + dataspaceFullName + " doesn't exist. Creating it..");
                // close previously opened, cause it's not available
                dataspaceAccessor.close();
                // open with SYS
                dataspaceAccessor = serviceContext.createDataspaceAccessor(DataspaceType.TSPACE, "SYS");
                try {
                    dataspaceAccessor.executeQuery("create dataspace " + dataspaceFullName + " type " + type.name());
                } catch (Exception e) {
                    dataspaceAccessor.close();
                    throw e;
                }
            }

            // Recorded on every call, including right after creation; the type part is dropped, so
            // buildTableName yields [name].collection.
            this.defaultDataspaceName = dataspaceName;

            return dataspaceAccessor;
        } else {
            throw new STTextException("Property sessionDataspace is not set or empty.");
        }
    }

    /**
     * Drop transcript collection
     *
     * @param collectionName
     *
     * @throws FabricComponentAccessorException
     * @throws DataspaceComponentException
     */
    public void dropTranscriptCollection(String collectionName) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(collectionName);
            dataspaceAccessor.executeQuery("drop collection " + fullCollectionName);
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Lists transcription collections. These are dataspace collections whose first tuple is trName
     */
    public List<String> listTranscriptCollections() throws FabricComponentAccessorException, DataspaceComponentException, SQLException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            RowSet rs = dataspaceAccessor.executeQuery("list collections");
            // All names are gathered before any describe query runs, so the listing RowSet is
            // fully read before rs is reassigned.
            List<String> allCollections = new ArrayList<String>();
            while (rs.next()) {
                allCollections.add(rs.getString("Name"));
            }
            // search among found collections for those whose first tuple is trName
            List<String> transcriptCollections = new ArrayList<String>();
            for (String tn : allCollections) {
                // Listed names are qualified with the session dataspace before describing. A
                // collection counts only when its first described tuple is named trName, so a
                // collection that describes no tuples is skipped.
                rs = dataspaceAccessor.executeQuery("describe collection  " + buildTableName(tn) + " tuples");
                if (rs.next() && rs.getString("Name").equals("trName")) {
                    transcriptCollections.add(tn);
                }
            }
            return transcriptCollections;
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Add facet to transcription
     *
     * @param facet
     * @param transcriptCollectionName
     * @param transcriptName
     */
    public void addTranscriptionFacet(Map<String, String> facet,
                                      String transcriptCollectionName,
                                      String transcriptName) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(transcriptCollectionName);
            // setAll is applied to the current trMeta with the given map, and only the row whose
            // trName equals transcriptName is targeted, at most one given the primary key.
            dataspaceAccessor.executeQuery("update " + fullCollectionName
                    + " set trMeta = trMeta.setAll((map)?) where trName = ?",
                new Object[]{facet, transcriptName});
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Add aspect to transcription
     *
     * @param aspect
     * @param transcriptCollectionName
     * @param transcriptName
     */
    public void addTranscriptionAspect(List<String> aspect,
                                       String transcriptCollectionName,
                                       String transcriptName) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(transcriptCollectionName);
            // trKeys is assigned the result of appendAll on its current value with the given list;
            // removeTranscriptionAspects resets it to an empty aspects value.
            dataspaceAccessor.executeQuery("update " + fullCollectionName
                    + " set trKeys = trKeys.appendAll((list)?) where trName = ?",
                new Object[]{aspect, transcriptName});
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Remove all facet items from transcription
     *
     * @param transcriptCollectionName
     * @param transcriptName
     */
    public void removeTranscriptionFacets(String transcriptCollectionName,
                                          String transcriptName) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(transcriptCollectionName);
            // Resets trMeta to an empty facets value, the same empty state addTranscription
            // writes.
            dataspaceAccessor.executeQuery("update " + fullCollectionName
                    + " set trMeta = new facets where trName = ?",
                new Object[]{transcriptName});
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Remove all aspect items from transcription
     *
     * @param transcriptCollectionName
     * @param transcriptName
     */
    public void removeTranscriptionAspects(String transcriptCollectionName,
                                           String transcriptName) throws FabricComponentAccessorException, DataspaceComponentException {
        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(transcriptCollectionName);
            // Resets trKeys to an empty aspects value, matching the empty list addTranscription
            // inserts.
            dataspaceAccessor.executeQuery("update " + fullCollectionName
                    + " set trKeys = new aspects where trName = ?",
                new Object[]{transcriptName});
        } finally {
            dataspaceAccessor.close();
        }
    }

    /**
     * Retrieve transcript meta information object
     *
     * @param transcriptCollectionName
     * @param transcriptName
     *
     * @return transcript meta, or null if the transcript is not found
     */
    public TranscriptMeta describeTranscript(String transcriptCollectionName, String transcriptName)
        throws FabricComponentAccessorException, DataspaceComponentException, SQLException {

        DataspaceAccessor dataspaceAccessor = createDataspaceAccessor();
        try {
            String fullCollectionName = buildTableName(transcriptCollectionName);
            RowSet rowSet = dataspaceAccessor.executeQuery("select trName, trSize, trSource, trSourceDate, trSourceSize, trSourceType, trTimestamp, trMeta, trKeys"
                + " from " + fullCollectionName + " where trName = ?", new Object[]{transcriptName});
            // trName is the primary key, so at most one row matches; when none does, null is
            // returned rather than an exception thrown.
            if (!rowSet.next()) {
                return null;
            }

            TranscriptMeta meta = new TranscriptMeta();
            // Sizes are read with getLong and boxed into the Long fields. trMeta and trKeys are
            // copied into a new HashMap and ArrayList, so the returned object holds its own
            // top-level collections; a null in either column would make those constructors throw
            // NullPointerException.
            meta.setTrName(rowSet.getString("trName"))
                .setTrSize(rowSet.getLong("trSize"))
                .setTrSource(rowSet.getString("trSource"))
                .setTrSourceDate((java.sql.Date) rowSet.getDate("trSourceDate"))
                .setTrSourceSize(rowSet.getLong("trSourceSize"))
                .setTrSourceType(rowSet.getString("trSourceType"))
                .setTrTimestamp(rowSet.getTimestamp("trTimestamp"))
                .setTrMeta(new HashMap<String, String>((Map<String, String>) rowSet.getObject("trMeta")))
                .setTrKeys(new ArrayList<String>((List<String>) rowSet.getObject("trKeys")));

            return meta;
        } finally {
            dataspaceAccessor.close();
        }
    }


}
