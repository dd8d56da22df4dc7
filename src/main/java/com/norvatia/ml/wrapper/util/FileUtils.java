/*
 * Wraps java.nio file operations used for the model folders and turns every IOException into an
 * MLException. An input path that does not exist is reported as BAD_REQUEST before any read, copy
 * or unzip starts. Every write first creates the missing parent folders, and the writers append
 * instead of replacing. zipFolder and unzipFolder pack and unpack whole folders, and unzipFolder
 * checks each entry name with getPathInFolder before anything is written for it.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    public static boolean isExist(String filePath) {
        // Utils.hasValue is checked first, so a rejected path never reaches the file system check.
        return Utils.hasValue(filePath) && new File(filePath).exists();
    }

    // an input file that is missing is a bad request
    private static Path getExistingPath(String filePath) throws MLException {
        if (!isExist(filePath)) {
            throw new MLException(StatusCode.BAD_REQUEST, "File not found: " + filePath, null);
        }
        return Paths.get(filePath);
    }

    // the path of the name inside the folder; a name that leads out of it is a bad request
    public static String getPathInFolder(String folderPath, String name) throws MLException {
        String filePath = folderPath + File.separator + name;
        // Both paths are made absolute and normalized, so ".." steps are resolved before the
        // check. For folder /ml/models/m1 and name ../outside.txt, the file resolves to
        // /ml/models/outside.txt, which is outside the folder, so the call throws. Path.startsWith
        // compares whole name elements, so /ml/models/m10/f is not taken as inside /ml/models/m1.
        // A name that resolves to the folder itself passes.
        if (!Paths.get(filePath).toAbsolutePath().normalize().startsWith(Paths.get(folderPath).toAbsolutePath().normalize())) {
            throw new MLException(StatusCode.BAD_REQUEST, "Path leads out of " + folderPath + ": " + name, null);
        }
        // The joined path is returned as built, not the normalized form used for the check.
        return filePath;
    }

    private static Path createParentFolders(String filePath) throws IOException {
        // The path is made absolute so that getParent is not null for a bare name such as "a.csv".
        // createDirectories does nothing when the folders already exist.
        Path path = Paths.get(filePath).toAbsolutePath();
        Files.createDirectories(path.getParent());
        return path;
    }

    public static List<String> convertFileToList(String filePath) throws MLException {
        try {
            // Files.readAllLines decodes UTF-8 and strips the line terminators.
            return Files.readAllLines(getExistingPath(filePath));
        } catch (IOException e) {
            // Read failures after the existence check use the constructor without a status code,
            // unlike the missing-file case.
            throw new MLException("Cannot read file: " + filePath, e);
        }
    }

    public static String convertFileToString(String filePath) throws MLException {
        try {
            return new String(Files.readAllBytes(getExistingPath(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MLException("Cannot read file: " + filePath, e);
        }
    }

    public static JSONObject convertFileToJson(String filePath) throws MLException {
        try {
            // An MLException from convertFileToString passes through unchanged. Only a
            // JSONException becomes BAD_REQUEST, and that includes a file whose top level is an
            // array.
            return new JSONObject(convertFileToString(filePath));
        } catch (JSONException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "File is not a JSON object: " + filePath, e);
        }
    }

    // one JSON object a file, in the order of the file names
    public static JSONArray getJSONArrayFromDir(String dirPath) throws MLException {
        JSONArray array = new JSONArray();
        // Only plain files are read, so subfolders are skipped.
        File[] files = getExistingPath(dirPath).toFile().listFiles(File::isFile);
        // File sorts by its path string, so "b10.json" comes before "b2.json".
        Arrays.sort(files);
        for (File file : files) {
            // A single file that is not a JSON object fails the whole call.
            array.put(convertFileToJson(file.getPath()));
        }
        return array;
    }

    // appends to an existing file
    public static void writeStringAsFile(String content, String filePath) throws MLException {
        try {
            // CREATE with APPEND means two calls concatenate their contents. A caller that wants
            // the file to hold only the new content must call deleteFile first.
            Files.write(createParentFolders(filePath), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new MLException("Cannot write file: " + filePath, e);
        }
    }

    // appends each line to an existing file
    public static void writeListAsFile(List<String> lines, String filePath) throws MLException {
        try {
            // Files.write puts a line separator after every line, including the last, and encodes
            // in UTF-8.
            Files.write(createParentFolders(filePath), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new MLException("Cannot write file: " + filePath, e);
        }
    }

    public static void copyFile(String sourcePath, String destinationPath) throws MLException {
        try {
            // REPLACE_EXISTING overwrites a destination that already exists instead of failing.
            Files.copy(getExistingPath(sourcePath), createParentFolders(destinationPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MLException("Cannot copy " + sourcePath + " to " + destinationPath, e);
        }
    }

    public static void deleteFile(String filePath) throws MLException {
        try {
            // A path that does not exist is not an error.
            Files.deleteIfExists(Paths.get(filePath));
        } catch (IOException e) {
            throw new MLException("Cannot delete file: " + filePath, e);
        }
    }

    public static void createFile(String filePath) throws MLException {
        try {
            Path path = createParentFolders(filePath);
            // The existence check avoids FileAlreadyExistsException, and an existing file keeps
            // its content.
            if (!Files.exists(path)) {
                Files.createFile(path);
            }
        } catch (IOException e) {
            throw new MLException("Cannot create file: " + filePath, e);
        }
    }

    // lineNumber counts from 1
    public static String readNthLine(String filePath, int lineNumber) throws MLException {
        try (Stream<String> lines = Files.lines(getExistingPath(filePath))) {
            // lineNumber must be at least 1: for 3, two lines are skipped and the third is
            // returned. The MLException from orElseThrow is not an IOException, so it leaves
            // through the catch unchanged. The try-with-resources closes the file.
            return lines.skip(lineNumber - 1L).findFirst().orElseThrow(() -> new MLException(StatusCode.BAD_REQUEST,
                    "File has less than " + lineNumber + " lines: " + filePath, null));
        } catch (IOException e) {
            throw new MLException("Cannot read file: " + filePath, e);
        }
    }

    // zips the files under the folder, named relative to it; a missing folder gives an empty zip
    public static void zipFolder(String folderPath, String zipPath) throws MLException {
        Path folder = Paths.get(folderPath);
        // The zip file is created, or truncated, before the folder is checked. Both streams are
        // closed in reverse order, so the zip's central directory is written last.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(createParentFolders(zipPath)));
                Stream<Path> files = isExist(folderPath) ? Files.walk(folder) : Stream.empty()) {
            // The method reference is cast to Iterable so that the body can throw IOException,
            // which a forEach lambda could not do. Files.walk also yields the folder itself, and
            // the filter drops it.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Zip entry names use '/' on every platform. For example, <folder>/data/data.csv
                // becomes "data/data.csv".
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                // Files.copy writes into the open entry without closing the zip stream.
                Files.copy(file, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new MLException("Cannot zip " + folderPath + " to " + zipPath, e);
        }
    }

    public static void unzipFolder(String zipPath, String folderPath) throws MLException {
        // A missing zip is reported as BAD_REQUEST.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(getExistingPath(zipPath)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each entry name is checked before anything is written for it, so an entry such
                // as "../outside.txt" throws, while entries already extracted stay on disk. For a
                // directory entry only its parent folders are created here.
                Path file = createParentFolders(getPathInFolder(folderPath, entry.getName()));
                if (!entry.isDirectory()) {
                    // Copying from a ZipInputStream reads only the current entry's bytes, up to
                    // its end.
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new MLException("Cannot unzip " + zipPath + " to " + folderPath, e);
        }
    }
}
