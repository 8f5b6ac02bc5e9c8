import java.net.URL;

import ralsatix.DownloadHelper.Downloader;

/**<p>
 * example: prints the lines of a page and saves the same address into a file<br>
 * usage: java -cp target/classes example/Example.java URL FILE<br>
 */
public class Example
{
	public static void main(String[] args) throws Exception {
		// Installed first, so cookies the page download receives are sent again with the file
		// download.
		Downloader.installCookieManager();
		URL url=new URL(args[0]);
		for (String page_line:Downloader.downloadPage(url,null,null,5000,1))
			System.out.println(page_line);
		System.out.println(Downloader.downloadFile(url,args[1],null,null,5000,1));
	}
}
