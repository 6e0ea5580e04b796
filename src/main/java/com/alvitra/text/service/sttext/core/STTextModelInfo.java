/*
 * Describes one transcription or punctuation model: its identity, its archive and unpacked files,
 * their sizes and times, its readme and a configuration map. Each setter stores its value as given
 * and returns the same object, so an info can be built in one chained expression.
 */
package com.alvitra.text.service.sttext.core;

import java.util.Map;

/**
 * Plain data holder with no validation. Fields stay null or zero until set, and the map passed to
 * setConf is kept by reference, so later changes to it show through getConf.
 */
public class STTextModelInfo {
    // name of the model
    private String name;
    // model description
    private String description;
    // model version string
    private String version;
    // vendor of the model
    private String vendor;
    // optional license of the model
    private String license;
    // service type string
    private String serviceType;
    // transcript or punctuation model
    private STTextModelType modelType;

    // model archive filename
    private String zipFilename;
    // model archive file size
    private long zipFilesize;
    // model archive last update time
    private long lastModified;
    // model creation timestamp
    private long createdAt;

    // model unpacked directory name
    private String filename;
    // model uncompressed size on disk in bytes
    private long unpackedSize;
    // model readme
    private String readme;

    // system model flag
    private Boolean isSystem;

    // key-value map of model configuration properties
    private Map<String,String> conf;

    public String getName() {
        return name;
    }

    public STTextModelInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public STTextModelInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public STTextModelInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public STTextModelInfo setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    public String getLicense() {
        return license;
    }

    public STTextModelInfo setLicense(String license) {
        this.license = license;
        return this;
    }

    public String getZipFilename() {
        return zipFilename;
    }

    public STTextModelInfo setZipFilename(String zipFilename) {
        this.zipFilename = zipFilename;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public STTextModelInfo setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public long getZipFilesize() {
        return zipFilesize;
    }

    /**
     * Archive size as a primitive long, 0 when unset. It is separate from unpackedSize, which
     * measures the extracted directory.
     */
    public STTextModelInfo setZipFilesize(long zipFilesize) {
        this.zipFilesize = zipFilesize;
        return this;
    }

    public long getLastModified() {
        return lastModified;
    }

    public STTextModelInfo setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public long getUnpackedSize() {
        return unpackedSize;
    }

    public STTextModelInfo setUnpackedSize(long unpackedSize) {
        this.unpackedSize = unpackedSize;
        return this;
    }

    public String getReadme() {
        return readme;
    }

    public STTextModelInfo setReadme(String readme) {
        this.readme = readme;
        return this;
    }

    public Map<String, String> getConf() {
        return conf;
    }

    public STTextModelInfo setConf(Map<String, String> conf) {
        this.conf = conf;
        return this;
    }

    /**
     * Returns the boxed flag, which is null until setSystem has run; unboxing it in a condition
     * before then throws NullPointerException. setSystem takes a primitive, so once set the flag
     * is never null again.
     */
    public Boolean isSystem() {
        return isSystem;
    }

    public STTextModelInfo setSystem(boolean system) {
        isSystem = system;
        return this;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public STTextModelInfo setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getServiceType() {
        return serviceType;
    }

    public STTextModelInfo setServiceType(String serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    /**
     * A null type reads as TRANSCRIPT, so an info whose type was never set, or was set to null,
     * behaves as a transcription model; the field itself keeps the null.
     */
    public STTextModelType getModelType() {
        return modelType != null ? modelType : STTextModelType.TRANSCRIPT;
    }

    public STTextModelInfo setModelType(STTextModelType modelType) {
        this.modelType = modelType;
        return this;
    }

    /**
     * Only two values exist, so getModelType reports any model not marked PUNCTUATION as
     * TRANSCRIPT.
     */
    public enum STTextModelType {
        /**
         * Transcription models - converts voice to text
         */
        TRANSCRIPT,
        /**
         * Punctuation models - adds punctuation to text
         */
        PUNCTUATION
    }

}
