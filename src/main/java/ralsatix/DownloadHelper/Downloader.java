package ralsatix.DownloadHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**<p>
 * Downloader class to maintain downloads also using cookies and handling timeout or connection reset<br>
 * Dependency - ListCookieHandler<br><br>
 * Method Summary<br>
 * downloadPage(URL,String,String,int,int)<br>
 * 		 download page and return as an array of lines<br>
 * downloadFile(URL,String,String,String,int,int)<br>
 * 		 download the file<br>
 * sendPOST(URL,String,String,String,int,int)<br>
 * 		 send post and return result in array of lines<br>
 * sendFileUsingPOST(URL,TreeMap,File,String,String,int,int)<br>
 * 		 send post request including file to upload as multipart<br>
 * disableHTTPSCertificateValidation()<br>
 * 		 certificates for https are checked against the platform's default trust store<br>
 */
public class Downloader
{

/**
 * install cookie manager allowing to track cookies and hand them back to any new connection<br>
 */
public static void installCookieManager() {
	// The handler is set for the whole JVM, so every URLConnection opened afterward, from any
	// class, sends and stores cookies through it.
	CookieHandler.setDefault(new ListCookieHandler());
}

/**
 * download the given url as array of lines<br>
 * if read timeout occurs and retries != 0 then try again<br>
 * 
 * @param url address to download<br>
 * @param referer referer or null to blank<br>
 * @param user_agent user agent, null means default Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54, "" means none<br>
 * @param timeout time out in milliseconds if 0 time out never<br>
 * @param retries number of retries after a SocketTimeoutException, SocketException or gateway timeout, negative means unlimited<br>
 * @return array of lines or null if no retries are left<br>
 * @throws FileNotFoundException 
 * @throws IOException 
 */
public static ArrayList<String> downloadPage(URL url,String referer,String user_agent,int timeout,int retries) throws FileNotFoundException, IOException {
	String converted_url_address="";
	
	// The URL is split on "/" and each segment is encoded with URLEncoder on its own. The slashes
	// are then put back, so the path structure is kept.
	for (String path: url.toString().split("/")) {
		// do not encode http:// part
		if (path.equals("http:")||
			path.equals("https:")) {
			converted_url_address+=path+"/";
			continue;
		}
		path=URLEncoder.encode(path,"UTF-8");
		
		// URLEncoder escapes query separators too. They are restored so that query strings like
		// "a=1&b=2" still reach the server as parameters.
		path=path.replace("%3F","?"); // do not escape ?, =, &, :
		path=path.replace("%3D","=");
		path=path.replace("%26","&");
		path=path.replace("%3A",":");
		path=path.replace("+","%20"); // URLEncoder gives + for a space, a path needs %20
		
		// removes double escaping of escaped unicode chars
		int res_idx=0;
		// Each "%25" that is followed by four hex digits is collapsed back to a single "%". For
		// example, "%25u00e4" becomes "%u00e4", so a %uXXXX escape that was already in the input
		// survives encoding.
		while ((res_idx=path.indexOf("%25",res_idx))!=-1&&
			   path.length()-res_idx>=5) {
			try {
				// This parse only tests the digits. Its value is discarded, and a
				// NumberFormatException just leaves that "%25" as it is.
				Integer.parseInt(path.substring(res_idx+1,res_idx+5),16); // test if hexadecimal
				path=path.substring(0,res_idx+1)+path.substring(res_idx+3);
			}
			catch (NumberFormatException nfe) {}
			res_idx++;
		}
		converted_url_address+=path+"/";
	}
	// The loop appends "/" after every segment, so the last one is dropped again unless the input
	// URL itself ended in "/".
	if (!url.toString().substring(url.toString().length()-1).equals("/"))
		converted_url_address=converted_url_address.substring(0,converted_url_address.length()-1);
	
	URL conv_url=new URL(converted_url_address);
	System.out.println(getTimestamp()+"Downloading page "+conv_url.toString());
	ArrayList<String> page_lines=new ArrayList<String>();	
	URLConnection con=conv_url.openConnection();
	if (user_agent==null)
		con.setRequestProperty("User-Agent","Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54");
	else if (user_agent.length()!=0)
		con.setRequestProperty("User-Agent",user_agent);
	
	con.setReadTimeout(timeout);
	
	if (referer!=null) {
		con.setRequestProperty("Referer",referer);		
	}
	else
		con.setRequestProperty("Referer","");
	
	BufferedReader in=null;
	try {
		con.connect();
		in=new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF8"));
		String page_line="";
		while ((page_line=in.readLine())!=null)
			page_lines.add(page_line);
	}
	catch (SocketTimeoutException ste) {
		System.err.print(getTimestamp()+ste.getLocalizedMessage());
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			// A negative retries value is passed on as -1, so it retries without limit. A positive
			// value counts down until 0, where null is returned.
			if (retries<0) page_lines=downloadPage(conv_url,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=downloadPage(conv_url,referer,user_agent,timeout,retries-1);
		}
		else {
			System.out.println();
			page_lines=null;
		}
	}
	catch (SocketException se) {
		System.err.print(getTimestamp()+se.getLocalizedMessage());
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=downloadPage(conv_url,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=downloadPage(conv_url,referer,user_agent,timeout,retries-1);
		}
		else {
			System.out.println();
			page_lines=null;
		}
	}
	catch (IOException ioe) {
		// if it is a gateway time out and !=0 retries then try again
		if (ioe.getMessage().indexOf("Server returned HTTP response code: 504")==-1)
			throw ioe;
		System.err.print(getTimestamp()+ioe.getLocalizedMessage());
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=downloadPage(conv_url,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=downloadPage(conv_url,referer,user_agent,timeout,retries-1);
		}
		else {
			System.out.println();
			page_lines=null;
		}
	}
	finally {
		// The reader is closed on every path. It stays null when connect or getInputStream failed,
		// so the check avoids a NullPointerException.
		if (in!=null) in.close();
	}
	
	return page_lines;
}
	
/**
 * download the given url, url should be an URL not yet converted to any url safe representation<br>
 * 
 * @param url remote url to download<br>
 * @param file download destination<br>
 * @param referer null means blank<br>
 * @param user_agent Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54<br>
 * @param timeout time out in milliseconds if 0 time out means never<br>
 * @param retries if timeout and retries is not 0 try again<br>
 * @return name of the downloaded file<br>
 * @throws FileNotFoundException 
 * @throws IOException 
 */
public static String downloadFile(URL url,String file,String referer,String user_agent,int timeout,int retries) throws FileNotFoundException, IOException {
	// convert address to utf8 url

	String converted_url_address="";
	for (String path: url.toString().split("/")) {
		// do not encode http:// part
		if (path.equals("http:")||
			path.equals("https:")) {
			converted_url_address+=path+"/";
			continue;
		}
		path=URLEncoder.encode(path,"UTF-8");
		
		path=path.replace("%3F","?"); // do not escape ?, =, &, :
		path=path.replace("%3D","=");
		path=path.replace("%26","&");
		path=path.replace("%3A",":");
		path=path.replace("+","%20"); // URLEncoder gives + for a space, a path needs %20
		
		// removes double escaping of escaped unicode chars
		int res_idx=0;
		while ((res_idx=path.indexOf("%25",res_idx))!=-1&&
			   path.length()-res_idx>=5) {
			try {
				Integer.parseInt(path.substring(res_idx+1,res_idx+5),16); // test if hexadecimal
				path=path.substring(0,res_idx+1)+path.substring(res_idx+3);
			}
			catch (NumberFormatException nfe) {}
			res_idx++;
		}
		converted_url_address+=path+"/";
	}
	if (!url.toString().substring(url.toString().length()-1).equals("/"))
		converted_url_address=converted_url_address.substring(0,converted_url_address.length()-1);
	
	URL conv_url=new URL(converted_url_address);
	System.out.println(getTimestamp()+"Downloading file "+conv_url.toString());
	// The path keeps its trailing separator, so path+filename rebuilds the full name. If there is
	// no separator, lastIndexOf gives -1 and path is empty.
	String path=file.substring(0,file.lastIndexOf(File.separator)+1);
	String filename=file.substring(file.lastIndexOf(File.separator)+1);
	// convert %xx codes to the characters they stand for
	int percentage_index=0;
	// Every "%" in the file name must be followed by two hex digits. Otherwise parseInt throws
	// NumberFormatException, or substring throws StringIndexOutOfBoundsException near the end.
	// Example: "a%20b" becomes "a b".
	while ((percentage_index=filename.indexOf("%",percentage_index))!=-1) {
		char c=(char)Integer.parseInt(filename.substring(percentage_index+1,percentage_index+3),16);
		filename=filename.substring(0,percentage_index)+c+filename.substring(percentage_index+3);
		percentage_index++; // continue after the converted character
	}
	// some characters are not allowed in filenames, they will get converted to _
	for (String sc:new String[]{":","?","\"","<",">","*","|"}) {
		int sc_idx=0;
		while ((sc_idx=filename.indexOf(sc,sc_idx))!=-1) {
			filename=filename.substring(0,sc_idx)+"_"+filename.substring(sc_idx+1);
		}
	}
	String converted_file_path=path+filename;
	// The output file is created or truncated before the connection is opened, so a failed
	// download can leave an empty or partial file behind.
	OutputStream out=new BufferedOutputStream(new FileOutputStream(converted_file_path));	
	URLConnection con=conv_url.openConnection();
	if (user_agent==null)
		con.setRequestProperty("User-Agent","Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54");
	else if (user_agent.length()!=0)
		con.setRequestProperty("User-Agent",user_agent);
	
	con.setReadTimeout(timeout);
	
	if (referer!=null)
		con.setRequestProperty("Referer",referer);
	else
		con.setRequestProperty("Referer","");
	
	InputStream in=null;
	try {
		con.connect();
		in=con.getInputStream();
		byte[] b=new byte[1024];
		int count=0;
		while ((count=in.read(b))!=-1) {
			out.write(b,0,count);
			// The output is flushed after each 1024-byte chunk, so the file on disk grows as the
			// data arrives.
			out.flush();
		}
		in.close();
		out.close();
	}
	catch (SocketTimeoutException ste) {
		System.err.print(getTimestamp()+ste.getLocalizedMessage());
		if (in!=null) in.close();
		if (out!=null) out.close();
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			// The retry passes the already converted URL and file path. They are converted a
			// second time in the recursive call.
			if (retries<0) return downloadFile(conv_url,converted_file_path,referer,user_agent,timeout,-1);
			if (retries>0) return downloadFile(conv_url,converted_file_path,referer,user_agent,timeout,retries-1);
		}
		else 
			System.out.println();
		// null means the retries ran out. On success the converted local path is returned.
		return null;
	}
	catch (SocketException se) {
		System.err.print(getTimestamp()+se.getLocalizedMessage());
		if (in!=null) in.close();
		if (out!=null) out.close();
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) return downloadFile(conv_url,converted_file_path,referer,user_agent,timeout,-1);
			if (retries>0) return downloadFile(conv_url,converted_file_path,referer,user_agent,timeout,retries-1);
		}
		else 
			System.out.println();
		return null;
	}
	catch (IOException ioe) {
		if (in!=null) in.close();
		if (out!=null) out.close();
		// if it is a gateway time out and !=0 retries then try again
		if (ioe.getMessage().indexOf("Server returned HTTP response code: 504")==-1)
			throw ioe;
		System.err.print(getTimestamp()+ioe.getLocalizedMessage());
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) return downloadFile(conv_url,converted_file_path,referer,user_agent,timeout,-1);
			if (retries>0) return downloadFile(conv_url,converted_file_path,referer,user_agent,timeout,retries-1);
		}
		else
			System.out.println();
		return null;
	}
	
	return converted_file_path;
}

