/*
 * Extends the rolling file appender so that, on a POSIX file system, the active log file is set to
 * owner read/write (600) after start and after each rollover reopens it. After each rollover, a
 * single-thread scheduler runs a task one second later. That task makes matching archive files in
 * the active file's directory owner read-only. stop shuts the scheduler down, and start replaces
 * it if it is shut down.
 */
package ch.qos.logback.core.rolling;

import ch.qos.logback.core.rolling.helper.CompressionMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * LogFileAppender解决日志滚动时文件的属性修改，也可使用RollingFileAppender配日志滚动的事件监听器
 *1）修改被滚动的日志文件的权限
 *2）修改压缩的archivefile日志权限
 */
public class LogFileAppender<E> extends RollingFileAppender<E>{
	private static final boolean IS_POSIX = FileSystems.getDefault()
	.supportedFileAttributeViews().contains("posix");
	private static final int DELAY_TIME = 1000;
	/**
	 * A shut-down executor rejects new schedule calls, so start replaces it with a new one after a
	 * stop.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	@Override
	public void start(){
		if (executor.isShutdown()) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		super.start();
		try {
			// Runs after super.start() so the file it targets has already been opened; a failure
			// only records an error and the appender stays started.
			chmodLogFile("rw-------");
		} catch (Exception e) {
			addError("change roller log files mode to 600 failed.");
		}
		
	}

	@Override
	public void stop(){
		super.stop();
		executor.shutdown();
	}
	
	/**
	 * Implemented by delegating most of the rollover work to a rolling policy.
	 */
	@Override
	public void rollover(){
		lock.lock();
		try {
			// Note: This method needs exclusive access while it closes and then
			// re-opens the target file.
			//
			// make sure to close the hereto active log file!
			closeOutputStream();
			attemptRollover();
			attemptOpenFile();
			// 重新创建的日志文件也改为600
			try {
				// The reopened file starts with default permissions, so the 600 mode has to be
				// reapplied after every reopen.
				chmodLogFile("rw-------");
			} catch (Exception e) {
				addError("change roller log files mode to 600 failed.");
			}
			// Scheduled rather than called directly, so it runs one second later on the scheduler
			// thread, after the lock is released.
			executor.schedule(()->{
				chmodArchiveLogFile("r--------");		
			},DELAY_TIME,TimeUnit.MILLISECONDS);
		} finally {
			lock.unlock();
		}
		
	}
	
	private void chmodArchiveLogFile(String permissionFormat){
		File file = currentlyActiveFile;
		
		// With compression NONE nothing changes; otherwise the suffix is the mode name lowercased
		// in the default locale, e.g. GZ gives "gz", and every file in the directory ending with
		// it is matched.
		if(rollingPolicy.getCompressionMode() != CompressionMode.NONE){
			File[] files = file.getAbsoluteFile().getParentFile().listFiles((dir,name) -> {
				if(name.endsWith(rollingPolicy.getCompressionMode().name().toLowerCase(Locale.getDefault()))){
					return true;
				}
				return false;
			});
			
			if(files != null && IS_POSIX){
				for(File archivefile : files){
					try {
						Set<PosixFilePermission> perms = PosixFilePermissions
								.fromString(permissionFormat);
						Files.setPosixFilePermissions(archivefile.toPath(), perms);
					} catch (Exception e) {
						addError("change roller log files mode to 400 failed.");
					}
				}
			}
		}
	}
	
	/**
	 * 修改日志文件的权限属性，文件重新创建后，属性也会重置，需要手动修改权限属性
	 * 压缩后的归档文件由 chmodArchiveLogFile 修改
	 */
	private void chmodLogFile(String permissionFormat) throws Exception{
		File file = currentlyActiveFile;
		
		if(file != null && file.exists() && IS_POSIX){
			Set<PosixFilePermission> perms = PosixFilePermissions
					.fromString(permissionFormat);
			Files.setPosixFilePermissions(file.toPath(), perms);
		}

	}
	
	private void attemptRollover() {
		try {
			rollingPolicy.rollover();
		} catch (RolloverFailure rf) {
			addWarn("RolloverFailure occurred. Deferring roll-over.");
			// we failed to roll-over, let us not truncate and risk data loss
			append = true;
		}
	}
	
	private void attemptOpenFile() {
		try {
			// update the currentlyActiveFile
			currentlyActiveFile = new File(rollingPolicy.getActiveFileName());
			openFile(rollingPolicy.getActiveFileName());
		} catch (IOException e) {
			addError("setFile(" + fileName + ", false) call failed.", e);
		}
	}
	
}
