package cse.common.file;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

  private static final boolean IS_POSIX =
      FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

  private FileUtils() {

  }

  public static String getFileContent(String path) {
    if (!isFileExist(path)) {
      LOGGER.error("file {} does not exist or not in secure path", path);
      return "";
    }
    String strCanonicalPath = getFormatPath(path);
    StringBuffer sb = new StringBuffer("");
    if (!isFileExist(strCanonicalPath)) {
      LOGGER.error("file {} does not exist or not in secure path", strCanonicalPath);
      return sb.toString();
    }

    BufferedReader bf = null;
    InputStreamReader is = null;
    FileInputStream fis = null;
    LineIterator lineIter = null;
    try {
      File file = new File(strCanonicalPath);
      fis = new FileInputStream(file);
      is = new InputStreamReader(fis, StandardCharsets.UTF_8);
      bf = new BufferedReader(is);
      String line = null;
      lineIter = new LineIterator(bf);
      while (lineIter.hasNext()) {
        line = lineIter.nextLine();
        sb.append(line).append("\n");
      }
    } catch (IOException e) {
      LOGGER.error("read file {} catch an exception.", strCanonicalPath);
    } finally {
      if (null != lineIter) {
        closeStream(lineIter);
      }
      closeStream(bf, is, fis);
    }
    return sb.toString().trim();
  }

  public static int writeFileContent(String path, String content) {
    String strCanonicalPath = getFormatPath(path);
    OutputStreamWriter writer = null;
    OutputStream os = null;
    try {
      os = new FileOutputStream(strCanonicalPath);
      writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
      writer.write(content);
    } catch (IOException e) {
      LOGGER.error("Write file {} catch an exception.", strCanonicalPath);
      return -1;
    } finally {
      closeStream(writer, os);
    }
    return 0;
  }

  private static BasicFileAttributes getFileAttributes(String path) {
    String strCanonicalPath = getFormatPath(path);
    BasicFileAttributes attrs = null;
    try {
      File file = new File(strCanonicalPath);
      if (file.exists()) {
        attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
      }
    } catch (IOException e) {
      LOGGER.error("get attributes of path catch an exception.");
    }
    return attrs;
  }

  public static boolean isFileExist(String path) {
    BasicFileAttributes attrs = getFileAttributes(path);
    if (attrs != null && attrs.isRegularFile()) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isDirectoryExist(String path) {
    BasicFileAttributes attrs = getFileAttributes(path);
    if (attrs != null && attrs.isDirectory()) {
      return true;
    } else {
      return false;
    }
  }

  public static List<String> getSubFileNameList(String path, FileFilter filter) {
    List<String> fileNameList = new ArrayList<>();

    File file = new File(path);
    if (!file.isDirectory()) {
      LOGGER.warn("Path {} is not a vaild directory.", path);
      return fileNameList;
    }

    File[] subFileList = file.listFiles(filter);
    if (null == subFileList) {
      LOGGER.error("List files under {} failed.", path);
      return fileNameList;
    }
    for (File subFile : subFileList) {
      fileNameList.add(subFile.getName());
    }
    return fileNameList;
  }

  public static String getFormatPath(String path, String... pathnames) {

    StringBuffer sbuf = new StringBuffer(path);
    for (String pathname : pathnames) {
      sbuf.append(File.separator).append(pathname);
    }

    String newPath = sbuf.toString();
    try {
      return new File(newPath).getCanonicalPath();
    } catch (IOException e) {
      LOGGER.error("Get canonical path {} catch an exception.", newPath);
    }
    return "";
  }

  public static String getFormatPath(File file, String... pathnames) {
    return getFormatPath(file.getPath(), pathnames);
  }

  public static long getFileModifyTime(String path) {
    String strCanonicalPath = getFormatPath(path);
    if (!isFileExist(strCanonicalPath)) {
      LOGGER.error("file {} does not exist or not in secure path", strCanonicalPath);
      return 0;
    }
    return new File(path).lastModified();
  }

  /**
   * close stream
   *
   * @param streams
   */
  public static void closeStream(Closeable... streams) {
    for (Closeable stream : streams) {
      if (null != stream) {
        try {
          stream.close();
        } catch (IOException e) {
          LOGGER.error("close stream failed", stream);
        }
      }
    }
  }

  public static boolean createCertDir(String dir) {
    boolean isDirCreated = false;
    try {
      File filePath = new File(dir);
      boolean result;

      if (!filePath.exists()) {
        result = false;
        try {
          result = filePath.mkdirs();
        } catch (SecurityException e) {
          LOGGER.error("Exception throw while Making dir!!");
        }
        if (!result) {
          LOGGER.error("Make dir error!!");
          return isDirCreated;
        }
      }

      isDirCreated = true;

      if (IS_POSIX) {
        Path path = filePath.toPath();
        String permissons = "rwx------";
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permissons);
        FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);
        Files.setPosixFilePermissions(path, attr.value());
      }
    } catch (IOException | UnsupportedOperationException e) {
      LOGGER.error("createCertDir catch an exception!");
    }
    return isDirCreated;
  }

  public static boolean createFile(String dir, String fileName, String content) {

    return createFile(new File(dir, fileName), content);
  }

  public static boolean createFile(File file, String content) {
    if (file == null) {
      return false;
    }
    boolean isFileCreated = false;
    SeekableByteChannel sbc = null;
    try {
      if (!file.exists()) {
        file.createNewFile();
      }

      Path path = file.toPath();
      EnumSet<StandardOpenOption> openOptions =
          EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
              StandardOpenOption.TRUNCATE_EXISTING);
      if (IS_POSIX) {
        FileAttribute<Set<PosixFilePermission>> attr = getDefaultFileAttribute(file);
        sbc = Files.newByteChannel(path, openOptions, attr);
        ByteBuffer buff =
            ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
        sbc.write(buff);
        Files.setPosixFilePermissions(file.toPath(), attr.value());
      } else {
        sbc = Files.newByteChannel(path, openOptions);
        ByteBuffer buff =
            ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
        sbc.write(buff);
      }

      isFileCreated = true;
    } catch (IOException | UnsupportedOperationException e) {
      LOGGER.error("write file exception!");
    } finally {
      try {
        if (sbc != null) {
          sbc.close();
        }
      } catch (IOException e1) {
        LOGGER.error("close file exception!");
      }
    }
    return isFileCreated;
  }

  public static FileAttribute<Set<PosixFilePermission>> getDefaultFileAttribute(File file) {
    String permissons = "rw-------";
    Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permissons);
    FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);
    return attr;
  }

  /**
   * @param stream 文件输入流
   * @return
   * @description: 流转字符串
   */
  public static String inputStreamToString(InputStream stream) {
    StringBuffer sb = new StringBuffer("");
    InputStreamReader is = null;
    BufferedReader bf = null;
    LineIterator lineIter = null;
    try {
      if (stream != null) {
        is = new InputStreamReader(stream, "UTF-8");
        bf = new BufferedReader(is);
        String line = null;
        lineIter = new LineIterator(bf);
        while (lineIter.hasNext()) {
          line = lineIter.nextLine();
          sb.append(line);
        }
      }

    } catch (IOException e) {
      LOGGER.error("read file catch an exception.");
    } finally {
      if (null != lineIter) {
        closeStream(lineIter);
      }
      closeStream(bf, is, stream);
    }
    return sb.toString();
  }

  /**
   * @return
   * @description: 去除字符串中的所有空格
   */
  public static String trimAllWhitespace(String str) {
    if (str != null && str.length() > 0) {
      int len = str.length();
      StringBuilder sb = new StringBuilder(str.length());

      for (int i = 0; i < len; ++i) {
        char c = str.charAt(i);
        if (!Character.isWhitespace(c)) {
          sb.append(c);
        }
      }
      return sb.toString();
    }
    return str;
  }
}
