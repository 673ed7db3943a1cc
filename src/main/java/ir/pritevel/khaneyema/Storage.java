/*
 * Gives static helpers for the app's files on Android. It copies the main database out to a backup
 * folder on external storage and back over the main database. It lists those backups, reads a
 * header number from them, and turns a Report into CSV text that writeToFile can save. The backup
 * folder comes from the same external root and BACKUP_FOLDER in backupDatabase and getAllDBFiles,
 * so files written by one are found by the other. No state is kept between calls.
 */
package ir.pritevel.khaneyema;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class Storage {
	/**
	 * Resolved under Environment.getDataDirectory() by getMainDatabaseFile, so the result is the
	 * data directory followed by this path.
	 */
	public final static String DATABASE_PATH = "/data/ir.pritevel.khaneyema/databases/khaneyema.db";
	public final static String APP_FOLDER = "Khaneye Ma";
	/**
	 * Nested under APP_FOLDER, so mkdirs in backupDatabase creates both folders when neither
	 * exists.
	 */
	public final static String BACKUP_FOLDER = APP_FOLDER + "/Backup";
	public final static String BACKUP_NAME = "khaneyema";

	/**
	 * Creates the app folder on demand; a failed mkdirs is ignored, so callers still receive the
	 * File even if the directory does not exist.
	 */
	public static File getMainExternalAppPath(Context context) {
		File ext = Environment.getExternalStorageDirectory();

		File path = new File(ext, APP_FOLDER);
		if (!path.exists())
			path.mkdirs();
		return path;
	}

	public static File getMainDatabaseFile() {
		File data = Environment.getDataDirectory();

		File dbFile = new File(data, DATABASE_PATH);
		return dbFile;
	}

	/**
	 * Takes the text after the last dot, lower-cased with Locale.US: "Backup.DB" gives "db", and a
	 * name with no dot gives "".
	 */
	public static String getFileExtension(File f) {
		String ext = "";
		String fileName = f.getName();
		int i = fileName.lastIndexOf('.');
		if (i != -1)
			ext =
					fileName.substring(i + 1).toLowerCase(Locale.US);

		return ext;
	}


	/**
	 * Copies main database file to sd card
	 *
	 * @return File instance of copied file
	 * @throws IOException
	 */
	public static File backupDatabase(String fileName) throws IOException {

		// The input stream is opened before the backup folder and output file exist, and it is
		// closed only in the finally block below.
		InputStream in = new FileInputStream(getMainDatabaseFile());

		// create directory
		File ext = Environment.getExternalStorageDirectory();

		File path = new File(ext, BACKUP_FOLDER);
		if (!path.exists())
			path.mkdirs();

		// create backup file

		PersianCalendar now = PersianCalendar.getNow();
		String timeStamp = String.valueOf(System.currentTimeMillis());

		// A default name is built only when the caller passes null; the last five digits of the
		// millisecond clock make repeated backups on the same day differ, e.g. a time ending in
		// 12345 gives "khaneyema_<year>-<month>-<day>_12345.db".
		if (fileName == null) {
			fileName = (BACKUP_NAME + "_"
					+ now.getYear() + "-" + now.getMonth() + "-" + now.getDayOfMonth()
					+ "_" + timeStamp.substring(timeStamp.length() - 5) + ".db");
		}

		File backup = new File(path, fileName);

		OutputStream out = null;
		try {
			out = new FileOutputStream(backup);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			if (out != null)
				out.close();
			in.close();
		}

		return backup;

	}

	/**
	 * @param file database file to restore
	 * @return true if restoring was sucessfull otherwise it is false
	 */
	public static boolean restoreDatabase(File file) {

		if (!file.exists())
			return false;
		InputStream in = null;
		OutputStream out = null;
		boolean success = true;
		try {

			in = new FileInputStream(file);
			out = new FileOutputStream(getMainDatabaseFile());

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					// Flush and close happen in finally, so a partly written database is still
					// closed after an error.
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (in != null)
					in.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		return success;
	}

	/**
	 * Lists files whose names end in ".db" in any letter case, and returns an empty array when the
	 * backup folder does not exist.
	 */
	public static File[] getAllDBFiles() throws IOException {
		List<File> files = new ArrayList<>();
		// create directory
		File ext = Environment.getExternalStorageDirectory();

		File filesPath = new File(ext, BACKUP_FOLDER);
		if (filesPath.exists()) {
			// get list of db files

			return filesPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {

					filename = filename.toLowerCase(Locale.US);

					return filename.endsWith(".db");
				}
			});
		} else
			return new File[0];
	}

	/**
	 * Writes the string with the platform default charset and replaces any existing content; it
	 * returns false after printing the stack trace if opening or writing fails.
	 */
	public static boolean writeToFile(String str, File file) {

		OutputStream data = null;
		try {
			data = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(data);

			out.write(str);
			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			if (data != null) {
				try {
					data.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * returns database version, -1 if file can't be read
	 */
	public static int getDatabseVersion(File file) {
		byte[] buffer = new byte[100];

		try {
			InputStream is = new FileInputStream(file);
			is.read(buffer);
			is.close();


		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		int version = 0xff & buffer[75]
				| (0xff & buffer[74]) << 8
				| (0xff & buffer[73]) << 16
				| (0xff & buffer[72]) << 24;

		return version;

	}


	/**
	 * Returns null when the report or its transaction list is null. Otherwise it builds a header
	 * row from string resources, then one CRLF-ended row per transaction.
	 */
	public static String getCSV(Context context, Report report) {
		Transaction transaction;
		if (report != null && report.transactions != null) {

			StringBuilder str = new StringBuilder();

			str.append(Utils.dq(context.getResources().getString(R.string.row))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.date))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.cat))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.sub_cat))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.account))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.expense))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.income))) //
					.append(",") //
					.append(Utils.dq(context.getResources().getString(R.string.descriptions))) //
					.append("\r\n");
			int rowNumber = 0;
			for (int i = 0, size = report.transactions.size(); i < size; i++) {
				transaction = report.transactions.get(i);
				// A transaction with id 0 stands for a group and is expanded from subTransactions
				// at the same index. For example, [A(id 5), B(id 0 with 2 subs)] gives rows
				// numbered 1, 2 and 3.
				if (transaction.getId() == 0) { // row made of sub transactions
					for (int j = 0, size2 = report.subTransactions.get(i).size(); j < size2; j++) {
						rowNumber++;
						appendTransaction(str, report.subTransactions.get(i).get(j), rowNumber);
					}
				} else {// simple transaction
					rowNumber++;
					appendTransaction(str, transaction, rowNumber);
				}


			}
			return str.toString();
		}
		return null;
	}

	/**
	 * When destAccountParentName is set, the category column holds that name and the sub-category
	 * column holds the category name; otherwise the category name goes first and the sub-category
	 * column is "-".
	 */
	private static void appendTransaction(StringBuilder str, final Transaction transaction, int rowNumber) {
		str.append(rowNumber) //
				.append(",") //
				.append(Utils.dq(transaction.getDate().toFullString())) //
				.append(",") //
				.append(Utils.dq(TextUtils.isEmpty(transaction.destAccountParentName)
						? transaction.getCategory().getName()
						: transaction.destAccountParentName)) //
				.append(",") //
				.append(Utils.dq(TextUtils.isEmpty(transaction.destAccountParentName)
						? "-" : transaction.getCategory().getName()));

		str.append(",") //
				.append(Utils.dq(transaction.getBank().getName())) //
				.append(",");
		// expense - income
		if (transaction.getType() == Transaction.TYPE_EXPENSE) {
			str.append(Utils.dq(transaction.getAmount().getTrimAmount())) //
					.append(",") //
					.append("0");

		} else if (transaction.getType() == Transaction.TYPE_INCOME) {
			str.append("0") //
					.append(",") //
					.append(Utils.dq(transaction.getAmount().getTrimAmount()));

		} else {
			str.append("0") //
					.append(",") //
					.append("0");
		}


		str.append(",") //
				.append(Utils.dq((transaction.getDescription() != null && !TextUtils.isEmpty(transaction
						.getDescription()) ? transaction.getDescription() : ""))) //
				.append("\r\n");

	}

	/**
	 * Lines are appended without their line breaks, so multi-line input comes back as one joined
	 * string; null is returned if reading throws.
	 */
	public static String read(InputStream inputStream) {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		String str;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));

			while ((str = reader.readLine()) != null) {
				builder.append(str);

			}
			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return null;
	}

	/**
	 * Returns the lines read before any IOException, so a failed read yields a shorter array
	 * rather than null.
	 */
	public static String[] readLines(InputStream inputStream) {
		BufferedReader reader = null;
		List<String> list = new ArrayList<>();
		String str;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((str = reader.readLine()) != null) {
				list.add(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return list.toArray(new String[list.size()]);
	}
}