/**
 * send post on url with according data and get reply, data must be in correct format regarding +,...<br>
 * in case of an Exception on timeout or connection reset try again<br>
 * catches IOException with message 504 gateway timeout<br>
 * does NOT check for scam by sending url without host like http:///jukebox.html<br>
 * 
 * @param url URL where to send post<br>
 * @param data String to post on url<br>
 * @return Response as String array<br>
 * @throws FileNotFoundException 
 * @throws IOException 
 */
public static ArrayList<String> sendPOST(URL url,String data,String referer,String user_agent,int timeout,int retries) throws FileNotFoundException, IOException {
	String converted_url_address="";
	for (String path: url.toString().split("/")) {
		// do not encode http:// part
		if (path.equals("http:")||
			path.equals("https:")) {
			converted_url_address+=path+"/";
			continue;
		}
		path=URLEncoder.encode(path,"UTF-8");
		
		path=path.replace("%3F","?"); // do not escape ?, =, &, :
		path=path.replace("%3D","=");
		path=path.replace("%26","&");
		path=path.replace("%3A",":");
		path=path.replace("+","%20"); // URLEncoder gives + for a space, a path needs %20
		
		// removes double escaping of escaped unicode chars
		int res_idx=0;
		while ((res_idx=path.indexOf("%25",res_idx))!=-1&&
			   path.length()-res_idx>=5) {
			try {
				Integer.parseInt(path.substring(res_idx+1,res_idx+5),16); // test if hexadecimal
				path=path.substring(0,res_idx+1)+path.substring(res_idx+3);
			}
			catch (NumberFormatException nfe) {}
			res_idx++;
		}
		converted_url_address+=path+"/";
	}
	if (!url.toString().substring(url.toString().length()-1).equals("/"))
		converted_url_address=converted_url_address.substring(0,converted_url_address.length()-1);

	URL conv_url=new URL(converted_url_address);

	// Only spaces are escaped in the body. Other reserved characters must already be encoded by
	// the caller.
	String conv_data=data.replaceAll(" ","%20");
	System.out.println(getTimestamp()+"Posting "+conv_data+" on "+conv_url.toString());
	ArrayList<String> page_lines=new ArrayList<String>();
	
	HttpURLConnection con=(HttpURLConnection)conv_url.openConnection();	
	con.setRequestMethod("POST");
	
	if (user_agent==null)
		con.setRequestProperty("User-Agent","Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54");
	else if (user_agent.length()!=0)
		con.setRequestProperty("User-Agent",user_agent);
	
	con.setReadTimeout(timeout);
	
	if (referer!=null)
		con.setRequestProperty("Referer",referer);
	else
		con.setRequestProperty("Referer","");
	
	con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	
	con.setDoOutput(true);	
	BufferedReader in=null;
	try {
		con.connect();
		DataOutputStream out=new DataOutputStream(con.getOutputStream());
		out.write(conv_data.getBytes("UTF-8"));
		out.flush();
		out.close();
		// A 302 is only checked to make sure the protocol does not change, such as http to https.
		// A protocol switch is reported as an IOException, which is then rethrown because it is
		// not a 504.
		if (con.getResponseCode()==302) {
			String redirected_url=con.getHeaderField("Location");
			String request_prot=converted_url_address.substring(0,converted_url_address.indexOf("://"));
			String redirected_prot=redirected_url.substring(0,redirected_url.indexOf("://"));
			if (!request_prot.toLowerCase().equals(redirected_prot.toLowerCase()))
				throw new IOException("Server returned HTTP response code: 302 \"redirected\" to different protocol, URL "+redirected_url);
		}
		in=new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF8"));
		String page_line="";
		while ((page_line=in.readLine())!=null)
			page_lines.add(page_line);
		in.close();
	}
	catch (SocketTimeoutException ste) {
		System.err.print(getTimestamp()+ste.getLocalizedMessage());
		if (in!=null) in.close();
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			// The retry posts conv_data, which is already space-escaped. A second replaceAll finds
			// no spaces left, so the data is not escaped twice.
			if (retries<0) page_lines=sendPOST(conv_url,conv_data,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=sendPOST(conv_url,conv_data,referer,user_agent,timeout,retries-1);
		}
		else { 
			System.out.println();
			page_lines=null;
		}
	}
	catch (SocketException se) {
		System.err.print(getTimestamp()+se.getLocalizedMessage());
		if (in!=null) in.close();
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=sendPOST(conv_url,conv_data,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=sendPOST(conv_url,conv_data,referer,user_agent,timeout,retries-1);
		}
		else { 
			System.out.println();
			page_lines=null;
		}
	}
	catch (IOException ioe) {
		if (in!=null) in.close();
		// if it is a gateway time out and !=0 retries then try again
		if (ioe.getMessage().indexOf("Server returned HTTP response code: 504")==-1)
			throw ioe;
		System.err.print(getTimestamp()+ioe.getLocalizedMessage());
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=sendPOST(conv_url,conv_data,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=sendPOST(conv_url,conv_data,referer,user_agent,timeout,retries-1);
		}
		else { 
			System.out.println();
			page_lines=null;
		}
	}

	return page_lines;
}

