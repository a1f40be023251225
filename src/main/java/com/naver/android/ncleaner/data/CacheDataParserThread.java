/*
 * Background thread that brings a local package database up to the server's data version. run
 * downloads the version XML, reads the first version element and then calls parseData for each
 * missing version in ascending order; parseData downloads that version's data XML and applies each
 * package entry as an insert or a delete inside one DAO transaction. Package names, directories,
 * language codes and display names all pass through StringCrypto.encrypt before lookup or storage,
 * so lookups match only values stored the same way. run assigns the DAO field before parseData
 * uses it.
 */
package com.naver.android.ncleaner.data;

import android.util.Log;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.util.StringCrypto;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheDataParserThread extends Thread {
	/**
	 * %s is filled with an empty string and %d with the version, so version 5 resolves to a path
	 * ending in cachedata/data/5.xml.
	 */
	private final String versionXML = "https://appdown.example/MobileCleaner/cachedata%s/version.xml";
	private final String dataXML = "https://appdown.example/MobileCleaner/cachedata%s/data/%d.xml";
	NCPKGSQLiteDAO mDataSource = null;
	
	private String getVersionXML()
	{
		return String.format(versionXML, "");
	}
	
	private String getDataXML(int version)
	{
		return String.format(dataXML, "", version);
	}
	
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch(ParserConfigurationException e)
		{
			// the parser does not support this feature
		}
		return factory;
	}
	
	/**
	 * Applies one data version; only a pass through every package entry reaches setVersion, so the
	 * stored version names the last file applied in full.
	 */
	public void parseData(int version)
	{
		try
		{
			NCPKGSQLiteDAO.refresh();
			URL url = new URL(getDataXML(version));
			InputStream inputStream = getInputStream(url);
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc;
			try
			{
				doc = db.parse(inputStream);
			}
			finally
			{
				// Closed in finally so the stream is released even when parsing throws.
				inputStream.close();
			}
			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("package");
			mDataSource.beginTransaction();
			int pkgid;
			for(int i = 0;i < nodeList.getLength();i++)
			{
				Node node = nodeList.item(i);
				// A package element without a method or pkg attribute makes getNamedItem return
				// null and throws here; the outer catch logs it and the version is not recorded.
				String method = node.getAttributes().getNamedItem("method").getNodeValue();
				String pkg = node.getAttributes().getNamedItem("pkg").getNodeValue();
				
				NodeList nl = node.getChildNodes();
				if(method.equals("insert"))
				{
					// -1 means no row exists for this package, so it is inserted and its id read
					// back.
					pkgid = mDataSource.getPackageId(StringCrypto.encrypt(pkg));
					
					if(pkgid == -1)
					{
						mDataSource.insertPackage(StringCrypto.encrypt(pkg));
						pkgid = mDataSource.getPackageId(StringCrypto.encrypt(pkg));
					}
					
					if(pkgid == -1)
					{
						Log.e(NCleaner.LOG_TAG, String.format("pkg %s insert failed", pkg));
						// Returning here leaves setTransactionSuccessful and setVersion uncalled,
						// while the finally block still ends the transaction.
						return;
					}
					// Only dir and name children are used; whitespace text nodes and other
					// elements match neither branch.
					for(int j = 0;j <nl.getLength();j++)
					{
						Node n = nl.item(j);
						if(n.getNodeName().equals("dir"))
						{
							String dir = n.getTextContent();
							if(pkg.equals("com.creativemobile.dragracingbe"))
							{
							}
							mDataSource.insertDir(StringCrypto.encrypt(dir), pkgid);
						}
						else if(n.getNodeName().equals("name"))
						{
							String name = n.getTextContent();
							String lang = n.getAttributes().getNamedItem("lang").getNodeValue();
							mDataSource.insertName(StringCrypto.encrypt(lang), StringCrypto.encrypt(name), pkgid);
						}
					}
				}
				else if(method.equals("delete"))
				{
					pkgid = mDataSource.getPackageId(StringCrypto.encrypt(pkg));
					if(pkgid == -1)
					{
						Log.e(NCleaner.LOG_TAG, "delete failed not exist pkg");
						return;
					}
					
					int dirCnt = 0;
					
					for(int j = 0;j <nl.getLength();j++)
					{
						Node n = nl.item(j);
						if(n.getNodeName().equals("dir"))
						{
							String dir = n.getTextContent();
							mDataSource.deleteDir(StringCrypto.encrypt(dir),pkgid);
							dirCnt ++;
						}
					}
					
					// no dir entries means the whole package is removed
					if(dirCnt == 0)
						mDataSource.deletePkg(StringCrypto.encrypt(pkg));
				}
			}
			// Marked successful before the version is stored, and both happen only after the last
			// entry.
			mDataSource.setTransactionSuccessful();
			mDataSource.setVersion(version);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(NCleaner.LOG_TAG, String.format("version %d xml parsing err", version));
		}
		finally
		{
			mDataSource.endTransaction();
		}
	}
	
	public void run()
	{
		try
		{
			URL vUrl = new URL(getVersionXML());
			int curVersion;
			int serverVersion;
			InputStream vInputStream = getInputStream(vUrl);
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc;
			try
			{
				doc = db.parse(vInputStream);
			}
			finally
			{
				vInputStream.close();
			}
			NodeList vNodeList = doc.getDocumentElement().getElementsByTagName("version");
			
			// With no version element or empty text the database is left untouched; a non-numeric
			// value throws in parseInt and is logged below.
			if(vNodeList.getLength() >= 1)
			{
				String strVersion = vNodeList.item(0).getTextContent();
				if(strVersion.isEmpty() == false)
				{
					serverVersion = Integer.parseInt(strVersion);
					mDataSource = NCPKGSQLiteDAO.getInstance();
					curVersion = mDataSource.getVersion();
					// For a stored version 3 and server version 5 this applies 4 and then 5; when
					// the stored version already equals or exceeds the server's, nothing runs.
					for(int version = curVersion;version<serverVersion;version++)
					{
						parseData(version + 1);
						// a version that failed is not stored, so the update stops and fetches it again next time
						if(mDataSource.getVersion() != version + 1)
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Network, parse and number errors end the thread after logging; a later run starts
			// again from the stored version.
			Log.e(NCleaner.LOG_TAG, "version xml parsing err");
		}
	}
	
	/**
	 * Opens a new HTTP connection on each call; any failure propagates to the caller's catch.
	 */
	public InputStream getInputStream(URL url) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		return conn.getInputStream();
	}
}
