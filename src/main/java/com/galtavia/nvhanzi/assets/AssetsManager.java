/*
 * Keeps an installed copy of the APK's bundled assets in step with the app, using static state set
 * up by init. executeVerify starts a task that parses the installed manifest and checks its
 * version and each file's size. A failed check starts the delete task, which clears the asset
 * directory and then starts the copy task. The copy task reads the bundled manifest, copies each
 * listed asset and copies the manifest last. init must run before any execute call, and release
 * drops the tasks and parsed manifests afterwards.
 */
package com.galtavia.nvhanzi.assets;

import android.util.Log;
import android.util.Xml;

import com.galtavia.nvhanzi.WelcomeActivity;
import com.galtavia.nvhanzi.utils.JNIUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AssetsManager
{

	public static final String	TAG				= "AssetsManager";
	/**
	 * The manifest has the same name inside the bundled assets and at the root of the installed
	 * directory, and it lists the version, the file count and the files.
	 */
	protected static final String	VERIFY_XML_NAME	= "AndroidManifest.xml";
	protected static final String	ROOT_DIR_NAME	= "cqzy/GameAndroid";
	protected static final String	ASSETS_DIR_NAME	= "assets";
	protected static AssetsAsyncTask verifyTask;
	protected static AssetsAsyncTask deleteTask;
	protected static AssetsAsyncTask copyTask;
	protected static WelcomeActivity		mContext;
	/**
	 * Set by init; it stays null when the SD-card branch gets no card path, and isPathValid then
	 * stops executeVerify.
	 */
	protected static String		dirPath;
	protected static String		xmlPath;
	/**
	 * False by default and never changed in this class, so init takes the package-directory
	 * branch.
	 */
	protected static boolean	isInSDCard		= false;
	private static AssetsBean	verifyAssetsBean;
	private static AssetsBean	copyAssetsBean;

	private static void _copyFile(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 8 KB chunks until read returns -1; the caller opens and closes both streams.
		byte[] buffer = new byte[8 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	public static void copy(Progressable progress) throws Exception
	{
		// The progress total is the count declared in the bundled manifest, or the number of file
		// entries when no count was set.
		progress.init(copyAssetsBean.getFileSize());
		int i = 0;
		List<String> fileNames = copyAssetsBean.getListFileNames();
		for (String fileName : fileNames)
		{
			InputStream in = mContext.getAssets().open(fileName);
			File file = new File(dirPath + "/" + fileName);
			// Creates intermediate folders for names with subpaths: a name "img/a.png" needs
			// dirPath/img to exist.
			file.getParentFile().mkdirs();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			_copyFile(in, out);
			in.close();
			out.close();
			// Pre-increment, so the first copied file reports 1 and the last reports the list
			// size.
			progress.doAction(++i);
		}
	}

	public static void copyVerifyXml() throws Exception
	{
		InputStream in = mContext.getAssets().open(VERIFY_XML_NAME);
		// The manifest is copied after all assets. If a copy stops partway, the next verify finds
		// no manifest, fails, and starts delete and copy again.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dirPath + "/" + VERIFY_XML_NAME));
		_copyFile(in, out);
		in.close();
		out.close();
	}

	public static boolean delete(Progressable progress)
	{
		// exceptFile is null, so the manifest is deleted too; only files are removed, and
		// directories are kept.
		List<File> list = listFileRecursivelyWithoutSpecial(dirPath, null);
		progress.init(list.size());
		int i = 0;
		for (File file : list)
		{
			boolean result = file.delete();
			progress.doAction(++i);
			// Stops at the first file that cannot be deleted, and files already removed stay
			// removed.
			if (!result)
			{
				Log.d(TAG, "delete error -- " + file.getName());
				return false;
			}
		}
		return true;
	}

	public static void executeCopy()
	{
		// An AsyncTask can be executed only once, so each execute method here works once per init.
		copyTask.execute();
	}

	public static void executeDelete()
	{
		deleteTask.execute();
	}

	public static void executeSuccess(boolean isCopy)
	{
		// isCopy tells the welcome screen whether the assets were freshly copied (true) or only
		// verified (false).
		mContext.jumpToTheOne(isCopy);
	}

	public static void executeVerify()
	{
		// When init left no usable path, verification is skipped, so none of the three tasks
		// start.
		if (isPathValid())
		{
			verifyTask.execute();
		}
	}

	private static String getRootRelativePath(String rootPath, File file)
	{
		String path = file.getAbsolutePath();
		// Strips the root and the separator after it: root "/x/assets" and file
		// "/x/assets/img/a.png" give "img/a.png", the form the manifest names use.
		return path.substring(rootPath.length() + 1);
	}

	public static int getVerifySize()
	{
		return verifyAssetsBean.getFileSize();
	}

	public static void init(WelcomeActivity context)
	{
		mContext = context;
		verifyTask = new VerifyAssetsAsyncTask(context);
		deleteTask = new DeleteAssetsAsyncTask(context);
		copyTask = new CopyAssetsAsyncTask(context);
		Log.d(TAG, " new Task");
		if (isInSDCard)
		{
			String localPath = context.getSDCardPath();
			if (localPath != null)
			{
				dirPath = localPath + ROOT_DIR_NAME + "/" + ASSETS_DIR_NAME;
				xmlPath = dirPath + "/" + VERIFY_XML_NAME;
				Log.d(TAG, "dirPath-" + dirPath);
				Log.d(TAG, "xmlPath-" + xmlPath);
			}
		}
		else
		{
			Log.d(TAG, " /data/data/ ");
			String localPath = context.getPackagePath();
			// localPath is joined without a separator, so the path returned by getPackagePath must
			// end with one; the SD-card branch above relies on the same thing.
			dirPath = localPath + ASSETS_DIR_NAME;
			xmlPath = dirPath + "/" + VERIFY_XML_NAME;
			Log.d(TAG, "dirPath-" + dirPath);
			Log.d(TAG, "xmlPath-" + xmlPath);
		}

		if (dirPath != null)
		{
			Log.d(TAG, " dirPath/ ");
			// Creates the directory tree so that later listing, copying and writing have a place
			// to go.
			new File(dirPath).mkdirs();
			Log.d(TAG, " mkdirs ");
		}
	}

	public static void initPreCopy(String dirPath) throws Exception
	{
		copyAssetsBean = new AssetsBean();
		// Parses the manifest bundled in the APK, not the installed one.
		InputStream in = mContext.getAssets().open(VERIFY_XML_NAME);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(in, "utf-8");
		int eventType = xmlPullParser.getEventType();
		Log.d(TAG, "assets name -" + xmlPullParser.getName());
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					if ("assets".equals(xmlPullParser.getName()))
					{
						// Attributes are read by position, not by name: on the assets tag the
						// version comes first and the file count second, the order in which
						// reCreateVerifyXml writes them.
						String version = xmlPullParser.getAttributeValue(0);
						copyAssetsBean.setVersion(version);
						int fileCount = Integer.parseInt(xmlPullParser.getAttributeValue(1));
						copyAssetsBean.setFileSize(fileCount);

					}
					else if ("file".equals(xmlPullParser.getName()))
					{
						// Only the name is kept, because copying does not need sizes.
						String fileName = xmlPullParser.getAttributeValue(0);
						copyAssetsBean.addFile(fileName);
					}
					break;
				case XmlPullParser.END_TAG:

					break;
			}
			eventType = xmlPullParser.next();
		}
		in.close();
	}

	public static boolean isPathValid()
	{
		return (dirPath != null && dirPath.length() != 0) && (xmlPath != null && xmlPath.length() != 0);
	}

	private static List<File> listFileRecursivelyWithoutSpecial(String path, String exceptFile)
	{
		List<File> list = new ArrayList<File>();
		File dir = new File(path);
		// At every depth, entries whose names start with a dot and any entry named exceptFile are
		// skipped; directories are walked but not added to the list.
		for (File file : dir.listFiles())
		{
			if ('.' == file.getName().charAt(0))
				continue;
			if (file.getName().equals(exceptFile))
				continue;
			if (file.isDirectory())
			{
				list.addAll(listFileRecursivelyWithoutSpecial(file.getAbsolutePath(), exceptFile));
			}
			else
			{
				list.add(file);
			}
		}
		return list;
	}

	public static void parseVerifyXML() throws Exception
	{
		verifyAssetsBean = new AssetsBean();
		File file = new File(xmlPath);
		if (!file.exists())
		{
			// The thrown exception makes the verify task report a failed check, which leads to a
			// fresh delete and copy.
			throw new Exception("verify xml is not exists");
		}
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		FileReader in = new FileReader(file);
		try
		{
			xmlPullParser.setInput(in);
			int eventType = xmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						if ("assets".equals(xmlPullParser.getName()))
						{
							String version = xmlPullParser.getAttributeValue(0);
							verifyAssetsBean.setVersion(version);
							int fileCount = Integer.parseInt(xmlPullParser.getAttributeValue(1));
							verifyAssetsBean.setFileSize(fileCount);

						}
						else if ("file".equals(xmlPullParser.getName()))
						{
							String fileName = xmlPullParser.getAttributeValue(0);
							// File tags use the same positional layout: the name first, then the
							// size in bytes.
							Long fileSize = Long.valueOf(xmlPullParser.getAttributeValue(1));
							verifyAssetsBean.addFile(fileName, fileSize);
						}
						break;
					case XmlPullParser.END_TAG:

						break;
				}
				eventType = xmlPullParser.next();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Rebuilds the installed manifest from the files now on disk. Each file is written with its
	 * root-relative path and length, under the version passed in.
	 */
	public static void reCreateVerifyXml(String version)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(xmlPath);
			List<File> list = listFileRecursivelyWithoutSpecial(dirPath, VERIFY_XML_NAME);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "utf-8");
			serializer.startDocument("utf-8", true);
			serializer.startTag("", "assets");
			serializer.attribute("", "version", version);
			// file_size is the number of files, not counting the manifest itself.
			serializer.attribute("", "file_size", list.size() + "");
			for (File file : list)
			{
				serializer.startTag("", "file");
				serializer.attribute("", "name", getRootRelativePath(dirPath, file));
				serializer.attribute("", "size", file.length() + "");
				serializer.endTag("", "file");
			}
			serializer.endTag("", "assets");
			serializer.endDocument();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	public static void release()
	{
		verifyTask = null;
		deleteTask = null;
		copyTask = null;
		verifyAssetsBean = null;
		copyAssetsBean = null;
	}
	
	public static void resetVersion()
	{
		// copyAssetsBean is set only by initPreCopy, so this call must come after a copy has read
		// the bundled manifest.
		JNIUtil.resetVersionInCCUserDefaultNative(copyAssetsBean.getVersion());
	}

	public static boolean verify(Progressable progress)
	{

		// When the version check fails, the method returns false without looking at any files.
		if (verifyVersion(mContext.getAppVersion(), verifyAssetsBean.getVersion()))
		{
			List<File> list = listFileRecursivelyWithoutSpecial(dirPath, VERIFY_XML_NAME);
			// If the number of files differs from the declared count, the check fails without
			// reporting progress. Otherwise each file's relative path and length must match a
			// manifest entry.
			if (list.size() == verifyAssetsBean.getFileSize())
			{
				progress.init(verifyAssetsBean.getFileSize());
				int i = 0;
				for (File file : list)
				{
					String path = getRootRelativePath(dirPath, file);
					Long size = file.length();
					if (!verifyAssetsBean.compareFile(path, size))
					{
						Log.d(TAG, "verify false - name = " + path);
						return false;
					}
					progress.doAction(++i);
				}
				return true;
			}
		}
		else
		{
			Log.d(TAG, "version check false,then copy assets! ---apkVersion="+mContext.getAppVersion()+"; verifyXmlVersion="+verifyAssetsBean.getVersion());
		}
		return false;
	}

	/**
	 * Every APK part must not exceed the matching installed part. APK "1.2.0" against installed
	 * "1.3.0" passes, while "1.2.1" against "1.2.0" fails at the third part. Part counts that
	 * differ fail, and an empty APK version always passes.
	 */
	private static boolean verifyVersion(String packVersion, String fileVersion)
	{
		if (packVersion == null || packVersion.length() == 0)
		{
			return true;
		}
		if (fileVersion == null || fileVersion.length() == 0)
		{
			return false;
		}
		String[] packv = packVersion.split("\\.");
		String[] filev = fileVersion.split("\\.");
		if (packv.length != filev.length)
		{
			return false;
		}
		for (int i = 0; i < filev.length; i++)
		{
			if (Integer.parseInt(packv[i]) > Integer.parseInt(filev[i]))
			{
				return false;
			}
		}
		return true;
	}

}
