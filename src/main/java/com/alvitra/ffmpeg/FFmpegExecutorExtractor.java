/*
 * Finds the ffmpeg binary for the current OS among the classpath resources, copies it under the
 * node temporary directory, and gives its path to callers, caching that path in a static field. If
 * the plain resource is missing, a .zip next to it is copied and unpacked instead. Read and
 * execute permission is then set on the binary. Every method that touches the cache is
 * synchronized on the class, so concurrent first calls do not extract in parallel.
 */
package com.alvitra.ffmpeg;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.NodeTmpDirectory;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 *  Extract executable from jar to the node temporary directory
 */
public class FFmpegExecutorExtractor {
	/**
	 * Result of the last extraction; it is reused while the file still exists on disk.
	 */
	private static File ffmpegExecutableAbsolutePath = null;

	public static synchronized File extractExecutableAndGetAbsolutePath() {
		if (ffmpegExecutableAbsolutePath != null) {
			if (ffmpegExecutableAbsolutePath.exists()) {
				return ffmpegExecutableAbsolutePath;
			}
			Trace.logDebug(FFmpegExecutorExtractor.class,"Executable does not exist: {}",ffmpegExecutableAbsolutePath);
		}
		// On the first call, or when the cached file is gone, the whole extraction base directory
		// is wiped so stale copies, including an earlier unpacked zip, are removed before
		// extracting again.
		FileIOUtils.deleteFileDir(getPathForExtractBaseDirectory());
		ffmpegExecutableAbsolutePath = extractExecutableAndGetAbsolutePathInternal();
		return ffmpegExecutableAbsolutePath;
		
	}


	private static synchronized File extractExecutableAndGetAbsolutePathInternal() {
		String executablePathInJar = getExecutablePathInJar();
		Trace.logDebug(FFmpegExecutorExtractor.class,"Finding executable in jar and target folder {}",executablePathInJar);

		File executablePath = extractFileAndGetAbsolutePathInternal(executablePathInJar);
		if (executablePath == null) {
			// Fallback resource: the same path with .zip appended, for example
			// /ffmpeg/linux/amd64/ffmpeg.zip.
			String executableZipPathInJar = executablePathInJar + ".zip";
			Trace.logDebug(FFmpegExecutorExtractor.class,"Executable in jar and target folder, trying to find ZIP archive",executableZipPathInJar);
			File executableZipPath = extractFileAndGetAbsolutePathInternal(executableZipPathInJar);
			if (executableZipPath == null) {
				Trace.logDebug(FFmpegExecutorExtractor.class,"Executable or executable ZIP not found in jar and target folder",executableZipPathInJar);
			}
			else {
				Trace.logDebug(FFmpegExecutorExtractor.class,"Executable ZIP found in jar and target folder, extracting",executableZipPathInJar);
				String zipFilename = executableZipPath.getName();
				// Cuts the name at the first .zip, so ffmpeg.zip unpacks into a sibling directory
				// named ffmpeg and the binary is expected at ffmpeg/ffmpeg inside it.
				String zipFilenameTrimmed = zipFilename.substring(0,zipFilename.indexOf(".zip"));
				File executablePathDir = new File(executableZipPath.getParentFile(),zipFilenameTrimmed);
				FileIOUtils.deleteFileDir(executablePathDir);
				try {
					ZipUtils.extract(executableZipPath, executablePathDir);
				} catch (IOException e) {
					throw new FFmpegException("Failed to extract zipped ffmpeg");
				}
				executablePath = new File(executablePathDir, zipFilenameTrimmed);
			}
		}

		// Read and execute is set on all three permission entries; when neither resource was
		// found, null is returned unchanged.
		if (executablePath != null) {
			try {
				new LocalFileSystem().setPermissions(executablePath.getAbsolutePath(), new FilePermissions(
						FilePermissions.Permission.READ_EXECUTE, FilePermissions.Permission.READ_EXECUTE, FilePermissions.Permission.READ_EXECUTE));
			} catch (IOException e) {
				throw new FFmpegException("Failed to change permissions",e);
			}
		}
		return executablePath;
	}
	
	private static synchronized File extractFileAndGetAbsolutePathInternal(String path) {
		// A leading slash makes getResource resolve from the classpath root; null means the
		// resource is absent.
		URL url = FFmpegExecutorExtractor.class.getResource(path);
		if (url != null) {
			return extractFileFromJar(url);
		}
		Trace.logDebug(FFmpegExecutorExtractor.class,"Resource doesn't exist, path {}",path);
		return null;
	}

	private static File extractFileFromJar(URL fileURL) {
		try (final InputStream in = fileURL.openStream()) {
			// The file name is the last segment of the URL path, for example ffmpeg or ffmpeg.zip.
			String fileName = new File(fileURL.getFile()).getName();
			File extractDirectory = getPathForExtractTargetDirectory();
			extractDirectory.mkdirs();
			File extractedFile = new File(extractDirectory,fileName);
			if (extractedFile.exists()) {
				extractedFile.delete();
			}
			// If deleting the old copy failed, the file still exists, so it is returned as is
			// without copying.
			if (!extractedFile.exists()) {
				try (OutputStream out = new FileOutputStream(extractedFile)) {
					FileIOUtils.copy(in, out);
				}
				in.close();
			}
			return extractedFile;
		}
		catch(Exception x) {
			// Any failure, including opening the resource, is logged and rethrown as
			// FFmpegException.
			Trace.logException(FFmpegExecutorExtractor.class, x, true);
			throw new FFmpegException("Failed to extract ffmpeg from jar.",x);
		}
	}
	
	/**
	 * Maps the OS to a resource path, and throws for any OS other than Windows, macOS or Linux.
	 */
	private static String getExecutablePathInJar() {
		String path = "/ffmpeg";
		if (JVM.isWindowsOS()) {
			path += "/windows/x64/ffmpeg.exe";
		}
		else if (JVM.isMacOS()) {
			path += "/macos/ffmpeg";
		}
		else if (JVM.isLinuxOS()) {
			path += "/linux/amd64/ffmpeg";
		}
		else {
			throw new FFmpegException("FFMPEG: Unsupported OS");
		}
		return path;
	}

	private static File getPathForExtractBaseDirectory() {
		return new File(NodeTmpDirectory.getNodeTmpDiretoryFile(),".ffmpeg_extracted");
	}

	private static File getPathForExtractTargetDirectory() {
		// Mirrors the resource's folder under the base directory; on Linux this is <node
		// tmp>/.ffmpeg_extracted/ffmpeg/linux/amd64.
		return new File(getPathForExtractBaseDirectory(),new File(getExecutablePathInJar()).getParent());
	}
}