/**
 * send file which must exist and provided in the TreeMap<br>
 * does NOT check for scam by sending url without host like http:///jukebox.html<br>
 * 
 * @param url URL where to send post<br>
 * @param post TreeMap with multipart/form-data{fieldname,value}<br>
 * @param user_agent Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54<br>
 * @param timeout time out in milliseconds if 0 time out means never<br>
 * @param retries if timeout and retries is not 0 try again<br>
 * @return Response as String array<br>
 * @throws FileNotFoundException if file to upload does not exist<br>
 * @throws IllegalArgumentException if TreeMap post does not include file to upload<br>
 * @throws IOException
 */
public static ArrayList<String> sendFileUsingPOST(URL url,TreeMap<String,String> post,File file,String referer,String user_agent,int timeout,int retries) throws FileNotFoundException, IOException {
	// Both checks run before any network work. The map has to hold the file's absolute path as the
	// value of the field that carries the file.
	if (!file.exists()||!file.isFile())
		throw new FileNotFoundException();
	if (!post.values().contains(file.getAbsolutePath()))
		throw new IllegalArgumentException();
	
	String crlf="\r\n";
	String twoHyphens="--";
	// This boundary must match the one in the Content-Type header. Each part starts with "--" plus
	// the boundary, and the body ends with "--" plus the boundary plus "--".
	String boundary="---------------------------8872242159205931581522813857";

	String converted_url_address="";
	for (String path: url.toString().split("/")) {
		// do not encode http:// part
		if (path.equals("http:")||
			path.equals("https:")) {
			converted_url_address+=path+"/";
			continue;
		}
		path=URLEncoder.encode(path,"UTF-8");
		
		path=path.replace("%3F","?"); // do not escape ?, =, &, :
		path=path.replace("%3D","=");
		path=path.replace("%26","&");
		path=path.replace("%3A",":");
		path=path.replace("+","%20"); // URLEncoder gives + for a space, a path needs %20
		
		// removes double escaping of escaped unicode chars
		int res_idx=0;
		while ((res_idx=path.indexOf("%25",res_idx))!=-1&&
			   path.length()-res_idx>=5) {
			try {
				Integer.parseInt(path.substring(res_idx+1,res_idx+5),16); // test if hexadecimal
				path=path.substring(0,res_idx+1)+path.substring(res_idx+3);
			}
			catch (NumberFormatException nfe) {}
			res_idx++;
		}
		converted_url_address+=path+"/";
	}
	if (!url.toString().substring(url.toString().length()-1).equals("/"))
		converted_url_address=converted_url_address.substring(0,converted_url_address.length()-1);
	
	URL conv_url=new URL(converted_url_address);
	ArrayList<String> page_lines=new ArrayList<String>();
	
	URLConnection con=conv_url.openConnection();
	con.setRequestProperty("Connection","Keep-Alive");
	
	if (user_agent==null)
		con.setRequestProperty("User-Agent","Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;en)Opera8.54");
	else if (user_agent.length()!=0)
		con.setRequestProperty("User-Agent",user_agent);
	
	con.setReadTimeout(timeout);
	
	if (referer!=null)
		con.setRequestProperty("Referer",referer);
	else
		con.setRequestProperty("Referer","");
	
	con.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
	
	con.setDoInput(true); // allow input
	con.setDoOutput(true); // allow ouput
	con.setUseCaches(false); // do not use cache
	
	BufferedReader in=null;
	try {
		DataOutputStream out=new DataOutputStream(con.getOutputStream());
		out.writeBytes(twoHyphens+boundary+crlf);
		Iterator<String> i=post.keySet().iterator();
		while (i.hasNext()) {
			String field_name=i.next();
			// Any field whose value equals the file's absolute path is sent as the file part.
			// Every other field is sent as a plain text value.
			if (post.get(field_name).equals(file.getAbsolutePath())) {
				out.write(("Content-Disposition: form-data; name=\""+field_name+"\";"+" filename=\""+file.getName()+"\""+crlf).getBytes("UTF-8"));
				out.writeBytes("Content-Type: "+getContentType(file)+crlf);
				out.writeBytes(crlf);
				int maxBufferSize=1024*1024;
				FileInputStream fis=new FileInputStream(file);
				// Chunk sizes come from available(), capped at 1 MiB. For example, a 3 MiB file is
				// read as three chunks of 1048576 bytes.
				int bytesAvailable=fis.available();
				int bufferSize=Math.min(bytesAvailable,maxBufferSize);
				byte[] buffer=new byte[bufferSize];
				int bytesRead=fis.read(buffer,0,bufferSize);
				while (bytesRead>0) {
					// This writes bufferSize bytes, not bytesRead, so it counts on each read
					// filling the whole buffer.
					out.write(buffer,0,bufferSize);
					bytesAvailable=fis.available();
					bufferSize=Math.min(bytesAvailable,maxBufferSize);
					bytesRead=fis.read(buffer,0,bufferSize);
				}
				fis.close();
			}
			else {
				out.write(("Content-Disposition: form-data; name=\""+field_name+"\""+crlf).getBytes("UTF-8"));
				out.writeBytes(crlf);
				out.write(post.get(field_name).getBytes("UTF-8"));
			}
			// The separator goes only between parts. The closing boundary after the loop ends the
			// last part.
			if (i.hasNext()) out.writeBytes(crlf+twoHyphens+boundary+crlf);
			out.flush();
		}
		out.writeBytes(crlf);
		out.writeBytes(twoHyphens+boundary+twoHyphens+crlf);
		out.flush();
		out.close();
		// Reading the response is what sends the request and waits for the reply. Timeouts and
		// resets from there are caught below and retried.
		in=new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF8"));
		String page_line="";
		while ((page_line=in.readLine())!=null)
			page_lines.add(page_line);
		in.close();
	}
	catch (SocketTimeoutException ste) {
		System.err.print(getTimestamp()+ste.getLocalizedMessage());
		if (in!=null) in.close();
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=sendFileUsingPOST(conv_url,post,file,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=sendFileUsingPOST(conv_url,post,file,referer,user_agent,timeout,retries-1);
		}
		else {
			System.out.println();
			page_lines=null;
		}
	}
	catch (SocketException se) {
		System.err.print(getTimestamp()+se.getLocalizedMessage());
		if (in!=null) in.close();
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=sendFileUsingPOST(conv_url,post,file,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=sendFileUsingPOST(conv_url,post,file,referer,user_agent,timeout,retries-1);
		}
		else {
			System.out.println();
			page_lines=null;
		}
	}
	catch (IOException ioe) {
		if (in!=null) in.close();
		// if it is a gateway time out and !=0 retries then try again
		if (ioe.getMessage().indexOf("Server returned HTTP response code: 504")==-1)
			throw ioe;
		System.err.print(getTimestamp()+ioe.getLocalizedMessage());
		if (retries!=0) {
			System.out.println(" - Retry..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println("Couldn't sleep");
			}
			if (retries<0) page_lines=sendFileUsingPOST(conv_url,post,file,referer,user_agent,timeout,-1);
			if (retries>0) page_lines=sendFileUsingPOST(conv_url,post,file,referer,user_agent,timeout,retries-1);
		}
		else {
			System.out.println();
			page_lines=null;
		}
	}
	
	return page_lines;
}

