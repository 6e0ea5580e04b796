package com.alvitra.text.service.sttext.core;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.NonCloseableInputStream;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.text.service.sttext.STTextException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class STTextModelUtils {

  public static final String modelLocation = ".mlcache/sys/models";
  public static final String STTEXT_MODEL_INFO_FILENAME = "sttextmodelinfo.json";
  public static final String STTEXT_PUNCTUATION_VOCABULARY_FILENAME = "vocabulary.json";

  /**
   * Returns the path to the directory where the service models are uploaded
   */
  public static String getModelMlmLocation(String serviceType, String serviceName) {
    return getModelMlmLocation() + "/" + serviceType;
  }

  /**
   * Ensures that the models directory exists
   */
  public static void initModelMlmLocation(String serviceType, String serviceName)
  {
    // The relative path resolves against the process working directory.
    if(!new File(modelLocation).exists())
      new File(modelLocation).mkdirs();
    if(!new File(getModelMlmLocation(serviceType, serviceName)).exists())
      new File(getModelMlmLocation(serviceType, serviceName)).mkdirs();
  }

  protected static String getModelMlmLocation()
  {
    return modelLocation;
  }

  public static String buildMlmFilename(String zipFilename)
  {
    return removeExtensionMlmZip(zipFilename)+".mlm";
  }

  public static File buildMlmFilePath(String serviceType, String serviceName, String filename)
  {
    filename = buildMlmFilename(filename);
    // Absolute names are used as given. Relative names are placed under the service's model
    // directory.
    if(!(new File(filename)).isAbsolute()) {
      filename = getModelMlmLocation(serviceType, serviceName) + "/" + filename;
    }
    return new File(filename);
  }

  /**
   * Removes the .zip and .mlm extension from filename
   */
  public static String removeExtensionMlmZip(String filename)
  {
    // Both suffixes are four characters long, so one substring length serves either. The loop
    // strips stacked suffixes, for example "m.zip.mlm" becomes "m".
    while (filename.endsWith(".mlm") || filename.endsWith(".zip"))
      filename = filename.substring(0, (filename.length() - (".mlm".length())));
    return filename;
  }

  /**
   * Returns the name of the directory where the model de-compressed
   */
  public static File buildModelDirectory(String serviceType, String serviceName, String modelFilename)
  {
    // remove file extension for compressed model file
    if(modelFilename.endsWith(".zip"))
      modelFilename = modelFilename.substring(0, modelFilename.length()-".zip".length());
    return new File(getModelMlmLocation(serviceType, serviceName), modelFilename);
  }

  public static STTextModelInfo getModelInfoFromUnpackedMlm(File unpackedDirectory) throws IOException
  {
    STTextModelInfo modelInfo = null;
    // Throws if the unpacked directory lacks the info file, instead of returning null.
    try(FileInputStream fileInputStream = new FileInputStream(new File(unpackedDirectory, STTEXT_MODEL_INFO_FILENAME)))
    {
      modelInfo = deserializeSTTextModelInfo(fileInputStream);
    }
    return modelInfo;
  }

  /**
   * Loads model information from the MLM file.
   * @param modelFilename name of the existing MLM file containing the model.
   */
  public static STTextModelInfo getModelInfoFromMlm(String serviceType, String serviceName, String modelFilename)
  {
    return getModelInfoFromMlm(buildMlmFilePath(serviceType, serviceName, modelFilename));
  }

  public static STTextModelInfo getModelInfoFromMlmByModelName(String serviceType, String serviceName, String modelName)
  {
    // Returns the first model with the given name, or null when none matches.
    return getModelInfosFromMlm(serviceType, serviceName).stream().filter(m -> m.getName().equals(modelName)).findFirst().orElse(null);
  }

  /**
   * Retrieves model information for all installed models.
   */
  public static List<STTextModelInfo> getModelInfosFromMlm(String serviceType, String serviceName)
  {
    // One result per .mlm file in listing order. Archives whose info could not be read are left
    // out.
    return listModelMlmFilenames(serviceType, serviceName).stream().map(n->getModelInfoFromMlm(serviceType, serviceName, n)).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Gets list of MLM filenames for installed models.
   */
  public static List<String> listModelMlmFilenames(String serviceType, String serviceName)
  {
    return listModelMlmFilenames(getModelMlmLocation(serviceType, serviceName));
  }

  /**
   * Gets list of MLM filenames for installed models.
   */
  public static List<String> listModelMlmFilenames(String location)
  {
    // A missing path, a non-directory, or a listing failure all give an empty list. Only regular
    // files ending in ".mlm" are listed, as bare names.
    if((!(new File(location)).exists())||(!(new File(location)).isDirectory()))
      return new ArrayList<String>();
    try (Stream<Path> paths = Files.list(Paths.get(location))) {
      return paths
          .filter(p -> p.toFile().isFile())
          .filter(n->n.toString().endsWith(".mlm"))
          .map(Path::getFileName).map(Path::toString).collect(Collectors.toList());
    } catch (IOException e) {
      return new ArrayList<String>();
    }
  }

  public static STTextModelInfo getModelInfoFromMlm(File file)
  {
    // A missing file or a directory yields a placeholder carrying only the name, not null.
    // Unreadable archives and archives without an info entry return null.
    if(!file.exists()||file.isDirectory()) {
      return new STTextModelInfo().setName(file.getName()).setFilename(file.getName());
    }
    // load model info json
    STTextModelInfo model = null;
    try {
      model = getModelEntity(file, STTEXT_MODEL_INFO_FILENAME, (i)->deserializeSTTextModelInfo(i));
    } catch (Exception e) {
      return null;
    }
    if(model == null)
      return null;
    model.setFilename(file.getName());

    // update model runtime info
    if(file.exists()) {
      model.setZipFilesize(file.length());
      // A zero lastModified in the stored info means unset, and falls back to the archive file's
      // modification time.
      if(model.getLastModified() == 0)
        model.setLastModified(file.lastModified());
    }
    return model;
  }

  /**
   * Loads a specified model entity from the MLM model file.
   * @param file model file loaded as a zip archive
   * @param entityName the entity to load
   * @param deserializer function returning the model entity
   * @return the deserialized model entity, or null if the entity is not found
   * @throws IOException
   */
  public static <T> T getModelEntity(File file, String entityName, Function<InputStream, T> deserializer) throws IOException {
    try(FileInputStream fileInputStream = new FileInputStream(file))
    {
      try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);) {
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
          if (!entityName.equals(zipEntry.getName()))
            continue;
          try {
            // The wrapper stops the deserializer from closing the shared zip stream. Only the
            // first entry whose name matches is read.
            return deserializer.apply(new NonCloseableInputStream(zipInputStream));
          } finally {
            zipInputStream.closeEntry();
          }
        }
      }
      // Reached when no entry has the requested name, or the archive has no entries.
      return null;
    }
  }

  /**
   * Unpacks a model stored in a compressed zip archive.
   * @param modelZipStream model zip archive stream
   * @param destLocation location where the model should be unpacked
   * @return top-level base directory name of the unpacked model files.
   */
  public static String unpackModel(InputStream modelZipStream, File destLocation) throws IOException, UtilitiesException {
    String zipBaseEntry = null;
    try (ZipInputStream zipInputStream = new ZipInputStream(modelZipStream);) {
      ZipEntry zipEntry;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        // The base name is taken from the first entry only, with trailing slashes removed, for
        // example "model/" becomes "model". It stays null for an empty archive.
        if(zipBaseEntry == null) {
          zipBaseEntry = zipEntry.getName();
          while (zipBaseEntry.endsWith("/"))
            zipBaseEntry = zipBaseEntry.substring(0, zipBaseEntry.length() - 1);
        }
        if(!zipEntry.isDirectory()) {
          File localFile = new File(destLocation, zipEntry.getName());
          // reject entries that would be written outside the destination directory
          if(!localFile.getCanonicalPath().startsWith(destLocation.getCanonicalPath() + File.separator))
            throw new IOException("Invalid zip entry '" + zipEntry.getName() + "'.");
          if(!localFile.getParentFile().exists())
            localFile.getParentFile().mkdirs();
          try (OutputStream outputStream = new FileOutputStream(localFile);) {
            // The wrapper keeps the zip stream open if the copy closes its input, so later entries
            // can still be read.
            FileIOUtils.copy(new NonCloseableInputStream(zipInputStream), outputStream);
          }
        }
        zipInputStream.closeEntry();
      }
    }
    return zipBaseEntry;
  }

  /**
   * Packages the model files into zip acrhive.
   * @param modelFile file where the model archive is to be stored. If the file already exists, the existing file will be replaced.
   * @param stTextModelInfo model information
   * @param modelZipFile file with model files packaged into zip archive
   * @param vocabularyFile punctuation vocabulary file (optional, may be null)
   */
  public static void packModel(File modelFile, STTextModelInfo stTextModelInfo,
                               File modelZipFile, File vocabularyFile) throws IOException, UtilitiesException
  {
    if(stTextModelInfo.getName() == null || stTextModelInfo.getName().trim().length() == 0)
      throw new STTextException("Model name is not set.");
    // The name is compared with the model names of the other archives beside the file.
    if(listModelMlmFilenames(modelFile.getParent()).stream().filter(n -> !n.equals(modelFile.getName()))
        .map(n -> getModelInfoFromMlm(new File(modelFile.getParent(), n))).anyMatch(i -> i != null && stTextModelInfo.getName().equals(i.getName())))
      throw new STTextException("Model with specified name already exist.");

    // An existing archive is moved aside under a timestamped ".old." name instead of being
    // overwritten. It is deleted on success and renamed back if writing fails.
    File oldTmpFile = null;
    if(modelFile.exists()) {
      oldTmpFile = new File(modelFile.getAbsolutePath() + ".old." + System.currentTimeMillis());
      modelFile.renameTo(oldTmpFile);
      // Stop before writing anything if the old file could not be moved aside.
      if(modelFile.exists())
        throw new IOException("Failed to rename existing model file '"+modelFile+"'.");
    }
    File newTmpFile = new File(modelFile.getAbsolutePath() + ".tmp." + System.currentTimeMillis());
    try {
      try (FileOutputStream outputFileStream = new FileOutputStream(newTmpFile, false);) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(
            new BufferedOutputStream(outputFileStream, 1024 * 32));) {
          // no use in compressing an already compressed file
          zipOutputStream.setLevel(Deflater.NO_COMPRESSION);

          // write model info first
          zipOutputStream.putNextEntry(new ZipEntry(STTEXT_MODEL_INFO_FILENAME));
          serializeSTTextModelInfo(zipOutputStream, stTextModelInfo);
          zipOutputStream.closeEntry();

          // write model file
          zipOutputStream.putNextEntry(new ZipEntry(stTextModelInfo.getZipFilename()));
          try (FileInputStream fileInputStream = new FileInputStream(modelZipFile);) {
            FileIOUtils.copy(fileInputStream, zipOutputStream);
          }
          zipOutputStream.closeEntry();

          // write punctuation vocabulary file if one exists
          if (vocabularyFile != null) {
            zipOutputStream.putNextEntry(new ZipEntry(vocabularyFile.getName()));
            try (FileInputStream fileInputStream = new FileInputStream(vocabularyFile);) {
              FileIOUtils.copy(fileInputStream, zipOutputStream);
            }
            zipOutputStream.closeEntry();
          }
        }
      }
      if(!newTmpFile.renameTo(modelFile))
        throw new IOException("Failed to rename new model file to '"+modelFile+"'.");
      if(oldTmpFile != null)
        oldTmpFile.delete();
    } catch (Exception ex) {
      // clean up
      if(oldTmpFile != null) {
        oldTmpFile.renameTo(modelFile);
        oldTmpFile.delete();
      }
      throw ex;
    } finally {
      // After a successful rename the temporary path no longer exists, so this only removes a
      // partly written file.
      newTmpFile.delete();
    }
  }

  public static void alterModelInfoForModel(String path, STTextModelInfo modelInfo) throws IOException
  {
    // validate model file exist
    File modelFile = new File(path, modelInfo.getFilename());
    if(!modelFile.exists())
      throw new IOException("Model file "+modelFile+" doesn't exist.");

    // create a temporary files where the model will be rewritten
    File newModelFile = Files.createTempFile(modelFile.getParentFile().toPath(), modelFile.getName(), "tmp").toFile();
    newModelFile.deleteOnExit();
    try {
      // open new output stream
      try (FileOutputStream outputFileStream = new FileOutputStream(newModelFile, false);) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(
            new BufferedOutputStream(outputFileStream, 1024 * 32));) {
          // no use in compressing an already compressed file
          zipOutputStream.setLevel(Deflater.NO_COMPRESSION);

          // write model info first
          zipOutputStream.putNextEntry(new ZipEntry(STTEXT_MODEL_INFO_FILENAME));
          serializeSTTextModelInfo(zipOutputStream, modelInfo);
          zipOutputStream.closeEntry();

          // open model file as zip input stream
          byte[] buffer = new byte[1024*32];
          try (FileInputStream fileInputStream = new FileInputStream(modelFile);) {
            try(ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);){
              ZipEntry zipEntry;
              while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // skip model info -- we've already written it out
                if(zipEntry.getName().equals(STTEXT_MODEL_INFO_FILENAME))
                  continue;
                try {
                  // Only the entry name is carried over. Size, time and other entry metadata are
                  // not copied.
                  zipOutputStream.putNextEntry(new ZipEntry(zipEntry.getName()));
                  try {
                    FileIOUtils.copy(zipInputStream, zipOutputStream, buffer);
                    zipOutputStream.closeEntry();
                  } catch (UtilitiesException e) {
                    // Wrapped so that the copy failure fits the IOException-only signature.
                    throw new IOException(Utils.formatExceptionWithUnrepeatedCauses(e));
                  }
                } finally {
                  zipInputStream.closeEntry();
                }
              }
            }
          }
        }
      }

      // move temporary model file to real file location and delete it
      Files.move(newModelFile.toPath(), modelFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move this is a no-op; otherwise it removes the partial rewrite.
      newModelFile.delete();
    }
  }

  /**
   * Builds STTextModelInfo from an unpacked model directory.
   */
  public static STTextModelInfo buildModelInfoFromZipDirectory(File unpackedLocation) throws IOException, UtilitiesException {
    STTextModelInfo stTextModelInfo = new STTextModelInfo();
    stTextModelInfo.setUnpackedSize(getDirectorySize(unpackedLocation));
    File readme = new File(unpackedLocation, "README");
    if(readme.exists())
      stTextModelInfo.setReadme(new String(FileIOUtils.getFileContent(readme)));
    File confDir = new File(unpackedLocation, "conf");
    Map<String, String> conf = new HashMap<String, String>();
    if(confDir.exists())
      for(String confFile:confDir.list())
          conf.put(confFile, new String(FileIOUtils.getFileContent(new File(confDir, confFile))));
    stTextModelInfo.setConf(conf);
    return stTextModelInfo;
  }

  public static long getDirectorySize(File path) throws IOException
  {
    // Counts regular files at any depth. An empty directory gives 0.
    try (Stream<Path> paths = Files.walk(path.toPath())) {
      return paths.filter(p->p.toFile().isFile()).mapToLong(p->p.toFile().length()).sum();
    }
  }

  protected static STTextModelInfo deserializeSTTextModelInfo(InputStream inputStream)
  {
    try {
      // The reader uses the platform default charset.
      return getJsonSerializer().deserialize(STTextModelInfo.class, new InputStreamReader(inputStream));
    } catch (Exception e) {
      throw new STTextException("Failed to load model add info.", e);
    }
  }

  protected static void serializeSTTextModelInfo(OutputStream outputStream, STTextModelInfo stTextModelInfo)
  {
    try {
      getJsonSerializer().serialize(stTextModelInfo, new OutputStreamWriter(outputStream));
    } catch (Exception e) {
      throw new STTextException("Failed to load model add info.", e);
    }
  }

  public static JSONSerializer getJsonSerializer()
  {
    JSONSerializer serializer = HTTPUtils.getJsonSerializerForJaxrx().withPrettyPrint(true);
    // Unknown fields in the info JSON are ignored rather than rejected. A new serializer is built
    // on every call.
    serializer.failOnUnknownElements(false);
    return serializer;
  }
}
