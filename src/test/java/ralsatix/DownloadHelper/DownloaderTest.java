package ralsatix.DownloadHelper;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**<p>
 * tests of Downloader's calls against a local HttpServer on 127.0.0.1 and its own port<br>
 */
public class DownloaderTest
{
	/**
	 * The second line has non-ASCII letters, so the line assertions fail unless the page is
	 * decoded as UTF-8.
	 */
	private static final byte[] PAGE="first line\nzweite Zeile läuft\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	private HttpServer server;
	/**
	 * The handler thread writes these fields and the test thread reads them, hence a concurrent
	 * map and volatile fields.
	 */
	private final Map<String,Integer> hits=new ConcurrentHashMap<String,Integer>();
	private volatile Headers last_headers;
	private volatile String last_body;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back; backlog 0 uses the
		// system default.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",exchange -> {
			String path=exchange.getRequestURI().getPath();
			// merge returns the updated count, so the first request to a path sees 1; /flaky fails
			// only on that hit.
			int hit=hits.merge(path,1,Integer::sum);
			last_headers=exchange.getRequestHeaders();
			last_body=new String(readAll(exchange.getRequestBody()),StandardCharsets.UTF_8);
			int code=200;
			if (path.equals("/gateway")||(path.equals("/flaky")&&hit==1)) code=504;
			if (path.equals("/missing")) code=404;
			if (path.equals("/redirect")) {
				exchange.getResponseHeaders().set("Location","https://127.0.0.1/secure");
				code=302;
			}
			if (path.equals("/cookie")) exchange.getResponseHeaders().set("Set-Cookie","session=42; Path=/");
			byte[] body=code==200?PAGE:new byte[0];
			// Length -1 tells HttpServer there is no body, which is the case for every non-200
			// reply.
			exchange.sendResponseHeaders(code,body.length==0?-1:body.length);
			OutputStream out=exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Resets the default cookie handler so a cookie manager installed by one test does not
		// carry cookies into the next.
		CookieHandler.setDefault(null);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] b=new byte[1024];
		int count;
		while ((count=in.read(b))!=-1) out.write(b,0,count);
		return out.toByteArray();
	}

	private URL url(String path) throws IOException {
		return new URL("http://127.0.0.1:"+server.getAddress().getPort()+path);
	}

	@Test
	public void downloadPageGivesLinesAndSendsHeaders() throws IOException {
		// The space in the path arrives decoded as "/my page"; a hit count of 1 shows no retry on
		// success.
		ArrayList<String> page_lines=Downloader.downloadPage(url("/my page"),"http://example.test/","Agent/1",5000,1);
		assertEquals(Arrays.asList("first line","zweite Zeile läuft"),page_lines);
		assertEquals(Integer.valueOf(1),hits.get("/my page"));
		assertEquals("Agent/1",last_headers.getFirst("User-Agent"));
		assertEquals("http://example.test/",last_headers.getFirst("Referer"));
	}

	@Test
	public void downloadFileWritesBytesUnderConvertedName() throws IOException {
		// The returned name shows %20 decoded to a space and the colon replaced by an underscore.
		String file=folder.getRoot().getPath()+File.separator+"a%20b:c.txt";
		String written=Downloader.downloadFile(url("/page"),file,null,null,5000,1);
		assertEquals(folder.getRoot().getPath()+File.separator+"a b_c.txt",written);
		assertArrayEquals(PAGE,Files.readAllBytes(new File(written).toPath()));
	}

	@Test
	public void sendPOSTSendsFormBody() throws IOException {
		ArrayList<String> page_lines=Downloader.sendPOST(url("/form"),"name=ä b&x=1",null,null,5000,1);
		// The non-ASCII letter is kept and the space is sent as %20.
		assertEquals("name=ä%20b&x=1",last_body);
		assertEquals("application/x-www-form-urlencoded",last_headers.getFirst("Content-Type"));
		assertEquals(2,page_lines.size());
	}

	@Test
	public void sendFileUsingPOSTUploadsMultipart() throws IOException {
		File upload=folder.newFile("up.txt");
		Files.write(upload.toPath(),"file content".getBytes(StandardCharsets.UTF_8));
		TreeMap<String,String> post=new TreeMap<String,String>();
		post.put("comment","hällo");
		post.put("upload",upload.getAbsolutePath());
		// The upload entry names the same file passed as the third argument; a different file is
		// refused further down.
		assertNotNull(Downloader.sendFileUsingPOST(url("/upload"),post,upload,null,null,5000,1));
		assertTrue(last_headers.getFirst("Content-Type").startsWith("multipart/form-data;boundary="));
		assertTrue(last_body.contains("name=\"comment\"\r\n\r\nhällo\r\n"));
		assertTrue(last_body.contains("name=\"upload\"; filename=\"up.txt\""));
		assertTrue(last_body.contains("\r\n\r\nfile content\r\n"));
	}

	@Test
	public void cookieManagerSendsCookieBack() throws IOException {
		Downloader.installCookieManager();
		Downloader.downloadPage(url("/cookie"),null,null,5000,1);
		Downloader.downloadPage(url("/page"),null,null,5000,1);
		// The second request goes to another path yet carries the cookie, because the cookie was
		// set with Path=/.
		assertEquals("session=42",last_headers.getFirst("Cookie"));
	}

	@Test
	public void disableHTTPSCertificateValidationSetsNewFactory() {
		SSLSocketFactory before=HttpsURLConnection.getDefaultSSLSocketFactory();
		Downloader.disableHTTPSCertificateValidation();
		assertNotSame(before,HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void gatewayTimeoutIsRetriedUntilRetriesRunOut() throws IOException {
		// With one retry the first 504 is repeated, so /flaky is hit twice and the second reply
		// gives both lines; with zero retries a 504 yields null.
		assertEquals(2,Downloader.downloadPage(url("/flaky"),null,null,5000,1).size());
		assertEquals(Integer.valueOf(2),hits.get("/flaky"));
		assertNull(Downloader.downloadPage(url("/gateway"),null,null,5000,0));
	}

	@Test
	public void notFoundIsThrownWithoutRetry() throws IOException {
		try {
			// A 404 throws FileNotFoundException at once even with three retries, leaving a single
			// hit.
			Downloader.downloadPage(url("/missing"),null,null,5000,3);
			fail();
		}
		catch (FileNotFoundException fnfe) {}
		assertEquals(Integer.valueOf(1),hits.get("/missing"));
	}

	@Test(expected=IOException.class)
	public void sendPOSTRefusesRedirectToOtherProtocol() throws IOException {
		// The 302 points from http to https, and sendPOST is expected to throw an IOException.
		Downloader.sendPOST(url("/redirect"),"a=1",null,null,5000,1);
	}

	@Test
	public void sendFileUsingPOSTChecksArguments() throws IOException {
		TreeMap<String,String> post=new TreeMap<String,String>();
		File missing=new File(folder.getRoot(),"missing.txt");
		post.put("upload",missing.getAbsolutePath());
		try {
			Downloader.sendFileUsingPOST(url("/upload"),post,missing,null,null,5000,1);
			fail();
		}
		catch (FileNotFoundException fnfe) {}
		try {
			Downloader.sendFileUsingPOST(url("/upload"),post,folder.newFile("other.txt"),null,null,5000,1);
			fail();
		}
		catch (IllegalArgumentException iae) {}
		// Neither call reached the server, so both argument checks happen before connecting.
		assertTrue(hits.isEmpty());
	}
}
