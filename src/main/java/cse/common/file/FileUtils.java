/*
 * Static helpers for reading and writing UTF-8 text files, testing whether a path is a regular
 * file or a directory, and canonicalizing paths. They also create owner-only certificate
 * directories and files. Existence checks go through getFileAttributes, which canonicalizes the
 * path and reads its attributes without following links. Failures are logged and turned into
 * return values (empty string, -1, 0L, false, empty list, null) instead of exceptions. Permission
 * changes run only when the default file system supports the posix view, as recorded in IS_POSIX.
 */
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

/**
 * 
 * 文件工具类
 *
 */
public final class FileUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
	private static final boolean IS_POSIX = FileSystems.getDefault()
			.supportedFileAttributeViews().contains("posix");

	private FileUtils() {

	}

	/**
	 * 根据文件路径，读取文件的内容
	 */
	public static String getFileContent(String path) {
		if (!isFileExist(path)) {
			LOGGER.error("file {} does not exist or not in secure path", path);
			return "";
		}
		// getCanonicalPath resolves ".", ".." and symlinks, so the file is opened at its resolved
		// location; a failure yields "", which the next check rejects.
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
			is = new InputStreamReader(fis, "UTF-8");
			bf = new BufferedReader(is);

			String line = null;
			lineIter = new LineIterator(bf);
			while (lineIter.hasNext()) {
				line = lineIter.nextLine();
				// Each line gets a trailing "\n" and the final trim drops outer whitespace, so
				// "a\nb\n\n" returns "a\nb"; after a read error, the lines read so far are still
				// returned.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			LOGGER.error("read file {} catch an exception.", strCanonicalPath);
		} finally {
		    if (null != lineIter) {
		        closeStream(lineIter);
		    }
			// Closing the iterator closes its reader; closing an already-closed Closeable has no
			// effect, so the later closes are harmless.
			closeStream(bf, is, fis);
		}

		return sb.toString().trim();
	}

	/**
	 * 
	 * 将内容以UTF-8写入文件，成功返回0，失败返回-1
	 */
	public static int writeFileContent(String path, String content) {
		// There is no existence check here; FileOutputStream creates or truncates the file, and if
		// canonicalization gave "" the open throws and -1 is returned.
		String strCanonicalPath = getFormatPath(path);
		OutputStreamWriter writer = null;
		OutputStream os = null;
		try {
			os = new FileOutputStream(strCanonicalPath);
			writer = new OutputStreamWriter(os, "UTF-8");
			writer.write(content);
		} catch (IOException e) {
			LOGGER.error("Write file {} catch an exception.", strCanonicalPath);
			return -1;
		} finally {
			// writer is closed before os, so its encoder buffer is flushed into os before os
			// itself is closed.
			closeStream(writer, os);
		}
		return 0;
	}

	/**
	 * 根据文件路径，获取文件的元数据信息
	 */
	private static BasicFileAttributes getFileAttributes(String path) {
		String strCanonicalPath = getFormatPath(path);
		BasicFileAttributes attrs = null;
		try {
			File file = new File(strCanonicalPath);
			if (file.exists()) {
				// Returns null for a missing file or a read error, and both callers treat null as
				// false.
				attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class,
						LinkOption.NOFOLLOW_LINKS);
			}
		} catch (IOException e) {
			LOGGER.error("get attributes of path catch an exception.");
		}

		return attrs;
	}

	/**
	 * 判断是否是文件
	 */
	public static boolean isFileExist(String path) {
		BasicFileAttributes attrs = getFileAttributes(path);
		if (attrs != null && attrs.isRegularFile()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是目录
	 */
	public static boolean isDirectoryExist(String path) {
		BasicFileAttributes attrs = getFileAttributes(path);
		if (attrs != null && attrs.isDirectory()) {
			return true;
		}
		return false;
	}

	public static List<String> getSubFileNameList(String path, FileFilter filter) {
		List<String> fileNameList = new ArrayList<String>();

		File file = new File(path);
		// A null filter lists every entry; only bare names are collected, in the order listFiles
		// returns them.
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



	/**
	 * 根据文件及文件名，获取文件的真实绝对路径
	 */
	public static String getFormatPath(String path, String... pathnames) {
		// Each extra name is joined with the platform separator, e.g. ("/a", "b", "c") becomes
		// "/a/b/c" before canonicalization; an IOException yields "".
		StringBuffer sbuf = new StringBuffer(path);
		for (String pathname : pathnames) {
			sbuf.append(File.separator).append(pathname);
		}
		String newPath = sbuf.toString();

		try {
			return new File(newPath).getCanonicalPath();
		} catch (IOException e) {
			LOGGER.error("Get canonical path {} catch an exception.", newPath);
			return "";
		}
	}

	/**
	 * 根据文件及文件名，获取文件的的真实路径
	 */
	public static String getFormatPath(File file, String... pathnames) {
		return getFormatPath(file.getPath(), pathnames);
	}

	/**
	 * 获取文件的最后修改时间
	 */
	public static long getFileModifyTime(String path) {
		String strCanonicalPath = getFormatPath(path);
		if (!isFileExist(strCanonicalPath)) {
			LOGGER.error("file {} does not exist or not in secure path", strCanonicalPath);
			// File.lastModified also reports 0L for a missing file, so callers cannot tell the two
			// cases apart from this value.
			return 0L;
		}

		return new File(path).lastModified();
	}

	/**
	 * 关闭多个IO 流
	 */
	public static void closeStream(Closeable... streams) {
		// Closes in argument order and keeps going after a failed close; null entries are skipped.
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


    //begin 以下为证书文件的创建代码	
	
	/**
	 * 创建证书文件的目录，设置权限为0700
	 * @param dir 目录
	 * @return 目录存在或创建成功返回true
	 */
	public static boolean createCertDir(String dir) {
		boolean isDirCreated = false;
		try {
			File filePath = new File(dir);
			// An existing path, of any type, skips creation and goes straight to the mode change.
			if (!filePath.exists()) {
				// 创建文件夹
				boolean result = false;
				try {
					result = filePath.mkdirs();

				} catch (SecurityException e) {
					LOGGER.error("Exception throw while Making dir!!");
				}
				// A false return from mkdirs and a caught SecurityException both leave result
				// false, so both end with false.
				if (!result) {
					LOGGER.error("Make dir error!!");
					return isDirCreated;
				}
			}
			// Set before the chmod, so a failure in setPosixFilePermissions is logged but true is
			// still returned.
			isDirCreated = true;
			if (IS_POSIX) {
				Path path = filePath.toPath();
				 // Set the directory's POSIX permissions
			    final String permissions = "rwx------";
				Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permissions);

				FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);

				Files.setPosixFilePermissions(path, attr.value());
			}

		} catch (IOException | UnsupportedOperationException e) {
			LOGGER.error("createCertDir catch an exception!");
		}
		return isDirCreated;
	}

	/**
	 * 功能描述:创建文件,并赋予权限600，用于保存敏感信息
	 *
	 * @param dir 文件所在目录
	 * @param fileName 文件名
	 * @param content  写入文件的内容
	 * @return true创建文件成功，false失败
	 */
	public static boolean createFile(String dir, String fileName, String content) {
		return createFile(new File(dir, fileName), content);
	}

	/**
	 * 功能描述:创建文件,并赋予权限600，用于保存敏感信息
	 *
	 * @param file 被创建的文件
	 * @param content  写入文件的内容
	 * @return true创建文件成功，false失败
	 */
	public static boolean createFile(File file, String content) {
		if (file == null) {
			return false;
		}
		boolean isFileCreated = false;
		SeekableByteChannel sbc = null;

		try {
			if (!file.exists()) {
				// The file is created with default permissions, and its boolean result is ignored;
				// the explicit permission change below narrows the mode to 600 before any content
				// is written.
				file.createNewFile();
			}

			Path path = file.toPath();
			EnumSet<StandardOpenOption> openOptions = EnumSet.of(StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
			if (IS_POSIX) {
				FileAttribute<Set<PosixFilePermission>> attr = getDefaultFileAttribute(file);
				// The attribute only applies if the channel itself creates the file, which it does
				// not when the file already exists, hence the explicit permission change next.
				sbc = Files.newByteChannel(path, openOptions, attr);
				// 已存在或刚以默认权限创建的文件，先改为600再写入内容
				Files.setPosixFilePermissions(file.toPath(), attr.value());

				ByteBuffer buff = ByteBuffer
						.wrap(content.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();

				sbc.write(buff);
			} else {
				sbc = Files.newByteChannel(path, openOptions);
				ByteBuffer buff = ByteBuffer
						.wrap(content.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
				sbc.write(buff);
			}

			// true means the open, the permission change and the write all ran without exception;
			// UnsupportedOperationException covers file systems that reject the posix attribute.
			isFileCreated = true;

		} catch (IOException | UnsupportedOperationException e) {
			LOGGER.error("write file exception!");

		} finally {
			try {
				if (sbc != null) {
					sbc.close();
				}
			} catch (IOException e) {
				LOGGER.error("close file exception!");
			}
		}

		return isFileCreated;
	}

	/**
	 * 获取缺省的创建文件的属性，POSIX 是0600
	 */
	public static FileAttribute<Set<PosixFilePermission>> getDefaultFileAttribute(File file) {

		// Build the POSIX file attribute
	    final String permissions = "rw-------";
		// fromString parses the nine-character rwx form, here owner read and write only (0600).
		Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permissions);

		return PosixFilePermissions.asFileAttribute(perms);
	}
	
	//end 证书文件的创建代码

	/**
	 * 以UTF-8读取输入流的全部内容，各行直接拼接（不保留换行符）
	 */
	public static String inputStreamToString(InputStream stream) {
		StringBuffer sb = new StringBuffer("");
		InputStreamReader is = null;
		BufferedReader bf = null;
		LineIterator lineIter = null;
		try {
			if(stream!=null){
				is = new InputStreamReader(stream, "UTF-8");
				bf = new BufferedReader(is);

				String line = null;
				lineIter = new LineIterator(bf);
				while (lineIter.hasNext()) {
					line = lineIter.nextLine();
					// Lines are joined with no separator, e.g. "a\nb" becomes "ab"; a null stream
					// gives "", and a non-null one is closed in finally.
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
	 *<p>剔除指定字符串内所有的空白符</p>
	 * 
	 * @param str 待处理的字符串
	 * @return 剔除空白符后的字符串
	 */
	public static String trimAllWhitespace(String str) {
		// null and "" come back unchanged; otherwise every char for which Character.isWhitespace
		// is true is dropped, e.g. " a b\t" gives "ab", while the non-breaking space is kept.
		if (str == null || str.length() <= 0) {
			return str;
		}
		int len = str.length();
		StringBuilder sb = new StringBuilder(str.length());

		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