// certificate check using the platform's default trust store
public static void disableHTTPSCertificateValidation() {
	 // Install the platform's default trust managers 
	 try {
		 // Initialising with a null KeyStore loads the platform's default trust store. Despite the
		 // method name, certificates are still checked.
		 TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		 tmf.init((KeyStore)null);
		 TrustManager[] trustManagers=tmf.getTrustManagers();
		 SSLContext sc=SSLContext.getInstance("TLS"); 
		 sc.init(null,trustManagers, new SecureRandom());
		 // This changes the default factory for every HttpsURLConnection created afterward in this
		 // JVM. Any failure here is silently ignored.
		 HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	 }
	 catch (Exception e) {}
}

private static String getTimestamp() {
	// A new formatter is made on each call, so it can be used from several threads at once. The
	// trailing ": " separates the timestamp from the log message.
	return (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date())+": ";	
}

private static String getContentType(File file) {
	if (!file.exists()) return null;
	URLConnection urlcon=null;
	try {
		// The content type is guessed by opening a file: URL connection. It can be null, and then
		// "Content-Type: null" is written into the part header.
		urlcon=file.toURI().toURL().openConnection();		
	}
	catch (Exception ex) {
		ex.printStackTrace(); 
		return null;
	}
	return urlcon.getContentType();
}
}
